/*
 * Confirms and carries out the removal of one camera. The prompt names the camera by its alias
 * when IPCamMgr knows it, else by the raw id. On confirm, the camera is removed locally at once
 * when offline or when no server object id is stored. Otherwise the server delete runs first and
 * the local removal waits for its success, so a failed unbind leaves the camera on the device.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

/**
 * Asks before deleting a camera; then unbinds it from the account when online and removes it from
 * the device (Storage) and from IPCamMgr.
 */
public class DeleteCameraDialog extends AlertDialog {

	public DeleteCameraDialog(final Activity parent, final String camera_id) {
		super(parent);
		IPCam ipcam = IPCamMgr.get_camera(camera_id);
		setMessage(String.format(parent.getString(R.string.camlist_delete_prompt),
				ipcam == null ? camera_id : ipcam.alias()));
		setButton(BUTTON_NEGATIVE, parent.getString(R.string.camlist_cancel), (DialogInterface.OnClickListener) null);
		setButton(BUTTON_POSITIVE, parent.getString(R.string.sure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CAMERA_INFO info = Storage.get_camera(camera_id);
				// A camera missing from Storage counts as having no object id, so it is removed
				// locally without any server call.
				String obj_id = info == null ? "" : info.getObj_id();
				if (ObnoLorApplication.g_offline_mode || obj_id.length() == 0) {
					delete_local(camera_id);
					return;
				}
				WebService.ERROR err = WebService.delete_camera(obj_id, new WebService.delete_camera_listener() {
					public void on_delete_camera_result(WebService.ERROR error) {
						if (error == WebService.ERROR.NO_ERROR) {
							delete_local(camera_id);
						} else {
							Tools.showLongToast(parent, parent.getString(R.string.camlist_failed_delete));
						}
					}
				});
				// The code returned here and the result passed to the listener lead to the same
				// toast on failure, and local data is kept in both cases.
				if (err != WebService.ERROR.NO_ERROR) {
					Tools.showLongToast(parent, parent.getString(R.string.camlist_failed_delete));
				}
			}
		});
	}

	/**
	 * Storage is changed and written back before IPCamMgr drops the live camera, so the saved list
	 * and the manager end up without the same id.
	 */
	private static void delete_local(String camera_id) {
		Storage.delete_camera(camera_id);
		Storage.save_cameras();
		IPCamMgr.delete_camera(camera_id);
	}
}
