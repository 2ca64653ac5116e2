/*
 * Builds a dialog in the CustomDialog style whose whole content is a bare ProgressBar; callers
 * should get it from createDialog, because the constructor alone sets no content.
 */
package com.sylania;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A dialog that shows only a spinner while a request runs.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setContentView(new ProgressBar(context));
		return dialog;
	}
}
