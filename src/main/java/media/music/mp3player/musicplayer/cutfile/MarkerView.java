/*
 * Turns touches and D-pad keys on a selection marker into calls on one MarkerListener, which does
 * all the moving; the view holds no position of its own. A press takes focus first, so later keys
 * reach this marker, and then reports the raw screen x; moves and the lift follow as drag and
 * drag-end calls. Every focus change is passed on once a listener is set.
 */
package media.music.mp3player.musicplayer.cutfile;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A start or end marker on the waveform. Touches and keys are handed to the listener, with
 * positions in raw screen pixels.
 */
public class MarkerView extends ImageView {

	public interface MarkerListener {
		void onMarkerPress(MarkerView marker, float xPos);

		void onMarkerDrag(MarkerView marker, float xPos);

		void onMarkerDragEnd(MarkerView marker);

		void onMarkerLeftKey(MarkerView marker, int step);

		void onMarkerRightKey(MarkerView marker, int step);

		void onMarkerTouchEnd(MarkerView marker);

		void onMarkerRelease();

		void onMarkerFocusChanged(MarkerView marker);
	}

	/**
	 * Must be set before the marker gets touches or keys, which call it directly; only focus
	 * changes check it for null.
	 */
	private MarkerListener listener;

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(MarkerListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			requestFocus();
			listener.onMarkerPress(this, event.getRawX());
			break;
		case MotionEvent.ACTION_MOVE:
			listener.onMarkerDrag(this, event.getRawX());
			break;
		case MotionEvent.ACTION_UP:
			listener.onMarkerDragEnd(this);
			break;
		}
		// Every touch is consumed, so the parent never sees a marker's drag.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (listener != null)
			listener.onMarkerFocusChanged(this);
	}

	/** A held key repeats with a growing step. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press has repeat count 0, so step 1; the third auto-repeat gives step 4.
		int step = 1 + event.getRepeatCount();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			listener.onMarkerLeftKey(this, step);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			listener.onMarkerRightKey(this, step);
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			listener.onMarkerTouchEnd(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Reported for any key that is let go, including those passed to ImageView above.
		listener.onMarkerRelease();
		return super.onKeyUp(keyCode, event);
	}
}
