/*
 * Holds one WifiManager from init to deinit and reads from it the SSID the phone is connected to.
 * AP is a plain holder of a network's ssid, key and auth, with WPA2_PSK as the default auth.
 */
package com.obnolor.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obnolor.ipcam.IPCam;

/**
 * The phone's Wi-Fi: the network it is connected to.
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

	private static WifiManager m_wifi_manager = null;

	public static void init(Context context) {
		// It is taken from the application context so the static field holds no activity.
		m_wifi_manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static void deinit() {
		m_wifi_manager = null;
	}

	/** The SSID the phone is connected to, "" when none. */
	public static String get_current_connect_ssid() {
		if (m_wifi_manager == null || !m_wifi_manager.isWifiEnabled()) {
			return "";
		}
		WifiInfo info = m_wifi_manager.getConnectionInfo();
		// WifiManager.UNKNOWN_SSID is what Android reports when the SSID is not known or is hidden
		// from the app.
		if (info == null || info.getSSID() == null || info.getSSID().equals(WifiManager.UNKNOWN_SSID)) {
			return "";
		}
		// Android reports a readable SSID in double quotes.
		String ssid = info.getSSID();
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			// Example: a reported "Home" with its quotes becomes Home, and an SSID reported
			// without quotes is returned as it is.
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/** Stops a connect in progress. The app never joins a network itself, so there is none. */
	public static void cancel() {}
}
