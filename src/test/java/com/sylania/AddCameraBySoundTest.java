/*
 * Drives WifiLinkPromptActivity, which sends the phone's Wi-Fi name and key to a camera and then
 * either adds the camera or only sets its Wi-Fi. setUp signs in, empties the stored Wi-Fi keys,
 * records every buffer written to AudioTrack into played, and fakes a connection to HomeNet before
 * calling Wifi.init. A CameraWifiSetup plays the camera's part: it decodes the recorded tones or
 * takes part in a smart link, then confirms. Adding a camera then continues with
 * AddCameraByIdTest's dialog helpers, in the same order of forms.
 */
package com.sylania;

import static com.sylania.AddCameraByIdTest.assert_added;
import static com.sylania.AddCameraByIdTest.click;
import static com.sylania.AddCameraByIdTest.enter_pwd;
import static com.sylania.AddCameraByIdTest.name;
import static com.sylania.AddCameraByIdTest.reset_pwd;
import static com.sylania.AddCameraByIdTest.run_until;
import static com.sylania.AddCameraByIdTest.type;
import static com.sylania.AddCameraByIdTest.wait_prompt;
import static com.sylania.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obnolor.TestCameras;
import com.obnolor.TestEnv;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.stubs.CameraStandIn;
import com.obnolor.stubs.CameraWifiSetup;
import com.obnolor.util.Wifi;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.time.Duration;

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
	private Context app;
	/**
	 * Set only by the smart link test; tearDown stops it when set.
	 */
	private CameraWifiSetup setup = null;
	/**
	 * Written by the audio listener and read by heard, so both sides lock on it.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Screens.online(AddCameraByIdTest.USER, AddCameraByIdTest.PWD);
		// wifi_list_store is static and outlives a test; it is emptied so keys typed in one test
		// do not pre-fill the form in another.
		ObnoLorApplication.wifi_list_store.clear();
		TestEnv.login(AddCameraByIdTest.USER, AddCameraByIdTest.PWD);
		// Every buffer the app plays through AudioTrack is appended to played. The write is
		// synchronized because the listener may run on the app's playback thread.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		});
		// The fake connection is in place before Wifi.init, so the SSID read there is HomeNet.
		wifi(true, "HomeNet");
		Wifi.init(app);
	}

	@After
	public void tearDown() {
		if (setup != null) {
			setup.stop();
		}
		IPCamMgr.deinit();
		TestEnv.reset();
	}

	private void wifi(boolean on, String ssid) {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// An enabled adapter with an empty SSID stands for Wi-Fi that is on but joined to no
		// network, as wifi_off_is_told uses it.
		wm.setWifiEnabled(on);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(info);
	}

	/** The prompt screen, as CameraTypeMenu (no id) or a camera's row (its id) opens it, and its dialog. */
	private AlertDialog open(WifiLinkPromptActivity[] activity, String ipcam_id) {
		// An empty id takes the path CameraTypeMenu's add_by_sound button takes, using the intent
		// it starts. Any other id builds the intent a camera's row would build, with model_0 and
		// IPCamID.
		Intent intent;
		if (ipcam_id.equals("")) {
			CameraTypeMenu menu = Robolectric.buildActivity(CameraTypeMenu.class).setup().get();
			menu.findViewById(R.id.add_by_sound).performClick();
			intent = shadowOf(menu).getNextStartedActivity();
		} else {
			intent = new Intent(app, WifiLinkPromptActivity.class);
			intent.putExtra("CameraType", CameraTypeMenu.CameraType.model_0);
			intent.putExtra("IPCamID", ipcam_id);
		}
		// The activity is handed back through the one-element array because the method returns the
		// dialog, and callers also need the activity to check isFinishing.
		activity[0] = Robolectric.buildActivity(WifiLinkPromptActivity.class, intent).setup().get();
		activity[0].findViewById(R.id.button_next).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The key form for HomeNet, then the sound wave (and smart link) started. */
	private void send(AlertDialog dialog, String key) {
		// The prompt's last line is the SSID from wifi(), which setUp sets to HomeNet.
		assertTrue(text(dialog, R.id.textview_prompt).endsWith("\nHomeNet"));
		type(dialog, R.id.edittext_key, key);
		// The key is confirmed first, then the sending is started. The dialog then waits for
		// wait_device_response, which shows that a round is under way.
		click(dialog, R.id.button_connect_wifi);
		click(dialog, R.id.button_start_sound_wave_wifi_setting);
		wait_prompt(dialog, R.string.wait_device_response);
	}

	/** The camera hears the tones played so far and confirms. */
	private void heard(CameraWifiSetup setup, String key) throws Exception {
		// The lock keeps the listener from appending while the bytes are copied; sound_heard gets
		// every tone played so far.
		synchronized (played) {
			assertTrue(setup.sound_heard(played.toByteArray()));
		}
		// The camera side must have decoded exactly the SSID and key the dialog sent.
		assertEquals("HomeNet", setup.ssid());
		assertEquals(key, setup.key());
	}

	@Test
	public void wifi_off_is_told() {
		wifi(false, "HomeNet");
		AlertDialog dialog = open(new WifiLinkPromptActivity[1], "");
		// The check happens on opening, through both the add path (empty id) and the camera-row
		// path.
		assertEquals(app.getString(R.string.wifi_not_connected), text(dialog, R.id.textview_prompt));
		// on, but joined to no network
		wifi(true, "");
		dialog = open(new WifiLinkPromptActivity[1], TestCameras.CAM_ID);
		assertEquals(app.getString(R.string.wifi_not_connected), text(dialog, R.id.textview_prompt));
	}

	@Test
	public void a_failed_round_is_not_sent_again_after_dismissing() throws Exception {
		AlertDialog dialog;
		// the confirmation port taken: the round fails at once, and is to be sent again in 16 s
		try (DatagramSocket taken = new DatagramSocket(CameraWifiSetup.SOUND_WAVE_CONFIRM_PORT)) {
			dialog = open(new WifiLinkPromptActivity[1], TestCameras.CAM_ID);
			type(dialog, R.id.edittext_key, "homekey1");
			click(dialog, R.id.button_connect_wifi);
			click(dialog, R.id.button_start_sound_wave_wifi_setting);
			shadowOf(Looper.getMainLooper()).idle();
		}
		dialog.dismiss();
		// Seventeen seconds of looper time passes the 16 s resend. The real one-second sleep gives
		// any background playback time to reach the listener; an empty played shows that no audio
		// was written at all.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
		Thread.sleep(1000);
		assertEquals(0, played.size());
	}

	@Test
	public void cancelling_the_search_for_the_camera_ends_it() throws Exception {
		// The id is added to CameraStandIn only after the cancel, so discovery can find it only
		// after the dialog is dismissed.
		String id = "RCAM-199990-LATER";
		AlertDialog dialog = open(new WifiLinkPromptActivity[1], "");
		send(dialog, "homekey1");
		heard(new CameraWifiSetup(id), "homekey1");
		wait_prompt(dialog, R.string.sound_wireless_set_success);
		dialog.dismiss();
		// the camera shows up after the cancel
		TestCameras.stand_in().add_camera(id, "Later", "");
		IPCamMgr.rediscover_cameras();
		run_until(() -> IPCamMgr.get_discovered_cameras_list().containsKey(id));
		// One more second of looper time is given after discovery; the dismissed dialog still
		// shows the success prompt, so it did not move on to adding the camera.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(app.getString(R.string.sound_wireless_set_success), text(dialog, R.id.textview_prompt));
	}

	@Test
	public void key_is_remembered_per_ssid() {
		AlertDialog dialog = open(new WifiLinkPromptActivity[1], "");
		// The key is stored only once button_connect_wifi is clicked; the dialog is then dismissed
		// without sending.
		type(dialog, R.id.edittext_key, "homekey1");
		click(dialog, R.id.button_connect_wifi);
		dialog.dismiss();
		assertEquals("homekey1", text(open(new WifiLinkPromptActivity[1], ""), R.id.edittext_key));
		wifi(true, "Cafe");
		// A different SSID gets an empty key field, so keys are kept per network name.
		assertEquals("", text(open(new WifiLinkPromptActivity[1], ""), R.id.edittext_key));
	}

	@Test
	public void dismissing_restores_the_music_volume() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The music stream is set to 3 before opening. The screen raises it to the maximum while
		// open, and dismissing then idling the looper puts it back to 3.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		AlertDialog dialog = open(new WifiLinkPromptActivity[1], "");
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void new_camera_added_by_smart_link() throws Exception {
		CameraStandIn.Camera cam = TestCameras.new_camera("");
		// The camera listens for a smart link before the screen opens. No heard() call follows, so
		// the camera learns the key through the smart link alone.
		setup = new CameraWifiSetup(cam.id);
		setup.start_smart_link();
		WifiLinkPromptActivity[] activity = new WifiLinkPromptActivity[1];
		AlertDialog dialog = open(activity, "");
		type(dialog, R.id.edittext_key, "homekey1");
		click(dialog, R.id.button_connect_wifi);
		click(dialog, R.id.button_start_sound_wave_wifi_setting);
		// The empty camera password leads to the reset form, where the new password includes "+"
		// and "&"; assert_added and cam.pwd() then check that it arrives unchanged.
		reset_pwd(dialog, "abcd+12&4");
		assertEquals("homekey1", setup.key());
		name(dialog, "Garage");
		assert_added(activity[0], cam.id, "Garage", "abcd+12&4", AddCameraByIdTest.USER);
		assertEquals("abcd+12&4", cam.pwd());
	}

	@Test
	public void camera_with_a_password_added_by_sound_wave() throws Exception {
		CameraStandIn.Camera cam = TestCameras.new_camera("pass1234");
		WifiLinkPromptActivity[] activity = new WifiLinkPromptActivity[1];
		AlertDialog dialog = open(activity, "");
		send(dialog, "homekey1");
		heard(new CameraWifiSetup(cam.id), "homekey1");
		enter_pwd(dialog, "pass1234");
		wait_prompt(dialog, R.string.input_camera_name_prompt);
		// The name form is pre-filled with the alias CameraStandIn gives the camera.
		assertEquals(cam.alias, text(dialog, R.id.edittext_name));
		click(dialog, R.id.button_set_name);
		assert_added(activity[0], cam.id, cam.alias, "pass1234", AddCameraByIdTest.USER);
	}

	@Test
	public void wifi_of_a_camera_set_by_sound_wave() throws Exception {
		WifiLinkPromptActivity[] activity = new WifiLinkPromptActivity[1];
		AlertDialog dialog = open(activity, TestCameras.CAM_ID);
		send(dialog, "secret123");
		heard(new CameraWifiSetup(TestCameras.CAM_ID), "secret123");
		// With an IPCamID given, a confirmed round only sets the camera's Wi-Fi. The activity
		// finishes, and the prompt shows set_success instead of moving on to the add forms.
		run_until(() -> activity[0].isFinishing());
		assertEquals(app.getString(R.string.set_success), text(dialog, R.id.textview_prompt));
	}
}
