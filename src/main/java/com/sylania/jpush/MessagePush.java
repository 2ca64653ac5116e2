/*
 * Each helper that changes or queries push state first calls the SDK's init with the given
 * context, so callers need no setup call of their own. isAlarmed is shared process-wide:
 * PushMessageReceiver sets it and CamAlarmListActivity clears it.
 */
package com.sylania.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps the push SDK. isAlarmed marks that a push message came in and the alarm tab has not been
 * opened since.
 */
public class MessagePush {

	public static boolean isAlarmed = false;

	public static boolean isPushStopped(Context context) {
		JPushInterface.init(context);
		return JPushInterface.isPushStopped(context);
	}

	public static void stopPush(Context context) {
		JPushInterface.init(context);
		JPushInterface.stopPush(context);
	}

	public static void resumePush(Context context) {
		JPushInterface.init(context);
		JPushInterface.resumePush(context);
	}

	/** Tags the device with one tag (the user id) so the user's alarms reach it; "" clears. */
	public static void setTag(Context context, String tag) {
		JPushInterface.init(context);
		Set<String> tags = new HashSet<String>();
		// tag must not be null, since equals is called on it.
		if (!tag.equals("")) {
			tags.add(tag);
		}
		JPushInterface.setTags(context, tags);
	}

	public static void onResumePush(Context context) {
		JPushInterface.onResume(context);
	}

	public static void onPausePush(Context context) {
		JPushInterface.onPause(context);
	}
}
