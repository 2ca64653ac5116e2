/*
 * Maps two camera parameters to checkboxes through the CameraParamsDialog hooks: find_views binds
 * the boxes, show_params fills them from the camera's JSON, and params turns them back into a
 * query string.
 */
package com.sylania;

import android.app.Activity;
import android.widget.CheckBox;

import com.obnolor.ipcam.IPCam;

import org.json.JSONObject;

/**
 * The camera's TF card recording settings: recording on, with sound.
 */
public class RecordSettingDialog extends CameraParamsDialog {
	private CheckBox m_checkbox_record_enable;
	private CheckBox m_checkbox_record_audio;

	public RecordSettingDialog(Activity parent, IPCam ipcam) {
		super(parent, ipcam, R.string.camlist_record_setting_title, R.layout.dialog_record_setting);
	}

	@Override
	protected void find_views() {
		m_checkbox_record_enable = (CheckBox) findViewById(R.id.checkbox_record_enable);
		m_checkbox_record_audio = (CheckBox) findViewById(R.id.checkbox_record_audio);
	}

	@Override
	protected void show_params(JSONObject params) {
		// optInt gives 0 for a missing key, so an absent parameter shows as unchecked.
		m_checkbox_record_enable.setChecked(params.optInt("tf_record") == 1);
		m_checkbox_record_audio.setChecked(params.optInt("record_audio") == 1);
	}

	@Override
	protected String params() {
		// Example: recording on and audio off gives tf_record=1&record_audio=0.
		return "tf_record=" + (m_checkbox_record_enable.isChecked() ? 1 : 0)
				+ "&record_audio=" + (m_checkbox_record_audio.isChecked() ? 1 : 0);
	}
}
