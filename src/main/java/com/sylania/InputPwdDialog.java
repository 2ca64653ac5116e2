/*
 * Collects a replacement password for a camera and spreads it to every place that keeps one. The
 * dialog shows the camera's alias and id, and OK hands the typed text to save_pwd and closes
 * without checking it. save_pwd is static so ResetPwdDialog can reuse it once the camera itself
 * has accepted a new password.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

import java.net.URLEncoder;

/**
 * The camera refused its password (BAD_AUTH): asks for the right one, keeps it on the device and
 * on the server, and reconnects the camera with it.
 */
public class InputPwdDialog extends AlertDialog {
	private Activity m_parent;
	private IPCam m_ipcam;

	public InputPwdDialog(Activity parent, IPCam ipcam) {
		super(parent);
		m_parent = parent;
		m_ipcam = ipcam;
		setTitle(R.string.input_camera_pwd_prompt);
		setView(parent.getLayoutInflater().inflate(R.layout.dialog_input_pwd, null, false));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.textview_camera)).setText(m_ipcam.alias() + " (" + m_ipcam.id() + ")");
		final EditText edittext_pwd = (EditText) findViewById(R.id.edittext_pwd);
		((Button) findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save_pwd(m_parent, m_ipcam, edittext_pwd.getText().toString());
				dismiss();
			}
		});
	}

	/**
	 * Keeps a camera's new password in Storage, on the server when logged on (its object id), and
	 * in the camera object, then reconnects the camera. ResetPwdDialog saves the same way.
	 */
	public static void save_pwd(final Activity parent, IPCam ipcam, String pwd) {
		CAMERA_INFO info = Storage.get_camera(ipcam.id());
		// The object id on the camera object wins; the one in Storage is used only when that is
		// empty.
		String obj_id = ipcam.id_4_obnolor;
		if (info != null) {
			info.setPwd(pwd);
			Storage.save_cameras();
			if (obj_id.length() == 0) {
				obj_id = info.getObj_id();
			}
		}
		// The server copy is updated only when online, logged on and holding an object id;
		// otherwise only the device and the camera object change.
		if (!ObnoLorApplication.g_offline_mode && WebService.login_status == WebService.LOGIN_STATUS.LOGGED_ON
				&& obj_id.length() > 0) {
			String param = "";
			try {
				// URL-encoding keeps characters such as &, = or spaces in the password inside the
				// pwd value of the parameter string.
				param = "pwd=" + URLEncoder.encode(pwd, "UTF-8");
			} catch (Exception e) {
			}
			WebService.update_camera(obj_id, param, new WebService.update_camera_listener() {
				public void on_update_camera_result(WebService.ERROR result) {
					if (result != WebService.ERROR.NO_ERROR) {
						Tools.showLongToast(parent, parent.getString(R.string.camlist_failed_save_server));
					}
				}
			});
		}
		// The camera object takes the password and is reset after the stored and server copies are
		// handled; a failed server update only shows a toast and does not undo this.
		ipcam.set_pwd(pwd);
		IPCamMgr.reset_camera(ipcam.id());
	}
}
