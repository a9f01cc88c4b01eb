package media.music.mp3player.musicplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ProgressDialog;

import com.tohsoft.music.musicplayer.v2.pro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OpenFileTest extends EditorHarness {

	@Test
	public void opensTheFileWithItsWaveformAndTimes() {
		open(SAMPLE);
		ProgressDialog progress = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
		await(() -> !text(android.support.v4.R.id.info).isEmpty());
		idle(300);
		assertFalse(progress.isShowing());
		assertEquals("MP3, 44100 Hz, 32 kbps, 20.04 seconds", text(android.support.v4.R.id.info));
		assertEquals("Tones", text(R.id.audio_name));
		assertEquals("0.00", text(R.id.starttext));
		assertEquals("15.00", text(R.id.endtext));
		assertEquals("15:00", text(R.id.time_size_preview));
	}
}
