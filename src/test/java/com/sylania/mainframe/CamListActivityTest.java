package com.sylania.mainframe;

import static com.obnolor.TestEnv.wait_until;
import static com.sylania.Screens.text;
import static com.sylania.Screens.wait_toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolor.TestCameras;
import com.obnolor.TestEnv;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obnolor.stubs.CameraStandIn;
import com.obnolor.webservice.WebService;
import com.sylania.AlarmSettingDialog;
import com.sylania.CameraStatusDialog;
import com.sylania.CameraTypeMenu;
import com.sylania.InputPwdDialog;
import com.sylania.R;
import com.sylania.RecordSettingDialog;
import com.sylania.ResetPwdDialog;
import com.sylania.Screens;
import com.sylania.ShareActivity;
import com.sylania.WifiLinkPromptActivity;
import com.sylania.WifiSettingbyCableDialog;
import com.sylania.function.LiveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CamListActivityTest {

	/**
	 * AWAY is only ever added straight to IPCamMgr, never through add(), so it has no LAN address;
	 * the tests expect it to show the connecting animation and the P2P status.
	 */
	private static final String USER = "camlist", PWD = "camlist1", AWAY = "CLST-999999-AWAYS";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Held so deinit can destroy the activity it started.
	 */
	private ActivityController<CamListActivity> controller;
	private CamListActivity activity;
	private ListView list;

	@Before
	public void init() {
		TestCameras.stand_in();
		Screens.online(USER, PWD);
		Storage.set_current_user(USER);
	}

	@After
	public void deinit() {
		// The controller is null if a test failed before start() was reached.
		if (controller != null) {
			controller.destroy();
		}
		IPCamMgr.deinit();
		TestEnv.reset();
	}

	/** The camera on the server and in Storage with this password, in IPCamMgr and found on the LAN. */
	private IPCam add(CameraStandIn.Camera camera, String pwd) {
		// The cloud call comes first because its returned object id goes both into the stored
		// CAMERA_INFO and onto the IPCam, so Storage, the server and IPCamMgr all refer to the
		// same record.
		CAMERA_INFO info = new CAMERA_INFO();
		info.setObj_id(TestEnv.cloud().add_camera(USER, camera.id, camera.alias, pwd));
		info.setId(camera.id);
		info.setAlias(camera.alias);
		info.setUser("admin");
		info.setPwd(pwd);
		Storage.add_camera(info);
		Storage.save_cameras();
		IPCam cam = IPCamMgr.add_camera(camera.alias, camera.id, "admin", pwd, false);
		cam.id_4_obnolor = info.getObj_id();
		cam.update_lan_status(true, camera.ip, camera.port, false);
		return cam;
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so the list exists when it
		// is looked up below.
		controller = Robolectric.buildActivity(CamListActivity.class).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.camlist);
	}

	/** The view of camera row i (the header is row -1). */
	private View row(int i) {
		// Idling first applies adapter updates posted to the main looper; the fixed 480x4000
		// layout then gives every test row room to be laid out as a child view.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(i + 1);
	}

	private void click_row(int i) {
		// The adapter position is i + 1 because the header takes position 0.
		list.performItemClick(row(i), i + 1, i + 1);
	}

	private void click(int i, int button) {
		row(i).findViewById(button).performClick();
	}

	private static int res(View v, int id) {
		// Returns the resource id the image's drawable was created from, so it can be compared
		// with R.drawable constants.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Dialog dialog() {
		// Idling lets a dialog shown through a posted step appear before the latest dialog is
		// fetched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Logs out and in again, and relies on that fresh login to refill WebService.cameras from the
	 * server; it returns null when the id is not listed, and is polled inside wait_until until the
	 * server holds the new password.
	 */
	private String camera_pwd_on_server(String id) {
		WebService.logout();
		TestEnv.login(USER, PWD);
		for (WebService.SERVICE_CAMERA_INFO cam : WebService.cameras) {
			if (cam.id.equals(id)) {
				return cam.pwd;
			}
		}
		return null;
	}

	@Test
	public void rows_show_each_cameras_state() throws Exception {
		// Camera a carries every indicator at once (a PIR alarm at "Hall", a ready TF card, TF
		// recording, Wi-Fi power, an upgrade and two sessions), while b is plain.
		CameraStandIn.Camera a = TestCameras.new_camera("pw123456"), b = TestCameras.new_camera("pw123456");
		a.raise_alarm(IPCam.ALARM.RF_PIR.ordinal(), "Hall");
		a.set_tf(IPCam.TF_STATUS.READY.ordinal(), 25, 8192);
		a.params.put("tf_record", "1");
		a.wifi_power = 40;
		a.can_upgrade = true;
		a.sessions.set(2);
		// b is stored with the wrong password so that it ends in BAD_AUTH; the AWAY camera makes a
		// third row that never connects.
		IPCam ca = add(a, "pw123456"), cb = add(b, "wrong");
		IPCamMgr.add_camera("Away", AWAY, "admin", "", false);
		start();
		// Sessions, auth errors, disk info and alarm text arrive at different times, so the test
		// waits for all of them before reading any row.
		wait_until(() -> ca.get_sylania_sessions() == 2 && cb.error() == IPCam.ERROR.BAD_AUTH
				&& text(row(0), R.id.camlist_disk_info).equals("6.0/8.0G") && text(row(0), R.id.alarm_info).contains("Hall"));
		View r = row(0);
		assertEquals(a.alias, text(r, R.id.camlist_item_name));
		assertEquals(a.id, text(r, R.id.camlist_item_info));
		assertTrue(((ImageView) r.findViewById(R.id.camlist_item_img)).getDrawable() != null);
		assertEquals(R.drawable.camera_online, res(r, R.id.camlist_camera_status));
		// The alarm text is the place in parentheses followed by the infrared alarm string.
		assertEquals("(Hall)" + app.getString(R.string.infrared_alarm), text(r, R.id.alarm_info));
		assertEquals(R.drawable.animation_alarm_camlist, res(r, R.id.camlist_alarm_status));
		assertEquals(R.drawable.animation_record, res(r, R.id.camlist_disk_status));
		// A Wi-Fi power of 40 is expected to show the wifi_two icon.
		assertEquals(R.drawable.wifi_two, res(r, R.id.camlist_wifi_status));
		assertEquals(R.drawable.animation_upgrade, res(r, R.id.camlist_update_status));
		assertEquals("2", text(r, R.id.online_count));
		assertEquals(View.VISIBLE, r.findViewById(R.id.camlist_online_info).getVisibility());
		// When the session count drops to 0, the online count view becomes GONE.
		a.sessions.set(0);
		wait_until(() -> ca.get_sylania_sessions() == 0);
		assertEquals(View.GONE, row(0).findViewById(R.id.online_count).getVisibility());

		// The bad-auth row shows camera_error and hides its Wi-Fi status.
		assertEquals(R.drawable.camera_error, res(row(1), R.id.camlist_camera_status));
		assertEquals(View.GONE, row(1).findViewById(R.id.camlist_wifi_status).getVisibility());
		assertEquals(R.drawable.animation_connect, res(row(2), R.id.camlist_camera_status));
	}

	@Test
	public void the_header_opens_the_add_menu_when_logged_on() {
		start();
		// The header is child 0 at position 0; without a login it only shows the must_logon toast
		// and starts nothing.
		list.performItemClick(list.getChildAt(0), 0, 0);
		wait_toast(R.string.must_logon);
		assertNull(started());
		TestEnv.login(USER, PWD);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = started();
		assertEquals(CameraTypeMenu.class.getName(), intent.getComponent().getClassName());
		// After login the same click opens CameraTypeMenu with fromlistadd set true.
		assertTrue(intent.getBooleanExtra("fromlistadd", false));
	}

	@Test
	public void a_row_opens_live_or_the_dialog_for_its_state() throws Exception {
		CameraStandIn.Camera ok = TestCameras.new_camera("pw123456");
		IPCam c_ok = add(ok, "pw123456");
		IPCam away = IPCamMgr.add_camera("Away", AWAY, "admin", "", false);
		start();
		// A click opens LiveActivity only for a connected camera, so the test waits for CONNECTED
		// first.
		wait_until(() -> c_ok.status() == IPCam.CONN_STATUS.CONNECTED);
		click_row(0);
		Intent intent = started();
		assertEquals(LiveActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(ok.id, intent.getStringExtra("id"));

		// A click on the unreachable AWAY row opens CameraStatusDialog instead of Live, and the
		// dialog shows the P2P status text.
		click_row(1);
		Dialog status = dialog();
		assertTrue(status instanceof CameraStatusDialog);
		assertEquals(app.getString(R.string.camlist_status_p2p), text(status.getWindow().getDecorView(), R.id.textview_status));
		// The listener is attached before the reconnect click, so the status event raised by
		// reconnecting is recorded.
		TestCameras.Events events = new TestCameras.Events();
		away.add_listener(events);
		status.findViewById(R.id.button_reconnect).performClick();
		wait_until(() -> events.has("status"));
		click_row(1);
		// Wi-Fi by sound starts WifiLinkPromptActivity for this camera id, with the camera type
		// model_0.
		dialog().findViewById(R.id.button_wifi_by_sound).performClick();
		intent = started();
		assertEquals(WifiLinkPromptActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(AWAY, intent.getStringExtra("IPCamID"));
		assertEquals(CameraTypeMenu.CameraType.model_0, intent.getSerializableExtra("CameraType"));
	}

	@Test
	public void a_new_password_is_set_on_the_camera_and_kept() throws Exception {
		// A camera with an empty password makes the row click open ResetPwdDialog rather than
		// Live.
		CameraStandIn.Camera fresh = TestCameras.new_camera("");
		IPCam cam = add(fresh, "");
		TestEnv.login(USER, PWD);
		start();
		wait_until(() -> cam.status() == IPCam.CONN_STATUS.CONNECTED);
		click_row(0);
		Dialog d = dialog();
		assertTrue(d instanceof ResetPwdDialog);
		TextView prompt = (TextView) d.findViewById(R.id.textview_prompt);
		TextView level = (TextView) d.findViewById(R.id.textview_pwd_level);
		EditText pwd1 = (EditText) d.findViewById(R.id.edittext_pwd1), pwd2 = (EditText) d.findViewById(R.id.edittext_pwd2);
		pwd1.setText("abc");
		// The strength label updates while typing: "abc" rates pwd_level_5, shown in opaque red.
		assertEquals(app.getString(R.string.pwd_level_5), level.getText().toString());
		assertEquals(0xFFFF0000, level.getCurrentTextColor());
		pwd2.setText("abd");
		d.findViewById(R.id.button_reset_pwd).performClick();
		// A mismatch gives pwd_error1; matching but weak "abc" is still refused with pwd_error2;
		// only "Garden42x", rated pwd_level_1, is accepted.
		assertEquals(app.getString(R.string.pwd_error1), prompt.getText().toString());
		pwd2.setText("abc");
		d.findViewById(R.id.button_reset_pwd).performClick();
		assertEquals(app.getString(R.string.pwd_error2), prompt.getText().toString());
		pwd1.setText("Garden42x");
		pwd2.setText("Garden42x");
		assertEquals(app.getString(R.string.pwd_level_1), level.getText().toString());
		d.findViewById(R.id.button_reset_pwd).performClick();
		// An accepted reset sets the password on the camera, closes the dialog, reconnects the
		// IPCam with it, stores it in Storage, and then reaches the server.
		wait_until(() -> "Garden42x".equals(fresh.pwd()) && !d.isShowing()
				&& cam.status() == IPCam.CONN_STATUS.CONNECTED && "Garden42x".equals(cam.pwd()));
		assertEquals("Garden42x", Storage.get_camera(fresh.id).getPwd());
		wait_until(() -> "Garden42x".equals(camera_pwd_on_server(fresh.id)));
	}

	@Test
	public void after_a_wrong_password_the_right_one_is_kept_and_the_camera_reconnects() throws Exception {
		CameraStandIn.Camera bad = TestCameras.new_camera("pw123456");
		// The stored password "old" differs from the camera's, so the connection ends in BAD_AUTH
		// and the row click opens InputPwdDialog.
		IPCam cam = add(bad, "old");
		TestEnv.login(USER, PWD);
		start();
		wait_until(() -> cam.error() == IPCam.ERROR.BAD_AUTH);
		click_row(0);
		Dialog d = dialog();
		assertTrue(d instanceof InputPwdDialog);
		((EditText) d.findViewById(R.id.edittext_pwd)).setText("pw123456");
		d.findViewById(R.id.button_ok).performClick();
		wait_until(() -> cam.status() == IPCam.CONN_STATUS.CONNECTED);
		assertEquals(R.drawable.camera_online, res(row(0), R.id.camlist_camera_status));
		// The password typed in the dialog replaces the stored one, both locally and,
		// asynchronously, on the server.
		assertEquals("pw123456", Storage.get_camera(bad.id).getPwd());
		wait_until(() -> "pw123456".equals(camera_pwd_on_server(bad.id)));
	}

	@Test
	public void the_arrow_expands_one_row_at_a_time() throws Exception {
		add(TestCameras.new_camera("pw123456"), "pw123456");
		add(TestCameras.new_camera("pw123456"), "pw123456");
		start();
		// Only one row is expanded at a time: expanding row 1 collapses row 0, the arrow icon
		// becomes list_hide when a row is open, and a second click on row 1 collapses it.
		click(0, R.id.camlist_item_more);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.extension_setting).getVisibility());
		assertEquals(R.drawable.list_hide, res(row(0), R.id.item_more));
		click(1, R.id.camlist_item_more);
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.extension_setting).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.extension_setting).getVisibility());
		click(1, R.id.camlist_item_more);
		assertEquals(View.GONE, row(1).findViewById(R.id.extension_setting).getVisibility());
	}

	@Test
	public void the_wifi_alarm_record_and_switch_buttons() throws Exception {
		CameraStandIn.Camera old = TestCameras.new_camera("pw123456"), none = TestCameras.new_camera("pw123456"), busy = TestCameras.new_camera("pw123456");
		// The firmware versions and TF states choose each row's path below: rows 0 and 1 use the
		// Wi-Fi scan dialog, row 2 the web page, and row 3 (AWAY) the sound-wave prompt with an
		// empty id.
		old.fw_version = "3.1.0.29";
		none.fw_version = "3.1.0.5";
		none.set_tf(IPCam.TF_STATUS.NONE.ordinal(), 0, 0);
		busy.set_tf(IPCam.TF_STATUS.BUSY.ordinal(), 50, 8192);
		IPCam c_old = add(old, "pw123456"), c_none = add(none, "pw123456"), c_busy = add(busy, "pw123456");
		IPCamMgr.add_camera("Away", AWAY, "admin", "", false);
		start();
		// Waits for the firmware version, the connection and the busy TF state, because each
		// button branches on one of them.
		wait_until(() -> c_old.fw_version().length() > 0 && c_none.status() == IPCam.CONN_STATUS.CONNECTED
				&& c_busy.tf_status() == IPCam.TF_STATUS.BUSY);

		// Wi-Fi: firmware 29 and older through the camera's scan, newer through the page, offline by sound wave
		click(0, R.id.rb_wifi_setting);
		Dialog d = dialog();
		assertTrue(d instanceof WifiSettingbyCableDialog);
		ListView aps = (ListView) d.findViewById(R.id.listview_wifi);
		// The access point list fills asynchronously; item 1 is the network "Neighbour".
		wait_until(() -> aps.getAdapter() != null && aps.getAdapter().getCount() == 3);
		aps.performItemClick(null, 1, 1);
		assertEquals("Neighbour", ((TextView) d.findViewById(R.id.textview_ssid)).getText().toString());
		((EditText) d.findViewById(R.id.edittext_wifi_key)).setText("nkey1234");
		d.findViewById(R.id.button_set_wifi).performClick();
		// Saving writes the SSID and key to the camera and closes the dialog; the auth value is
		// set without any input from the test.
		wait_until(() -> "Neighbour".equals(old.params.get("wifi_ssid")) && !d.isShowing());
		assertEquals("nkey1234", old.params.get("wifi_key"));
		assertEquals("2", old.params.get("wifi_auth"));
		click(1, R.id.rb_wifi_setting);
		assertTrue(dialog() instanceof WifiSettingbyCableDialog);
		dialog().dismiss();
		click(2, R.id.rb_wifi_setting);
		Intent intent = started();
		assertEquals(CustomWebView.class.getName(), intent.getComponent().getClassName());
		assertEquals("wifi_set", intent.getStringExtra("type"));
		assertEquals(busy.id, intent.getStringExtra("ipcam_id"));
		click(3, R.id.rb_wifi_setting);
		intent = started();
		assertEquals(WifiLinkPromptActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("", intent.getStringExtra("IPCamID"));

		// alarm settings read and saved
		click(0, R.id.rb_alarm_setting);
		Dialog alarm = dialog();
		assertTrue(alarm instanceof AlarmSettingDialog);
		CheckBox motion = (CheckBox) alarm.findViewById(R.id.checkbox_motion_armed);
		// Save is enabled only once the settings have been read from the camera, so the checkbox
		// states are valid only after this wait.
		wait_until(() -> alarm.findViewById(R.id.button_save).isEnabled());
		assertTrue(motion.isChecked());
		motion.setChecked(false);
		((CheckBox) alarm.findViewById(R.id.checkbox_sound_armed)).setChecked(true);
		alarm.findViewById(R.id.button_save).performClick();
		// Unchecking motion and checking sound are written to the camera as "0" and "1".
		wait_until(() -> "0".equals(old.params.get("alarm_motion")) && !alarm.isShowing());
		assertEquals("1", old.params.get("alarm_sound"));

		// record settings: no card, a busy card, else read and saved
		click(1, R.id.rb_record_setting);
		// Only a card that is present and not busy opens RecordSettingDialog; no card shows
		// tf_button_hint, and a busy card shows tf_button_busy.
		wait_toast(R.string.tf_button_hint);
		click(2, R.id.rb_record_setting);
		wait_toast(R.string.tf_button_busy);
		click(0, R.id.rb_record_setting);
		Dialog record = dialog();
		assertTrue(record instanceof RecordSettingDialog);
		wait_until(() -> record.findViewById(R.id.button_save).isEnabled());
		CheckBox enable = (CheckBox) record.findViewById(R.id.checkbox_record_enable);
		assertFalse(enable.isChecked());
		enable.setChecked(true);
		record.findViewById(R.id.button_save).performClick();
		wait_until(() -> old.recording() && !record.isShowing());

		// The switch button opens the web page of type "outswitch" for that camera.
		click(0, R.id.rb_switch_setting);
		intent = started();
		assertEquals("outswitch", intent.getStringExtra("type"));
		assertEquals(old.id, intent.getStringExtra("ipcam_id"));
	}

	@Test
	public void the_share_delete_and_advanced_buttons() throws Exception {
		CameraStandIn.Camera a = TestCameras.new_camera("pw123456"), b = TestCameras.new_camera("pw123456");
		IPCam ca = add(a, "pw123456");
		add(b, "pw123456");
		start();
		wait_until(() -> ca.status() == IPCam.CONN_STATUS.CONNECTED);
		// Sharing requires a login: without one it shows must_logon and starts nothing.
		click(0, R.id.rb_share_setting);
		wait_toast(R.string.must_logon);
		assertNull(started());
		TestEnv.login(USER, PWD);
		click(0, R.id.rb_share_setting);
		Intent intent = started();
		assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(a.id, intent.getStringExtra("ipcam_id"));

		// Each page type is paired with its button id, kept as a string so both fit in one String
		// array and parsed back below; the advanced dialog is reopened on every pass because a
		// button click leaves it to start the page.
		String[][] pages = { { "alarming", "" + R.id.button_alarming }, { "ptz", "" + R.id.button_ptz },
				{ "record", "" + R.id.button_record }, { "ip", "" + R.id.button_ip } };
		for (String[] page : pages) {
			click(0, R.id.rb_advanced_setting);
			dialog().findViewById(Integer.parseInt(page[1])).performClick();
			intent = started();
			assertEquals(CustomWebView.class.getName(), intent.getComponent().getClassName());
			assertEquals(page[0], intent.getStringExtra("type"));
			assertEquals(a.id, intent.getStringExtra("ipcam_id"));
		}

		// Confirming the delete on row 1 removes b from the list, from the server's holder record,
		// from Storage and from IPCamMgr, while a stays held by USER.
		click(1, R.id.rb_delete);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		wait_until(() -> list.getAdapter().getCount() == 2 && TestEnv.cloud().holder(b.id) == null);
		assertNull(Storage.get_camera(b.id));
		assertNull(IPCamMgr.get_camera(b.id));
		assertEquals(USER, TestEnv.cloud().holder(a.id));
	}
}
