/*
 * Scans camera preview frames for a QR code and acts on the first usable one. onResume opens the
 * camera and surfaceCreated stores the holder. start_preview runs from both, so the preview starts
 * on whichever call comes second. Each frame goes through onPreviewFrame, and m_done makes that a
 * one-shot. In collect mode the server request ends in the asynchronous on_add_collection_result,
 * which stores the collection and closes the activity. onPause detaches the callback and releases
 * the camera, so the next onResume opens it again.
 */
package com.sylania.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;
import com.sylania.AddCameraByManualActivity;
import com.sylania.R;

/**
 * Reads a QR code from the phone camera's preview frames. With FromCollect false the code is a
 * camera's ("...//CAMERA_ID") and goes to AddCameraByManualActivity as its QrcodeID; with
 * FromCollect true it is a share id, added as a collection on the server and locally.
 */
public class QrcodeCaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, WebService.add_collection_listener {

	private Camera m_camera = null;
	private SurfaceHolder m_holder = null;
	/**
	 * Read once in onCreate from the launching intent, and it picks the branch in onPreviewFrame.
	 */
	private boolean m_from_collect = false;
	/** Set once a code is taken, so later frames are ignored. */
	private boolean m_done = false;
	private QRCodeReader m_reader = new QRCodeReader();
	/**
	 * Kept between add_collection and its result callback, because the callback does not receive
	 * the id.
	 */
	private String m_share_id = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_capture);
		m_from_collect = getIntent().getBooleanExtra("FromCollect", false);
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() returns null when there is no back-facing camera; the next line then
			// throws, and the catch handles it like an open failure.
			m_camera = Camera.open();
			m_camera.setPreviewCallback(this);
			start_preview();
		} catch (Exception e) {
			m_camera = null;
			Tools.showShortToast(this, getString(R.string.add_qrcode_camera_failed));
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (m_camera != null) {
			// The callback is cleared before release, so no frame reaches onPreviewFrame after the
			// camera is gone.
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
	}

	/** The preview runs once both the camera and the surface are there. */
	private void start_preview() {
		// Whichever of onResume and surfaceCreated runs first returns here, and the second one
		// starts the preview.
		if (m_camera == null || m_holder == null) {
			return;
		}
		try {
			m_camera.setPreviewDisplay(m_holder);
			m_camera.startPreview();
		} catch (Exception e) {
			Tools.showShortToast(this, getString(R.string.add_qrcode_camera_failed));
			finish();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		m_holder = holder;
		start_preview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		m_holder = null;
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames keep arriving until onPause, so every frame after the first accepted code is
		// dropped.
		if (m_done) {
			return;
		}
		// The frame size is read from the camera each time and must match the byte layout used for
		// the luminance source.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text;
		try {
			// The preview is NV21: its first width * height bytes are the luminance.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
					0, 0, size.width, size.height, false);
			Result result = m_reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			text = result.getText();
		} catch (Exception e) {
			// A frame without a readable code throws here and is skipped, so scanning simply goes
			// on with the next frame.
			return;
		} finally {
			// The reader is reset after every attempt, successful or not, so state from one frame
			// does not carry into the next.
			m_reader.reset();
		}
		if (m_from_collect) {
			// m_done is set before the asynchronous request, so frames that arrive while it is
			// pending cannot send a second one.
			m_done = true;
			m_share_id = text;
			// When the request cannot even be sent (the toast says login is needed), the activity
			// closes without a callback.
			if (WebService.ERROR.NO_ERROR != WebService.add_collection(text, this)) {
				Tools.showShortToast(this, getString(R.string.must_logon));
				finish();
			}
		} else if (text.contains("//")) {
			// AddCameraByManualActivity takes the id after "//"; other codes are not a camera's.
			m_done = true;
			Intent intent = new Intent(this, AddCameraByManualActivity.class);
			intent.putExtra("QrcodeID", text);
			startActivity(intent);
			finish();
		}
	}

	public void on_add_collection_result(WebService.ERROR result, String alias, String cover_url) {
		if (result == WebService.ERROR.NO_ERROR) {
			// The server's alias and cover are stored locally under the scanned id only on
			// success.
			Storage.add_collection(m_share_id, alias, cover_url);
			Tools.showShortToast(this, getString(R.string.add_qrcode_collection_added));
		} else if (result == WebService.ERROR.INVALID_SHARE_ID) {
			Tools.showShortToast(this, getString(R.string.add_qrcode_invalid_share_id));
		} else if (result == WebService.ERROR.SHARE_ID_EXISTS) {
			Tools.showShortToast(this, getString(R.string.add_qrcode_share_id_exists));
		} else {
			Tools.showShortToast(this, getString(R.string.net_error));
		}
		// Every outcome closes the scanner, so one scan yields at most one request.
		finish();
	}
}
