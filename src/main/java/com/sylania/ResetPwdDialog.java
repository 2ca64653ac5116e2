/*
 * Replaces a camera's empty password in two stages. The reset button checks locally that both
 * fields match and that the text has at least 8 characters, then asks the camera to change; this
 * dialog is its listener. on_result saves the password through InputPwdDialog.save_pwd only after
 * the camera confirms. m_pwd carries the password from the click to that callback, and a strength
 * label under the first field updates on every keystroke.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.util.Tools;

/**
 * The camera still has the empty password: a new one (typed twice, 8 or more characters) is set
 * on the camera, then kept like InputPwdDialog keeps it.
 */
public class ResetPwdDialog extends AlertDialog implements IPCam.reset_pwd_listener {
	private Activity m_parent;
	private IPCam m_ipcam;
	private TextView m_textview_prompt;
	private TextView m_textview_pwd_level;
	private EditText m_edittext_pwd1;
	private EditText m_edittext_pwd2;
	/**
	 * Set just before reset_pwd is called and read in on_result; a second click before the result
	 * arrives replaces it.
	 */
	private String m_pwd;

	public ResetPwdDialog(Activity parent, IPCam ipcam) {
		super(parent);
		m_parent = parent;
		m_ipcam = ipcam;
		setView(parent.getLayoutInflater().inflate(R.layout.dialog_reset_pwd, null, false));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);
		m_textview_pwd_level = (TextView) findViewById(R.id.textview_pwd_level);
		m_edittext_pwd1 = (EditText) findViewById(R.id.edittext_pwd1);
		m_edittext_pwd2 = (EditText) findViewById(R.id.edittext_pwd2);
		m_edittext_pwd1.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordStrength(s + "");
			}
		});
		// Fills the strength label once for the empty field, before any typing.
		passwordStrength("");

		((Button) findViewById(R.id.button_reset_pwd)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pwd1 = m_edittext_pwd1.getText().toString();
				// The match check comes first, so two different short passwords get pwd_error1,
				// not pwd_error2.
				if (!pwd1.equals(m_edittext_pwd2.getText().toString())) {
					m_textview_prompt.setText(R.string.pwd_error1);
					return;
				}
				// Example: "abc12345" has 8 characters and passes; "abc1234" shows pwd_error2.
				if (pwd1.length() < 8) {
					m_textview_prompt.setText(R.string.pwd_error2);
					return;
				}
				m_pwd = pwd1;
				// A NO_ERROR return only shows the setting_camera prompt; success itself is
				// handled in on_result.
				if (m_ipcam.reset_pwd(m_pwd, ResetPwdDialog.this) == IPCam.ERROR.NO_ERROR) {
					m_textview_prompt.setText(R.string.setting_camera);
				} else {
					m_textview_prompt.setText(R.string.failed_set_camera);
				}
			}
		});
	}

	/** The same labels and colours as AddCamerabyManualDialog's. */
	private void passwordStrength(String s) {
		// Levels 0, 3, 4 and 5 have their own label and colour; any other value from
		// Tools.passwordStrength falls to pwd_level_1.
		switch (Tools.passwordStrength(s)) {
			case 0:
				m_textview_pwd_level.setText(R.string.pwd_level_0);
				m_textview_pwd_level.setTextColor(0xFFFF9966);
				break;
			case 5:
				m_textview_pwd_level.setText(R.string.pwd_level_5);
				m_textview_pwd_level.setTextColor(0xFFFF0000);
				break;
			case 4:
				m_textview_pwd_level.setText(R.string.pwd_level_4);
				m_textview_pwd_level.setTextColor(0xFFFF3300);
				break;
			case 3:
				m_textview_pwd_level.setText(R.string.pwd_level_3);
				m_textview_pwd_level.setTextColor(0xFF33FF00);
				break;
			default:
				m_textview_pwd_level.setText(R.string.pwd_level_1);
				m_textview_pwd_level.setTextColor(0xFF009966);
				break;
		}
	}

	@Override
	public void on_result(IPCam ipcam, IPCam.ERROR error) {
		// Only after the camera accepts the change is the password saved and the dialog closed; on
		// failure it stays open for another try.
		if (error == IPCam.ERROR.NO_ERROR) {
			InputPwdDialog.save_pwd(m_parent, m_ipcam, m_pwd);
			Tools.showShortToast(m_parent, m_parent.getString(R.string.set_success));
			dismiss();
		} else {
			m_textview_prompt.setText(R.string.failed_set_camera);
		}
	}
}
