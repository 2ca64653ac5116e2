/*
 * Shows sharing details for one camera. onCreate requests them from WebService with this activity
 * as the listener. on_share_camera_result fills the id and URL text and sets isInit, which enables
 * the copy and share buttons. onResume closes the screen when IPCamMgr reports a needed restart.
 */
package com.sylania;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylania.qrcode.QrcodeEncode;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;
import com.obnolor.webservice.WebService.ERROR;
import com.obnolor.webservice.WebService.share_camera_listener;

@SuppressLint("NewApi")
public class MyShareQrcodeActivity extends Activity implements share_camera_listener
{
	private TextView m_textview_share_id;
	private TextView m_textview_share_url;
	private ImageView m_qrcode;

	private String m_share_id;
	private String m_share_url;
	
	private boolean isInit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_share_qrcode);

		m_textview_share_id = (TextView) findViewById(R.id.share_id_text);
		m_textview_share_url = (TextView) findViewById(R.id.share_url_text);
		m_qrcode = (ImageView) findViewById(R.id.share_qrcode);

		// The starting intent must carry extras with "ipcam_obnolor_id".
		String ipcam_obnolor_id = getIntent().getExtras().getString("ipcam_obnolor_id");

		// If the request fails immediately, a toast is shown and the screen stays without data,
		// with its buttons inactive.
		if (ERROR.NO_ERROR != WebService.share_camera(ipcam_obnolor_id, this))
		{
			Tools.showLongToast(this, getString(R.string.share_info_download_failed));
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
				
		if (IPCamMgr.need_restart())
		{
			this.finish();
		}
	}
	
	public void onClick(View view)
	{
		// Clicks do nothing until a successful result has filled m_share_id and m_share_url.
		if (!isInit) 
			return;

		ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		switch (view.getId())
		{
		case R.id.share_id_copy:
			copy.setText(m_share_id);
			Tools.showShortToast(this, getString(R.string.share_copy_success));
			break;
		case R.id.share_url_copy:
			copy.setText(m_share_url);
			Tools.showShortToast(this, getString(R.string.share_copy_success));
			break;
		case R.id.share_to_friend:
			Intent i = new Intent(this, ShareObjectSelectActivity.class);
			i.putExtra("share_id", m_share_id);
			i.putExtra("share_url", m_share_url);
			startActivity(i);
			break;
		}
	}
	
	@Override
	public void on_share_camera_result(ERROR result, String share_id, String share_url, String share_qrcode)
	{
		if (result == ERROR.NO_ERROR)
		{
			isInit = true;

			m_share_id = share_id;
			m_textview_share_id.setText(m_share_id);			
			m_share_url = share_url;
			m_textview_share_url.setText(m_share_url);
			
			// The QR image is encoded locally from the share id.
			Bitmap qrcode = QrcodeEncode.StringToBitmap(share_id);
			m_qrcode.setImageBitmap(qrcode);
		}
		else 
		{
			Tools.showShortToast(this, getString(R.string.share_info_download_failed));
		}
	}
}
