/*
 * Stand-in for the push SDK (JPush) that the app imports: only the calls MessagePush makes. The
 * stopped flag and the tags are kept for real in SharedPreferences; a push message reaches the app
 * as the SDK's broadcast ACTION_MESSAGE_RECEIVED with EXTRA_MESSAGE and EXTRA_EXTRA, which a run
 * (or a test) sends itself, since no push server is reachable here.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static boolean s_inited = false;
	// screens resumed now, as the SDK counts them for its usage statistics
	private static int s_resumed = 0;

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("push_sdk", Context.MODE_PRIVATE);
	}

	/** Starts the SDK; the calls below are ignored before it. */
	public static void init(Context context) {
		s_inited = true;
	}

	public static void stopPush(Context context) {
		if (s_inited) {
			prefs(context).edit().putBoolean("stopped", true).apply();
		}
	}

	public static void resumePush(Context context) {
		if (s_inited) {
			prefs(context).edit().putBoolean("stopped", false).apply();
		}
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean("stopped", false);
	}

	/** Replaces the device's tags; an empty set clears them. */
	public static void setTags(Context context, Set<String> tags) {
		if (s_inited) {
			prefs(context).edit().putStringSet("tags", new HashSet<String>(tags)).apply();
		}
	}

	public static void onResume(Context context) {
		s_resumed++;
	}

	public static void onPause(Context context) {
		if (s_resumed > 0) {
			s_resumed--;
		}
	}
}
