/*
 * Binds two checkboxes and a seek bar to the alarm_motion, alarm_motion_sensitivity and
 * alarm_sound parameters. CameraParamsDialog calls find_views on create, show_params once the
 * camera's values arrive, and params on save.
 */
package com.sylania;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.obnolor.ipcam.IPCam;

import org.json.JSONObject;

/**
 * The camera's alarm settings: motion detection and its sensitivity, sound detection.
 */
public class AlarmSettingDialog extends CameraParamsDialog {
	private CheckBox m_checkbox_motion_armed;
	private SeekBar m_seekbar_motion_sensitivity;
	private CheckBox m_checkbox_sound_armed;

	public AlarmSettingDialog(Activity parent, IPCam ipcam) {
		super(parent, ipcam, R.string.camlist_alarm_setting_title, R.layout.dialog_alarm_setting);
	}

	@Override
	protected void find_views() {
		m_checkbox_motion_armed = (CheckBox) findViewById(R.id.checkbox_motion_armed);
		m_seekbar_motion_sensitivity = (SeekBar) findViewById(R.id.seekbar_motion_sensitivity);
		m_checkbox_sound_armed = (CheckBox) findViewById(R.id.checkbox_sound_armed);
	}

	@Override
	protected void show_params(JSONObject params) {
		// optInt gives 0 for a missing key, so a missing flag shows unchecked and a missing
		// sensitivity shows 0.
		m_checkbox_motion_armed.setChecked(params.optInt("alarm_motion") == 1);
		m_seekbar_motion_sensitivity.setProgress(params.optInt("alarm_motion_sensitivity"));
		m_checkbox_sound_armed.setChecked(params.optInt("alarm_sound") == 1);
	}

	@Override
	protected String params() {
		// Example: motion on, sensitivity 3 and sound off give
		// alarm_motion=1&alarm_motion_sensitivity=3&alarm_sound=0.
		return "alarm_motion=" + (m_checkbox_motion_armed.isChecked() ? 1 : 0)
				+ "&alarm_motion_sensitivity=" + m_seekbar_motion_sensitivity.getProgress()
				+ "&alarm_sound=" + (m_checkbox_sound_armed.isChecked() ? 1 : 0);
	}
}
