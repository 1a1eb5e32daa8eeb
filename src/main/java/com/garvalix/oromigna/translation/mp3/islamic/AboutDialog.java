package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The About box (dialog 0): the app name and a short text about it.
 */
public final class AboutDialog {

	private AboutDialog() {
	}

	public static Dialog create(Activity activity) {
		// The OK button has no listener, so it only dismisses; being cancelable, Back closes the
		// dialog too.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(R.string.about_text)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}
