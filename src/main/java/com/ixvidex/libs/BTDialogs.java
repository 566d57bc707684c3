/*
 * Offers one static helper that builds and shows a plain alert over a fragment's activity; the
 * fragment must be attached, since its activity is the dialog's context.
 */
package com.ixvidex.libs;

import android.app.AlertDialog;
import android.app.Fragment;

public class BTDialogs {

	/**
	 * Shows a titled message over the fragment's activity, with one button that closes it.
	 */
	public static void ShowMessage(Fragment fragment, String title, String message) {
		new AlertDialog.Builder(fragment.getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
