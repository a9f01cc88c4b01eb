/*
 * Opens RingtoneEditActivity under Robolectric on the MP3 given by the mp3 system property, then
 * pumps the main looper until the info text view shows something, with at most 100 tries. It then
 * lets 500 ms more of looper time pass, draws the window's decor view into an ARGB bitmap and
 * saves that bitmap as a PNG. The run prints the file's path, the info text and where the picture
 * went.
 */
package media.music.mp3player.musicplayer.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (README): opens the cutter screen on the MP3 file named by -Dmp3, as another screen
 * does, and writes its window to target/editor.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartEditor {

	@Test
	public void start() throws Exception {
		// Without -Dmp3, getProperty returns null and the File constructor throws
		// NullPointerException.
		String path = new File(System.getProperty("mp3")).getAbsolutePath();
		// The player's length is not read from the file by Robolectric's stand-in player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The file path becomes the intent's data Uri, and the song name is the file's bare name.
		Intent intent = new Intent().setData(Uri.parse(path))
				.putExtra("song_name", new File(path).getName()).putExtra("artist_name", "")
				.putExtra("album_id", 0L);
		RingtoneEditActivity activity = Robolectric.buildActivity(RingtoneEditActivity.class,
				intent).setup().get();
		TextView info = activity.findViewById(android.support.v4.R.id.info);
		// Each try sleeps 50 ms of real time and then runs the posted main-looper tasks, so the
		// wait lasts about 5 s at most. If info never fills, the loop just ends and the picture is
		// still taken.
		for (int i = 0; i < 100 && info.getText().length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// idleFor moves Robolectric's clock on and runs the tasks that fall due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, set by the w480dp-h800dp qualifier; a
		// zero size would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// This path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if target is missing. PNG is lossless, so the quality of 100 has
		// no effect.
		File png = new File("target/editor.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Editor for " + path + " (" + info.getText() + ") written to " + png);
	}
}
