/*
 * Drives the add-by-id screen end to end under Robolectric. Each test signs in, opens
 * AddCameraByManualActivity from CameraTypeMenu, saves a camera id, and walks the returned
 * AlertDialog through its password, reset and name forms. The static helpers are shared with
 * AddCameraBySoundTest, so their waiting and assertion rules hold there too. Each form helper
 * first waits for its own prompt, so the helpers must be called in the order the dialog shows its
 * forms. tearDown clears the screens, the camera cloud base, IPCamMgr's static state and TestEnv,
 * so nothing carries into the next test.
 */
package com.sylania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.sylania.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obnolor.TestCameras;
import com.obnolor.TestEnv;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;
import com.obnolor.stubs.CameraStandIn;
import com.obnolor.webservice.WebService;
import com.sylania.qrcode.QrcodeCaptureActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a camera by its id, typed or read from a QR code, against the cloud and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraByIdTest {
	/**
	 * Shared with AddCameraBySoundTest's setUp; assert_added expects the cloud to list USER as the
	 * holder of each camera added online.
	 */
	static final String USER = "adder", PWD = "adder-pwd";

	@Before
	public void setUp() {
		// The screens and TestEnv are signed in with the same account, so a camera added through
		// the UI is expected under USER on the cloud.
		Screens.online(USER, PWD);
		TestEnv.login(USER, PWD);
	}

	@After
	public void tearDown() {
		Screens.close_all();
		// Undoes the set_cloud_base call made in
		// camera_of_another_account_is_unregistered_then_added.
		TestCameras.stand_in().set_cloud_base(null);
		// IPCamMgr is reached through static calls, so its cameras outlive a test unless deinit
		// clears them before the environment is reset.
		IPCamMgr.deinit();
		TestEnv.reset();
	}

	/** TestEnv.wait_until with the main looper's clock going on 100 ms a turn. */
	static void run_until(BooleanSupplier condition) {
		// Every poll advances the paused main looper by 100 ms before testing the condition.
		// Without this, handler posts and timed prompt changes would never run, and the condition
		// could not change while wait_until polls.
		TestEnv.wait_until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** Waits until the dialog's prompt shows this string (lasting prompts only: a 2 s message may be missed). */
	static void wait_prompt(AlertDialog dialog, int string) {
		// The string is resolved once and then compared for equality, so a prompt that only
		// contains it does not end the wait.
		String want = dialog.getContext().getString(string);
		run_until(() -> text(dialog, R.id.textview_prompt).equals(want));
	}

	static void type(AlertDialog dialog, int view, String text) {
		((EditText) dialog.findViewById(view)).setText(text);
	}

	static void click(AlertDialog dialog, int view) {
		// performClick fires the listener even on a hidden view, so the visibility of the button's
		// parent is asserted first. This makes clicking a button on a form that is not shown fail
		// the test.
		assertEquals(View.VISIBLE, ((View) dialog.findViewById(view).getParent()).getVisibility());
		dialog.findViewById(view).performClick();
	}

	/** The camera's password form: the typed password, wrong then right. */
	static void enter_pwd(AlertDialog dialog, String pwd) {
		// Waiting for the prompt first makes sure the password form is up, even right after an
		// error message replaced it.
		wait_prompt(dialog, R.string.input_camera_pwd_prompt);
		type(dialog, R.id.edittext_pwd, pwd);
		click(dialog, R.id.button_connect_camera);
	}

	/** The reset form of a camera on the empty password: mismatch, too short, then a good one. */
	static void reset_pwd(AlertDialog dialog, String pwd) {
		wait_prompt(dialog, R.string.reset_camera_pwd_prompt);
		// The second field gets an extra "x", for example "abcd1234" against "abcd1234x", so the
		// two entries differ and pwd_error1 is expected.
		type(dialog, R.id.edittext_pwd1, pwd);
		type(dialog, R.id.edittext_pwd2, pwd + "x");
		click(dialog, R.id.button_reset_pwd);
		// Read right after the click with no wait, so the mismatch message must appear
		// synchronously.
		assertEquals(dialog.getContext().getString(R.string.pwd_error1), text(dialog, R.id.textview_prompt));
		type(dialog, R.id.edittext_pwd1, "abc");
		type(dialog, R.id.edittext_pwd2, "abc");
		// Error messages are temporary; waiting for the prompt to return makes sure the form has
		// gone back before the strength label is read.
		wait_prompt(dialog, R.string.reset_camera_pwd_prompt);
		assertEquals(dialog.getContext().getString(R.string.pwd_level_5), text(dialog, R.id.textview_pwd_level));
		// "abc" matches in both fields but is refused with pwd_error2.
		click(dialog, R.id.button_reset_pwd);
		assertEquals(dialog.getContext().getString(R.string.pwd_error2), text(dialog, R.id.textview_prompt));
		type(dialog, R.id.edittext_pwd1, pwd);
		type(dialog, R.id.edittext_pwd2, pwd);
		// The error from the short password must clear again before the final click, or the click
		// would happen while the message is still shown.
		wait_prompt(dialog, R.string.reset_camera_pwd_prompt);
		click(dialog, R.id.button_reset_pwd);
	}

	/** The name form: empty is refused, then the name; the camera is then added. */
	static void name(AlertDialog dialog, String name) {
		wait_prompt(dialog, R.string.input_camera_name_prompt);
		// An empty name is refused synchronously with camera_name_error; the prompt is then
		// awaited again before the real name is typed.
		type(dialog, R.id.edittext_name, "");
		click(dialog, R.id.button_set_name);
		assertEquals(dialog.getContext().getString(R.string.camera_name_error), text(dialog, R.id.textview_prompt));
		wait_prompt(dialog, R.string.input_camera_name_prompt);
		type(dialog, R.id.edittext_name, name);
		click(dialog, R.id.button_set_name);
	}

	/** Added on the server (unless offline) and locally, and the screens closed. */
	static void assert_added(Activity parent, String id, String name, String pwd, String holder) {
		// A finishing parent activity marks the end of the add flow, so the storage checks run
		// only after it.
		run_until(() -> parent.isFinishing());
		// holder is null for an offline add, so the cloud must then report no holder for the id.
		assertEquals(holder, TestEnv.cloud().holder(id));
		assertEquals(name, Storage.get_camera(id).getAlias());
		assertEquals(pwd, Storage.get_camera(id).getPwd());
		// The stored object id is empty exactly when there is no cloud holder. For example,
		// offline gives a null holder, so getObj_id() must be "".
		assertEquals(holder == null, Storage.get_camera(id).getObj_id().isEmpty());
		assertNotNull(IPCamMgr.get_camera(id));
	}

	static AddCameraByManualActivity by_id() {
		// The by-id screen is reached the way a user reaches it, by clicking add_by_id;
		// Screens.next returns the activity that the click started.
		CameraTypeMenu menu = Robolectric.buildActivity(CameraTypeMenu.class).setup().get();
		menu.findViewById(R.id.add_by_id).performClick();
		return Screens.next(menu, AddCameraByManualActivity.class);
	}

	private static void save(AddCameraByManualActivity activity, String id) {
		((EditText) activity.findViewById(R.id.id)).setText(id);
		activity.findViewById(R.id.save_btn).performClick();
	}

	/** A camera found on the LAN, its id saved on the by-id screen: the add dialog. */
	private static AlertDialog add(AddCameraByManualActivity activity, CameraStandIn.Camera cam) {
		// The dialog works with a camera found on the LAN, so discovery is rerun and awaited
		// before the id is saved.
		IPCamMgr.rediscover_cameras();
		run_until(() -> IPCamMgr.get_discovered_cameras_list().containsKey(cam.id));
		save(activity, cam.id);
		// Saving a known id shows the add dialog, which is the most recent dialog Robolectric has
		// seen.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void empty_and_malformed_ids_are_refused() {
		AddCameraByManualActivity activity = by_id();
		// Both refusals are shown as toasts right after the click, so the latest toast is read
		// without waiting.
		save(activity, "");
		assertEquals(activity.getString(R.string.input_id_tip), ShadowToast.getTextOfLatestToast());
		save(activity, "RCAM-12345-ABCDE");
		assertEquals(activity.getString(R.string.invalid_id_tip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void new_camera_gets_a_password_and_a_name_and_is_added() {
		// An empty camera password sends the dialog to the reset form instead of the password
		// form.
		CameraStandIn.Camera cam = TestCameras.new_camera("");
		AddCameraByManualActivity activity = by_id();
		AlertDialog dialog = add(activity, cam);
		reset_pwd(dialog, "abcd1234");
		name(dialog, "Porch");
		assert_added(activity, cam.id, "Porch", "abcd1234", USER);
		// The reset also changes the password on the camera itself, not only in local storage.
		assertEquals("abcd1234", cam.pwd());
	}

	@Test
	public void camera_with_a_password_asks_for_it() {
		CameraStandIn.Camera cam = TestCameras.new_camera("pass1234");
		AddCameraByManualActivity activity = by_id();
		((EditText) activity.findViewById(R.id.alias)).setText("Hall");
		AlertDialog dialog = add(activity, cam);
		enter_pwd(dialog, "wrong");
		// the empty password and this one were wrong
		String tries_left = String.format(activity.getString(R.string.badauth_detail1), CameraStandIn.MAX_TRIES - 2);
		run_until(() -> text(dialog, R.id.textview_error_detail).equals(tries_left));
		enter_pwd(dialog, "pass1234");
		wait_prompt(dialog, R.string.input_camera_name_prompt);
		assertEquals("Hall", text(dialog, R.id.edittext_name));
		click(dialog, R.id.button_set_name);
		assert_added(activity, cam.id, "Hall", "pass1234", USER);
	}

	@Test
	public void camera_of_another_account_is_unregistered_then_added() {
		CameraStandIn.Camera cam = TestCameras.new_camera("pass1234");
		TestEnv.cloud().add_user("other", "other-pwd", true);
		TestEnv.cloud().add_camera("other", cam.id, "Theirs", "pass1234");
		// Points the camera at the cloud's base URL while another account already holds it;
		// tearDown sets this back to null.
		TestCameras.stand_in().set_cloud_base(TestEnv.cloud().base_url());
		AddCameraByManualActivity activity = by_id();
		AlertDialog dialog = add(activity, cam);
		enter_pwd(dialog, "pass1234");
		name(dialog, "Mine");
		// After naming, the dialog asks to unregister the camera from the other account; the add
		// completes only after button_unregister is clicked.
		run_until(() -> text(dialog, R.id.textview_error_detail).equals(activity.getString(R.string.unregister_camera_prompt)));
		click(dialog, R.id.button_unregister);
		assert_added(activity, cam.id, "Mine", "pass1234", USER);
	}

	@Test
	public void offline_the_camera_is_added_locally_only() {
		WebService.logout();
		// With the user logged out and g_offline_mode set, assert_added expects no cloud holder
		// and an empty object id.
		ObnoLorApplication.g_offline_mode = true;
		CameraStandIn.Camera cam = TestCameras.new_camera("pass1234");
		AddCameraByManualActivity activity = by_id();
		AlertDialog dialog = add(activity, cam);
		enter_pwd(dialog, "pass1234");
		name(dialog, "Local");
		assert_added(activity, cam.id, "Local", "pass1234", null);
	}

	@Test
	public void camera_added_before_is_refused() {
		CameraStandIn.Camera cam = TestCameras.new_camera("pass1234");
		// The id is already known to IPCamMgr, so saving it again must be refused.
		IPCamMgr.add_camera("Old", cam.id, "admin", "pass1234", false);
		AddCameraByManualActivity activity = by_id();
		AlertDialog dialog = add(activity, cam);
		// The refusal is on the prompt as soon as the dialog appears; the dialog then closes by
		// itself, and the screen stays open.
		assertEquals(activity.getString(R.string.device_added_before), text(dialog, R.id.textview_prompt));
		run_until(() -> !dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void qr_code_fills_the_id() throws Exception {
		AddCameraByManualActivity activity = by_id();
		activity.findViewById(R.id.qrcode_scan).performClick();
		QrcodeCaptureActivity capture = Screens.next(activity, QrcodeCaptureActivity.class);
		// The id is taken from the part of the scanned text after "//".
		Screens.scan(capture, "camera//RCAM-123456-ABCDE");
		AddCameraByManualActivity filled = Screens.next(capture, AddCameraByManualActivity.class);
		assertEquals("RCAM-123456-ABCDE", ((EditText) filled.findViewById(R.id.id)).getText().toString());
		// a code with no "//" fills nothing
		filled = Robolectric.buildActivity(AddCameraByManualActivity.class, filled.getIntent().putExtra("QrcodeID", "RCAM-123456-ABCDE")).setup().get();
		assertEquals("", text(filled, R.id.id));
	}
}
