package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tohsoft.music.musicplayer.v2.pro.R;

/**
 * Tells how to use the editor. Shown by itself, it counts the showing and offers to turn the
 * guide off; from the guide button it only shows.
 */
public class GuideDialog extends AlertDialog {

	public GuideDialog(final Activity activity, boolean fromButton) {
		super(activity);
		setTitle(R.string.guide_title);
		setMessage(activity.getString(R.string.guide_text));
		setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), (OnClickListener) null);
		if (!fromButton) {
			GuidePreferences.countGuideShown(activity);
			CheckBox neverBox = new CheckBox(activity);
			neverBox.setId(android.R.id.checkbox);
			neverBox.setText(R.string.guide_never);
			neverBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					GuidePreferences.setGuideDisabled(activity, checked);
				}
			});
			setView(neverBox);
		}
	}
}
