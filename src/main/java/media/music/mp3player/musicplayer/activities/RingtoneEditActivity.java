/*
 * An Android activity that decodes one audio file, draws its waveform with a start and an end
 * marker, plays parts of it, and writes a new file from the marked range. onCreate takes the
 * source path from the intent data, or starts a recorder first when that data is "record".
 * loadAudioFile then runs two threads at once: one prepares a MediaPlayer and one decodes a
 * SoundFile behind a progress dialog, and onSoundLoaded wires the decoded sound into the waveform
 * on the UI thread. startPos, endPos, maxPos and scrollOffset are all pixels at the waveform's
 * current zoom level, and updateWaveform is the single redraw step that moves the scroll, places
 * the markers and follows the playhead. Saving runs the save dialog, then startSaving, a
 * CutFileSaver thread and onSaveComplete, which registers the file in MediaStore; editMode 0, 1
 * and 2 select trim, cut-middle and repeat-middle.
 */
package media.music.mp3player.musicplayer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.tohsoft.music.musicplayer.v2.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Locale;

import media.music.mp3player.musicplayer.cutfile.MarkerView;
import media.music.mp3player.musicplayer.cutfile.WaveformView;

import unnamed.AppUtils;
import unnamed.GuideDialog;
import unnamed.GuidePreferences;
import unnamed.PlaybackController;
import unnamed.SaveFileDialog;
import unnamed.ScreenUtils;
import unnamed.SongInfo;
import unnamed.SoundFile;

/**
 * Implements both view listener interfaces, so the marker and waveform views report their touches,
 * drags, flings and key steps straight to this activity, which holds all position and playback
 * state.
 */
public class RingtoneEditActivity extends Activity implements
		MarkerView.MarkerListener, WaveformView.WaveformListener {

	/**
	 * Time of the last progress-dialog update; DecodeProgressListener uses it to update the dialog
	 * at most about every 100 ms.
	 */
	private long lastProgressTime;
	private ProgressDialog progressDialog;

	private ImageView rewButton;
	private ImageView ffwdButton;
	private ImageView stopButton;
	private ImageView zoomInButton;
	private ImageView zoomOutButton;
	private ImageView playButton;
	private ImageView previewPlayButton;
	private ImageView saveButton;
	private ImageView waveBackground;

	/**
	 * Millisecond position in the source that the player's position 0 stands for. It is
	 * playStartPos when only a byte range of the file is loaded, and 0 when the whole file is
	 * loaded.
	 */
	private int playSeekOffset;
	private boolean layoutDone;
	private MediaPlayer player;
	/**
	 * Playback bounds in milliseconds of the source, converted from marker pixels when playback
	 * starts; updateWaveform compares the playhead against playEndPos.
	 */
	private int playStartPos;
	private int playEndPos;
	private boolean previewing = false;
	private boolean paused = false;

	private ImageView startBackButton;
	private ImageView startAheadButton;
	private ImageView endAheadButton;
	private ImageView endBackButton;

	private LinearLayout trimButton;
	private LinearLayout middleButton;
	/**
	 * 0 keeps the selection (trim), 1 removes it (cut middle), 2 repeats it (repeat middle);
	 * updateTimeLabel, startSaving, previewClick and the seek bar all switch on it.
	 */
	private int editMode;

	private ImageView backButton;
	private WaveformView waveform;
	private MarkerView startMarker;
	private MarkerView endMarker;
	private TextView startText;
	private TextView endText;
	private TextView previewSizeText;
	private TextView previewTimerText;
	private SeekBar previewSeekBar;
	private String sourcePath;
	private SoundFile soundFile;
	private File file;
	/**
	 * Content URI of a recording returned by the recorder; onDestroy deletes its MediaStore row
	 * together with the file at tempPath.
	 */
	private Uri tempUri;

	private TextView infoView;
	private String infoText;

	private int screenHeight;
	private int screenWidth;
	private String extension;
	private boolean dragging;
	/**
	 * Marker positions in pixels at the current zoom; the marker handlers keep startPos at or
	 * below endPos and both within 0..maxPos.
	 */
	private int startPos;
	private int endPos;
	/**
	 * Pixel values last written into the two text fields. -1 forces SyncFieldsTask to rewrite a
	 * field on its next run.
	 */
	private int shownStart;
	private int shownEnd;
	/**
	 * Total width of the waveform in pixels at the current zoom, the upper bound for every
	 * position.
	 */
	private int maxPos;
	private int startMarkerPadding;
	private int endMarkerPadding;
	private String tempPath;
	/**
	 * Touch-down time and x position of the current drag, used to tell a tap from a scroll and to
	 * compute drag deltas.
	 */
	private long touchTime;
	private float touchX;
	private boolean scrolling;
	/**
	 * scrollOffset is the pixel at the left edge of the view; targetOffset is where easing is
	 * heading; scrollVelocity is a fling speed decayed in updateWaveform.
	 */
	private int scrollOffset;
	private int targetOffset;
	private int scrollVelocity;
	/**
	 * Marker and scroll positions captured when a drag starts; every drag move is applied to
	 * these, not to the current values, so deltas don't add up.
	 */
	private int startPosAtDrag;
	private int endPosAtDrag;
	private int scrollAtDrag;
	/**
	 * Measured waveform width in pixels; half of it is used to center a position in the view.
	 */
	private int waveWidth;
	/**
	 * Output kind taken from the save dialog's reply arg1; onSaveComplete maps 3, 2, 1 and 0 to
	 * the ringtone, notification, alarm and music flags.
	 */
	private int outputKind;

	private boolean playing;
	/**
	 * True while decoding should go on. The cancel listener clears it, and DecodeProgressListener
	 * hands it back to the decoder.
	 */
	private boolean loading;

	private float density;
	private InterstitialAd interstitialAd;
	private EditActivityHandler handler;

	private ImageView guideButton;

	Context context;
	private String albumName;
	private String title;
	private TextView nameText;
	/**
	 * Opens the guide dialog from the guide button, passing true where onCreate passes false.
	 */
	private View.OnClickListener guideClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			GuideDialog guideDialog = new GuideDialog(RingtoneEditActivity.this, true);
			guideDialog.show();
		}
	};

	/**
	 * Blink interval in milliseconds for the play button while playback is paused.
	 */
	private int blinkDelay = 300;
	private Handler blinkHandler = new Handler();
	/**
	 * Toggles the play button between visible and invisible and posts itself again, so it keeps
	 * blinking until setBlinkState(1) removes it.
	 */
	private Runnable blinkTask = new Runnable() {
		@Override
		public void run() {
			if (playButton.isShown()) {
				playButton.setVisibility(View.INVISIBLE);
				blinkHandler.postDelayed(blinkTask, blinkDelay);
			} else {
				playButton.setVisibility(View.VISIBLE);
				blinkHandler.postDelayed(blinkTask, blinkDelay);
			}

		}
	};

	/**
	 * Moves the start back by 0.01 s, read from the text field rather than from startPos, and
	 * never below 0. For example "1.00" becomes 0.99 s, which is converted to pixels and written
	 * back. If the text can't be parsed, the field is restored from startPos.
	 */
	View.OnClickListener startDecrementClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {

				double startTime = Double.parseDouble(startText.getText()
						.toString())
						- 0.01;
				if (startTime < 0) {
					startTime = 0.0;
				}
				startPos = waveform.secondsToPixels(startTime);
				// The formatted text can use a comma as the decimal mark, depending on the locale,
				// so it is changed to a dot to keep the field parseable by Double.parseDouble.
				startText.setText(String.format("%.2f", startTime).replace(",",
						"."));
				updateTimeLabel();
				updateWaveform();
			} catch (Exception e) {
				resetStartLabel();
			}
		}
	};
	/**
	 * Moves the end back by 0.01 s, but does nothing if that would put it before the start time
	 * shown in the other field; a parse failure restores the end field from endPos.
	 */
	View.OnClickListener endDecrementClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {

				double endTime = Double
						.parseDouble(endText.getText().toString()) - 0.01;
				if (endTime < 0) {
					endTime = 0.0;
				}
				double startTime = Double.parseDouble(startText.getText()
						.toString().trim());
				// Equal times are allowed, so the selection can shrink to zero length but can't
				// invert.
				if (endTime < startTime) {
					return;
				}
				endPos = waveform.secondsToPixels(endTime);
				endText.setText(String.format("%.2f", endTime).replace(",", "."));
				updateTimeLabel();
				updateWaveform();
			} catch (Exception e) {
				resetEndLabel();
			}
		}
	};
	/**
	 * Moves the start ahead by 0.01 s unless that passes the end time in the end field; a parse
	 * failure restores the start field.
	 */
	View.OnClickListener startIncrementClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {

				double startTime = Double.parseDouble(startText.getText()
						.toString())
						+ 0.01;
				if (startTime < 0) {
					startTime = 0.0;
				}
				double endTime = Double.parseDouble(endText.getText().toString()
						.trim());
				if (startTime > endTime) {
					return;
				}
				startPos = waveform.secondsToPixels(startTime);
				startText.setText(String.format("%.2f", startTime).replace(",",
						"."));
				updateTimeLabel();
				updateWaveform();
			} catch (Exception e) {
				resetStartLabel();
			}
		}
	};
	/**
	 * Moves the end ahead by 0.01 s, but only while the new value converted to pixels stays within
	 * maxPos.
	 */
	View.OnClickListener endIncrementClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {

				double endTime = Double
						.parseDouble(endText.getText().toString()) + 0.01;
				if (endTime < 0) {
					endTime = 0.0;
				}
				if (maxPos < waveform.secondsToPixels(endTime)) {
					return;
				}
				endPos = waveform.secondsToPixels(endTime);
				endText.setText(String.format("%.2f", endTime).replace(",", "."));
				updateTimeLabel();
				updateWaveform();
			} catch (Exception e) {
				resetEndLabel();
			}
		}
	};
	/**
	 * Writes startPos into the field and records it as shown, so SyncFieldsTask leaves the field
	 * alone until startPos changes again.
	 */
	private void resetStartLabel() {
		startText.setText(formatTime(startPos));
		shownStart = startPos;

	}

	/**
	 * Same as resetStartLabel for the end field and shownEnd.
	 */
	private void resetEndLabel() {
		endText.setText(formatTime(endPos));
		shownEnd = endPos;

	}

	/**
	 * Builds the editor. Views and the periodic field sync start at once, and the file is decoded
	 * right away unless a recording has to be made first. The guide dialog and the interstitial ad
	 * are also set up here.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		infoText = "";
		tempPath = null;
		tempUri = null;
		player = null;
		playing = false;
		layoutDone = false;
		// The intent must carry data; its string form is either a file path or the word "record".
		sourcePath = getIntent().getData().toString();
		soundFile = null;
		dragging = false;
		editMode = 0;

		// Opens the system recorder with request code 1; onActivityResult loads the recording once
		// it returns.
		if (sourcePath.equals("record")) {
			try {
				Intent myIntent = new Intent(
						MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				startActivityForResult(myIntent, 1);
			} catch (Exception e) {

				showResultDialogById(e, R.string.record_error);
			}
		}
		// The handler has to exist before any worker thread or delayed task posts to it.
		handler = new EditActivityHandler(this);

		playbackController = new PlaybackController();

		setupViews();
		context = this;
		// Starts SyncFieldsTask, which then reposts itself every 200 ms until onDestroy removes
		// it.
		handler.postDelayed(syncTask, 200);
		// For a recording there is no file yet, so loading waits for onActivityResult.
		if (!sourcePath.equals("record")) {
			loadAudioFile();
		}
		updateTimeLabel();
		// The guide shows automatically only while it isn't disabled and its show count, as read
		// from GuidePreferences, is under 3.
		if (!GuidePreferences.isGuideDisabled(this) && GuidePreferences.getGuideShowCount(this) < 3)
			new GuideDialog(this, false).show();
		if (AppUtils.showAds) {
			interstitialAd = new InterstitialAd(this);

			interstitialAd
					.setAdUnitId(getString(R.string.admob_fullads_id_save_cut));

			AdRequest adRequest = new AdRequest.Builder().build();

			interstitialAd.loadAd(adRequest);
			// The ad is only shown after a save, so when it closes the activity returns the saved
			// path under "result" and finishes.
			interstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdClosed() {
					Intent intent = new Intent();
					intent.putExtra("result", outputPath);
					setResult(RESULT_OK, intent);
					Toast.makeText(context, R.string.save_success_message, Toast.LENGTH_SHORT).show();
					finishActivity();
				}
			});
		}
	}

	@Override
	public void onPause(){
		if(adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScreenUtils.adjustLayout(this, findViewById(R.id.layout_editor));
		if(adView != null){
			adView.resume();
		}
	}

	/**
	 * Releases the player and removes the sync, progress and blink callbacks, so none of them runs
	 * against a destroyed activity. It then deletes the temporary recording, both as a file and as
	 * a MediaStore row.
	 */
	@Override
	public void onDestroy() {
		dismissProgress();
		Log.i("RingtoneMaker", "EditActivity OnDestroy");

		// stop() is only called while playing, then release() frees the player either way and the
		// field is cleared.
		if (player != null && player.isPlaying()) {
			player.stop();
		}
		if (player != null)
			player.release();
		player = null;
		handler.removeCallbacks(syncTask);
		progressHandler.removeCallbacks(progressTask);
		blinkHandler.removeCallbacks(blinkTask);
		// A non-null tempPath means the source was a recording made for this editor.
		if (tempPath != null)
			try {
				boolean delete = new File(tempPath).delete();
				if (!delete) {
					showResultDialogById(new Exception(),
							R.string.delete_tmp_error);
				}

				// If the file delete fails, a dialog is shown, but the MediaStore row is still
				// deleted.
				getContentResolver().delete(tempUri, null, null);

			} catch (Exception e) {
				showResultDialogById(e, R.string.delete_tmp_error);
			}

		if(adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Holds the activity weakly, so messages still queued don't keep it in memory. Any message,
	 * whatever its what, dismisses the progress dialog; the worker threads send message 0 when
	 * they finish or fail.
	 */
	private static class EditActivityHandler extends Handler {
		private final WeakReference<RingtoneEditActivity> activityRef;

		public EditActivityHandler(RingtoneEditActivity activity) {
			this.activityRef = new WeakReference<RingtoneEditActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RingtoneEditActivity activity = activityRef.get();
			if (activity != null) {
				activity.dismissProgress();
			}
		}
	}
	/**
	 * Skips the dismiss once the activity is destroyed, since a late message from a worker thread
	 * can arrive after onDestroy.
	 */
	private void dismissProgress(){
		if (isDestroyed()) {
			return;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	/**
	 * Request code 2 simply closes the editor. Request code 1 carries the recorder's result: a
	 * cancel or a missing URI closes the editor, and otherwise the recording's file path is looked
	 * up and loaded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 2) {
			finishActivity();
		} else if (requestCode == 1) {
			if (resultCode != RESULT_OK) {
				finish();
			} else {
				if (data == null) {
					finish();
				} else {
					// Both are kept so onDestroy can remove the recording afterwards.
					tempUri = data.getData();
					tempPath = getPathFromUri(tempUri);
					sourcePath = tempPath;
					loadAudioFile();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The zoom level is read before setupViews rebuilds the views. The new waveform takes it at
		// once, since the positions are pixels at that level, and ZoomRestoreTask reapplies it
		// 500 ms later.
		int saveZoomLevel = waveform.getZoomLevel();
		super.onConfigurationChanged(newConfig);

		// Cleared so the next updateWaveform sets the absolute layout params on the freshly
		// inflated views.
		layoutDone = false;
		setupViews();
		waveform.setZoomLevel(saveZoomLevel);
		// setupViews set maxPos to 0, so it is read again at the restored zoom level.
		maxPos = waveform.maxPos();
		resetStartLabel();
		resetEndLabel();
		updateZoomButtons();
		handler.postDelayed(new ZoomRestoreTask(saveZoomLevel), 500);

	}

	/**
	 * Space plays from the start marker, in the same way as a tap on the waveform.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SPACE:
			playbackController.setOffsetActive(false);
			setBlinkState(1);
			playFrom(startPos);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Redraws only while something is moving: the scroll hasn't reached its target and no marker
	 * key step is active, playback is running, or a fling is still decaying. Otherwise nothing is
	 * redrawn from here.
	 */
	@Override
	public void onWaveformChanged() {
		waveWidth = waveform.getMeasuredWidth();
		if (targetOffset != scrollOffset && !dragging) {
			updateWaveform();
		} else if (playing) {
			updateWaveform();
		} else if (scrollVelocity != 0) {
			updateWaveform();
		}
	}

	/**
	 * Captures the anchor for onScrollMove and cancels any fling that is still running.
	 */
	@Override
	public void onScrollStart(float xPos) {
		scrolling = true;
		touchX = xPos;
		scrollAtDrag = scrollOffset;
		scrollVelocity = 0;
		touchTime = System.currentTimeMillis();
	}

	/**
	 * Scrolls against the finger's travel. For example, with scrollAtDrag 1000 and the finger
	 * moving from x 200 to 150, the offset becomes 1050, clamped to 0..maxPos.
	 */
	@Override
	public void onScrollMove(float xPos) {
		scrollOffset = clampToRange((int) (scrollAtDrag + (touchX - xPos)));
		updateWaveform();
	}

	/**
	 * Ends a scroll. A touch shorter than 300 ms also counts as a tap at touchX, which seeks,
	 * stops or starts playback.
	 */
	@Override
	public void onScrollEnd() {
		scrolling = false;
		targetOffset = scrollOffset;

		// Only a short touch counts as a tap
		if (System.currentTimeMillis() - touchTime >= 300) {
			return;
		}
		// While playing, a tap inside the playing range seeks there and a tap outside it stops
		// playback.
		if (playing) {
			int pos = waveform.pixelsToMillis((int) (touchX + scrollOffset));
			if (pos >= playStartPos && pos < playEndPos) {
				// The player's clock starts at playSeekOffset when only a byte range is loaded, so
				// that offset is subtracted from the source position.
				player.seekTo(pos - playSeekOffset);
			} else {
				stopPlayback();
			}
			return;
		}
		// Not playing: plays from the tapped pixel, with the part offset off and the play button
		// steady.
		playbackController.setOffsetActive(false);
		setBlinkState(1);
		playFrom((int) (touchX + scrollOffset));
	}

	@Override
	public void onWaveformReleased() {
	}

	/**
	 * Hands the fling to updateWaveform's decay. The sign is flipped because a leftward fling
	 * moves the view toward later audio.
	 */
	@Override
	public void onScrollFling(float velocityX) {
		scrolling = false;
		targetOffset = scrollOffset;
		// Setting targetOffset to the current offset stops the easing branch from pulling the view
		// back while the fling decays.
		scrollVelocity = (int) -velocityX;
		updateWaveform();
	}

	/**
	 * Starts a marker drag from the current marker positions and hides the soft keyboard that one
	 * of the time fields may have opened.
	 */
	@Override
	public void onMarkerPress(MarkerView marker, float xPos) {
		scrolling = true;
		touchX = xPos;
		startPosAtDrag = startPos;
		endPosAtDrag = endPos;

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(marker.getWindowToken(), 0);
	}

	/**
	 * Dragging the start marker shifts both markers by the same delta, keeping the selection
	 * length unless a marker is clamped at an edge. For example, a delta of 30 moves 100..400 to
	 * 130..430. Dragging the end marker moves only the end, and never below the start.
	 */
	@Override
	public void onMarkerDrag(MarkerView marker, float xPos) {

		float delta = xPos - touchX;

		if (marker == startMarker) {
			startPos = clampToRange((int) (startPosAtDrag + delta));
			endPos = clampToRange((int) (endPosAtDrag + delta));
		} else {
			endPos = clampToRange((int) (endPosAtDrag + delta));
			if (endPos < startPos) {
				endPos = startPos;
			}
		}

		updateWaveform();
	}

	/**
	 * Centers the view on whichever marker was just dragged.
	 */
	@Override
	public void onMarkerDragEnd(MarkerView marker) {
		scrolling = false;
		if (marker == startMarker) {
			centerOnStart();
		} else {
			centerOnEnd();
		}
	}

	/**
	 * Steps a marker left. A start step moves the end by the distance the start really moved:
	 * start 5 with step 10 clamps to 0, so the end moves back by 5 as well.
	 */
	@Override
	public void onMarkerLeftKey(MarkerView marker, int step) {
		dragging = true;

		if (marker == startMarker) {
			int oldStart = startPos;
			startPos = clampToRange(startPos - step);
			endPos = clampToRange(endPos - (oldStart - startPos));
			centerOnStart();
		}
		if (marker == endMarker) {
			// When the markers coincide, both move, because the end can't pass the start.
			if (endPos == startPos) {
				startPos = clampToRange(startPos - step);
				endPos = startPos;
			} else {
				endPos = clampToRange(endPos - step);
			}

			centerOnEnd();

		}

		updateWaveform();
	}

	/**
	 * Steps a marker right, clamped to maxPos. A start step moves the end by the start's actual
	 * movement, and the end is clamped again.
	 */
	@Override
	public void onMarkerRightKey(MarkerView marker, int step) {
		dragging = true;
		if (marker == startMarker) {
			int oldStart = startPos;
			startPos = startPos + step;
			if (startPos > maxPos) {
				startPos = maxPos;
			}
			// The shift uses the clamped start, so near maxPos the end moves only as far as the
			// start could.
			endPos = endPos + (startPos - oldStart);
			if (endPos > maxPos) {
				endPos = maxPos;
			}
			centerOnStart();
		}
		if (marker == endMarker) {
			endPos = endPos + step;
			if (endPos > maxPos) {
				endPos = maxPos;
			}
			centerOnEnd();
		}

		updateWaveform();
	}

	@Override
	public void onMarkerFocusChanged(MarkerView marker) {
	}

	@Override
	public void onMarkerRelease() {
		dragging = false;
		updateWaveform();
	}

	/**
	 * Sets the scroll target on the marker, then redraws 100 ms later through RefreshPositionTask,
	 * which starts the easing toward the target.
	 */
	@Override
	public void onMarkerTouchEnd(MarkerView marker) {
		dragging = false;
		if (marker == startMarker) {
			scrollToStart();
		} else {
			scrollToEnd();
		}
		handler.postDelayed(new RefreshPositionTask(), 100);
	}

	/**
	 * Receives the screen height in dp and hides the ad area on screens of 479 dp or less.
	 */
	private void updateAdVisibility(float height) {
		LinearLayout advertisement = (LinearLayout) findViewById(R.id.layout_ads);
		advertisement.setVisibility(View.VISIBLE);
		int minimumHeight = 479;
		if(height<= minimumHeight){
			advertisement.setVisibility(View.GONE);
		}
	}
	/**
	 * Inflates the editor layout and binds every view and listener. It runs from onCreate and
	 * again after each configuration change, which is why it reattaches an already decoded sound
	 * and resets the layout state.
	 */
	private void setupViews() {

		setContentView(R.layout.editor);

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);

		// Density drives the marker paddings and is passed to the waveform, so pixel positions
		// scale with the screen.
		density = metrics.density;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// The height is passed in dp: pixels divided by density.
		if (AppUtils.showAds)
			updateAdVisibility(metrics.heightPixels / metrics.density);

		// 10 dp gaps for the start marker from the top and the end marker from the bottom of the
		// waveform.
		startMarkerPadding = (int) (10 * density);
		endMarkerPadding = (int) (10 * density);

		startText = (TextView) findViewById(R.id.starttext);
		startText.addTextChangedListener(textWatcher);
		endText = (TextView) findViewById(R.id.endtext);
		endText.addTextChangedListener(textWatcher);

		playButton = (ImageView) findViewById(R.id.play);
		playButton.setOnClickListener(playClick);
		findViewById(R.id.layout_play).setOnClickListener(playClick);
		stopButton = (ImageView) findViewById(R.id.stop);
		stopButton.setOnClickListener(stopClick);
		previewPlayButton = (ImageView) findViewById(R.id.play_preview);
		previewPlayButton.setOnClickListener(previewClick);
		previewSizeText = (TextView) findViewById(R.id.time_size_preview);
		previewTimerText = (TextView) findViewById(R.id.timer_current_preview);
		rewButton = (ImageView) findViewById(R.id.rew);
		rewButton.setOnClickListener(rewClick);
		ffwdButton = (ImageView) findViewById(R.id.ffwd);
		ffwdButton.setOnClickListener(ffwdClick);
		zoomInButton = (ImageView) findViewById(R.id.zoom_in);
		zoomInButton.setOnClickListener(zoomInClick);
		zoomInButton.bringToFront();
		zoomOutButton = (ImageView) findViewById(R.id.zoom_out);
		zoomOutButton.setOnClickListener(zoomOutClick);
		zoomOutButton.bringToFront();
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(backClick);

		trimButton = (LinearLayout) findViewById(R.id.btn_trim);
		trimButton.setOnClickListener(trimClick);

		previewSeekBar = (SeekBar) findViewById(R.id.seekbar_preview);
		previewSeekBar.setOnTouchListener(seekTouchListener);

		previewSeekBar.setOnSeekBarChangeListener(seekChangeListener);

		middleButton = (LinearLayout) findViewById(R.id.btn_middle);
		middleButton.setOnClickListener(middleClick);

		guideButton = (ImageView) findViewById(R.id.btn_guide);
		guideButton.setOnClickListener(guideClick);

		saveButton = (ImageView) findViewById(R.id.btn_save_preview);
		saveButton.setOnClickListener(saveClick);

		startBackButton = (ImageView) findViewById(R.id.start_time_back);
		startBackButton.setOnClickListener(startDecrementClick);
		startAheadButton = (ImageView) findViewById(R.id.start_time_ahead);
		startAheadButton.setOnClickListener(startIncrementClick);
		endBackButton = (ImageView) findViewById(R.id.end_time_back);
		endBackButton.setOnClickListener(endDecrementClick);
		endAheadButton = (ImageView) findViewById(R.id.end_time_ahead);
		endAheadButton.setOnClickListener(endIncrementClick);
		waveBackground = (ImageView) findViewById(R.id.wave_background);
		updatePlayIcons();
		waveform = (WaveformView) findViewById(R.id.waveform);
		waveform.setListener(this);
		infoView = (TextView) findViewById(android.support.v4.R.id.info);
		infoView.setText(infoText);

		// maxPos 0 and shown values of -1 make later code treat the view as empty until a sound is
		// attached and the fields are rewritten.
		maxPos = 0;
		shownStart = -1;
		shownEnd = -1;

		// After a rotation the decoded sound is reused, so it isn't decoded again.
		if (soundFile != null) {
			waveform.setSoundFile(soundFile);
			waveform.applyDensity(density);
			maxPos = waveform.maxPos();
		}

		startMarker = (MarkerView) findViewById(R.id.startmarker);
		startMarker.setListener(this);
		startMarker.setAlpha(255f);
		startMarker.setFocusable(true);
		startMarker.setFocusableInTouchMode(true);
		// Both markers start fully opaque and flagged visible; updateWaveform changes these flags
		// as markers leave or enter the view.
		startMarkerVisible = true;

		endMarker = (MarkerView) findViewById(R.id.endmarker);
		endMarker.setListener(this);
		endMarker.setAlpha(255f);
		endMarker.setFocusable(true);
		endMarker.setFocusableInTouchMode(true);
		endMarkerVisible = true;

		nameText = (TextView) findViewById(R.id.audio_name);
		String audioName = getIntent().getExtras().getString("song_name");
		nameText.setText(audioName);
		updateWaveform();
	}

	/**
	 * State 1 stops blinking and leaves the play button visible; any other value starts the blink
	 * cycle.
	 */
	private void setBlinkState(int state) {

		if (state == 1) {

			blinkHandler.removeCallbacks(blinkTask);
			playButton.setVisibility(View.VISIBLE);

		} else {

			blinkHandler.postDelayed(blinkTask, blinkDelay);
		}
	}

	/**
	 * Shows the length of the output for the current mode. With maxPos 1000, start 200 and end
	 * 500, trim gives 300 pixels, cut middle 700 and repeat middle 1300, each formatted as
	 * seconds.
	 */
	private void updateTimeLabel() {
		String timeText = "00:00";
		switch (editMode) {
		case 0:
			timeText = formatTime(endPos - startPos);
			break;
		case 1:
			timeText = formatTime(maxPos - (endPos - startPos));
			break;
		case 2:
			timeText = formatTime(maxPos + endPos - startPos);
			break;
		}

		// The label isn't changed during playback, and its dots become colons, so "12.34" shows as
		// "12:34".
		if (!playing)
			previewSizeText.setText(timeText.replace(".", ":"));

	}

	/**
	 * Starts loading the source file: sets the window title, then shows a cancelable progress
	 * dialog while two threads run in parallel, one preparing the player and one decoding the
	 * waveform data. Both threads read the file field set here.
	 */
	private void loadAudioFile() {
		file = new File(sourcePath);
		extension = getFileExtension(file);

		SongInfo audioFile = new SongInfo(this, sourcePath);
		title = audioFile.title;

		albumName = audioFile.album;
		setTitle(albumName != null && albumName.length() > 0 ? title + " - " + albumName : title);

		// Set before the threads start, because the decode listener reads both values from its
		// first callback.
		lastProgressTime = System.currentTimeMillis();
		loading = true;

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(R.string.progress_dialog_loading);

		// Cancelling only clears loading; the decoder sees that through the listener's return
		// value.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new LoadCancelListener());
		progressDialog.show();

		DecodeProgressListener listener = new DecodeProgressListener();
		// The player and the sound file are loaded independently; playback methods do nothing
		// while player is still null.
		new MediaPlayerLoader().start();
		new SoundFileLoader(listener).start();
	}

	/**
	 * Runs on the UI thread once decoding succeeds: attaches the sound, resets the scroll, selects
	 * the first 15 seconds and fills in the info line.
	 */
	private void onSoundLoaded() {
		waveform.setSoundFile(soundFile);
		waveform.applyDensity(density);
		maxPos = waveform.maxPos();
		shownStart = -1;
		shownEnd = -1;
		scrolling = false;
		scrollOffset = 0;
		targetOffset = 0;
		scrollVelocity = 0;
		// resetRange always selects 0 to 15 s, so for a shorter file the end is clamped to the
		// file's length.
		resetRange();
		if (endPos > maxPos) {
			endPos = maxPos;
		}
		// For example "MP3, 44100 Hz, 128 kbps, 215.40" followed by the localized word for
		// seconds.
		infoText = (soundFile.getFileType() + ", " + soundFile.getSampleRate() + " Hz" + ", "
				+ soundFile.getBitrateKbps() + " kbps" + ", " + formatTime(maxPos)
				+ " " + getResources().getString(R.string.time_seconds));
		infoView.setText(infoText);
		updateWaveform();
	}

	/**
	 * The central redraw. It refills empty time fields, follows the playhead during playback,
	 * advances the fling or eases toward targetOffset, passes the positions to the waveform, and
	 * then places the two markers.
	 */
	private synchronized void updateWaveform() {
		// An empty field would block preview and save, so it is refilled from the marker position.
		if(startText.getText().toString().trim().equals(""))
			resetStartLabel();
		if(endText.getText().toString().trim().equals(""))
			resetEndLabel();
		// The playhead in source milliseconds is the player position plus playSeekOffset; the view
		// is aimed to keep it in the middle.
		if (player != null && playing) {
			int now = player.getCurrentPosition() + playSeekOffset;
			int frames = waveform.millisToPixels(now);
			waveform.setPlayback(frames);
			scrollTo(frames - (waveWidth / 2));
			// Playback stops at playEndPos unless the controller reports a first part, whose end
			// comes from the completion listener instead.
			if (now >= playEndPos && !playbackController.isFirstPart()) {
				stopPlayback();
			}
		}

		// No automatic scrolling while a finger is scrolling or dragging.
		if (!scrolling) {
			if (scrollVelocity != 0) {
				// Each update moves by a thirtieth of the velocity and takes 80 off its size.
				// Starting at 1000, it moves 33 with 920 left, then 30 with 840 left, until the
				// velocity is within 80 and drops to 0.
				int offsetDelta = scrollVelocity / 30;
				if (scrollVelocity > 80) {
					scrollVelocity -= 80;
				} else if (scrollVelocity < -80) {
					scrollVelocity += 80;
				} else {
					scrollVelocity = 0;
				}

				scrollOffset += offsetDelta;
				// The fling stops once the center of the view would pass the end of the audio or
				// the left edge goes below 0.
				if (scrollOffset + waveWidth / 2 > maxPos) {
					scrollOffset = maxPos - waveWidth / 2;
					scrollVelocity = 0;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
					scrollVelocity = 0;
				}
				targetOffset = scrollOffset;
			} else {
				// Eases toward the target by a tenth of the distance, but at least one pixel. A
				// gap of 250 moves 25, then 22 of the remaining 225; gaps from 1 to 19 move one
				// pixel at a time.
				int difference = targetOffset - scrollOffset;
				int offsetDelta = 0;
				if (difference > 10) {
					offsetDelta = difference / 10;
				} else if (difference > 0) {
					offsetDelta = 1;
				} else if (difference < -10) {
					offsetDelta = difference / 10;
				} else if (difference < 0) {
					offsetDelta = -1;
				} else {
					offsetDelta = 0;
				}
				scrollOffset += offsetDelta;
			}
		}

		// Positions are passed before invalidate so the waveform draws the selection and scroll
		// for this step.
		waveform.setParameters(startPos, endPos, scrollOffset);
		waveform.invalidate();

		// Centers the marker on its pixel. A marker that is wholly off the left edge is made
		// transparent and pinned at 0; the visible flag keeps alpha from being set on every
		// redraw.
		int left = startPos - scrollOffset - startMarker.getWidth() / 2;
		if (left + startMarker.getWidth() < 0) {
			if (startMarkerVisible) {
				startMarker.setAlpha(0f);
				startMarkerVisible = false;
			}
			left = 0;
		} else {
			if (!startMarkerVisible) {
				handler.postDelayed(new StartMarkerShowTask(), 0);
			}
		}

		// Same rule for the end marker, which uses its own flag and show task.
		int right = endPos - scrollOffset - endMarker.getWidth() / 2;
		if (right + endMarker.getWidth() < 0) {
			if (endMarkerVisible) {
				endMarker.setAlpha(0f);
				endMarkerVisible = false;
			}
			right = 0;
		} else {
			if (!endMarkerVisible) {
				handler.postDelayed(new EndMarkerShowTask(), 0);
			}
		}

		// Layout params for the background and waveform are set once per inflated view set;
		// onConfigurationChanged clears the flag.
		if (!layoutDone) {

			waveBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth,
					AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
			waveform.setLayoutParams(new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
					0, 0));
			layoutDone = true;
		}
		AbsoluteLayout.LayoutParams startparams = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				left, startMarkerPadding);

		startMarker.setLayoutParams(startparams);

		// The end marker sits at the bottom of the waveform: measured height minus marker height
		// minus its padding.
		AbsoluteLayout.LayoutParams endparams = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				right, waveform.getMeasuredHeight()
				- endMarker.getHeight() - endMarkerPadding);

		endMarker.setLayoutParams(endparams);
	}

	/**
	 * During playback only the button that started it, preview or main, shows a pause icon; when
	 * stopped, both show play.
	 */
	private void updatePlayIcons() {
		if (playing) {
			if (previewing)
				previewPlayButton.setImageResource(R.drawable.ic_pause_preview);
			else
				playButton.setImageResource(R.drawable.btn_pause_cut_file);

		} else {
			previewPlayButton.setImageResource(R.drawable.ic_play_preview);
			playButton.setImageResource(R.drawable.btn_play_cut_file);
		}
	}

	/**
	 * Default selection is 0 to 15 seconds, converted to pixels at the current zoom.
	 */
	private void resetRange() {
		startPos = waveform.secondsToPixels(0.0);
		endPos = waveform.secondsToPixels(15.0);
	}

	/**
	 * Keeps a pixel position within 0..maxPos; every marker move goes through it except the
	 * right-key steps, which clamp themselves.
	 */
	private int clampToRange(int pos) {
		if (pos < 0)
			return 0;
		else if (pos > maxPos)
			return maxPos;
		else
			return pos;
	}

	/**
	 * The center variants also redraw at once, while the scroll variants only set the target and
	 * leave the redraw to the caller.
	 */
	private void centerOnStart() {
		centerAt(startPos - waveWidth / 2);
	}

	private void scrollToStart() {
		scrollTo(startPos - waveWidth / 2);
	}

	private void centerOnEnd() {
		centerAt(endPos - waveWidth / 2);
	}

	private void scrollToEnd() {
		scrollTo(endPos - waveWidth / 2);
	}

	/**
	 * Sets the target and redraws immediately, so the easing starts in the same step.
	 */
	private void centerAt(int offset) {
		scrollTo(offset);
		updateWaveform();
	}

	/**
	 * Sets where easing will head, but not during a touch scroll. The target is clamped so the
	 * view's center doesn't pass maxPos: with maxPos 2000 and width 800, 1800 becomes 1600. For
	 * audio shorter than half the view, the target ends at 0.
	 */
	private void scrollTo(int offset) {
		if (scrolling)
			return;
		targetOffset = offset;
		if (targetOffset + waveWidth / 2 > maxPos) {
			targetOffset = maxPos - waveWidth / 2;
		}
		if (targetOffset < 0) {
			targetOffset = 0;
		}
	}

	/**
	 * Returns an empty string until the waveform has a sound; updateWaveform then treats that
	 * empty field as needing a refill.
	 */
	private String formatTime(int pixels) {
		if (waveform != null && waveform.isInitialized()) {
			return formatSeconds(waveform.pixelsToSeconds(pixels));
		} else {
			return "";
		}
	}

	private String formatSeconds(double time) {

		int seconds = (int) time;

		// Rounds to hundredths: 3.996 gives (int)(99.6 + 0.5) = 100 hundredths, so the seconds
		// carry to 4 and the text is "4.00". 1.04 gives 4 hundredths and "1.04".
		int hundredths = (int) (100.0 * (time - seconds) + 0.5);
		if (hundredths >= 100) {
			seconds++;
			hundredths -= 100;
			if (hundredths < 10)
				hundredths *= 10;
		}
		if (hundredths < 10)
			return seconds + ".0" + hundredths;
		else
			return seconds + "." + hundredths;
	}

	/**
	 * Pauses rather than stops, so the player stays prepared for the next play call. It also
	 * clears the seek bar, timer and controller parts, and hides the playhead with -1.
	 */
	private synchronized void stopPlayback() {
		if (player != null && player.isPlaying())
			player.pause();
		// The seek bar and timer go back to zero, so the next playback starts from a clean
		// display.
		previewSeekBar.setProgress(0);
		previewTimerText.setText("00:00");
		playbackController.setPartOffset(0);
		playbackController.setSecondPart(false);
		playbackController.setOffsetActive(false);
		waveform.setPlayback(-1);
		playing = false;
		paused = false;
		updatePlayIcons();
		updateWaveform();
		setBlinkState(1);
	}

	/**
	 * Keeps the current position and sets paused, so togglePlayback can resume with start(); the
	 * play button blinks meanwhile.
	 */
	private synchronized void pausePlayback(boolean reset) {
		if (player != null && player.isPlaying())
			player.pause();
		paused = true;
		playing = false;
		setBlinkState(0);
	}

	/**
	 * The main play button. Playing pauses, paused resumes, and otherwise the whole file is loaded
	 * again and played from its beginning, with the marker range recorded for the auto-stop in
	 * updateWaveform.
	 */
	private synchronized void togglePlayback() {
		if (playing) {
			pausePlayback(true);
		} else if (player != null) {
			// Resuming skips the reload, so the position and loaded data stay as they were.
			if (paused) {
				player.start();
				playing = true;
				updateWaveform();
				updatePlayIcons();
				setBlinkState(1);
				return;
			}
			try {
				// The whole file is loaded here, so player time equals source time.
				playSeekOffset = 0;
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(file.getAbsolutePath());
				player.prepare();
				previewSeekBar.setMax(player.getDuration());
				player.start();

				playing = true;
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public synchronized void onCompletion(MediaPlayer mp) {
						stopPlayback();
					}
				});
				// Taken from the markers after start(), for updateWaveform's end check.
				playEndPos = waveform.pixelsToMillis(endPos);
				playStartPos = waveform.pixelsToMillis(startPos);
				updateWaveform();
				updatePlayIcons();

			} catch (Exception e) {
				showResultDialogById(e, R.string.play_error);
			}
		}
	}

	/**
	 * Plays from a pixel. If playback is running it stops instead, so the same action toggles. The
	 * end depends on where the start lies: before the selection it stops at the start marker,
	 * after it at the end of the file, and inside it at the end marker. With markers 100..400,
	 * from 50 plays to 100, from 250 to 400 and from 500 to maxPos.
	 */
	private synchronized void playFrom(final int from) {
		if (playing) {
			stopPlayback();
		} else if (player != null) {
			try {

				playStartPos = waveform.pixelsToMillis(from);
				// The end is chosen relative to the selection, so playback never runs across a
				// marker it started before.
				if (from < startPos) {
					playEndPos = waveform.pixelsToMillis(startPos);
				} else if (from > endPos) {
					playEndPos = waveform.pixelsToMillis(maxPos);
				} else {
					playEndPos = waveform.pixelsToMillis(endPos);
				}
				playSeekOffset = 0;

				// Milliseconds are turned into seconds, then frames, then byte offsets, so that
				// only those bytes are loaded.
				int startFrame = waveform.secondsToFrames(playStartPos * 0.001);
				int endFrame = waveform.secondsToFrames(playEndPos * 0.001);
				int startByte = soundFile.getFrameByteOffset(startFrame);
				int endByte = soundFile.getFrameByteOffset(endFrame);
				if (startByte >= 0 && endByte >= 0) {
					try {
						player.reset();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// Only the byte range is handed to the player, so its position 0 is
						// playStartPos; that is why playSeekOffset is set afterward.
						FileInputStream subsetInputStream = new FileInputStream(
								file.getAbsolutePath());
						player.setDataSource(
								subsetInputStream.getFD(),
								startByte,
								endByte - startByte);
						// The descriptor can be closed once setDataSource has returned, since the
						// player keeps its own reference.
						subsetInputStream.close();
						player.prepare();
						// Only a successful range load sets the offset; the fallback below leaves
						// it 0 and seeks instead.
						playSeekOffset = playStartPos;
						if (previewing) {
							playbackController.setOffsetActive(true);

						}

						previewSeekBar.setMax(player.getDuration());
						updateProgress();

					} catch (Exception e) {
						// Any failure in the range load falls back to the whole file; playback
						// then reaches the start position through seekTo.
						System.out
								.println("Exception trying to play file subset");
						player.reset();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDataSource(file.getAbsolutePath());
						player.prepare();
						playSeekOffset = 0;
						previewSeekBar.setMax(player.getDuration());
						updateProgress();

					}
				}

				// If either byte offset was negative, the player keeps whatever data source it
				// already had and seeks on it.
				playing = true;
				// playSeekOffset stays 0 whenever the whole file is loaded, so the player has to
				// seek to the start position itself.
				if (playSeekOffset == 0) {
					player.seekTo(playStartPos);
				}

				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public synchronized void onCompletion(MediaPlayer mp) {
						stopPlayback();
					}
				});
				updateWaveform();
				updatePlayIcons();
			} catch (Exception e) {
				showResultDialogById(e, R.string.play_error);
			}
		}
	}

	/**
	 * Cut-middle preview. It plays from start to end, and when loop is set, the completion
	 * listener then plays from the end marker to maxPos, skipping the selection. Each call
	 * releases and recreates the player. When offset is positive it becomes the seek bar's
	 * maximum, the length of the output.
	 */
	private synchronized void playSegment(final boolean loop, int offset,
			final int start, final int end) {
		if (playing) {
			stopPlayback();
		} else if (player != null) {
			try {
				// A first part that begins at the start marker is empty (startPos is 0), so it
				// jumps straight to the part after the end marker.
				if (loop && start == startPos) {
					playing = false;

					playSegment(false, offset, endPos, maxPos);
					return;
				}
				playStartPos = waveform.pixelsToMillis(start);
				playEndPos = waveform.pixelsToMillis(end);
				playSeekOffset = 0;
				int startFrame = waveform.secondsToFrames(playStartPos * 0.001);
				int endFrame = waveform.secondsToFrames(playEndPos * 0.001);
				int startByte = soundFile.getFrameByteOffset(startFrame);
				int endByte = soundFile.getFrameByteOffset(endFrame);
				if (startByte >= 0 && endByte >= 0) {
					try {
						// The old player is released and replaced before loading the new range.
						player.release();
						player = null;
						player = new MediaPlayer();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						FileInputStream subsetInputStream = new FileInputStream(
								file.getAbsolutePath());
						player.setDataSource(
								subsetInputStream.getFD(),
								startByte,
								endByte - startByte);
						subsetInputStream.close();
						player.prepare();
						if (previewing) {
							playbackController.setOffsetActive(true);
						}
						playSeekOffset = playStartPos;
						// Part switches pass offset 0, so the maximum set by the first call stays
						// in place.
						if (offset > 0) {
							previewSeekBar.setMax(offset);
						}
						updateProgress();
					} catch (Exception e) {
						e.printStackTrace();
						System.out
								.println("Exception trying to play file subset");
						player.reset();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDataSource(file.getAbsolutePath());
						player.prepare();
						playSeekOffset = 0;

					}
				}

				playing = true;

				if (playSeekOffset == 0) {
					player.seekTo(playStartPos);

				}

				player.start();
				// When the first part finishes, the second part is played; playing has to be
				// cleared first or playSegment would stop instead of start.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public synchronized void onCompletion(MediaPlayer mp) {
						if (loop) {
							playbackController.setSecondPart(true);
							playing = false;
							playbackController.setFirstPart(false);
							playSegment(playbackController.isFirstPart(),
									0, endPos, maxPos);

						} else {
							stopPlayback();
						}
					}
				});
				updateWaveform();
				updatePlayIcons();
			} catch (Exception e) {
				showResultDialogById(e, R.string.play_error);
			}
		}
	}

	/**
	 * Repeat-middle preview. It plays from 0 to the end marker, then from the start marker to
	 * maxPos, so the selection is heard twice. The loading and offset rules match playSegment.
	 */
	private synchronized void playSegmentWithLoop(final boolean loop,
			int offset, final int start, final int end) {
		if (playing) {
			stopPlayback();
		} else if (player != null) {
			try {
				// With an empty selection there is nothing to repeat, so the whole file plays
				// once.
				if (loop && endPos == startPos) {
					playing = false;
					playSegmentWithLoop(false, offset, 0, maxPos);
					return;
				}
				playStartPos = waveform.pixelsToMillis(start);
				playEndPos = waveform.pixelsToMillis(end);
				playSeekOffset = 0;

				int startFrame = waveform.secondsToFrames(playStartPos * 0.001);
				int endFrame = waveform.secondsToFrames(playEndPos * 0.001);
				int startByte = soundFile.getFrameByteOffset(startFrame);
				int endByte = soundFile.getFrameByteOffset(endFrame);
				if (startByte >= 0 && endByte >= 0) {
					try {
						player.release();
						player = null;
						player = new MediaPlayer();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setLooping(false);
						FileInputStream subsetInputStream = new FileInputStream(
								file.getAbsolutePath());
						player.setDataSource(
								subsetInputStream.getFD(),
								startByte,
								endByte - startByte);
						subsetInputStream.close();
						player.prepare();
						if (previewing) {
							playbackController.setOffsetActive(true);
						}
						playSeekOffset = playStartPos;
						if (offset > 0) {
							previewSeekBar.setMax(offset);
						}
						updateProgress();
					} catch (Exception e) {
						e.printStackTrace();
						System.out
								.println("Exception trying to play file subset");
						player.reset();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDataSource(file.getAbsolutePath());
						player.prepare();
						playSeekOffset = 0;
					}
				}

				playing = true;

				if (playSeekOffset == 0) {
					player.seekTo(playStartPos);
				}

				player.start();
				// The second part begins at the start marker, while the first ended at the end
				// marker.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public synchronized void onCompletion(MediaPlayer mp) {
						if (loop) {
							playbackController.setSecondPart(true);
							playing = false;
							playbackController.setFirstPart(false);
							playSegmentWithLoop(playbackController.isFirstPart(),
									0, startPos, maxPos);

						} else {
							stopPlayback();
						}
					}
				});
				updateWaveform();
				updatePlayIcons();
			} catch (Exception e) {
				showResultDialogById(e, R.string.play_error);
			}
		}
	}

	/**
	 * With an exception it shows a failure title and sets RESULT_CANCELED; otherwise it shows a
	 * success title. Its only button finishes the activity, and the dialog can't be cancelled.
	 */
	private void showResultDialog(Exception e, CharSequence message) {
		CharSequence title;
		if (e != null) {
			title = getResources()
					.getText(R.string.alert_title_failure);
			setResult(RESULT_CANCELED, new Intent());
		} else {
			title = getResources()
					.getText(R.string.alert_title_success);
		}

		new AlertDialog.Builder(RingtoneEditActivity.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(
						R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	/**
	 * Looks up the message resource and hands it to showResultDialog.
	 */
	private void showResultDialogById(Exception e, int idMessage) {
		CharSequence message = getResources().getText(idMessage);
		showResultDialog(e, message);
	}

	private String outputPath;

	/**
	 * Picks the first free name in the cut-file folder: title.ext, then title_1.ext up to
	 * title_99.ext. For "song" and ".mp3" it tries song.mp3, then song_1.mp3. It returns null when
	 * the title gives an empty file name or all 100 names exist.
	 */
	private String buildOutputPath(CharSequence title, String extension) {
		String cutFileDir = getCutFileDirectory(RingtoneEditActivity.this);
		new File(cutFileDir).mkdirs();
		String fileName = AppUtils.toFileName(title.toString());
		if (AppUtils.isEmpty(fileName))
			return null;
		// Each name is probed by opening it read-only; an open that fails marks that name as free.
		for (int i = 0; i < 100; i++) {
			String outPath = null;
			if (i > 0) {
				outPath = cutFileDir + "/" + fileName + "_" + i + extension;
			} else {
				outPath = cutFileDir + "/" + fileName + extension;
			}
			try {
				// Opening succeeds only for an existing readable file, which is then closed and
				// skipped.
				new RandomAccessFile(new File(outPath), "r").close();
			} catch (Exception e) {
				return outPath;
			}
		}
		return null;
	}

	/**
	 * Turns the markers into frame ranges and a duration in seconds for the current mode, shows an
	 * indeterminate progress dialog, and starts CutFileSaver on its own thread.
	 */
	private void startSaving(CharSequence title) {
		String outPath = buildOutputPath(title, extension);
		if (outPath == null) {
			showResultDialogById(new Exception(), R.string.no_unique_filename);
			return;
		}
		outputPath = outPath;

		double startTime = waveform.pixelsToSeconds(startPos);
		double endTime = waveform.pixelsToSeconds(endPos);
		double duration;
		int startFrame = 0;
		int endFrame = 0;
		int startFrame2 = 0;
		int endFrame2 = 0;
		// An inverted range collapses to zero length at the end time.
		if (startTime > endTime) {
			startTime = endTime;
		}
		switch (editMode) {
		// Trim keeps start..end. The 0.5 added rounds the later int cast: 2.3 s to 7.9 s is 5.6 +
		// 0.5, which gives 6.
		case 0:
			startFrame = waveform.secondsToFrames(startTime);
			endFrame = waveform.secondsToFrames(endTime);
			duration = (endTime - startTime + 0.5);
			break;
		// Cut middle keeps 0..start and end..max; 180 s of audio with a 30 s selection gives 150
		// s.
		case 1:
			double maxTime = waveform.pixelsToSeconds(maxPos);
			startFrame = waveform.secondsToFrames(0.0);
			endFrame = waveform.secondsToFrames(startTime);
			startFrame2 = waveform.secondsToFrames(endTime);
			endFrame2 = waveform.secondsToFrames(maxTime);
			duration = (maxTime - (endTime - startTime));
			break;
		// Repeat middle writes 0..end then start..max, so the selection appears twice; 180 s with
		// 30 s selected gives 210 s.
		case 2:
			maxTime = waveform.pixelsToSeconds(maxPos);
			startFrame = waveform.secondsToFrames(0.0);
			endFrame = waveform.secondsToFrames(endTime);
			startFrame2 = waveform.secondsToFrames(startTime);
			endFrame2 = waveform.secondsToFrames(maxTime);
			duration = (maxTime + (endTime - startTime));
			break;
		default:
			duration = 0;
		}
		// The dialog can't be cancelled; the saver's message 0 dismisses it through
		// EditActivityHandler.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(R.string.progress_dialog_saving);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// The duration is cut to whole seconds here; onSaveComplete stores it multiplied by 1000
		// as milliseconds.
		CutFileSaver cutFileSaver = new CutFileSaver(editMode, outPath, startFrame,
				endFrame, startFrame2, endFrame2, title, (int) duration);
		cutFileSaver.start();

	}

	/**
	 * Runs on the UI thread after a successful write. An output of 512 bytes or less is deleted
	 * and reported as too small. Otherwise the file is added to MediaStore with the caller's
	 * artist and album id, the success count is bumped, a broadcast is sent, and the ad or the
	 * finish follows.
	 */
	private void onSaveComplete(CharSequence title, String outPath,
			File outFile, int duration) {
		// Files of 512 bytes or less are treated as failed outputs and removed.
		if (outFile.length() <= 512) {
			outFile.delete();
			new AlertDialog.Builder(RingtoneEditActivity.this)
					.setTitle(R.string.alert_title_failure)
					.setMessage(R.string.too_small_error)
					.setPositiveButton(R.string.ok, null).setCancelable(false)
					.show();
			return;
		}

		long fileSize = outFile.length();
		String artist = getIntent().getExtras().getString("artist_name");
		long albumId = getIntent().getExtras().getLong("album_id");
		// The intent extras "artist_name" and "album_id" go into the row next to path, title, size
		// and duration.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, outPath);
		values.put(MediaStore.MediaColumns.TITLE, title.toString());
		values.put(MediaStore.MediaColumns.SIZE, fileSize);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, albumId);
		// MediaStore takes the duration in milliseconds, so the seconds from startSaving are
		// multiplied by 1000.
		values.put(MediaStore.Audio.Media.DURATION, duration * 1000);
		// Exactly one of the four flags is true for each outputKind from 0 to 3.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, outputKind == 3);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, outputKind == 2);
		values.put(MediaStore.Audio.Media.IS_ALARM, outputKind == 1);
		values.put(MediaStore.Audio.Media.IS_MUSIC, outputKind == 0);

		// The row is inserted into the audio table for the output path; after a successful insert
		// the same values are written again, matched by path, in the external audio table.
		Uri newUri = getContentResolver().insert(
			MediaStore.Audio.Media.getContentUriForPath(outPath), values);
		if (newUri != null) {
			getContentResolver().update(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				values, MediaStore.MediaColumns.DATA + "=?",
				new String[] { outPath });
		}

		// Both the ad-close listener and the else branch below call setResult again with the path
		// under "result", which replaces this result when they run.
		setResult(RESULT_OK, new Intent().setData(newUri));

		// The count is kept in this activity's private preferences and written synchronously with
		// commit.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int successCount = prefs.getInt("success_count", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("success_count", successCount + 1);
		editor.commit();
		// A broadcast with this action is sent after every successful save.
		sendBroadcast(new Intent("com.music.mp3player.musicplayer.CUT_FILE"));
		// If an ad has finished loading it is shown, and its close listener finishes the editor;
		// otherwise the editor finishes at once.
		if(AppUtils.showAds && interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}else{
			Intent intent = new Intent();
			intent.putExtra("result", outputPath);
			setResult(RESULT_OK, intent);
			Toast.makeText(RingtoneEditActivity.this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
			finishActivity();
		}
	}

	/**
	 * Shows the message in a failure dialog that can't be cancelled and finishes the activity when
	 * OK is pressed.
	 */
	private void showSaveError(CharSequence title, CharSequence message, Exception e) {
		new AlertDialog.Builder(RingtoneEditActivity.this)
				.setTitle(R.string.alert_title_failure)
				.setMessage(message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	/**
	 * Stops playback, opens the keyboard and shows the save dialog, with the source file name
	 * minus its extension as the default title.
	 */
	private void showSaveDialog() {

		if (playing)
			stopPlayback();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard up so the name field in the dialog can be typed in right away.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		// The dialog answers through this message: obj carries the chosen title and arg1 the
		// output kind, and the handler then starts saving.
		SaveFileDialog saveDialog = new SaveFileDialog(RingtoneEditActivity.this, getResources(), file.getName()
				.substring(0, file.getName().lastIndexOf(".")), Message
				.obtain(new Handler() {
					@Override
					public void handleMessage(Message response) {
						CharSequence newTitle = (CharSequence) response.obj;
						outputKind = response.arg1;
						startSaving(newTitle);
					}
				}));
		saveDialog.show();
	}

	/**
	 * Enables each zoom button only while the waveform can zoom further in that direction.
	 */
	private void updateZoomButtons() {
		zoomInButton.setEnabled(waveform.canZoomIn());
		zoomOutButton.setEnabled(waveform.canZoomOut());
	}

	/**
	 * Whether each marker is currently drawn opaque; updateWaveform and the show tasks keep these
	 * flags in step with the marker alpha.
	 */
	private boolean startMarkerVisible;
	private boolean endMarkerVisible;
	/**
	 * Repeating task that copies marker positions into the time fields; it is started in onCreate.
	 */
	private Runnable syncTask = new SyncFieldsTask();
	/**
	 * Acts only on user moves of the preview seek bar. In trim mode the progress is a plain seek.
	 * In cut-middle and repeat-middle modes the controller maps the progress to part 0, 1 or 2:
	 * part 0 restarts the first segment, part 1 seeks in the current one, and part 2 switches to
	 * the second segment before seeking.
	 */
	private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
										boolean fromuser) {
			// Programmatic setProgress calls from updateProgress pass false, so they don't seek.
			if (fromuser) {
				// The controller decides which output part this progress value belongs to.
				int part = playbackController.getPart(progress);
				switch (editMode) {
					case 0:
						player.seekTo(progress);
						break;
					case 1:
						if (part == 0) {
							playbackController.setSecondPart(false);
							// playing is cleared so the play call below starts a new segment
							// instead of treating it as a stop.
							playing = false;
							playbackController.setFirstPart(true);
							playSegment(playbackController.isFirstPart(), 0, 0, startPos);
							if (playbackController.isOffsetActive()) {
								// With the offset active the seek bar counts output time, so the
								// part offset is removed to get the player's own position.
								player.seekTo(progress - playbackController.getPartOffset());
							} else {
								player.seekTo(progress);
							}
						} else {
							if (part == 1) {

								if (playbackController.isOffsetActive()) {
									player.seekTo(progress - playbackController.getPartOffset());
								} else {
									player.seekTo(progress);
								}
							} else {
								if (part == 2) {
									playbackController.setSecondPart(true);
									playing = false;
									playbackController.setFirstPart(false);
									playSegment(playbackController.isFirstPart(), 0, endPos, maxPos);
									if (playbackController.isOffsetActive()) {
										player.seekTo(progress - playbackController.getPartOffset());
									} else {
										player.seekTo(progress);
									}
								}
							}
						}
						break;
					case 2:
						if (part == 0) {
							playbackController.setSecondPart(false);
							playing = false;
							playbackController.setFirstPart(true);
							playSegmentWithLoop(playbackController.isFirstPart(), 0, 0, endPos);
							if (playbackController.isOffsetActive()) {
								player.seekTo(progress - playbackController.getPartOffset());
							} else {
								player.seekTo(progress);
							}
						} else {
							if (part == 1) {
								if (playbackController.isOffsetActive()) {
									player.seekTo(progress - playbackController.getPartOffset());
								} else {
									player.seekTo(progress);
								}
							} else if (part == 2) {
								playbackController.setSecondPart(true);
								playing = false;
								playbackController.setFirstPart(false);
								playSegmentWithLoop(playbackController.isFirstPart(), 0, startPos, maxPos);
								if (playbackController.isOffsetActive()) {
									player.seekTo(progress - playbackController.getPartOffset());
								} else {
									player.seekTo(progress);
								}

							}
						}
						break;
				}
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	private View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent e) {
			// Touches are swallowed unless seeking is enabled
			return !playbackController.isSeekEnabled();
		}

	};
	/**
	 * Selects trim mode, stops any playback, updates the length label and recolors the waveform
	 * for the mode.
	 */
	private View.OnClickListener trimClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			editMode = 0;
			updateTrimButtons();
			stopPlayback();
			updateTimeLabel();
			waveform.setColorMask(editMode);
		}
	};
	private View.OnClickListener middleClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			editMode = 1;
			updateTrimButtons();
			stopPlayback();
			updateTimeLabel();
			waveform.setColorMask(editMode);

		}
	};
	/**
	 * Main play button. A running preview is stopped first, so togglePlayback then reloads the
	 * whole file instead of pausing the preview.
	 */
	private View.OnClickListener playClick = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			// If main playback is running, it isn't stopped here, and togglePlayback pauses it.
			if (playing) {
				if (previewing)
					stopPlayback();
			}
			previewing = false;
			togglePlayback();
		}
	};
	private View.OnClickListener stopClick = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			stopPlayback();
		}
	};
	/**
	 * Preview button. Both time fields must be filled. Main playback is stopped first, then the
	 * output of the current mode is played: the selection for trim, or the two-part sequence for
	 * the middle modes.
	 */
	private View.OnClickListener previewClick = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {

			if (startText.getText().toString().trim().equals("")) {
				Toast.makeText(RingtoneEditActivity.this,
						getString(R.string.start_time_empty), Toast.LENGTH_SHORT)
						.show();

				return;
			}

			if (endText.getText().toString().trim().equals("")) {
				Toast.makeText(RingtoneEditActivity.this,
						getString(R.string.end_time_empty), Toast.LENGTH_SHORT)
						.show();

				return;
			}
			playButton.setImageResource(R.drawable.btn_play_cut_file);
			setBlinkState(1);
			updateTimeLabel();
			// A running preview isn't stopped here, because each play method stops playback when
			// called while playing, so a second press acts as a stop.
			if (playing) {
				if (!previewing) {
					stopPlayback();
				}
			}
			previewing = true;

			// The seek bar maximum passed as offset is the output length in milliseconds, for
			// example 180000 − 30000 for a cut and 180000 + 30000 for a repeat. The part offset is
			// set to the start marker for a cut and to the end marker for a repeat.
			switch (editMode) {
			case 0:
				playFrom(startPos);

				break;
			case 1:

				// Total length minus the removed selection, all in milliseconds.
				int offset = waveform.pixelsToMillis(maxPos)
						- (waveform.pixelsToMillis(endPos) - waveform
								.pixelsToMillis(startPos));

				playbackController.setPartOffset(waveform.pixelsToMillis(startPos));
				playbackController.setFirstPart(true);
				playSegment(playbackController.isFirstPart(), offset,
						0, startPos);
				break;
			case 2:
				// Total length plus the repeated selection.
				offset = waveform.pixelsToMillis(maxPos)
						+ (waveform.pixelsToMillis(endPos) - waveform
								.pixelsToMillis(startPos));
				playbackController.setPartOffset(waveform.pixelsToMillis(endPos));
				playbackController.setFirstPart(true);
				playSegmentWithLoop(playbackController.isFirstPart(), offset,
						0, endPos);
				break;
			default:
				playFrom(startPos);
				break;
			}
		}
	};

	/**
	 * Save button. Refuses to save while either time field is empty, then opens the save dialog.
	 */
	private View.OnClickListener saveClick = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {

			if (startText.getText().toString().trim().equals("")) {
				Toast.makeText(RingtoneEditActivity.this,
						getString(R.string.start_time_empty), Toast.LENGTH_SHORT)
						.show();

				return;
			}

			if (endText.getText().toString().trim().equals("")) {
				Toast.makeText(RingtoneEditActivity.this,
						getString(R.string.end_time_empty), Toast.LENGTH_SHORT)
						.show();

				return;
			}
			showSaveDialog();
		}
	};

	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			finish();
		}
	};

	/**
	 * Zooming changes the pixel scale, so the markers, maxPos and scroll are read back from the
	 * waveform, which converts them to the new level.
	 */
	private View.OnClickListener zoomInClick = new View.OnClickListener() {
		public void onClick(View sender) {
			waveform.zoomIn();
			startPos = waveform.getStart();
			endPos = waveform.getEnd();
			maxPos = waveform.maxPos();
			scrollOffset = waveform.getOffset();
			targetOffset = scrollOffset;
			updateZoomButtons();
			updateWaveform();
		}
	};

	private View.OnClickListener zoomOutClick = new View.OnClickListener() {
		public void onClick(View sender) {
			waveform.zoomOut();
			startPos = waveform.getStart();
			endPos = waveform.getEnd();
			maxPos = waveform.maxPos();
			scrollOffset = waveform.getOffset();
			targetOffset = scrollOffset;
			updateZoomButtons();
			updateWaveform();
		}

	};

	/**
	 * While playing it jumps back 5 s of player time, not below 0. When stopped it focuses the
	 * start marker and scrolls to it.
	 */
	private View.OnClickListener rewClick = new View.OnClickListener() {
		public void onClick(View sender) {
			if (playing) {
				int newPos = player.getCurrentPosition() - 5000;
				if (newPos < 0)
					newPos = 0;
				player.seekTo(newPos);
			} else {
				startMarker.requestFocus();
				onMarkerTouchEnd(startMarker);
			}
		}
	};

	/**
	 * While playing it jumps ahead 5 s of player time, capped at the audio length. When stopped it
	 * focuses and scrolls to the end marker.
	 */
	private View.OnClickListener ffwdClick = new View.OnClickListener() {
		public void onClick(View sender) {
			if (playing) {
				int newPos = 5000 + player.getCurrentPosition();
				if (newPos > waveform.pixelsToMillis(maxPos))
					newPos = waveform.pixelsToMillis(maxPos);
				player.seekTo(newPos);
			} else {
				endMarker.requestFocus();
				onMarkerTouchEnd(endMarker);
			}
		}
	};
	/**
	 * Applies typed times only from the field that has focus, so labels written by code don't move
	 * the markers. Text that doesn't parse, such as an empty field, is ignored.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// A start past the end is clamped to the end.
			if (startText.hasFocus()) {
				try {
					int newStart = waveform.secondsToPixels(Double
							.parseDouble(startText.getText().toString()));
					// The comparison is in pixels at the current zoom.
					if (newStart > endPos)
						startPos = endPos;
					else
						startPos = newStart;
					updateWaveform();
				} catch (NumberFormatException e) {

				}
			}
			// A typed end is clamped to the start..maxPos range.
			if (endText.hasFocus()) {
				try {
					if (maxPos < waveform.secondsToPixels(Double.parseDouble(endText
							.getText().toString()))) {
						endPos = maxPos;
					} else {
						if (startPos > waveform.secondsToPixels(Double.parseDouble(endText
								.getText().toString())))
							endPos = startPos;
						else
							endPos = waveform.secondsToPixels(Double.parseDouble(endText
									.getText().toString()));
					}
					updateWaveform();
				} catch (NumberFormatException e) {

				}
			}
			updateTimeLabel();
		}

		@Override
		public void beforeTextChanged(CharSequence s,
				int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
		}

	};

	/**
	 * Returns the text from the last dot, dot included: "a.b.mp3" gives ".mp3". It returns ".null"
	 * when the file doesn't exist or its name has no dot.
	 */
	private String getFileExtension(File file) {
		String fileExtension = ".null";
		if (file.exists()) {
			if (file != null && file.getName() != null
					&& file.getName().contains(".")) {
				fileExtension = file.getName().substring(
						file.getName().lastIndexOf("."));
			}
		}
		return fileExtension;
	}

	/**
	 * Reads the DATA column of the first row for the URI; returns null when the query finds no
	 * rows.
	 */
	private String getPathFromUri(Uri tempUri) {
		Cursor cursor = getContentResolver().query(tempUri, null, "", null,
				null);

		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}

		cursor.moveToFirst();
		String path = cursor.getString(cursor
				.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		cursor.close();
		return path;
	}

	// Finish editing
	private void finishActivity() {
		finish();
	}

	/**
	 * Runs updateProgress, which reposts this task every 100 ms once playback has started it.
	 */
	private Handler progressHandler = new Handler();
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};
	private PlaybackController playbackController;
	private NativeExpressAdView adView;

	/**
	 * While the player is playing and seeking is enabled, it mirrors the player position onto the
	 * seek bar and the timer text; it always schedules the next run in 100 ms.
	 */
	private void updateProgress() {
		if (player != null && player.isPlaying() && playbackController.isSeekEnabled()) {
			int progressBarProgress;
			// With the part offset active, the bar shows output time: player position plus the
			// offset of the part being played.
			if (playbackController.isOffsetActive()) {
				progressBarProgress = player.getCurrentPosition()
						+ playbackController.getPartOffset();
				previewSeekBar.setProgress(progressBarProgress);
			} else {
				progressBarProgress = player.getCurrentPosition();
				previewSeekBar.setProgress(progressBarProgress);
			}

			// The division is between ints, so the timer shows whole seconds: 12345 ms gives 12,
			// formatted as "12.00".
			String duration = String.format("%.2f",
					Double.valueOf(progressBarProgress / 1000));
			try {
				duration = duration.replace(",", ":");
			} catch (NullPointerException e) {

			}
			// Values of four characters or fewer get a leading zero, so 5000 ms shows as "05.00".
			previewTimerText.setText(duration.length() <= 4 ? "0" + duration
					: duration);
		}
		// Reposting here keeps the chain alive even while nothing is playing.
		progressHandler.postDelayed(progressTask, 100);
	}

	/**
	 * Clears both mode buttons, then highlights the one for editMode; modes other than 1 highlight
	 * the trim button.
	 */
	private void updateTrimButtons() {
		trimButton.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		middleButton.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		switch (editMode) {
		case 0:
			trimButton.setBackgroundDrawable((getResources()
					.getDrawable(R.drawable.bg_kind_editor)));
			break;
		case 1:
			middleButton.setBackgroundDrawable((getResources()
					.getDrawable(R.drawable.bg_kind_editor)));
			break;
		default:
			trimButton.setBackgroundDrawable((getResources()
					.getDrawable(R.drawable.bg_kind_editor)));
			break;
		}
	}

	/**
	 * Posted from updateWaveform when a hidden start marker comes back into view; restores its
	 * opacity and flag.
	 */
	private class StartMarkerShowTask implements Runnable {

		@Override
		public void run() {
			startMarkerVisible = true;
			startMarker.setAlpha(255f);
		}

	}

	private class EndMarkerShowTask implements Runnable {

		@Override
		public void run() {
			endMarkerVisible = true;
			endMarker.setAlpha(255f);
		}

	}

	/**
	 * Redraws once, delayed so that a scroll target set just before takes effect.
	 */
	class RefreshPositionTask implements Runnable {

		@Override
		public void run() {
			updateWaveform();
		}
	}

	/**
	 * Background thread for the write step of saving. The mode picks the SoundFile write method,
	 * given start frames and frame counts for one or two ranges. On success or failure it sends
	 * message 0 to close the progress dialog and posts the follow-up to the UI thread.
	 */
	class CutFileSaver extends Thread {
		final String outPath;
		final int mode;
		final int startFrame;
		final int endFrame;
		final CharSequence title;
		final int durationSec;
		final int secondStart;
		final int secondEnd;

		CutFileSaver(int mode, String outPath, int startFrame, int endFrame,
				int secondStart, int secondEnd, CharSequence title,
				int durationSec) {
			this.outPath = outPath;
			this.startFrame = startFrame;
			this.endFrame = endFrame;
			this.title = title;
			this.durationSec = durationSec;
			this.secondStart = secondStart;
			this.secondEnd = secondEnd;
			this.mode = mode;
		}

		public void run() {
			File outFile = new File(outPath);
			try {

				// Each write takes a start frame and a frame count, so the counts are the end
				// minus the start of each range.
				switch (mode) {
				case 0:
					soundFile.writeFile(outFile, startFrame, endFrame - startFrame);
					break;
				case 1:
					soundFile.writeCutMiddle(outFile, startFrame, endFrame - startFrame,
							secondStart, secondEnd - secondStart);
					break;
				case 2:
					soundFile.writeRepeatMiddle(outFile, startFrame, endFrame - startFrame,
							secondStart, secondEnd - secondStart);
					break;
				}
				// The written file is opened again with SoundFile.create; an exception there takes
				// the error path below.
				SoundFile
						.create(outPath, new SaveProgressListener());
				// The dialog is dismissed before the completion task is posted, and both go
				// through the same handler in that order.
				handler.sendEmptyMessage(0);
				handler.post(new SaveFinishedTask(outFile));
			} catch (final Exception e) {
				handler.sendEmptyMessage(0);
				CharSequence message = null;
				Exception exception = null;
				// Only this exact exception message maps to the no-space text, and that case shows
				// no exception; any other failure uses the write-error text.
				if("No space left on device".equals(e.getMessage())) {
					message = getResources().getText(R.string.no_space_error);
				} else {
					message = getResources().getText(R.string.write_error);
					exception = e;
				}
				handler.post(new SaveErrorTask(message, exception));
			}
		}

		/**
		 * Always returns true, so reading back the saved file is never stopped.
		 */
		class SaveProgressListener implements SoundFile.ProgressListener {
			public boolean reportProgress(double fractionComplete) {
				return true;
			}
		}

		/**
		 * Carries the output file to onSaveComplete on the UI thread; anything thrown there is
		 * only printed.
		 */
		class SaveFinishedTask implements Runnable {
			final File outFile;

			SaveFinishedTask(File outFile) {
				this.outFile = outFile;
			}

			public void run() {
				try {
					onSaveComplete(title, outPath, outFile, durationSec);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Shows the write or no-space error on the UI thread; OK then closes the editor.
		 */
		class SaveErrorTask implements Runnable {
			final CharSequence message;
			final Exception exception;

			SaveErrorTask(CharSequence message, Exception exception) {
				this.message = message;
				this.exception = exception;
			}

			public void run() {
				showSaveError("WriteError", message, exception);
			}
		}
	}

	/**
	 * Every 200 ms, rewrites a time field whose marker moved since it was last shown, but not
	 * while that field has focus, so typing isn't overwritten.
	 */
	class SyncFieldsTask implements Runnable {
		@Override
		public void run() {
			if (endPos != shownEnd && !endText.hasFocus()) {
				resetEndLabel();
			}
			if (startPos != shownStart && !startText.hasFocus()) {
				resetStartLabel();
			}
			// Reposts itself until onDestroy removes it.
			handler.postDelayed(syncTask, 200);
		}
	}

	/**
	 * Prepares a player for the whole file off the UI thread. The field is set only after prepare
	 * succeeds, so play actions do nothing until then. An IOException is shown as a read error
	 * that closes the editor.
	 */
	class MediaPlayerLoader extends Thread {
		public void run() {
			System.out.println("Seek test done, creating media player.");
			try {
				MediaPlayer player = new MediaPlayer();
				player.setDataSource(file.getAbsolutePath());
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.prepare();
				// Only IOException is caught; other exceptions from the player setup aren't
				// handled here.
				RingtoneEditActivity.this.player = player;
			} catch (final IOException e) {
				handler.post(new PlayerErrorTask(e));
			}
		}

		/**
		 * Shows the player's read failure on the UI thread.
		 */
		class PlayerErrorTask implements Runnable {
			final IOException exception;

			PlayerErrorTask(IOException exception) {
				this.exception = exception;
			}

			public void run() {
				showSaveError("ReadError",
						getResources().getText(R.string.read_error), exception);
			}
		}
	}

	/**
	 * Decodes the file with the progress listener. A null result means an unsupported file: the
	 * error names the missing extension or the lowercase extension found. Success posts
	 * onSoundLoaded unless loading was cancelled, in which case the editor finishes.
	 */
	class SoundFileLoader extends Thread {
		final SoundFile.ProgressListener listener;

		SoundFileLoader(SoundFile.ProgressListener listener) {
			this.listener = listener;
		}

		public void run() {
			try {
				soundFile = SoundFile.create(
						file.getAbsolutePath(), listener);
				// For "clip.XYZ" the lowercased name splits on dots into two parts, and the
				// message ends with "xyz"; a name without a dot gives the no-extension message.
				if (soundFile == null) {
					handler.sendEmptyMessage(0);
					String name = file.getName().toLowerCase(
							Locale.getDefault());
					String[] components = name.split("\\.");
					String err;
					// Fewer than two parts means the name has no dot.
					if (components.length < 2) {
						err = getResources().getString(
								R.string.no_extension_error);
					} else {
						err = getResources().getString(
								R.string.bad_extension_error)
								+ " " + components[components.length - 1];
					}
					handler.post(new UnsupportedExtensionTask(err));
					return;
				}
				handler.sendEmptyMessage(0);
				// The dialog cancel clears loading, and then the decoded result is dropped and the
				// editor closes.
				if (loading) {
					handler.post(new LoadSuccessTask());
				} else {
					finish();
				}
			} catch (final Exception e) {
				handler.sendEmptyMessage(0);
				handler.post(new LoadErrorTask(e));
			}
		}

		class LoadSuccessTask implements Runnable {
			public void run() {
				onSoundLoaded();
			}
		}

		class LoadErrorTask implements Runnable {
			final Exception error;

			LoadErrorTask(Exception error) {
				this.error = error;
			}

			public void run() {
				showSaveError("ReadError",
						getResources().getText(R.string.read_error), error);
			}
		}

		class UnsupportedExtensionTask implements Runnable {
			final String err;

			UnsupportedExtensionTask(String err) {
				this.err = err;
			}

			public void run() {
				showSaveError("UnsupportedExtension", err, new Exception());
			}
		}
	}

	/**
	 * Sets the dialog to its maximum times the fraction done. Updates closer together than 100 ms
	 * are skipped.
	 */
	class DecodeProgressListener implements SoundFile.ProgressListener {
		public boolean reportProgress(double fractionComplete) {
			long now = System.currentTimeMillis();
			// Skipped updates don't touch lastProgressTime, so the next update past 100 ms goes
			// through.
			if (now - lastProgressTime > 100) {
				progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
				lastProgressTime = now;
			}
			// Returns loading, so a cancelled dialog tells the decoder to stop.
			return loading;
		}
	}

	/**
	 * Cancelling the load dialog only clears the flag; SoundFileLoader then finishes the activity.
	 */
	class LoadCancelListener implements DialogInterface.OnCancelListener {
		public void onCancel(DialogInterface dialog) {
			loading = false;
		}
	}

	/**
	 * Runs 500 ms after a rotation: scrolls back to the start marker, then sets the saved zoom and
	 * density again and redraws.
	 */
	class ZoomRestoreTask implements Runnable {
		final int zoomLevel;

		ZoomRestoreTask(int zoomLevel) {
			this.zoomLevel = zoomLevel;
		}

		public void run() {

			// Focusing and scrolling to the start marker puts the view back on the selection after
			// the rebuild.
			startMarker.requestFocus();
			onMarkerTouchEnd(startMarker);

			waveform.setZoomLevel(zoomLevel);
			waveform.applyDensity(density);
			updateWaveform();
		}
	}

	/**
	 * Folder for saved cuts: the "location_cut_file" value in "cutfile_preference", or else
	 * external storage plus the file_path string resource.
	 */
	public static String getCutFileDirectory(Context context) {
		String externFolder = Environment.getExternalStorageDirectory()
				.toString();
		String baseDirectory = context.getResources().getString(
				R.string.file_path);
		SharedPreferences pref = context.getSharedPreferences(
				"cutfile_preference", MODE_PRIVATE);
		String defaultPath = externFolder + "/" + baseDirectory;
		return pref.getString("location_cut_file", defaultPath);
	}


}
