package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.util.Tools;

import org.json.JSONObject;

/**
 * The camera's alarm settings (motion detection and its sensitivity, sound detection): read with
 * get_params, saved with set_params.
 */
public class AlarmSettingDialog extends AlertDialog implements IPCam.get_params_listener, IPCam.set_params_listener {
	private Activity m_parent;
	private IPCam m_ipcam;
	private TextView m_textview_prompt;
	private CheckBox m_checkbox_motion_armed;
	private SeekBar m_seekbar_motion_sensitivity;
	private CheckBox m_checkbox_sound_armed;
	private Button m_button_save;

	public AlarmSettingDialog(Activity parent, IPCam ipcam) {
		super(parent);
		m_parent = parent;
		m_ipcam = ipcam;
		setTitle(R.string.camlist_alarm_setting_title);
		setView(parent.getLayoutInflater().inflate(R.layout.dialog_alarm_setting, null, false));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);
		m_checkbox_motion_armed = (CheckBox) findViewById(R.id.checkbox_motion_armed);
		m_seekbar_motion_sensitivity = (SeekBar) findViewById(R.id.seekbar_motion_sensitivity);
		m_checkbox_sound_armed = (CheckBox) findViewById(R.id.checkbox_sound_armed);
		m_button_save = (Button) findViewById(R.id.button_save);
		m_button_save.setEnabled(false);
		m_button_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String params = "alarm_motion=" + (m_checkbox_motion_armed.isChecked() ? 1 : 0)
						+ "&alarm_motion_sensitivity=" + m_seekbar_motion_sensitivity.getProgress()
						+ "&alarm_sound=" + (m_checkbox_sound_armed.isChecked() ? 1 : 0);
				if (m_ipcam.set_params(params, AlarmSettingDialog.this) == IPCam.ERROR.NO_ERROR) {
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
		m_checkbox_motion_armed.setChecked(params.optInt("alarm_motion") == 1);
		m_seekbar_motion_sensitivity.setProgress(params.optInt("alarm_motion_sensitivity"));
		m_checkbox_sound_armed.setChecked(params.optInt("alarm_sound") == 1);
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
