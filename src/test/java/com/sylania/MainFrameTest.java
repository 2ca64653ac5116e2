/*
 * Tests the signed-in part of the app through Robolectric. Each test registers its own account on
 * the CloudStandIn, signs in through the login screen with Screens.sign_in, and then works the
 * MainFrame tabs, the settings screen and the dialogs they open. MainFrame shows each tab inside
 * itself, so tab reads the LocalActivityManager's current activity instead of a started intent.
 * Tests change the cloud's answers mid-run (expired sessions, failures, a newer version) and check
 * how the app reacts. setUp resets the environment, and tearDown destroys every activity Screens
 * built.
 */
package com.sylania;

import static com.sylania.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.*;

import cn.jpush.android.api.JPushInterface;

import com.obnolor.TestEnv;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;
import com.obnolor.stubs.CloudStandIn;
import com.obnolor.webservice.WebService;
import com.sylania.jpush.MessagePush;
import com.sylania.mainframe.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.Collections;
import java.util.Set;

/** The main frame's and the settings' jobs from the launcher activity against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {

	private CloudStandIn cloud;

	@Before
	public void setUp() {
		cloud = TestEnv.cloud();
		TestEnv.reset();
		// With no version string, the cloud offers no upgrade, so no upgrade dialog shows at
		// sign-in; only the upgrade test changes this.
		cloud.set_latest_version(6, null);
	}

	@After
	public void tearDown() {
		// Destroys every activity Screens built, newest first, so none outlives its test.
		Screens.close_all();
	}

	private MainFrame sign_in(String name) {
		// The password is derived from the name, so each test signs in with its own account, e.g.
		// "tab" with "pw-tab".
		cloud.add_user(name, "pw-" + name, true);
		return Screens.sign_in(name, "pw-" + name);
	}

	private static Activity tab(MainFrame frame, int button) {
		frame.findViewById(button).performClick();
		// The tab's screen runs inside MainFrame, so it is the group's current activity, not an
		// activity started through the shadow.
		return frame.getLocalActivityManager().getCurrentActivity();
	}

	private static int drawable_id(Drawable drawable) {
		// Robolectric records the resource a drawable was created from, so icons are compared by
		// R.drawable id rather than by pixels.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static Set<String> push_tags() {
		// Reads the push SDK's preferences; the empty default means an untagged user never equals
		// a singleton set.
		return RuntimeEnvironment.getApplication().getSharedPreferences("push_sdk", Context.MODE_PRIVATE)
				.getStringSet("tags", Collections.<String>emptySet());
	}

	@Test
	public void the_tabs_open_their_screens_and_settings_opens() {
		MainFrame frame = sign_in("tab");
		// The camera list is the tab shown right after sign-in.
		assertTrue(frame.getLocalActivityManager().getCurrentActivity() instanceof CamListActivity);
		assertTrue(tab(frame, R.id.rb_alarm) instanceof CamAlarmListActivity);
		assertTrue(tab(frame, R.id.rb_album) instanceof AlbumActivity);
		assertTrue(tab(frame, R.id.rb_collection) instanceof CollectionListActivity);
		assertTrue(tab(frame, R.id.rb_camera) instanceof CamListActivity);
		frame.findViewById(R.id.setting).performClick();
		// Settings is a separate activity, started rather than embedded, so it is checked with
		// Screens.next.
		Screens.next(frame, SettingActivity.class);
	}

	@Test
	public void back_asks_and_quits() {
		MainFrame frame = sign_in("quit");
		// Down, then up, as a real key press sends them; back only asks, so the frame stays open
		// until the dialog is answered.
		frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(frame.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(LoginTest.str(R.string.exit_tip), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so whatever the button posted has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(frame.isFinishing());
		// Quitting also logs out: WebService is back to IDLE and the user is no longer marked
		// valid.
		assertEquals(WebService.LOGIN_STATUS.IDLE, WebService.login_status);
		assertFalse(ObnoLorApplication.g_current_user_valid);
	}

	@Test
	public void a_relogin_refills_the_cameras_and_a_lapsed_login_returns_to_login() {
		MainFrame frame = sign_in("relog");
		// Kept so assertNotSame can show that the relogin replaced the camera list rather than
		// changing it in place.
		Object held = WebService.cameras;
		assertNull(IPCamMgr.get_camera("RCAM-100002-ABCDE"));
		// The camera is added on the cloud only after sign-in, so it can reach IPCamMgr only
		// through a new login.
		cloud.add_camera("relog", "RCAM-100002-ABCDE", "Yard", "pw");
		cloud.expire_sessions();
		TestEnv.wait_until(() -> IPCamMgr.get_camera("RCAM-100002-ABCDE") != null);
		assertNotSame(held, WebService.cameras);
		assertFalse(frame.isFinishing());
		// the next keep-alive fails, the relogin too
		cloud.fail(true);
		// With the cloud failing, the frame gives up and starts the login screen.
		Activity login = Screens.next(frame, LoginActivity.class);
		assertTrue(frame.isFinishing());
		assertFalse(login.isFinishing());
		// The stored user is no longer flagged latest after the lapsed login.
		assertFalse(Storage.get_users_info().get(0).getLatest());
	}

	@Test
	public void a_push_message_marks_the_alarm_tab_until_it_is_opened() {
		MainFrame frame = sign_in("push");
		RadioButton alarm = frame.findViewById(R.id.rb_alarm);
		// Sent as a JPush message broadcast with "alarm" as its text.
		Intent message = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		message.putExtra(JPushInterface.EXTRA_MESSAGE, "alarm");
		RuntimeEnvironment.getApplication().sendBroadcast(message);
		// The receiver runs on the main looper, which is drained first.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MessagePush.isAlarmed);
		// Index 1 of getCompoundDrawables is the top drawable, so this checks the icon above the
		// alarm tab's label, which shows tab_alarm2 while the flag is set.
		assertEquals(R.drawable.tab_alarm2, drawable_id(alarm.getCompoundDrawables()[1]));
		tab(frame, R.id.rb_alarm);
		// Opening the alarm tab clears the flag and restores the plain icon.
		assertFalse(MessagePush.isAlarmed);
		assertEquals(R.drawable.tab_alarm, drawable_id(alarm.getCompoundDrawables()[1]));
	}

	@Test
	public void the_push_switch_stops_and_resumes_push_and_tags_the_user() {
		MainFrame frame = sign_in("switch");
		// Signing in tags the push SDK with exactly the user's id.
		assertEquals(Collections.singleton(WebService.user_id), push_tags());
		frame.findViewById(R.id.setting).performClick();
		SettingActivity settings = Screens.next(frame, SettingActivity.class);
		ImageView button = settings.findViewById(R.id.push_message_button);
		assertEquals(R.drawable.select_on, drawable_id(button.getDrawable()));
		button.performClick();
		assertEquals(R.drawable.select_off, drawable_id(button.getDrawable()));
		assertTrue(MessagePush.isPushStopped(settings));
		// Turning push off also stores PUSH_MODE.NEVER.
		assertEquals(Storage.PUSH_MODE.NEVER, Storage.push_mode());
		button.performClick();
		assertFalse(MessagePush.isPushStopped(settings));
		// Turning push on again restores the same single tag.
		assertEquals(Collections.singleton(WebService.user_id), push_tags());
	}

	private static String upgrade_prompt() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof APKUpgradeDialog);
		return ((TextView) dialog.findViewById(R.id.textview_prompt)).getText().toString();
	}

	/** Taps the settings' upgrade check and waits until it has answered. */
	private static String check_upgrade(SettingActivity settings) {
		settings.findViewById(R.id.apk_verstion_update).performClick();
		// The prompt shows checking_upgrade at once, before any answer.
		assertEquals(LoginTest.str(R.string.checking_upgrade), upgrade_prompt());
		// Polls until the prompt changes, that is, until the check has answered in any way.
		TestEnv.wait_until(() -> !upgrade_prompt().equals(LoginTest.str(R.string.checking_upgrade)));
		return upgrade_prompt();
	}

	@Test
	public void the_upgrade_check_at_start_and_from_settings() {
		// A version string makes the cloud offer 9.9, so the check at sign-in opens the dialog
		// without a tap.
		cloud.set_latest_version(6, "9.9");
		MainFrame frame = sign_in("upg");
		TestEnv.wait_until(() -> ShadowDialog.getLatestDialog() instanceof APKUpgradeDialog);
		// The prompt is can_upgrade with the version appended.
		assertEquals(LoginTest.str(R.string.can_upgrade) + "9.9", upgrade_prompt());
		frame.findViewById(R.id.setting).performClick();
		SettingActivity settings = Screens.next(frame, SettingActivity.class);
		assertEquals(LoginTest.str(R.string.can_upgrade) + "9.9", check_upgrade(settings));
		cloud.set_latest_version(6, null);
		// Clearing the version string turns the same check into no_upgrade.
		assertEquals(LoginTest.str(R.string.no_upgrade), check_upgrade(settings));
		cloud.fail(true);
		// A failing cloud gives failed_check_upgrade, not no_upgrade.
		assertEquals(LoginTest.str(R.string.failed_check_upgrade), check_upgrade(settings));
	}

	@Test
	public void the_user_page_needs_a_logon() {
		MainFrame frame = sign_in("page");
		frame.findViewById(R.id.setting).performClick();
		SettingActivity settings = Screens.next(frame, SettingActivity.class);
		settings.findViewById(R.id.manage_user_infomation).performClick();
		Intent page = shadowOf(settings).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The page URL carries the current session as a query value and ends with fixed lng and m
		// values.
		assertTrue(page.getStringExtra("url").startsWith("https://www.brand-one.example/mobile_user.html?session="));
		assertTrue(page.getStringExtra("url").endsWith("&lng=en&m=10"));

		WebService.logout();
		// Once logged out, the user row refuses with a must_logon toast.
		settings.findViewById(R.id.set_user_info_onclick).performClick();
		assertEquals(LoginTest.str(R.string.must_logon), ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity consumed the page intent above, so null means this tap started
		// nothing.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void log_out_returns_to_login_without_auto_login() {
		MainFrame frame = sign_in("bye");
		frame.findViewById(R.id.setting).performClick();
		SettingActivity settings = Screens.next(frame, SettingActivity.class);
		settings.findViewById(R.id.cancel_login).performClick();
		// Logging out finishes the frame at once.
		assertTrue(frame.isFinishing());
		Activity login = Screens.next(settings, LoginActivity.class);
		assertFalse(login.isFinishing());
		// The login screen keeps the last user's name.
		assertEquals("bye", text(login, R.id.user_name));
		// A relaunch as a new process stays on the login screen and starts nothing, so logging out
		// also ended the automatic login.
		login = Screens.restart();
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
