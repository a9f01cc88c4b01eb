package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * An MP3 file as its MPEG audio frames (Layer III). Each frame keeps where it starts in the file
 * and a gain for the waveform, the largest global_gain of its side information, so nothing is
 * decoded. Frames follow each other, so frame i spans offsets i to i + 1.
 */
public class SoundFile {

	public interface ProgressListener {
		/** Returns false to stop reading. */
		boolean reportProgress(double fractionComplete);
	}

	private static final int[][] BITRATES = {
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
	private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };

	private File inputFile;
	private int numFrames;
	private int[] frameOffsets = new int[1024];
	private int[] frameGains = new int[1024];
	private int sampleRate;
	private int samplesPerFrame;
	private long bitrateSum;

	/** Null when the file's extension is not mp3. */
	public static SoundFile create(String path, ProgressListener listener)
			throws IOException {
		if (!path.toLowerCase(Locale.ROOT).endsWith(".mp3"))
			return null;
		SoundFile soundFile = new SoundFile();
		soundFile.read(new File(path), listener);
		return soundFile;
	}

	private void read(File file, ProgressListener listener) throws IOException {
		inputFile = file;
		byte[] data = Files.readAllBytes(file.toPath());
		int pos = 0;
		// An ID3v2 tag: its size is syncsafe (7 bits a byte), plus a footer when flagged.
		if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14
					| (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
			if ((data[5] & 0x10) != 0)
				pos += 10;
		}
		while (pos + 4 <= data.length) {
			int b1 = data[pos + 1] & 0xff, b2 = data[pos + 2] & 0xff;
			int version = (b1 >> 3) & 3; // 0 MPEG 2.5, 2 MPEG 2, 3 MPEG 1
			int bitrateIndex = b2 >> 4, rateIndex = (b2 >> 2) & 3;
			// Anything that is no Layer III frame header ends the audio.
			if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1
					|| ((b1 >> 1) & 3) != 1 || bitrateIndex == 0 || bitrateIndex == 15
					|| rateIndex == 3)
				break;
			boolean mpeg1 = version == 3;
			int bitrate = BITRATES[mpeg1 ? 0 : 1][bitrateIndex];
			int rate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
			int length = (mpeg1 ? 144000 : 72000) * bitrate / rate + ((b2 >> 1) & 1);
			if (pos + length > data.length)
				break;
			if (numFrames == 0) {
				sampleRate = rate;
				samplesPerFrame = mpeg1 ? 1152 : 576;
			}
			if (numFrames + 1 >= frameOffsets.length) {
				frameOffsets = Arrays.copyOf(frameOffsets, frameOffsets.length * 2);
				frameGains = Arrays.copyOf(frameGains, frameGains.length * 2);
			}
			frameOffsets[numFrames] = pos;
			frameGains[numFrames] = maxGlobalGain(data, pos, mpeg1);
			bitrateSum += bitrate;
			numFrames++;
			pos += length;
			frameOffsets[numFrames] = pos;
			if (!listener.reportProgress((double) pos / data.length))
				break;
		}
		if (numFrames == 0)
			throw new IOException("No MP3 frame in " + file.getName());
	}

	/**
	 * Side information follows the header (and its CRC): after main_data_begin, the private bits and
	 * (MPEG 1) scfsi, one block per granule and channel, whose global_gain starts at bit 21.
	 */
	private static int maxGlobalGain(byte[] data, int pos, boolean mpeg1) {
		boolean mono = ((data[pos + 3] & 0xff) >> 6) == 3;
		int channels = mono ? 1 : 2;
		int bit = (pos + ((data[pos + 1] & 1) == 0 ? 6 : 4)) * 8;
		bit += mpeg1 ? 9 + (mono ? 5 : 3) + 4 * channels : 8 + channels;
		int blocks = (mpeg1 ? 2 : 1) * channels, blockBits = mpeg1 ? 59 : 63;
		int max = 0;
		for (int i = 0; i < blocks; i++) {
			int at = bit + i * blockBits + 21;
			int word = (data[at / 8] & 0xff) << 8 | (data[at / 8 + 1] & 0xff);
			max = Math.max(max, (word >> (8 - at % 8)) & 0xff);
		}
		return max;
	}

	public String getFileType() {
		return "MP3";
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getBitrateKbps() {
		return (int) (bitrateSum / numFrames);
	}

	public int getNumFrames() {
		return numFrames;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public int[] getFrameGains() {
		return frameGains;
	}

	/** Where the frame starts; the frame count gives the end of the last frame. */
	public int getFrameByteOffset(int frame) {
		if (frame < 0 || frame > numFrames)
			return -1;
		return frameOffsets[frame];
	}

	public void writeFile(File outputFile, int startFrame, int numFrames)
			throws IOException {
		writeCutMiddle(outputFile, startFrame, numFrames, 0, 0);
	}

	/** Writes the two frame ranges one after the other. */
	public void writeCutMiddle(File outputFile, int startFrame1, int numFrames1,
			int startFrame2, int numFrames2) throws IOException {
		try (OutputStream out = new FileOutputStream(outputFile);
				RandomAccessFile in = new RandomAccessFile(inputFile, "r")) {
			copyFrames(in, out, startFrame1, numFrames1);
			copyFrames(in, out, startFrame2, numFrames2);
		}
	}

	/** The same as writeCutMiddle: the caller's ranges make the selection play twice. */
	public void writeRepeatMiddle(File outputFile, int startFrame1, int numFrames1,
			int startFrame2, int numFrames2) throws IOException {
		writeCutMiddle(outputFile, startFrame1, numFrames1, startFrame2, numFrames2);
	}

	private void copyFrames(RandomAccessFile in, OutputStream out, int startFrame,
			int count) throws IOException {
		int first = Math.max(0, Math.min(numFrames, startFrame));
		int last = Math.max(first, Math.min(numFrames, startFrame + count));
		byte[] buffer = new byte[frameOffsets[last] - frameOffsets[first]];
		in.seek(frameOffsets[first]);
		in.readFully(buffer);
		out.write(buffer);
	}
}
