package com.obnolor.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obnolor.TestEnv;
import com.obnolor.stubs.CloudStandIn;
import com.obnolor.util.HttpClient;
import com.obnolor.webservice.WebService.ERROR;
import com.obnolor.webservice.WebService.LOGIN_STATUS;
import com.obnolor.webservice.WebService.LOGIN_TYPE;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceLoginTest {

	private final CloudStandIn cloud = TestEnv.cloud();
	private final ArrayList<LOGIN_STATUS> statuses = new ArrayList<LOGIN_STATUS>();
	/**
	 * The status is read when the listener is called, which makes statuses a timeline of the login
	 * states.
	 */
	private final WebService.Login_Listener listener = () -> statuses.add(WebService.login_status);

	@Before
	public void setUp() {
		TestEnv.reset();
		WebService.add_login_listener(listener);
	}

	@After
	public void tearDown() {
		WebService.remove_login_listener(listener);
		TestEnv.reset();
	}

	private static void attempt(String name, String pwd, String code) {
		WebService.login_with_account(name, pwd, code, true);
		// login_with_account is asynchronous, so this wait is what lets the asserts after attempt
		// see the outcome.
		TestEnv.wait_until(() -> WebService.login_status != LOGIN_STATUS.LOGGING_IN);
	}

	/** The code shown by the verification picture whose URL WebService hands out. */
	private String code_in_picture() {
		String url = WebService.get_vetification_code_image_url();
		byte[] png = HttpClient.get_binary(url, 5000);
		// A PNG file starts with 0x89 followed by 'P'.
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
		return cloud.code(url.substring(url.indexOf("sid=") + 4));
	}

	@Test
	public void account_login_gives_user_and_cameras() {
		cloud.add_user("ann", "pw-ann", true);
		cloud.add_camera("ann", "RCAM-100001-AAAAA", "Door", "cam-pw");
		TestEnv.login("ann", "pw-ann");
		assertEquals(LOGIN_STATUS.LOGGING_IN, statuses.get(0));
		assertEquals(LOGIN_STATUS.LOGGED_ON, statuses.get(statuses.size() - 1));
		assertFalse(WebService.user_id.isEmpty());
		assertEquals("ann", WebService.user_alias);
		assertEquals(1, WebService.cameras.size());
		WebService.SERVICE_CAMERA_INFO cam = WebService.cameras.get(0);
		assertEquals("RCAM-100001-AAAAA", cam.id);
		assertEquals("Door", cam.alias);
		assertEquals("cam-pw", cam.pwd);
		assertFalse(cam.https);
		assertTrue(WebService.collections.isEmpty());
	}

	@Test
	public void wrong_passwords_count_down_then_lock() {
		cloud.add_user("bea", "pw-bea", true);
		attempt("bea", "wrong", "");
		assertEquals(ERROR.BAD_AUTH, WebService.error);
		// Each wrong password lowers the count by one: 4 after the first and 3 after the second.
		assertEquals(4, WebService.retry_times_badauth);
		attempt("bea", "wrong", "");
		assertEquals(3, WebService.retry_times_badauth);
		// From the third failure on, a login without a code is answered NEED_VERTIFICATION, and a
		// wrong password with the right code is BAD_AUTH. The account locks only after the third
		// such round, when left is 0.
		for (int left = 2; left >= 0; --left) {
			attempt("bea", "wrong", "");
			assertEquals(ERROR.NEED_VERTIFICATION, WebService.error);
			attempt("bea", "wrong", code_in_picture());
			assertEquals(ERROR.BAD_AUTH, WebService.error);
			assertEquals(left == 0, WebService.locked_badauth);
		}
		// Once locked, even the right password leaves the login IDLE.
		attempt("bea", "pw-bea", "");
		assertEquals(LOGIN_STATUS.IDLE, WebService.login_status);
		assertTrue(WebService.locked_badauth);
	}

	@Test
	public void verification_code_then_login() {
		cloud.add_user("cid", "pw-cid", true);
		attempt("cid", "wrong", "");
		attempt("cid", "wrong", "");
		attempt("cid", "pw-cid", "");
		// After two failures, even the right password needs a code.
		assertEquals(ERROR.NEED_VERTIFICATION, WebService.error);
		// The code sent is chosen to differ from the one in the picture, so it is always wrong and
		// the login still needs verification.
		attempt("cid", "pw-cid", "0000".equals(code_in_picture()) ? "1111" : "0000");
		assertEquals(ERROR.NEED_VERTIFICATION, WebService.error);
		attempt("cid", "pw-cid", code_in_picture());
		assertEquals(LOGIN_STATUS.LOGGED_ON, WebService.login_status);
		assertEquals("cid", WebService.user_alias);
	}

	@Test
	public void not_activated_gives_type_and_auth_code() {
		cloud.add_user("dan", "pw-dan", false);
		attempt("dan", "pw-dan", "");
		assertEquals(LOGIN_STATUS.IDLE, WebService.login_status);
		assertEquals(ERROR.NO_ACTIVATED, WebService.error);
		// A login that is not activated hands back a user type and an auth code for activation.
		assertEquals("1", WebService.activate_user_type);
		assertFalse(WebService.activate_auth_code.isEmpty());
	}

	@Test
	public void expired_session_at_keep_alive_logs_in_again() {
		cloud.add_user("eve", "pw-eve", true);
		TestEnv.login("eve", "pw-eve");
		String uid = WebService.user_id;
		// Clearing the list leaves only the states of the automatic login again.
		statuses.clear();
		// WebService's 5-minute wait passes on Robolectric's clock, which its sleeps move on
		cloud.expire_sessions();
		TestEnv.wait_until(() -> statuses.size() >= 2);
		assertEquals(LOGIN_STATUS.LOGGING_IN, statuses.get(0));
		assertEquals(LOGIN_STATUS.LOGGED_ON, statuses.get(1));
		// The login that renews the session brings back the same user id.
		assertEquals(uid, WebService.user_id);
	}

	@Test
	public void qq_and_facebook_login_create_the_user_once() {
		WebService.login_with_authorization(LOGIN_TYPE.QQ, "qq-open-1", "token-1", true);
		TestEnv.wait_until(() -> WebService.login_status == LOGIN_STATUS.LOGGED_ON);
		String qq_uid = WebService.user_id;
		TestEnv.reset();
		WebService.login_with_authorization(LOGIN_TYPE.QQ, "qq-open-1", "token-2", true);
		TestEnv.wait_until(() -> WebService.login_status == LOGIN_STATUS.LOGGED_ON);
		// A second QQ login with the same open id but a new token finds the existing user instead
		// of creating another one.
		assertEquals(qq_uid, WebService.user_id);
		TestEnv.reset();
		WebService.login_with_authorization(LOGIN_TYPE.FACEBOOK, "fb-open-1", "token-3", true);
		TestEnv.wait_until(() -> WebService.login_status == LOGIN_STATUS.LOGGED_ON);
		// A Facebook login with a different open id gets a separate user, which is given a
		// non-empty alias.
		assertNotEquals(qq_uid, WebService.user_id);
		assertFalse(WebService.user_alias.isEmpty());
	}
}
