/*
 * Drives a load-then-save cycle for a subclass form. onCreate binds the views, disables saving and
 * asks the camera for its parameters, and on_get_params_result fills the form and enables save. A
 * save click sends params(), and on_result either dismisses with a toast or re-enables save. The
 * subclass methods run in that order, find_views first, so their fields are set before show_params
 * or params use them.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.util.Tools;

import org.json.JSONObject;

/**
 * A form of some of the camera's parameters: read with get_params, saved with set_params. The
 * layout has textview_prompt and button_save; subclasses bind the rest.
 */
public abstract class CameraParamsDialog extends AlertDialog implements IPCam.get_params_listener, IPCam.set_params_listener {
	private Activity m_parent;
	private IPCam m_ipcam;
	private TextView m_textview_prompt;
	private Button m_button_save;

	public CameraParamsDialog(Activity parent, IPCam ipcam, int title, int layout) {
		super(parent);
		m_parent = parent;
		m_ipcam = ipcam;
		setTitle(title);
		// The layout is inflated without a parent, and its views are looked up only in onCreate,
		// after the view is set.
		setView(parent.getLayoutInflater().inflate(layout, null, false));
	}

	/** Looks up the form's own views. */
	protected abstract void find_views();

	/** Shows the camera's values in the form. */
	protected abstract void show_params(JSONObject params);

	/** The form's values as set_params parameters. */
	protected abstract String params();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);
		m_button_save = (Button) findViewById(R.id.button_save);
		find_views();
		// Save stays disabled until the values load, so the form's empty defaults cannot be saved
		// over the camera's values.
		m_button_save.setEnabled(false);
		m_button_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_ipcam.set_params(params(), CameraParamsDialog.this) == IPCam.ERROR.NO_ERROR) {
					// Save is kept off while the request is pending, and on_result turns it back
					// on if the save fails.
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
		// A null params also counts as a failed load, and save stays disabled.
		if (error != IPCam.ERROR.NO_ERROR || params == null) {
			m_textview_prompt.setText(R.string.camlist_failed_load);
			return;
		}
		m_textview_prompt.setText("");
		show_params(params);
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
