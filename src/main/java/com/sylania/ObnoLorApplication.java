/*
 * Holds flags and lists in static fields that screens read and write directly, for the whole
 * process.
 */
package com.sylania;

import android.app.Application;

import java.util.ArrayList;

/**
 * The app's process-wide state.
 */
public class ObnoLorApplication extends Application {

	/**
	 * When true, DeleteCameraDialog and InputPwdDialog skip the server and change only local data.
	 */
	public static boolean g_offline_mode = false;

	public static boolean g_current_user_valid = false;

	public static class WIFI_AP {
		public String ssid = "";
		public String key = "";
	}

	/** Wi-Fi keys the user typed, by SSID, offered again for the same network. */
	public static ArrayList<WIFI_AP> wifi_list_store = new ArrayList<WIFI_AP>();
}
