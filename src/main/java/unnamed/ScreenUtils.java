package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowManager;

public class ScreenUtils {

	/** While the window draws under the status bar, the view is padded below the bar. */
	public static void adjustLayout(Activity activity, View view) {
		int flags = activity.getWindow().getAttributes().flags;
		if ((flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)) != 0) {
			Resources resources = activity.getResources();
			int id = resources.getIdentifier("status_bar_height", "dimen", "android");
			view.setPadding(view.getPaddingLeft(),
					id == 0 ? 0 : resources.getDimensionPixelSize(id),
					view.getPaddingRight(), view.getPaddingBottom());
		}
	}
}
