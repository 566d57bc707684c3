/*
 * Keeps at most one indeterminate "Please wait..." progress dialog in a static field that all
 * callers share.
 */
package com.ixvidex.qqformulas.ui.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

public class WaitDialog {
	
	static ProgressDialog dialog = null;
	
	public static void Show(Activity oCtx) {
		// Does nothing while a dialog is open, so Close must run before Show can create another.
		if (dialog == null) {
			dialog = ProgressDialog.show(oCtx, "", "Please wait...", true);
		}
	}
	
	public static void Close() {
		if (dialog != null) {
			dialog.hide();
			dialog.dismiss();
			dialog = null;
		}
	}

}
