package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.tohsoft.music.musicplayer.v2.pro.R;

/**
 * Asks for the cut's name and kind. Save sends the response with the typed name in obj and the
 * kind in arg1: 0 music, 1 alarm, 2 notification, 3 ringtone.
 */
public class SaveFileDialog extends Dialog {

	public SaveFileDialog(Context context, Resources resources, String name,
			final Message response) {
		super(context);
		setTitle(resources.getString(R.string.save_title));
		setContentView(R.layout.save_dialog);
		final EditText nameText = (EditText) findViewById(R.id.save_name);
		nameText.setText(name);
		final Spinner kindSpinner = (Spinner) findViewById(R.id.save_kind);
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				response.obj = nameText.getText();
				response.arg1 = kindSpinner.getSelectedItemPosition();
				response.sendToTarget();
				dismiss();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}
}
