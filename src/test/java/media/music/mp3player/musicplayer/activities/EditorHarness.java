package media.music.mp3player.musicplayer.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Opens the cutter screen as another screen does; players report a 20 s length. */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorHarness {

	static final String SAMPLE = new File("src/test/resources/sample.mp3").getAbsolutePath();

	ActivityController<RingtoneEditActivity> controller;
	RingtoneEditActivity activity;

	@Before
	public void fakePlayers() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		// A byte window is named by its start.
		DataSource.setFileDescriptorTransform((fd, offset) -> "window:" + offset);
	}

	RingtoneEditActivity open(String path) {
		Intent intent = new Intent().setData(Uri.parse(path)).putExtra("song_name", "Tones")
				.putExtra("artist_name", "Tester").putExtra("album_id", 7L);
		controller = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup();
		return activity = controller.get();
	}

	/** Opens the sample and waits for its waveform and player. */
	RingtoneEditActivity load() {
		open(SAMPLE);
		await(() -> !text(android.support.v4.R.id.info).isEmpty() && player() != null);
		return activity;
	}

	void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void click(int id) {
		view(id).performClick();
		idle(0);
	}

	MediaPlayer player() {
		return ReflectionHelpers.getField(activity, "player");
	}

	ShadowMediaPlayer shadowPlayer() {
		return shadowOf(player());
	}

	/** A touch on the view, at raw x positions, a few ms apart. */
	void touch(View target, int action, float x, long time) {
		MotionEvent event = MotionEvent.obtain(time, time, action, x, 10, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
		idle(0);
	}

	long now() {
		return SystemClock.uptimeMillis();
	}
}
