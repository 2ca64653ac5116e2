/*
 * Shows a prompt layout whose next button picks one of two sound dialogs by the IPCamID extra; a
 * missing extra counts the same as an empty one. The extra is read once in onCreate and captured
 * by the click listener.
 */
package com.sylania;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Tells the user to power the camera and hold the phone near it, then opens the sound wave
 * dialog: adding a new camera when the IPCamID extra is empty, else setting that camera's Wi-Fi.
 * The dialogs finish this screen when they close.
 */
public class WifiLinkPromptActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_link_prompt);

		final String ipcam_id = getIntent().getStringExtra("IPCamID");
		findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ipcam_id == null || ipcam_id.equals("")) {
					new AddCamerabySoundDialog(WifiLinkPromptActivity.this).show();
				} else {
					new WifiSettingbySoundDialog(WifiLinkPromptActivity.this).show();
				}
			}
		});
	}
}
