/*
 * An alert whose only button closes it, while the dismiss listener finishes the activity on every
 * dismissal.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Tells that the camera has disconnected. OK, back or any other dismissal closes the screen
 * that showed it (the live view).
 */
public class CameraDisconnectedDialog extends AlertDialog {

	public CameraDisconnectedDialog(final Activity activity) {
		super(activity);
		setTitle(R.string.tip);
		setMessage(activity.getString(R.string.live_camera_disconnected));
		// The cast picks the OnClickListener overload. With no listener, the button just dismisses
		// the dialog, which the listener below turns into finish.
		setButton(BUTTON_POSITIVE, activity.getString(R.string.sure), (DialogInterface.OnClickListener) null);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.finish();
			}
		});
	}
}
