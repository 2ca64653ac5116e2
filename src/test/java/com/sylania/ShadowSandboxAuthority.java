/*
 * Answers every sandbox-activity check with false, so LocalActivityManager starts each tab intent
 * as an ordinary activity; the shadow names its target class by string because that class is not
 * in the public SDK.
 */
package com.sylania;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * MainFrame, an ActivityGroup, starts its tabs through LocalActivityManager, which on SDK 35 asks
 * the package manager for the SDK sandbox's package, a call Robolectric does not serve: no intent
 * here is a sandbox activity's.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
