/*
 * Walks a camera through joining a Wi-Fi network in three steps on one dialog. onCreate asks the
 * camera for the networks it sees, and on_get_wifi_list_result fills the list with their SSIDs
 * while keeping the AP objects so a tap can map its position back. A tap hides the list and shows
 * the key field; the set button sends SSID, key and auth type, and on_result closes the dialog on
 * success.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.util.Tools;
import com.obnolor.util.Wifi;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Wi-Fi of a camera with older firmware (still on its cable): the networks the camera sees, one
 * picked, its key, and the camera set to it (set_params wifi_ssid, wifi_key, wifi_auth).
 */
public class WifiSettingbyCableDialog extends AlertDialog implements IPCam.get_wifi_list_listener, IPCam.set_params_listener {
	private Activity m_parent;
	private IPCam m_ipcam;
	private TextView m_textview_prompt;
	private ListView m_listview_wifi;
	private LinearLayout m_layout_wifi_key;
	private TextView m_textview_ssid;
	private EditText m_edittext_wifi_key;
	/**
	 * Kept parallel to the list's adapter: row n of the list is m_ap_list.get(n).
	 */
	private ArrayList<Wifi.AP> m_ap_list = new ArrayList<Wifi.AP>();
	/**
	 * The network picked last; the set button reads its ssid and auth.
	 */
	private Wifi.AP m_ap;

	public WifiSettingbyCableDialog(Activity parent, IPCam ipcam) {
		super(parent);
		m_parent = parent;
		m_ipcam = ipcam;
		setView(parent.getLayoutInflater().inflate(R.layout.dialog_wifi_setting_bycable, null, false));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);
		m_listview_wifi = (ListView) findViewById(R.id.listview_wifi);
		m_layout_wifi_key = (LinearLayout) findViewById(R.id.layout_wifi_key);
		m_textview_ssid = (TextView) findViewById(R.id.textview_ssid);
		m_edittext_wifi_key = (EditText) findViewById(R.id.edittext_wifi_key);

		m_listview_wifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_ap = m_ap_list.get(position);
				m_textview_ssid.setText(m_ap.ssid);
				// The key field is cleared on each pick so a key typed for another network is not
				// sent with this one.
				m_edittext_wifi_key.setText("");
				m_listview_wifi.setVisibility(View.GONE);
				m_layout_wifi_key.setVisibility(View.VISIBLE);
				m_textview_prompt.setText(R.string.input_wifi_pwd_prompt);
			}
		});
		((Button) findViewById(R.id.button_set_wifi)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String params = "";
				try {
					// SSID and key are URL-encoded so spaces, & or = in them stay inside their
					// values; auth goes as the enum's ordinal, e.g. 2 for its third value.
					params = "wifi_ssid=" + URLEncoder.encode(m_ap.ssid, "UTF-8")
							+ "&wifi_key=" + URLEncoder.encode(m_edittext_wifi_key.getText().toString(), "UTF-8")
							+ "&wifi_auth=" + m_ap.auth.ordinal();
				} catch (Exception e) {
				}
				if (m_ipcam.set_params(params, WifiSettingbyCableDialog.this) == IPCam.ERROR.NO_ERROR) {
					m_textview_prompt.setText(R.string.setting_camera);
				} else {
					m_textview_prompt.setText(R.string.failed_set_camera);
				}
			}
		});

		// The scanning prompt is set before the request so a failure return can overwrite it at
		// once.
		m_textview_prompt.setText(R.string.camlist_wifi_scanning);
		if (m_ipcam.get_wifi_list(this) != IPCam.ERROR.NO_ERROR) {
			m_textview_prompt.setText(R.string.camlist_failed_wifi_list);
		}
	}

	@Override
	public void on_get_wifi_list_result(IPCam ipcam, IPCam.ERROR error, ArrayList<Wifi.AP> ap_list) {
		// A failed scan or a null list keeps the previous list and shows the failure prompt.
		if (error != IPCam.ERROR.NO_ERROR || ap_list == null) {
			m_textview_prompt.setText(R.string.camlist_failed_wifi_list);
			return;
		}
		m_ap_list = ap_list;
		ArrayList<String> ssids = new ArrayList<String>();
		for (Wifi.AP ap : ap_list) {
			ssids.add(ap.ssid);
		}
		m_listview_wifi.setAdapter(new ArrayAdapter<String>(m_parent, android.R.layout.simple_list_item_1, ssids));
		m_textview_prompt.setText(R.string.camlist_wifi_pick);
	}

	@Override
	public void on_result(IPCam ipcam, IPCam.ERROR error) {
		// On failure the dialog stays open on the key field, so the user can try again with
		// another key.
		if (error == IPCam.ERROR.NO_ERROR) {
			Tools.showShortToast(m_parent, m_parent.getString(R.string.set_success));
			dismiss();
		} else {
			m_textview_prompt.setText(R.string.failed_set_camera);
		}
	}
}
