package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.util.Tools;

import org.json.JSONObject;

/**
 * The camera's TF card recording settings (recording on, with sound): read with get_params,
 * saved with set_params.
 */
public class RecordSettingDialog extends AlertDialog implements IPCam.get_params_listener, IPCam.set_params_listener {
	private Activity m_parent;
	private IPCam m_ipcam;
	private TextView m_textview_prompt;
	private CheckBox m_checkbox_record_enable;
	private CheckBox m_checkbox_record_audio;
	private Button m_button_save;

	public RecordSettingDialog(Activity parent, IPCam ipcam) {
		super(parent);
		m_parent = parent;
		m_ipcam = ipcam;
		setTitle(R.string.camlist_record_setting_title);
		setView(parent.getLayoutInflater().inflate(R.layout.dialog_record_setting, null, false));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);
		m_checkbox_record_enable = (CheckBox) findViewById(R.id.checkbox_record_enable);
		m_checkbox_record_audio = (CheckBox) findViewById(R.id.checkbox_record_audio);
		m_button_save = (Button) findViewById(R.id.button_save);
		m_button_save.setEnabled(false);
		m_button_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String params = "tf_record=" + (m_checkbox_record_enable.isChecked() ? 1 : 0)
						+ "&record_audio=" + (m_checkbox_record_audio.isChecked() ? 1 : 0);
				if (m_ipcam.set_params(params, RecordSettingDialog.this) == IPCam.ERROR.NO_ERROR) {
					m_button_save.setEnabled(false);
				} else {
					m_textview_prompt.setText(R.string.camlist_failed_save);
				}
			}
		});
		m_textview_prompt.setText(R.string.camlist_loading);
		if (m_ipcam.get_params(this) != IPCam.ERROR.NO_ERROR) {
			m_textview_prompt.setText(R.string.camlist_failed_load);
		}
	}

	@Override
	public void on_get_params_result(IPCam ipcam, IPCam.ERROR error, JSONObject params) {
		if (error != IPCam.ERROR.NO_ERROR || params == null) {
			m_textview_prompt.setText(R.string.camlist_failed_load);
			return;
		}
		m_textview_prompt.setText("");
		m_checkbox_record_enable.setChecked(params.optInt("tf_record") == 1);
		m_checkbox_record_audio.setChecked(params.optInt("record_audio") == 1);
		m_button_save.setEnabled(true);
	}

	@Override
	public void on_result(IPCam ipcam, IPCam.ERROR error) {
		if (error == IPCam.ERROR.NO_ERROR) {
			Tools.showShortToast(m_parent, m_parent.getString(R.string.set_success));
			dismiss();
		} else {
			m_textview_prompt.setText(R.string.camlist_failed_save);
			m_button_save.setEnabled(true);
		}
	}
}
