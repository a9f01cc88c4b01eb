/*
 * Reads the sample MP3 into a SoundFile and checks its header values and frame byte offsets. It
 * writes frame ranges out and compares them with slices of the raw file. It also checks a wrong
 * extension, a listener that stops, and a file with no frames.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundFileTest {

	/**
	 * The path is relative to the working directory.
	 */
	static final File SAMPLE = new File("src/test/resources/sample.mp3");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A listener that returns true lets the whole file be read.
	 */
	SoundFile sample() throws IOException {
		return SoundFile.create(SAMPLE.getPath(), fraction -> true);
	}

	@Test
	public void readsTheFramesBetweenTheTags() throws Exception {
		SoundFile soundFile = sample();
		assertEquals("MP3", soundFile.getFileType());
		assertEquals(44100, soundFile.getSampleRate());
		assertEquals(1152, soundFile.getSamplesPerFrame());
		assertEquals(32, soundFile.getBitrateKbps());
		assertEquals(767, soundFile.getNumFrames());
		// The ID3v2 tag before the frames takes 120 bytes, the ID3v1 tag after them 128.
		assertEquals(120, soundFile.getFrameByteOffset(0));
		// Frame 767, one past the last frame, ends where the ID3v1 tag begins; 768 and -1 fall
		// outside and give -1.
		assertEquals(SAMPLE.length() - 128, soundFile.getFrameByteOffset(767));
		assertEquals(-1, soundFile.getFrameByteOffset(768));
		assertEquals(-1, soundFile.getFrameByteOffset(-1));
		// 32 kbps at 44100 Hz is 104.5 bytes a frame: 104, or 105 with the padding byte.
		for (int i = 1; i < 767; i++) {
			// Each frame's length is the gap between two neighbouring offsets.
			int length = soundFile.getFrameByteOffset(i + 1) - soundFile.getFrameByteOffset(i);
			assertTrue(length == 104 || length == 105);
		}
	}

	@Test
	public void writesFrameRangesAsTheFilesBytes() throws Exception {
		SoundFile soundFile = sample();
		byte[] data = Files.readAllBytes(SAMPLE.toPath());
		File out = folder.newFile("cut.mp3");
		// The arguments are start frame 10 and count 5, so frames 10 to 14 are written, which is
		// bytes offset(10) up to offset(15).
		soundFile.writeFile(out, 10, 5);
		assertArrayEquals(bytes(soundFile, data, 10, 15), Files.readAllBytes(out.toPath()));
		// The second range is clamped to the frames there are.
		soundFile.writeCutMiddle(out, 0, 2, 760, 100);
		// The expected bytes are frames 0 and 1, then 760 to 766, since 100 frames from 760 is cut
		// to 7; 2 plus 7 gives the 9 frames read back.
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(bytes(soundFile, data, 0, 2));
		both.write(bytes(soundFile, data, 760, 767));
		assertArrayEquals(both.toByteArray(), Files.readAllBytes(out.toPath()));
		assertEquals(9, SoundFile.create(out.getPath(), fraction -> true).getNumFrames());
	}

	/**
	 * Slices the raw file from the start of frame from up to, but not including, the start of
	 * frame to.
	 */
	byte[] bytes(SoundFile soundFile, byte[] data, int from, int to) {
		return java.util.Arrays.copyOfRange(data, soundFile.getFrameByteOffset(from),
				soundFile.getFrameByteOffset(to));
	}

	@Test
	public void refusesOtherTypesFailsWithoutFramesAndStopsWhenAsked() throws Exception {
		// An extension other than mp3 gives null.
		assertNull(SoundFile.create("song.ogg", fraction -> true));
		// A listener that returns false stops reading after the first frame.
		assertEquals(1, SoundFile.create(SAMPLE.getPath(), fraction -> false).getNumFrames());
		// The upper-case .MP3 still counts as MP3, so create tries to parse the file and throws
		// rather than returning null.
		File text = folder.newFile("text.MP3");
		Files.write(text.toPath(), "no audio".getBytes());
		try {
			SoundFile.create(text.getPath(), fraction -> true);
			// AssertionError is not an IOException, so the catch below lets it through and the
			// test fails.
			throw new AssertionError("no exception");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("text.MP3"));
		}
	}
}
