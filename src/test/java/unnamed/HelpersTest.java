/*
 * Tests how PlaybackController numbers preview parts around a 5000 ms offset, and how
 * AppUtils.toFileName cleans a name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void previewPartsFollowTheSeekBarAcrossThePartOffset() {
		PlaybackController controller = new PlaybackController();
		controller.setPartOffset(5000);
		controller.setFirstPart(true);
		// With the first part chosen, the offset reads 0, and the part number rises by one at the
		// 5000 mark.
		assertEquals(0, controller.getPartOffset());
		assertEquals(1, controller.getPart(4999));
		assertEquals(2, controller.getPart(5000));
		controller.setFirstPart(false);
		controller.setSecondPart(true);
		// With the second part chosen, the offset reads 5000 and the part numbers drop by one.
		assertEquals(5000, controller.getPartOffset());
		assertEquals(0, controller.getPart(4999));
		assertEquals(1, controller.getPart(5000));
	}

	@Test
	public void fileNamesDropTheCharactersThatNoFileNameHolds() {
		// Slash, backslash, colon, star, question mark, quote, angle brackets, bar and tab are
		// removed, and the ends are trimmed.
		assertEquals("ACDC - Back", AppUtils.toFileName(" AC/DC - Back\\:*?\"<>|\t "));
	}
}
