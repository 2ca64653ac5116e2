/*
 * Offers four buttons that share one click handler; the handler turns the clicked button into a
 * type string, starts CustomWebView with that type and the camera id, and then closes the dialog.
 */
package com.sylania.mainframe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obnolor.ipcam.IPCam;
import com.sylania.R;

/**
 * A camera's advanced settings: each button opens one of the camera's web pages in CustomWebView.
 */
public class AdvancedSettingDialog extends AlertDialog implements View.OnClickListener {
	private Activity m_parent;
	private IPCam m_ipcam;

	public AdvancedSettingDialog(Activity parent, IPCam ipcam) {
		super(parent);
		m_parent = parent;
		m_ipcam = ipcam;
		setView(parent.getLayoutInflater().inflate(R.layout.dialog_advanced_setting, null, false));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.button_alarming).setOnClickListener(this);
		findViewById(R.id.button_ptz).setOnClickListener(this);
		findViewById(R.id.button_record).setOnClickListener(this);
		findViewById(R.id.button_ip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// alarming is the default, so button_alarming needs no branch of its own, and any other
		// view routed here also opens the alarming page.
		String type = "alarming";
		if (v.getId() == R.id.button_ptz) {
			type = "ptz";
		} else if (v.getId() == R.id.button_record) {
			type = "record";
		} else if (v.getId() == R.id.button_ip) {
			type = "ip";
		}
		Intent intent = new Intent(m_parent, CustomWebView.class);
		intent.putExtra("type", type);
		intent.putExtra("ipcam_id", m_ipcam.id());
		m_parent.startActivity(intent);
		// The dialog closes after starting the page, so returning from CustomWebView lands on the
		// parent activity.
		dismiss();
	}
}
