/*
 * Wraps the sign-in SDK for QQ and Facebook logins. get_login_authorization builds a Platform for
 * the login type, starts authorize and relays each outcome as a Runnable posted to the main
 * looper. The posted code reads the static listener when it runs, so the listener set at that
 * moment receives the result. With no listener set, the result is dropped.
 */
package com.sylania.sharesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;

import com.obnolor.webservice.WebService.LOGIN_TYPE;

/**
 * QQ and Facebook sign-in through the sign-in SDK; the results reach the set listener on the
 * main thread.
 */
public class ShareSDKConfiguration {

	public static interface platform_action_listener {
		public void onError();
		public void onComplete(LOGIN_TYPE login_type, String open_id, String token);
		public void onCancel();
	}

	/**
	 * Shared by every authorization in flight. set_authorization_listener replaces it, so only the
	 * latest listener is called.
	 */
	private static platform_action_listener m_listener = null;

	public static void init(Context context) {
		Platform.init(context);
	}

	public static void set_authorization_listener(platform_action_listener listener) {
		m_listener = listener;
	}

	public static void get_login_authorization(final LOGIN_TYPE login_type) {
		// The SDK callbacks may arrive on any thread, and posting through this handler gives the
		// listener main-thread calls.
		final Handler handler = new Handler(Looper.getMainLooper());
		Platform platform = new Platform(login_type == LOGIN_TYPE.QQ ? "QQ"
				: login_type == LOGIN_TYPE.FACEBOOK ? "Facebook" : "");
		platform.setListener(new Platform.AuthListener() {
			@Override
			public void onComplete(Platform platform, final String open_id, final String token) {
				handler.post(new Runnable() {
					public void run() {
						// Checked inside the Runnable rather than at post time, so a listener
						// cleared in between is not called.
						if (m_listener != null) {
							m_listener.onComplete(login_type, open_id, token);
						}
					}
				});
			}

			@Override
			public void onError(Platform platform, Throwable t) {
				handler.post(new Runnable() {
					public void run() {
						if (m_listener != null) {
							m_listener.onError();
						}
					}
				});
			}

			@Override
			public void onCancel(Platform platform) {
				handler.post(new Runnable() {
					public void run() {
						if (m_listener != null) {
							m_listener.onCancel();
						}
					}
				});
			}
		});
		platform.authorize();
	}
}
