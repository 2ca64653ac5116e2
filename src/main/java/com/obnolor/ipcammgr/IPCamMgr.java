package com.obnolor.ipcammgr;

import android.content.Context;

import com.obnolor.ipcam.IPCam;
import com.obnolor.rcipcam3x.DISCOVERED_CAMERA_INFO;

import java.util.LinkedHashMap;

/**
 * The user's cameras by id, in the order added, and LAN discovery (SKELETON).
 */
public class IPCamMgr {

	public static interface IPCamMgr_Listener {
		public void on_camera_added(String id);
		public void on_camera_deleted(String id);
		public void on_cameras_cleared();
	}

	public static void init(Context context) {}
	public static void deinit() {}
	public static void add_listener(IPCamMgr_Listener listener) {}
	public static void remove_listener(IPCamMgr_Listener listener) {}

	/** Adds a camera and starts connecting it; null when the id is there already. */
	public static IPCam add_camera(String alias, String id, String user, String pwd, boolean https) { return null; }
	public static IPCam get_camera(String id) { return null; }
	public static LinkedHashMap<String, IPCam> get_cameras_list() { return new LinkedHashMap<String, IPCam>(); }
	public static void delete_camera(String id) {}
	public static void delete_all_cameras() {}
	/** Reconnects one camera from the start. */
	public static void reset_camera(String id) {}

	public static LinkedHashMap<String, DISCOVERED_CAMERA_INFO> get_discovered_cameras_list() { return new LinkedHashMap<String, DISCOVERED_CAMERA_INFO>(); }
	public static void rediscover_cameras() {}

	/** Whether the network changed since the cameras were started. */
	public static boolean need_restart() { return false; }
	public static void restart() {}
}
