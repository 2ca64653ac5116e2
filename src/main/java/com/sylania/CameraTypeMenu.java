/*
 * A menu activity that opens either AddCameraByManualActivity or WifiLinkPromptActivity and then
 * finishes itself, so back from the next screen does not return to it.
 */
package com.sylania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The ways to add a camera: by its id (typed or scanned) or by sound wave.
 */
public class CameraTypeMenu extends Activity {

	/** The kind of camera being added; passed on to WifiLinkPromptActivity. */
	public enum CameraType {
		model_0
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_type_menu);

		findViewById(R.id.add_by_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CameraTypeMenu.this, AddCameraByManualActivity.class);
				intent.putExtra("alias", "");
				// The cast picks the String overload of putExtra. No scanned id is passed, only an
				// empty alias.
				intent.putExtra("QrcodeID", (String) null);
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.add_by_sound).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CameraTypeMenu.this, WifiLinkPromptActivity.class);
				intent.putExtra("CameraType", CameraType.model_0);
				// An empty id, where CameraStatusDialog passes an existing camera's id.
				intent.putExtra("IPCamID", "");
				startActivity(intent);
				finish();
			}
		});
	}
}
