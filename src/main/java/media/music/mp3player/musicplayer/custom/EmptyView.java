/*
 * A layout shown when a list has no content: a top and a bottom text line around a container for a
 * centered ad, all configured from XML attributes. The constructor reads the attributes and then
 * inflates the layout into itself, applying the text and visibility. The attributes must be read
 * before inflation because initViews uses them. Setters change the text lines afterwards.
 */
package media.music.mp3player.musicplayer.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tohsoft.music.musicplayer.v2.pro.R;

public class EmptyView extends RelativeLayout {

  TextView topTextView;
  TextView bottomTextView;
  ViewGroup viewCenterAd;
  private String topText, bottomText, centerText;
  private boolean topTextVisible, bottomTextVisible, centerAdVisible;

  /**
   * The only constructor takes an attribute set, so the view is built with one, normally from
   * layout XML.
   */
  public EmptyView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
  }

  private void initViews() {
    LayoutInflater.from(getContext())
            .inflate(R.layout.empty_view, this);

    topTextView = (TextView) findViewById(R.id.tv_top);
    bottomTextView = (TextView) findViewById(R.id.tv_bottom);
    viewCenterAd = (ViewGroup) findViewById(R.id.banner_empty_data);

    // A missing text attribute leaves the layout's own text in place.
    if (topText != null) {
      topTextView.setText(topText);
    }
    if (bottomText != null) {
      bottomTextView.setText(bottomText);
    }
    topTextView.setVisibility(topTextVisible ? View.VISIBLE : View.GONE);
    bottomTextView.setVisibility(bottomTextVisible ? View.VISIBLE : View.GONE);
    viewCenterAd.setVisibility(centerAdVisible ? View.VISIBLE : View.GONE);
  }

  private void readAttributes(AttributeSet attrs) {
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
            media.music.mp3player.musicplayer.R.styleable.EmptyView,
            0,
            0);
    try {
      // Indices into the EmptyView styleable attributes
      topText = typedArray.getString(2);
      bottomText = typedArray.getString(0);
      centerText = typedArray.getString(1);
      // Defaults when unset: both text lines visible and the center ad hidden.
      topTextVisible = typedArray.getBoolean(5, true);
      bottomTextVisible = typedArray.getBoolean(3, true);
      centerAdVisible = typedArray.getBoolean(4, false);
    } finally {
      // Recycled in finally, so the typed array is returned even if a read throws.
      typedArray.recycle();
    }
    initViews();
  }

  public ViewGroup getViewCenterAd() {
    return viewCenterAd;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // The disabled state is shown by fading to 30% opacity.
    setAlpha(enabled ? 1 : 0.3f);
  }

  public void setTextBottom(String text) {
    bottomTextView.setText(text);
  }

  /**
   * Takes a View visibility constant such as View.GONE.
   */
  public void setTextBottomVisible(int visible) {
    bottomTextView.setVisibility(visible);
  }

  public void setTextTop(String text) {
    topTextView.setText(text);
  }

  public void setTextTopVisible(int visible) {
    topTextView.setVisibility(visible);
  }


}
