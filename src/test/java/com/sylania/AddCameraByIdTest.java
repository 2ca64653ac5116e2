package com.sylania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sylania.qrcode.QrcodeCaptureActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Adding a camera by its id, typed or read from a QR code. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraByIdTest {

	/** Starts the activity that activity started last. */
	static <T extends Activity> T next(Activity activity, Class<T> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static AddCameraByManualActivity by_id() {
		CameraTypeMenu menu = Robolectric.buildActivity(CameraTypeMenu.class).setup().get();
		menu.findViewById(R.id.add_by_id).performClick();
		return next(menu, AddCameraByManualActivity.class);
	}

	private static void save(AddCameraByManualActivity activity, String id) {
		((EditText) activity.findViewById(R.id.id)).setText(id);
		activity.findViewById(R.id.save_btn).performClick();
	}

	@Test
	public void empty_and_malformed_ids_are_refused() {
		AddCameraByManualActivity activity = by_id();
		save(activity, "");
		assertEquals(activity.getString(R.string.input_id_tip), ShadowToast.getTextOfLatestToast());
		save(activity, "RCAM-12345-ABCDE");
		assertEquals(activity.getString(R.string.invalid_id_tip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qr_code_fills_the_id() throws Exception {
		AddCameraByManualActivity activity = by_id();
		activity.findViewById(R.id.qrcode_scan).performClick();
		QrcodeCaptureActivity capture = next(activity, QrcodeCaptureActivity.class);
		Camera camera = ReflectionHelpers.getField(capture, "m_camera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		// an NV21 preview frame: white luminance with the code drawn in black
		BitMatrix code = new QRCodeWriter().encode("camera//RCAM-123456-ABCDE", BarcodeFormat.QR_CODE, 200, 200);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 0xFF);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					frame[(y + 20) * size.width + x + 40] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);

		AddCameraByManualActivity filled = next(capture, AddCameraByManualActivity.class);
		assertEquals("RCAM-123456-ABCDE", ((EditText) filled.findViewById(R.id.id)).getText().toString());
	}
}
