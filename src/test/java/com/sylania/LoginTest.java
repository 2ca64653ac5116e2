/*
 * Exercises the login screen opened through Screens.launch. It covers account login, the picture
 * code required after wrong passwords, the account lock, activation, cancelling a login, offline
 * mode, saved users, the help pages and two platform sign-ins. Each test first puts its accounts
 * and cameras on the cloud from TestEnv.cloud(). Several tests call Screens.restart to check that
 * the next start reuses the saved login: the login screen then finishes at once and MainFrame
 * opens. tearDown closes every screen.
 */
package com.sylania;

import static com.sylania.Screens.log_in;
import static com.sylania.Screens.text;
import static com.sylania.Screens.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.obnolor.TestEnv;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.*;
import com.obnolor.stubs.CloudStandIn;
import com.obnolor.util.HttpClient;
import com.obnolor.webservice.WebService;
import com.obnolor.webservice.WebService.LOGIN_STATUS;
import com.sylania.mainframe.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** The login screen's jobs from the launcher activity against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private CloudStandIn cloud;

	@Before
	public void setUp() {
		// The cloud is taken before TestEnv.reset and used by the tests after it.
		cloud = TestEnv.cloud();
		TestEnv.reset();
	}

	@After
	public void tearDown() {
		Screens.close_all();
	}

	/**
	 * Formats a resource with arguments; for example, str(R.string.svr_badauth_detail1, 4) gives
	 * the text expected after the first wrong password.
	 */
	static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** The page a WebViewActivity shows. */
	private static String page_url(Activity page) {
		// A WebViewActivity's content has its WebView as the first child.
		ViewGroup content = page.findViewById(android.R.id.content);
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}

	/** Fetches the code picture the login screen shows, as its view does, and reads its code. */
	private String read_code(Activity login) {
		String url = shadowOf((WebView) login.findViewById(R.id.verify_code_image)).getLastLoadedUrl();
		assertTrue(url, url.contains("verifycode.php"));
		assertNotNull(HttpClient.get_binary(url, 5000));
		// Everything after "sid=" is taken as the id, so sid must be the last parameter. For
		// example, "...verifycode.php?sid=x1" gives "x1".
		return cloud.code(url.substring(url.indexOf("sid=") + 4));
	}

	@Test
	public void account_login_reaches_the_cameras_and_the_next_start_logs_in_again() {
		cloud.add_user("ann", "secret-1", true);
		cloud.add_camera("ann", "RCAM-100001-ABCDE", "Door", "pw");
		MainFrame frame = Screens.sign_in("ann", "secret-1");
		// The title shows the account name, and the account's cameras are loaded into IPCamMgr.
		assertEquals("ann", text(frame, R.id.ivTitleName));
		assertNotNull(IPCamMgr.get_camera("RCAM-100001-ABCDE"));

		// The saved login makes the restarted login screen finish at once; MainFrame then logs on
		// again by itself.
		Activity login = Screens.restart();
		assertTrue(login.isFinishing());
		frame = Screens.next(login, MainFrame.class);
		TestEnv.wait_until(() -> WebService.login_status == LOGIN_STATUS.LOGGED_ON);
		assertNotNull(IPCamMgr.get_camera("RCAM-100001-ABCDE"));
	}

	@Test
	public void an_empty_name_is_refused() {
		Activity login = Screens.launch();
		type(login, R.id.user_name, "");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(str(R.string.user_name_toast), ShadowToast.getTextOfLatestToast());
		// An empty name is refused before any request is sent, so the status stays IDLE.
		assertEquals(LOGIN_STATUS.IDLE, WebService.login_status);
	}

	@Test
	public void wrong_passwords_ask_for_the_code_which_then_logs_in() {
		cloud.add_user("bob", "right-pw", true);
		Activity login = Screens.launch();
		View code_row = login.findViewById(R.id.verify_code);
		log_in(login, "bob", "wrong");
		// After the first wrong password, the toast reports 4 tries left and no code is asked for.
		assertEquals(str(R.string.svr_badauth_detail1, 4), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, code_row.getVisibility());
		log_in(login, "bob", "wrong");
		// The second wrong password brings up the code row.
		assertEquals(View.VISIBLE, code_row.getVisibility());
		// without the code the right password is not enough
		log_in(login, "bob", "right-pw");
		assertEquals(str(R.string.verify_error), ShadowToast.getTextOfLatestToast());
		// a tap on the picture drops the typed code and loads a new picture
		type(login, R.id.verify_code_edit, "0000");
		login.findViewById(R.id.verify_code_image).performClick();
		assertEquals("", text(login, R.id.verify_code_edit));
		// read_code fetches the picture now shown and gets its code from the cloud, so the code
		// matches the picture the screen loaded.
		type(login, R.id.verify_code_edit, read_code(login));
		log_in(login, "bob", "right-pw");
		Screens.next(login, MainFrame.class);
	}

	@Test
	public void too_many_wrong_passwords_lock_the_account() {
		cloud.add_user("cy", "right-pw", true);
		Activity login = Screens.launch();
		View code_row = login.findViewById(R.id.verify_code);
		// Each wrong try after the first one that brings up the code row carries a correct code,
		// so every try counts as a password failure; LOCK_AFTER tries lock the account.
		for (int i = 0; i < CloudStandIn.LOCK_AFTER; ++i) {
			if (code_row.getVisibility() == View.VISIBLE) {
				type(login, R.id.verify_code_edit, read_code(login));
			}
			log_in(login, "cy", "wrong");
		}
		assertTrue(WebService.locked_badauth);
		assertEquals(str(R.string.svr_badauth_detail2), ShadowToast.getTextOfLatestToast());
		// Once the account is locked, the code row is hidden again.
		assertEquals(View.GONE, code_row.getVisibility());
	}

	@Test
	public void an_account_not_activated_opens_the_activation_page() {
		cloud.add_user("dee", "pw-12345", false);
		Activity login = Screens.launch();
		log_in(login, "dee", "pw-12345");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// WebService.error and the dialog are put in the failure message, so a failed login shows
		// why.
		assertTrue(WebService.error + " " + dialog, dialog instanceof ActivateAccountDialog);
		dialog.findViewById(R.id.button_connect_camera).performClick();
		// The page URL must carry WebService.activate_auth_code as authcode.
		String url = page_url(Screens.next(login, WebViewActivity.class));
		assertTrue(url, url.startsWith("https://www.camvendor.example/mobile_verify.html") && url.contains("&authcode=" + WebService.activate_auth_code));
		// the page activates the account
		assertNotNull(HttpClient.get_binary(url, 5000));
		log_in(login, "dee", "pw-12345");
		Screens.next(login, MainFrame.class);
	}

	@Test
	public void back_while_logging_in_logs_out() throws Exception {
		cloud.add_user("eve", "pw-12345", true);
		Activity login = Screens.launch();
		type(login, R.id.user_name, "eve");
		type(login, R.id.pwd_text, "pw-12345");
		login.findViewById(R.id.login_btn).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Back on the progress dialog cancels the login at once, setting the status back to IDLE.
		progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(LOGIN_STATUS.IDLE, WebService.login_status);
		// the login's answer is dropped: the screen stays
		for (int i = 0; i < 20; ++i) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(LOGIN_STATUS.IDLE, WebService.login_status);
	}

	@Test
	public void offline_login_the_next_start_goes_straight_in() {
		Activity login = Screens.launch();
		login.findViewById(R.id.offline_login_btn).performClick();
		MainFrame frame = Screens.next(login, MainFrame.class);
		// Offline, the title shows the offline string instead of a user name, and a restart goes
		// straight to MainFrame again.
		assertEquals(str(R.string.offline), text(frame, R.id.ivTitleName));
		login = Screens.restart();
		assertTrue(login.isFinishing());
		frame = Screens.next(login, MainFrame.class);
		assertEquals(str(R.string.offline), text(frame, R.id.ivTitleName));
		// offline the alarm tab asks to log on, the camera tab stays
		frame.findViewById(R.id.rb_alarm).performClick();
		assertEquals(str(R.string.must_logon), ShadowToast.getTextOfLatestToast());
		assertTrue(frame.getLocalActivityManager().getCurrentActivity() instanceof CamListActivity);
		assertTrue(((RadioButton) frame.findViewById(R.id.rb_camera)).isChecked());
	}

	@Test
	public void saved_users_fill_the_fields_and_can_be_deleted() {
		Storage.init(RuntimeEnvironment.getApplication());
		// Two users are saved, then no user is marked latest; the name field then shows the second
		// user saved.
		Storage.update_user("11", "fay", "pw-f", 1, "fay");
		Storage.update_user("12", "gus", "pw-g", 1, "gus");
		Storage.clear_user_latest();
		Activity login = Screens.launch();
		assertEquals("gus", text(login, R.id.user_name));
		login.findViewById(R.id.user_list_image).performClick();
		ListView list = login.findViewById(R.id.user_list_view);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the other saved user. Clicking it fills both the name and the password, and
		// hides the list.
		list.getAdapter().getView(0, null, list).findViewById(R.id.user_item).performClick();
		assertEquals("fay", text(login, R.id.user_name));
		assertEquals("pw-f", text(login, R.id.pwd_text));
		assertEquals(View.GONE, list.getVisibility());

		// Deleting row 0 asks first; after the confirmation and an idle looper, the list and
		// Storage keep only the second user, and the name field is cleared.
		list.getAdapter().getView(0, null, list).findViewById(R.id.user_item_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.delete_tips), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("", text(login, R.id.user_name));
		assertEquals(1, Storage.get_users_info().size());
		assertEquals("gus", Storage.get_users_info().get(0).getName());
	}

	@Test
	public void forgot_password_and_register_open_their_pages() {
		Activity login = Screens.launch();
		login.findViewById(R.id.forget_user_pwd).performClick();
		// Each link opens a WebViewActivity with a fixed URL, and the test checks the loaded page.
		assertEquals("http://www.ipcamvendor.example/mobile_forget.html?lng=en&m=10",
				page_url(Screens.next(login, WebViewActivity.class)));
		login.findViewById(R.id.new_user).performClick();
		assertEquals("http://www.ipcamvendor.example/mobile_register.html?lng=en&m=10",
				page_url(Screens.next(login, WebViewActivity.class)));
	}

	/** Signs in with a platform's button; the next start signs in with the same account by itself. */
	private void sign_in_with(int button, int user_type) {
		Activity login = Screens.launch();
		// The platform button signs in without typed credentials. The only saved user must carry
		// the given user type and be marked latest; a restart then logs on again with the same
		// user_id.
		login.findViewById(button).performClick();
		Screens.next(login, MainFrame.class);
		String user_id = WebService.user_id;
		USER_INFO user = Storage.get_users_info().get(0);
		assertEquals(user_type, user.getUserType());
		assertTrue(user.getLatest());
		login = Screens.restart();
		assertTrue(login.isFinishing());
		Screens.next(login, MainFrame.class);
		TestEnv.wait_until(() -> WebService.login_status == LOGIN_STATUS.LOGGED_ON);
		assertEquals(user_id, WebService.user_id);
	}

	@Test
	public void qq_login_reaches_the_main_frame_and_again_at_the_next_start() {
		// The QQ button stores user type 2.
		sign_in_with(R.id.qq_login, 2);
	}

	@Test
	public void facebook_login_reaches_the_main_frame_and_again_at_the_next_start() {
		// The Facebook button stores user type 3.
		sign_in_with(R.id.facebook_login, 3);
	}
}
