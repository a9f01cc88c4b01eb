package unnamed;

/**
 * The preview's state. A cut-middle or repeat preview plays in two parts, each from a byte window
 * of the file; the seek bar runs across both, the second part starting at the part offset.
 */
public class PlaybackController {

	private boolean offsetActive;
	private boolean firstPart;
	private boolean secondPart;
	private int partOffset;

	public boolean isOffsetActive() {
		return offsetActive;
	}

	public void setOffsetActive(boolean offsetActive) {
		this.offsetActive = offsetActive;
	}

	public boolean isFirstPart() {
		return firstPart;
	}

	public void setFirstPart(boolean firstPart) {
		this.firstPart = firstPart;
	}

	public void setSecondPart(boolean secondPart) {
		this.secondPart = secondPart;
	}

	public void setPartOffset(int partOffset) {
		this.partOffset = partOffset;
	}

	/** In ms, added to the player's position on the seek bar; 0 unless the second part plays. */
	public int getPartOffset() {
		return secondPart ? partOffset : 0;
	}

	/**
	 * The part that a seek bar position needs: 0 restarts the first part, 2 restarts the second
	 * part, and 1 seeks inside the part that plays.
	 */
	public int getPart(int progress) {
		if (secondPart && progress < partOffset)
			return 0;
		if (firstPart && progress >= partOffset)
			return 2;
		return 1;
	}

	/** Only a preview that plays through its byte window has a seek bar to follow and drag. */
	public boolean isSeekEnabled() {
		return offsetActive;
	}
}
