package unnamed;

public class AppUtils {

	/** This build shows ads, through the ad stand-in. */
	public static boolean showAds = true;

	/** The title without the characters that a file name can't hold, trimmed. */
	public static String toFileName(String title) {
		return title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
	}

	public static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}
}
