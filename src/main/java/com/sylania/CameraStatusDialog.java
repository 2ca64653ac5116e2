/*
 * Shows a camera's alias, id and a state text picked from its status and last error. It offers two
 * ways out: reconnect through IPCamMgr, or open WifiLinkPromptActivity for this camera, and both
 * buttons dismiss the dialog after acting.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;

/**
 * A camera that is not connected: tells its state, reconnects it, or sets its Wi-Fi by sound wave.
 */
public class CameraStatusDialog extends AlertDialog {
	private Activity m_parent;
	private IPCam m_ipcam;

	public CameraStatusDialog(Activity parent, IPCam ipcam) {
		super(parent);
		m_parent = parent;
		m_ipcam = ipcam;
		setView(parent.getLayoutInflater().inflate(R.layout.dialog_camera_status, null, false));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.textview_camera)).setText(m_ipcam.alias() + " (" + m_ipcam.id() + ")");
		((TextView) findViewById(R.id.textview_status)).setText(status_text());

		((Button) findViewById(R.id.button_reconnect)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				IPCamMgr.reset_camera(m_ipcam.id());
				dismiss();
			}
		});
		((Button) findViewById(R.id.button_wifi_by_sound)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(m_parent, WifiLinkPromptActivity.class);
				// This passes the camera's own id, where the add-by-sound entry in CameraTypeMenu
				// passes an empty one.
				intent.putExtra("CameraType", CameraTypeMenu.CameraType.model_0);
				intent.putExtra("IPCamID", m_ipcam.id());
				m_parent.startActivity(intent);
				dismiss();
			}
		});
	}

	private int status_text() {
		switch (m_ipcam.status()) {
			case CONNECTED:
				return R.string.camlist_status_connected;
			case P2P_CONNECTING:
				return R.string.camlist_status_p2p;
			case CONNECTING:
			case AUTHING:
				return R.string.connecting_camera;
			default:
				// The camera is neither connected nor connecting, so the last error tells why.
				// BAD_AUTH and NETWORK_ERROR each get their own text, and anything else shows as
				// offline.
				if (m_ipcam.error() == IPCam.ERROR.BAD_AUTH) {
					return R.string.camlist_status_bad_auth;
				} else if (m_ipcam.error() == IPCam.ERROR.NETWORK_ERROR) {
					return R.string.camlist_status_network;
				}
				return R.string.camlist_status_offline;
		}
	}
}
