/*
 * Wraps one ProgressDialog that starts as a non-cancellable spinner with the given title and
 * message. showDialog can switch it to a 0 to 100 horizontal bar. dismissDialog clears the field,
 * so a later showDialog builds a new bare dialog without the title, message or cancel listener.
 */
package de.renvino.webweaver.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.renvino.webweaver.MasterActivity;
import de.renvino.webweaver.R;

public class SpinnerDialog {

	Context context;
	private ProgressDialog progressDialog = null;

	public SpinnerDialog(Context context, String title, String text) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(title);
		progressDialog.setMessage(text);
	}

	/**
	 * Back-press or outside cancel and the negative button both reach the same listener; the
	 * cancel path always passes 0 as the button index.
	 */
	public void setCancelListener(final DialogInterface.OnClickListener listener) {
		progressDialog.setCancelable(true); // needed to allow cancelling
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onClick(dialog, 0);
			}
		});
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.ALERT_VIEW_CANCEL), listener);	
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void showDialog(boolean fixed) {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
			}
			// The style is never set back to spinner, so once shown fixed, the same instance stays
			// a bar.
			if (fixed) {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				progressDialog.setMax(100);
				progressDialog.setIndeterminate(false);
			}
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showDialog() {
		showDialog(false);
	}

	public void dismissDialog() {
		try {
			// Only a MasterActivity context is checked; if that activity is destroyed, both the
			// dialog and the field are left as they are.
			if (!(context instanceof MasterActivity) || !((MasterActivity) context).isDestroyed()) { // Skip if the activity is already destroyed
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
