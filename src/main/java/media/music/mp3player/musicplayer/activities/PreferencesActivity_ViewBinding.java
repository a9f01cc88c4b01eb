/*
 * Wires a PreferencesActivity's views to its fields and sends clicks on the song-preview toggle to
 * the activity's handler, then undoes that wiring on unbind. The constructor looks up both views
 * in the given source, failing if either is missing. It keeps the clicked view so that unbind can
 * detach its listener later.
 */
package media.music.mp3player.musicplayer.activities;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tohsoft.music.musicplayer.v2.pro.R;

public class PreferencesActivity_ViewBinding implements Unbinder {
  private PreferencesActivity target;

  private View offSongPreviewView;

  @UiThread
  public PreferencesActivity_ViewBinding(final PreferencesActivity target, View source) {
    this.target = target;

    target.viewAdBotoom = Utils.findRequiredViewAsType(source, R.id.ad_view_add, "field 'viewAdBotoom'", ViewGroup.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_off_song_preview, "field 'switchOffSongThumb' and method 'offSongPreviewThumb'");
    target.switchOffSongThumb = Utils.castView(view, R.id.btn_off_song_preview, "field 'switchOffSongThumb'", CheckedTextView.class);
    offSongPreviewView = view;
    // Debounced, so a burst of taps within the same frame calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.offSongPreviewThumb();
      }
    });
  }

  @Override
  public void unbind() {
    target.viewAdBotoom = null;
    target.switchOffSongThumb = null;
    target = null;

    // Detaching the listener drops its captured reference to the activity.
    offSongPreviewView.setOnClickListener(null);
    offSongPreviewView = null;
  }
}
