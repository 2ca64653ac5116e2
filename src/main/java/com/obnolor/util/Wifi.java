package com.obnolor.util;

import android.content.Context;

import com.obnolor.ipcam.IPCam;

/**
 * The phone's Wi-Fi (SKELETON).
 */
public class Wifi {

	public static class AP {
		public String ssid = "";
		public String key = "";
		public IPCam.WIFI_AUTH auth = IPCam.WIFI_AUTH.WPA2_PSK;
	}

	public static interface connect_listener {
		public void on_wifi_connect_result(boolean succeed);
	}

	public static void init(Context context) {}
	public static void deinit() {}
	/** The SSID the phone is connected to, "" when none. */
	public static String get_current_connect_ssid() { return ""; }
	/** Stops a connect in progress. */
	public static void cancel() {}
}
