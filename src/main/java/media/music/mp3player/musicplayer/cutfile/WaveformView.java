/*
 * Draws the sound file's frame gains as one vertical line per pixel column, starting at the scroll
 * offset, and converts between pixels, seconds, milliseconds and frames at the current zoom. The
 * selection bounds and the offset are pixels at the present zoom, set from outside through
 * setParameters, and zoomIn and zoomOut rescale them so their times stay put. Touches go first to
 * a GestureDetector that reports flings; other down, move and up events become scroll calls on the
 * listener, and every draw ends by telling the listener the waveform changed.
 */
package media.music.mp3player.musicplayer.cutfile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import unnamed.SoundFile;

/**
 * Draws the frames' gains of a sound file, a pixel a column, from the scroll offset on. Positions
 * are pixels at the current zoom level; the selection is coloured by the edit mode.
 */
public class WaveformView extends View {

	public interface WaveformListener {
		void onScrollStart(float xPos);

		void onScrollMove(float xPos);

		void onScrollEnd();

		void onScrollFling(float velocityX);

		void onWaveformChanged();

		void onWaveformReleased();
	}

	/** Pixels per second at each zoom level. */
	private static final int[] ZOOM_LEVELS = { 25, 50, 100, 200, 400 };
	private static final int KEPT = 0xff66bb6a;
	private static final int DROPPED = 0xff6d4c4c;
	private static final int REPEATED = 0xffffb300;
	/** Outside and inside the selection, for mode 0 trim, 1 cut middle and 2 repeat. */
	private static final int[][] MASK_COLORS = { { DROPPED, KEPT }, { KEPT, DROPPED },
			{ KEPT, REPEATED } };

	private final Paint paint = new Paint();
	private final GestureDetector gestureDetector;
	private WaveformListener listener;
	private SoundFile soundFile;
	/**
	 * The gain range over all frames, found once in setSoundFile and used to scale every line's
	 * height.
	 */
	private int minGain;
	private int maxGain;
	/**
	 * Index into ZOOM_LEVELS; 2 starts at 100 pixels a second.
	 */
	private int zoomLevel = 2;
	private int selectionStart;
	private int selectionEnd;
	/**
	 * The file pixel at the view's left edge.
	 */
	private int offset;
	private int playbackPos = -1;
	/**
	 * Row of MASK_COLORS, so it must stay 0, 1 or 2.
	 */
	private int colorMask;
	private float density = 1;

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							float velocityY) {
						listener.onScrollFling(velocityX);
						return true;
					}
				});
	}

	public void setListener(WaveformListener listener) {
		this.listener = listener;
	}

	public void setSoundFile(SoundFile soundFile) {
		this.soundFile = soundFile;
		int[] gains = soundFile.getFrameGains();
		// Starts at the largest int so the first frame's gain replaces it.
		minGain = Integer.MAX_VALUE;
		maxGain = 0;
		for (int i = 0; i < soundFile.getNumFrames(); i++) {
			minGain = Math.min(minGain, gains[i]);
			maxGain = Math.max(maxGain, gains[i]);
		}
		invalidate();
	}

	public boolean isInitialized() {
		return soundFile != null;
	}

	public void applyDensity(float density) {
		this.density = density;
	}

	private double pixelsPerSecond() {
		return ZOOM_LEVELS[zoomLevel];
	}

	/** The file's last pixel; 0 before a sound file is set. */
	public int maxPos() {
		if (soundFile == null)
			return 0;
		// Length in seconds is frames times samples per frame over the rate: 767 frames of 1152
		// samples at 44100 Hz is 20.036 s, 2004 px at 100 px a second.
		return secondsToPixels((double) soundFile.getNumFrames() * soundFile.getSamplesPerFrame()
				/ soundFile.getSampleRate());
	}

	public int secondsToPixels(double seconds) {
		// Adding 0.5 before the cast rounds a non-negative value to the nearest pixel: 1.236 s at
		// 100 px a second is 123.6 + 0.5, so 124.
		return (int) (seconds * pixelsPerSecond() + 0.5);
	}

	public double pixelsToSeconds(int pixels) {
		return pixels / pixelsPerSecond();
	}

	public int pixelsToMillis(int pixels) {
		// At 400 px a second, 3 px is 7.5 ms, which rounds to 8.
		return (int) (pixels * 1000.0 / pixelsPerSecond() + 0.5);
	}

	public int millisToPixels(int millis) {
		return (int) (millis * pixelsPerSecond() / 1000.0 + 0.5);
	}

	public int secondsToFrames(double seconds) {
		// Needs a sound file: 1 s at 44100 Hz and 1152 samples a frame is 38.28 + 0.5, so frame
		// 38.
		return (int) (seconds * soundFile.getSampleRate() / soundFile.getSamplesPerFrame() + 0.5);
	}

	public boolean canZoomIn() {
		return zoomLevel < ZOOM_LEVELS.length - 1;
	}

	public boolean canZoomOut() {
		return zoomLevel > 0;
	}

	public void zoomIn() {
		if (canZoomIn()) {
			zoomLevel++;
			// Each level doubles the pixels per second, so every stored position doubles with it.
			rescale(2);
		}
	}

	public void zoomOut() {
		if (canZoomOut()) {
			zoomLevel--;
			rescale(0.5);
		}
	}

	/** The selection keeps its times and the view keeps its centre. */
	private void rescale(double factor) {
		// Keeps the file pixel under the view's centre: with width 400, offset 100 and factor 2,
		// centre pixel 300 becomes 600 and the offset becomes 400.
		int center = getMeasuredWidth() / 2;
		selectionStart = (int) (selectionStart * factor + 0.5);
		selectionEnd = (int) (selectionEnd * factor + 0.5);
		offset = Math.max(0, (int) ((offset + center) * factor + 0.5) - center);
		invalidate();
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		// Unlike zoomIn and zoomOut, leaves the selection and offset as they are, so they must be
		// given for the new level.
		this.zoomLevel = zoomLevel;
		invalidate();
	}

	/**
	 * Does not invalidate; the values show at the next draw.
	 */
	public void setParameters(int start, int end, int offset) {
		selectionStart = start;
		selectionEnd = end;
		this.offset = offset;
	}

	public int getStart() {
		return selectionStart;
	}

	public int getEnd() {
		return selectionEnd;
	}

	public int getOffset() {
		return offset;
	}

	/** -1 draws no playback line. */
	public void setPlayback(int pos) {
		playbackPos = pos;
	}

	public void setColorMask(int mode) {
		colorMask = mode;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An event the detector handles, such as the up that ends a fling, skips the scroll calls
		// below.
		if (gestureDetector.onTouchEvent(event))
			return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			listener.onScrollStart(event.getX());
			break;
		case MotionEvent.ACTION_MOVE:
			listener.onScrollMove(event.getX());
			break;
		case MotionEvent.ACTION_UP:
			listener.onScrollEnd();
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (soundFile != null) {
			int width = getMeasuredWidth();
			int center = getMeasuredHeight() / 2;
			int[] gains = soundFile.getFrameGains();
			// At least 1, so a file whose frames all share one gain does not divide by zero.
			int range = Math.max(1, maxGain - minGain);
			// Stops at the file's last pixel when the file ends inside the view.
			int end = Math.min(width, maxPos() - offset);
			paint.setStrokeWidth(density);
			for (int x = 0; x < end; x++) {
				int pos = offset + x;
				// Start inclusive, end exclusive.
				boolean selected = pos >= selectionStart && pos < selectionEnd;
				paint.setColor(MASK_COLORS[colorMask][selected ? 1 : 0]);
				// At 100 px a second, 44100 Hz and 1152 samples a frame, pixel 250 is 2.5 s, or
				// 95.7, so frame 95.
				int frame = (int) (pixelsToSeconds(pos) * soundFile.getSampleRate()
						/ soundFile.getSamplesPerFrame());
				// Clamped, since maxPos rounds up and can reach one pixel past the last frame.
				int gain = gains[Math.min(frame, soundFile.getNumFrames() - 1)];
				// Half-height runs from 1 at the smallest gain to center at the largest: with
				// center 100, a gain halfway up the range gives 1 + 49, so 50.
				int half = 1 + (gain - minGain) * (center - 1) / range;
				canvas.drawLine(x, center - half, x, center + half, paint);
			}
			// The playback line is drawn only while its pixel lies inside the view.
			if (playbackPos >= offset && playbackPos < offset + width) {
				paint.setColor(Color.WHITE);
				canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, center * 2, paint);
			}
		}
		// Runs on every draw, even before a sound file is set.
		if (listener != null)
			listener.onWaveformChanged();
	}
}
