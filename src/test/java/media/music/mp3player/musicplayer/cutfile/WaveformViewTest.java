/*
 * Checks WaveformView's conversions between pixels, seconds, milliseconds and frames for the
 * sample MP3, and checks that zooming rescales the selection while keeping its times.
 */
package media.music.mp3player.musicplayer.cutfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SoundFile;

@RunWith(RobolectricTestRunner.class)
public class WaveformViewTest {

	@Test
	public void convertsBackAndForthAndZoomsKeepingTheSelectionsTimes() throws Exception {
		WaveformView waveform = new WaveformView(RuntimeEnvironment.getApplication(), null);
		waveform.setSoundFile(SoundFile.create("src/test/resources/sample.mp3", fraction -> true));
		// At the starting zoom, 100 pixels make a second, so 15 s is 1500 px and 1234 px is 12340
		// ms.
		assertEquals(1500, waveform.secondsToPixels(15));
		assertEquals(15.0, waveform.pixelsToSeconds(1500), 1e-9);
		assertEquals(12340, waveform.pixelsToMillis(1234));
		assertEquals(1234, waveform.millisToPixels(12340));
		// 15 s of 1152 samples at 44100 Hz is 574.2 frames.
		assertEquals(574, waveform.secondsToFrames(15));
		assertEquals(2004, waveform.maxPos());
		// Selection 500 to 1500 px, which is 5 s to 15 s, with offset 100; one zoomIn doubles all
		// three values.
		waveform.setParameters(500, 1500, 100);
		waveform.zoomIn();
		assertEquals(1000, waveform.getStart());
		assertEquals(3000, waveform.getEnd());
		assertEquals(200, waveform.getOffset());
		assertEquals(4007, waveform.maxPos());
		// canZoomOut stops the loop at the lowest level. The extra zoomOut that follows shows the
		// level stays at 0.
		while (waveform.canZoomOut())
			waveform.zoomOut();
		waveform.zoomOut();
		assertEquals(0, waveform.getZoomLevel());
		// At level 0 the pixel scale differs, but start and end still map to 5 s and 15 s.
		assertEquals(5.0, waveform.pixelsToSeconds(waveform.getStart()), 1e-9);
		assertEquals(15.0, waveform.pixelsToSeconds(waveform.getEnd()), 1e-9);
		while (waveform.canZoomIn())
			waveform.zoomIn();
		// Four is the highest level reached by zooming in.
		assertEquals(4, waveform.getZoomLevel());
		assertFalse(waveform.canZoomIn());
	}
}
