/*
 * Stand-in for the third-party sign-in SDK (ShareSDK) that the app imports: only the calls
 * ShareSDKConfiguration makes. A platform ("QQ" or "Facebook") authorizes the phone's user of that
 * platform: the open id is made once per platform and kept in SharedPreferences, the token is fresh
 * on every authorize. The result comes on a background thread, as from the real SDK.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Platform {

	public static interface AuthListener {
		public void onComplete(Platform platform, String open_id, String token);
		public void onError(Platform platform, Throwable t);
		public void onCancel(Platform platform);
	}

	private static Context s_context = null;

	private final String m_name;
	private AuthListener m_listener = null;

	public static void init(Context context) {
		s_context = context.getApplicationContext();
	}

	public Platform(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public void setListener(AuthListener listener) {
		m_listener = listener;
	}

	public void authorize() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (m_listener == null) {
					return;
				}
				if (s_context == null || !(m_name.equals("QQ") || m_name.equals("Facebook"))) {
					m_listener.onError(Platform.this, new IllegalStateException("no platform " + m_name));
					return;
				}
				SharedPreferences prefs = s_context.getSharedPreferences("sign_in_sdk", Context.MODE_PRIVATE);
				String open_id = prefs.getString(m_name, "");
				if (open_id.equals("")) {
					open_id = m_name.toLowerCase() + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
					prefs.edit().putString(m_name, open_id).commit();
				}
				String token = m_name.toLowerCase() + "-" + UUID.randomUUID().toString().replace("-", "");
				m_listener.onComplete(Platform.this, open_id, token);
			}
		}).start();
	}
}
