/*
 * Robolectric tests that open the cutter screen with an intent and drive it through clicks, keys,
 * touches and dialogs, then check texts, the player, saved files and media-store rows. fakePlayers
 * makes every player report 20 s and names each played byte window by its start offset, so
 * window() can build the expected name from the same frame offset the screen uses. Each test opens
 * the screen through open() and then runs the main looper with await() or idle(), because loading,
 * timers and dialogs post their work there.
 */
package media.music.mp3player.musicplayer.activities;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tohsoft.music.musicplayer.v2.pro.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import media.music.mp3player.musicplayer.cutfile.WaveformView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppUtils;
import unnamed.GuideDialog;
import unnamed.SoundFile;

/** The cutter screen, opened as another screen opens it; players report 20 s. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneEditActivityTest {

	/**
	 * The expected texts below, 44100 Hz, 32 kbps and 20.04 s, come from this file.
	 */
	static final String SAMPLE = new File("src/test/resources/sample.mp3").getAbsolutePath();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Replaced by each open(), so later steps act on the newest screen.
	 */
	ActivityController<RingtoneEditActivity> controller;
	RingtoneEditActivity activity;

	@Before
	public void fakePlayers() {
		// Each data source reports 20000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		// A byte window is named by where it starts in the file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "window:" + offset);
	}

	RingtoneEditActivity open(String path) {
		Intent intent = new Intent().setData(Uri.parse(path)).putExtra("song_name", "Tones")
				.putExtra("artist_name", "Tester").putExtra("album_id", 7L);
		controller = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup();
		return activity = controller.get();
	}

	void load() {
		open(SAMPLE);
		awaitLoaded();
	}

	void awaitLoaded() {
		// Loading counts as done once the info line has text and a player exists.
		await(() -> !text(android.support.v4.R.id.info).isEmpty() && player() != null);
	}

	void await(BooleanSupplier condition) {
		// Ten seconds in nanoseconds; each round runs posted tasks and yields so a background load
		// can go on.
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	void idle(long millis) {
		// Moves the looper's clock forward, running tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return text(view(id));
	}

	String text(View view) {
		return ((TextView) view).getText().toString();
	}

	void click(int id) {
		view(id).performClick();
		// Runs whatever the click posted.
		idle(0);
	}

	void type(int id, String text) {
		view(id).requestFocus();
		((EditText) view(id)).setText(text);
	}

	void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(0);
	}

	void touch(View target, int action, float x, long time) {
		// Down time 0 and event time as given, with y fixed at 10.
		MotionEvent event = MotionEvent.obtain(0, time, action, x, 10, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
		idle(0);
	}

	void drag(View target, float from, float to) {
		touch(target, ACTION_DOWN, from, 0);
		touch(target, ACTION_MOVE, to, 0);
		touch(target, ACTION_UP, to, 0);
	}

	MediaPlayer player() {
		// Read by reflection, since the field is private.
		return ReflectionHelpers.getField(activity, "player");
	}

	/** The byte window that plays, named by the frame it starts at. */
	DataSource window(double seconds) {
		SoundFile soundFile = ReflectionHelpers.getField(activity, "soundFile");
		// Rounds as the screen does: 2.5 s at 44100 Hz and 1152 samples a frame is frame 96, whose
		// byte offset names the window.
		int frame = ((WaveformView) view(R.id.waveform)).secondsToFrames(seconds);
		return DataSource.toDataSource("window:" + soundFile.getFrameByteOffset(frame));
	}

	int drawableOf(int id) {
		// The resource id the drawable was created from.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** A pipe holds the file's bytes back until they are written to it. */
	File pipe() throws Exception {
		File pipe = new File(folder.getRoot(), "slow.mp3");
		// Needs mkfifo; reading the pipe blocks until bytes are written, which keeps the load and
		// its progress dialog running.
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		open(pipe.getPath());
		return pipe;
	}

	@Test
	public void opensTheFileWithItsWaveformAndTimes() throws Exception {
		File pipe = pipe();
		// The progress dialog is the first one shown.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Files.write(pipe.toPath(), Files.readAllBytes(new File(SAMPLE).toPath()));
		awaitLoaded();
		// Gives the screen time to close the progress dialog after loading.
		idle(300);
		assertFalse(progress.isShowing());
		// The end defaults to 15 s when the file is longer.
		assertEquals("MP3, 44100 Hz, 32 kbps, 20.04 seconds", text(android.support.v4.R.id.info));
		assertEquals("Tones", text(R.id.audio_name));
		assertEquals("0.00", text(R.id.starttext));
		assertEquals("15.00", text(R.id.endtext));
		assertEquals("15:00", text(R.id.time_size_preview));
	}

	@Test
	public void aFileShorterThan15sIsSelectedToItsEnd() throws Exception {
		File shortFile = folder.newFile("short.mp3");
		// 383 frames of 1152 samples at 44100 Hz is 10.005 s, so the end shows 10.00.
		SoundFile.create(SAMPLE, fraction -> true).writeFile(shortFile, 0, 383);
		open(shortFile.getPath());
		awaitLoaded();
		idle(250);
		assertEquals("10.00", text(R.id.endtext));
	}

	@Test
	public void cancellingTheLoadEndsTheScreen() throws Exception {
		File pipe = pipe();
		// Cancelled while the read still waits on the pipe.
		ShadowDialog.getShownDialogs().get(0).cancel();
		idle(0);
		Files.write(pipe.toPath(), Files.readAllBytes(new File(SAMPLE).toPath()));
		await(() -> activity.isFinishing());
		// A cancelled load never fills the info line.
		assertEquals("", text(android.support.v4.R.id.info));
	}

	@Test
	public void unsupportedOrUnreadableFilesShowTheErrorAndEnd() throws Exception {
		// A wrong extension, no extension, and an mp3 with no audio frames.
		String[][] cases = { { "notes.txt", string(R.string.bad_extension_error) + " txt" },
				{ "notes", string(R.string.no_extension_error) },
				{ "broken.mp3", string(R.string.read_error) } };
		for (String[] c : cases) {
			File file = folder.newFile(c[0]);
			Files.write(file.toPath(), "no audio".getBytes());
			open(file.getPath());
			// GuideDialog is an AlertDialog too and may show first, so wait for an alert that is
			// not the guide.
			await(() -> !(ShadowDialog.getLatestDialog() instanceof GuideDialog)
					&& ShadowDialog.getLatestDialog() instanceof AlertDialog);
			assertEquals(c[1], message(alert()));
			alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(0);
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void recordsThenEditsAndDeletesTheRecording() throws Exception {
		// "record" as the path makes the screen ask for a recording first.
		open("record");
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		File recording = folder.newFile("recording.mp3");
		Files.copy(new File(SAMPLE).toPath(), recording.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Uri uri = Uri.parse("content://media/external/audio/media/42");
		// Any query on the returned uri yields the recording's path.
		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			@Override
			public String getString(int column) {
				return recording.getPath();
			}

			@Override
			public void close() {
			}
		});
		// Hands the recording back as the recorder would.
		shadowOf(activity).receiveResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION),
				Activity.RESULT_OK, new Intent().setData(uri));
		awaitLoaded();
		assertEquals("15.00", text(R.id.endtext));
		// Left paused after a preview: the player is released and no task goes on.
		click(R.id.play_preview);
		click(R.id.play);
		click(R.id.play);
		MediaPlayer player = player();
		// Ending the screen deletes the recording file and its media-store row and releases the
		// player.
		controller.pause().stop().destroy();
		assertFalse(recording.exists());
		assertEquals(uri, shadowOf(activity.getContentResolver()).getDeletedUris().get(0));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		idle(1000);
		// Zero means no task is left on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		open("record");
		// A cancelled recording ends the screen.
		shadowOf(activity).receiveResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION),
				Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void selectsTheRangeByMarkersKeysFieldsAndSteps() {
		load();
		// 100 px a second: the start marker moves the whole selection, the end stops at the file's end.
		drag(view(R.id.startmarker), 100, 150);
		drag(view(R.id.endmarker), 0, 1000);
		idle(250);
		// 50 px at 100 px a second is 0.50 s.
		assertEquals("0.50", text(R.id.starttext));
		assertEquals("20.04", text(R.id.endtext));
		view(R.id.startmarker).requestFocus();
		// One left press moves the start 1 px, 0.01 s; the right press cannot take the end past
		// the file.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		view(R.id.endmarker).requestFocus();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		idle(250);
		assertEquals("0.49", text(R.id.starttext));
		assertEquals("20.04", text(R.id.endtext));
		// The step buttons move 0.01 s each, and the end cannot step past 20.04.
		click(R.id.start_time_ahead);
		click(R.id.end_time_back);
		click(R.id.end_time_ahead);
		click(R.id.end_time_ahead);
		assertEquals("0.50", text(R.id.starttext));
		assertEquals("20.04", text(R.id.endtext));
		click(R.id.start_time_back);
		assertEquals("0.49", text(R.id.starttext));
		type(R.id.endtext, "99");
		// The length shown is 20.04 − 0.49 = 19.55 s.
		assertEquals("19:55", text(R.id.time_size_preview));
		type(R.id.starttext, "30");
		// A start past the end leaves no length.
		assertEquals("0:00", text(R.id.time_size_preview));
		// After an unreadable start, one step forward leaves the start at 20.04.
		type(R.id.starttext, "x");
		click(R.id.start_time_ahead);
		assertEquals("20.04", text(R.id.starttext));
	}

	@Test
	public void scrollsFlingsAndPlaysFromATap() throws Exception {
		load();
		WaveformView waveform = view(R.id.waveform);
		// Dragging left 200 px scrolls the view 200 px to the right.
		touch(waveform, ACTION_DOWN, 300, 0);
		touch(waveform, ACTION_MOVE, 100, 1000);
		// Held past 300 ms, so it is no tap.
		Thread.sleep(300);
		touch(waveform, ACTION_UP, 100, 2000);
		assertEquals(200, waveform.getOffset());
		assertFalse(player().isPlaying());
		// With offset 200, a tap at x 50 is pixel 250, 2.5 s, so playback starts from that window.
		touch(waveform, ACTION_DOWN, 50, 0);
		touch(waveform, ACTION_UP, 50, 0);
		assertTrue(player().isPlaying());
		assertEquals(window(2.5), shadowOf(player()).getDataSource());
		// While playing, a tap inside the range seeks there, and one before it stops.
		touch(waveform, ACTION_DOWN, 100, 0);
		// The player counts from its window's start: (100 + 200) px at 10 ms a pixel, less 2500
		// ms, is 500 ms.
		int seekTo = (100 + waveform.getOffset()) * 10 - 2500;
		touch(waveform, ACTION_UP, 100, 0);
		assertEquals(seekTo, player().getCurrentPosition());
		// x 0 lies before where playback started.
		touch(waveform, ACTION_DOWN, 0, 0);
		touch(waveform, ACTION_UP, 0, 0);
		assertFalse(player().isPlaying());
		int offset = waveform.getOffset();
		// Events 10 ms apart make a fling, which carries the offset past the 200 px actually
		// dragged.
		touch(waveform, ACTION_DOWN, 300, 0);
		touch(waveform, ACTION_MOVE, 200, 10);
		touch(waveform, ACTION_UP, 100, 20);
		idle(100);
		assertTrue(waveform.getOffset() > offset + 100);
	}

	@Test
	public void zoomsToEachLimitKeepingTheMarkersTimes() {
		load();
		// Two steps take the zoom from level 2 to the last level, 4.
		click(R.id.zoom_in);
		click(R.id.zoom_in);
		assertFalse(view(R.id.zoom_in).isEnabled());
		idle(250);
		assertEquals("15.00", text(R.id.endtext));
		// Four steps down from level 4 reach level 0.
		for (int i = 0; i < 4; i++)
			click(R.id.zoom_out);
		assertFalse(view(R.id.zoom_out).isEnabled());
		assertTrue(view(R.id.zoom_in).isEnabled());
		idle(250);
		assertEquals("15.00", text(R.id.endtext));
	}

	@Test
	public void playsPausesStopsAndSkips() {
		load();
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.btn_pause_cut_file, drawableOf(R.id.play));
		// Each skip moves 5 s: 8000 back to 3000, then forward to 8000.
		shadowOf(player()).setCurrentPosition(8000);
		click(R.id.rew);
		assertEquals(3000, player().getCurrentPosition(), 100);
		click(R.id.ffwd);
		assertEquals(8000, player().getCurrentPosition(), 100);
		click(R.id.play);
		assertFalse(player().isPlaying());
		// While paused the play button blinks, hidden at 300 ms and shown again by 600 ms.
		idle(300);
		assertEquals(View.INVISIBLE, view(R.id.play).getVisibility());
		idle(300);
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// Resumes where the pause left off.
		click(R.id.layout_play);
		assertTrue(player().isPlaying());
		assertEquals(8000, player().getCurrentPosition(), 100);
		click(R.id.stop);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.btn_play_cut_file, drawableOf(R.id.play));
		// Once stopped, the skip buttons move focus to the end and start markers instead.
		click(R.id.ffwd);
		assertTrue(view(R.id.endmarker).hasFocus());
		click(R.id.rew);
		assertTrue(view(R.id.startmarker).hasFocus());
		// Space plays from the start marker's window.
		key(KeyEvent.KEYCODE_SPACE);
		assertTrue(player().isPlaying());
		assertEquals(window(0), shadowOf(player()).getDataSource());
	}

	@Test
	public void modesChangeTheButtonLabelAndStopPlayback() {
		load();
		click(R.id.play);
		// A mode change stops playback; the cut-middle length is 20.04 − 15.00 = 5.04 s.
		click(R.id.btn_middle);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.bg_kind_editor,
				shadowOf(view(R.id.btn_middle).getBackground()).getCreatedFromResId());
		assertNotEquals(R.drawable.bg_kind_editor,
				shadowOf(view(R.id.btn_trim).getBackground()).getCreatedFromResId());
		assertEquals("5:04", text(R.id.time_size_preview));
		click(R.id.btn_trim);
		assertEquals(R.drawable.bg_kind_editor,
				shadowOf(view(R.id.btn_trim).getBackground()).getCreatedFromResId());
		assertEquals("15:00", text(R.id.time_size_preview));
	}

	@Test
	public void previewsTheTrimAndTheCutMiddleInTwoParts() {
		load();
		// The trim preview plays from the start marker's window.
		click(R.id.play_preview);
		assertEquals(window(0), shadowOf(player()).getDataSource());
		assertEquals(R.drawable.ic_pause_preview, drawableOf(R.id.play_preview));
		click(R.id.stop);
		type(R.id.starttext, "5");
		type(R.id.endtext, "10");
		click(R.id.btn_middle);
		click(R.id.play_preview);
		SeekBar seekBar = view(R.id.seekbar_preview);
		// The bar spans both parts: 5 s before the cut plus 10.04 s after it.
		assertEquals(15040, seekBar.getMax());
		assertEquals(window(0), shadowOf(player()).getDataSource());
		// Ending the first part starts the second.
		shadowOf(player()).invokeCompletionListener();
		idle(100);
		// The second part plays from the end marker, and the seek bar goes on from 5 s.
		assertEquals(window(10), shadowOf(player()).getDataSource());
		assertEquals(5, seekBar.getProgress() / 1000);
		assertEquals("05.00", text(R.id.timer_current_preview));
		// 7000 on the bar is 2 s into the second part, which starts at 5000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		idle(0);
		assertEquals(2000, player().getCurrentPosition());
		// 1000 falls in the first part, so that window restarts and seeks to 1 s.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		idle(0);
		assertEquals(window(0), shadowOf(player()).getDataSource());
		assertEquals(1000, player().getCurrentPosition());
	}

	/** Opens the save dialog, names the cut and saves it as the given kind. */
	void save(String name, int kind) {
		click(R.id.btn_save_preview);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.save_name)).setText(name);
		((Spinner) dialog.findViewById(R.id.save_kind)).setSelection(kind);
		dialog.findViewById(R.id.save).performClick();
		idle(0);
	}

	@Test
	public void savesTheCutUnderAFreeNameAndEndsWithoutAnAd() throws Exception {
		load();
		// Taking sample.mp3 makes the save fall back to sample_1.mp3.
		File taken = new File(RingtoneEditActivity.getCutFileDirectory(activity), "sample.mp3");
		taken.getParentFile().mkdirs();
		taken.createNewFile();
		click(R.id.btn_save_preview);
		assertEquals("sample",
				text(ShadowDialog.getLatestDialog().findViewById(R.id.save_name)));
		// Only checks the suggested name; save() opens a fresh dialog.
		ShadowDialog.getLatestDialog().dismiss();
		// Kind 3 is ringtone.
		save("sample", 3);
		await(() -> activity.isFinishing());
		File saved = new File(taken.getParent(), "sample_1.mp3");
		SoundFile soundFile = ReflectionHelpers.getField(activity, "soundFile");
		// The saved file holds exactly the bytes of the frames in the first 15 s.
		int frames = ((WaveformView) view(R.id.waveform)).secondsToFrames(15);
		assertEquals(soundFile.getFrameByteOffset(frames) - soundFile.getFrameByteOffset(0),
				saved.length());
		ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements()
				.get(0).getContentValues();
		assertEquals(saved.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("sample", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(15000, (int) values.getAsInteger(MediaStore.Audio.Media.DURATION));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(saved.getPath(), shadowOf(activity).getResultIntent().getStringExtra("result"));
		assertEquals(string(R.string.save_success_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusesAnEmptyFieldAnEmptyNameAndATinyCut() throws Exception {
		load();
		// An empty start field is refused with a toast.
		type(R.id.starttext, "");
		click(R.id.btn_save_preview);
		assertEquals(string(R.string.start_time_empty), ShadowToast.getTextOfLatestToast());
		type(R.id.starttext, "0");
		// Stripping the characters a file name can't hold leaves nothing.
		save(" ?* ", 0);
		assertEquals(string(R.string.no_unique_filename), message(alert()));
		// 0.05 s is too short to save, and no file is left.
		type(R.id.endtext, "0.05");
		save("tiny", 0);
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& message(alert()).equals(string(R.string.too_small_error)));
		assertFalse(new File(RingtoneEditActivity.getCutFileDirectory(activity), "tiny.mp3").exists());
		// A source cut short since it was read fails with no message.
		File source = folder.newFile("cut.mp3");
		Files.copy(new File(SAMPLE).toPath(), source.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		open(source.getPath());
		awaitLoaded();
		// The file now ends before the frame offsets read earlier, so the copy fails.
		Files.write(source.toPath(), new byte[1000]);
		save("cut", 0);
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& message(alert()).equals(string(R.string.write_error)));
	}

	boolean guideShown() {
		return ShadowDialog.getLatestDialog() instanceof GuideDialog
				&& ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void showsTheGuideOnTheFirstThreeOpensAndFromItsButton() {
		// Each of the first three opens shows the guide and counts it.
		for (int i = 0; i < 3; i++) {
			open(SAMPLE);
			assertTrue(guideShown());
			ShadowDialog.getLatestDialog().dismiss();
		}
		open(SAMPLE);
		assertFalse(guideShown());
		click(R.id.btn_guide);
		assertTrue(guideShown());
	}

	@Test
	public void theGuideCanBeTurnedOff() {
		open(SAMPLE);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(android.R.id.checkbox)).setChecked(true);
		open(SAMPLE);
		assertFalse(guideShown());
	}

	@Test
	public void backEndsAndAConfigurationChangeKeepsTheFileAndZoom() {
		// No file is loaded yet when the configuration changes.
		open("record");
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Before a file is loaded there is nothing to keep.
		controller.configurationChange(landscape);
		load();
		click(R.id.zoom_in);
		idle(250);
		controller.configurationChange(landscape);
		idle(600);
		WaveformView waveform = view(R.id.waveform);
		assertTrue(waveform.isInitialized());
		// The zoom stepped to level 3 survives the change.
		assertEquals(3, waveform.getZoomLevel());
		assertEquals("15.00", text(R.id.endtext));
		assertEquals("MP3, 44100 Hz, 32 kbps, 20.04 seconds", text(android.support.v4.R.id.info));
		click(R.id.btn_back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hidesTheAdAreaOnLowScreens() {
		// Without ads the screen is measured all the same.
		AppUtils.showAds = false;
		try {
			load();
		} finally {
			AppUtils.showAds = true;
		}
		idle(100);
		// The waveform background spans the screen's full width.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels,
				view(R.id.wave_background).getLayoutParams().width);
		open(SAMPLE);
		// The default test screen is low enough to hide the ad area; at 480 dp high it shows.
		assertEquals(View.GONE, view(R.id.layout_ads).getVisibility());
		RuntimeEnvironment.setQualifiers("h480dp");
		open(SAMPLE);
		assertEquals(View.VISIBLE, view(R.id.layout_ads).getVisibility());
	}
}
