/*
 * Does nothing when pressed, so the dialog closes without other action.
 */
package hw.app.bleecg;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
