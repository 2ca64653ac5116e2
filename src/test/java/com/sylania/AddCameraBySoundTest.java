package com.sylania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obnolor.stubs.CameraWifiSetup;
import com.obnolor.util.Wifi;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Adding a camera by sound wave and smart link, and setting a camera's Wi-Fi by sound wave. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraBySoundTest {
	private static final String CAMERA_ID = "RCAM-123456-ABCDE";
	private Context app;
	private CameraWifiSetup camera = new CameraWifiSetup(CAMERA_ID);
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ObnoLorApplication.wifi_list_store.clear();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		});
		wifi(true);
		Wifi.init(app);
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	private void wifi(boolean on) {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(on);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(wm).setConnectionInfo(info);
	}

	static void wait_for(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private WifiLinkPromptActivity prompt(String ipcam_id) {
		Intent intent = new Intent(app, WifiLinkPromptActivity.class);
		intent.putExtra("CameraType", CameraTypeMenu.CameraType.model_0);
		intent.putExtra("IPCamID", ipcam_id);
		WifiLinkPromptActivity activity = Robolectric.buildActivity(WifiLinkPromptActivity.class, intent).setup().get();
		activity.findViewById(R.id.button_next).performClick();
		return activity;
	}

	private static String prompt_text(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.textview_prompt)).getText().toString();
	}

	private byte[] played() {
		synchronized (played) {
			return played.toByteArray();
		}
	}

	@Test
	public void wifi_of_a_camera_set_by_sound_wave() throws Exception {
		WifiLinkPromptActivity activity = prompt(CAMERA_ID);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt_text(dialog).endsWith("\nHomeNet"));
		((EditText) dialog.findViewById(R.id.edittext_key)).setText("secret123");
		dialog.findViewById(R.id.button_connect_wifi).performClick();
		dialog.findViewById(R.id.button_start_sound_wave_wifi_setting).performClick();
		String waiting = app.getString(R.string.wait_device_response);
		wait_for(() -> prompt_text(dialog).equals(waiting));

		assertTrue(camera.sound_heard(played()));
		assertEquals("HomeNet", camera.ssid());
		assertEquals("secret123", camera.key());
		String success = app.getString(R.string.set_success);
		wait_for(() -> prompt_text(dialog).equals(success));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(activity.isFinishing());
	}
}
