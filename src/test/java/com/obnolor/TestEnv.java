/*
 * Test environment shared by the JVM. cloud starts a CloudStandIn once and points every host in
 * HOSTS at its base URL through the obnolor.hosts property. reset and login prepare WebService
 * between tests. wait_until drives the main looper while polling, so work posted to it runs while
 * a test waits.
 */
package com.obnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnolor.stubs.CloudStandIn;
import com.obnolor.webservice.WebService;

import java.util.function.BooleanSupplier;

/**
 * Shared test helper: the cloud stand-in on a free port with obnolor.hosts pointing every cloud,
 * upgrade and web host of the app at it, WebService reset and login, and waits that idle the
 * main looper.
 */
public class TestEnv {

	public static final String[] HOSTS = { "webservices.brand-one.example", "webservices.brand-two.example",
			"download.update-one.example", "p.update-two.example", "www.brand-one.example", "www.brand-two.example",
			"www.ipcamvendor.example", "www.camvendor.example" };

	private static CloudStandIn m_cloud = null;

	/** The cloud stand-in, started once and kept for the JVM's tests; sets obnolor.hosts. */
	public static synchronized CloudStandIn cloud() {
		if (m_cloud == null) {
			try {
				m_cloud = CloudStandIn.start(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			StringBuilder hosts = new StringBuilder();
			for (String host : HOSTS) {
				// This builds host=base,host=base with no leading comma: the separator is skipped
				// while the builder is still empty.
				hosts.append(hosts.length() == 0 ? "" : ",").append(host).append('=').append(m_cloud.base_url());
			}
			System.setProperty("obnolor.hosts", hosts.toString());
		}
		return m_cloud;
	}

	/** Between tests: WebService logged out, the stand-in answering again. */
	public static void reset() {
		cloud().fail(false);
		WebService.logout();
	}

	/** Logs WebService on with an account of the stand-in and waits until LOGGED_ON. */
	public static void login(String name, String pwd) {
		cloud();
		WebService.login_with_account(name, pwd, "", true);
		// Waits only for LOGGING_IN to end, and the assertion then separates success from a
		// failure, reporting WebService.error.
		wait_until(() -> WebService.login_status != WebService.LOGIN_STATUS.LOGGING_IN);
		assertEquals("login error " + WebService.error, WebService.LOGIN_STATUS.LOGGED_ON, WebService.login_status);
	}

	/** Waits until a listener has put its first result in got, then hands the results over and clears got. */
	public static Object[] results(Object[] got) {
		wait_until(() -> got[0] != null);
		// The array is copied before clearing, so the caller keeps the results while got is ready
		// for the next listener.
		Object[] r = got.clone();
		java.util.Arrays.fill(got, null);
		return r;
	}

	/** Polls for up to 10 s, idling the main looper, until the condition holds; fails otherwise. */
	public static void wait_until(BooleanSupplier condition) {
		// counted, not timed: Robolectric's clock stands still or races ahead with background sleeps
		for (int i = 0; ; ++i) {
			// Idling first runs posted callbacks before each check, so conditions set on the main
			// looper can become true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked 501 times with 20 ms sleeps in between, about 10 s plus
			// looper time, before fail throws.
			if (i >= 500) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
