/*
 * Offers two actions for one camera, both keyed by its server object id. The screen closes at once
 * if IPCamMgr has no such camera. Sharing hands over to MyShareQrcodeActivity; stopping is a
 * WebService request whose result comes back to on_disshare_camera_result as a toast.
 */
package com.sylania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;
import com.obnolor.webservice.WebService.ERROR;
import com.obnolor.webservice.WebService.disshare_camera_listener;

/** Share one camera (opened with "ipcam_id") or stop sharing it. */
public class ShareActivity extends Activity implements disshare_camera_listener
{
	private IPCam m_ipcam;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		// The id is looked up live in IPCamMgr, so a camera deleted in the meantime ends the
		// screen.
		m_ipcam = IPCamMgr.get_camera(getIntent().getStringExtra("ipcam_id"));
		if (m_ipcam == null)
		{
			finish();
			return;
		}
		setTitle(m_ipcam.alias());
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.share_camera:
			// The share screen asks the server for the share of the camera's object id.
			Intent i = new Intent(this, MyShareQrcodeActivity.class);
			i.putExtra("ipcam_obnolor_id", m_ipcam.id_4_obnolor);
			startActivity(i);
			break;
		case R.id.share_stop:
			// A request that cannot be started and a failed result both show share_stop_failed.
			if (ERROR.NO_ERROR != WebService.disshare_camera(m_ipcam.id_4_obnolor, this))
			{
				Tools.showShortToast(this, getString(R.string.share_stop_failed));
			}
			break;
		}
	}

	@Override
	public void on_disshare_camera_result(ERROR result)
	{
		Tools.showShortToast(this, getString(result == ERROR.NO_ERROR ? R.string.share_stop_success : R.string.share_stop_failed));
	}
}
