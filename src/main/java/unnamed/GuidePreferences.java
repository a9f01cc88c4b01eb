/*
 * Keeps in a private preferences file how many times the guide was counted as shown and whether it
 * was turned off. countGuideShown reads the count, then writes it plus one with apply.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** How often the guide has shown by itself, and whether it was turned off. */
public class GuidePreferences {

	private static final String SHOW_COUNT = "guide_show_count";
	private static final String DISABLED = "guide_disabled";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("guide_preference", Context.MODE_PRIVATE);
	}

	public static int getGuideShowCount(Context context) {
		return preferences(context).getInt(SHOW_COUNT, 0);
	}

	public static void countGuideShown(Context context) {
		preferences(context).edit().putInt(SHOW_COUNT, getGuideShowCount(context) + 1).apply();
	}

	public static boolean isGuideDisabled(Context context) {
		// False until turned off, so the guide starts enabled.
		return preferences(context).getBoolean(DISABLED, false);
	}

	public static void setGuideDisabled(Context context, boolean disabled) {
		preferences(context).edit().putBoolean(DISABLED, disabled).apply();
	}
}
