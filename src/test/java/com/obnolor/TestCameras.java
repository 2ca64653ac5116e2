/*
 * Provides the camera devices shared by the IPCam tests. stand_in lazily builds one CameraStandIn
 * per JVM with two fixed cameras. new_camera adds uniquely numbered cameras, so tests that change
 * state do not disturb each other. connect points an IPCam at a camera's LAN address and waits for
 * the outcome. Events records listener calls by name so tests can wait on them.
 */
package com.obnolor;

import com.obnolor.ipcam.IPCam;
import com.obnolor.stubs.CameraStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The camera stand-in for tests: started once per JVM with two cameras, CAM_ID (password CAM_PWD)
 * and NEW_CAM_ID (a new camera: empty password). Tests that change a camera's state take a
 * fresh one from new_camera.
 */
public class TestCameras {

	public static final String CAM_ID = "RCAM-100001-ABCDE";
	public static final String CAM_ALIAS = "Living room";
	public static final String CAM_PWD = "admin123";
	public static final String NEW_CAM_ID = "RCAM-100002-FGHIJ";
	public static final String NEW_CAM_ALIAS = "Garden";

	private static CameraStandIn s_stand_in = null;
	// ids of this JVM's own: a parallel run's stand-in answers discovery for its cameras too
	private static int s_next = (int) (ProcessHandle.current().pid() % 5000) * 100;

	/** The stand-in, started on first use. Set where it reports alarms with set_cloud_base. */
	public static synchronized CameraStandIn stand_in() {
		if (s_stand_in == null) {
			try {
				CameraStandIn stand_in = new CameraStandIn(null);
				stand_in.add_camera(CAM_ID, CAM_ALIAS, CAM_PWD);
				stand_in.add_camera(NEW_CAM_ID, NEW_CAM_ALIAS, "");
				stand_in.start();
				// The field is assigned only after start succeeds, so a failed start throws and
				// the next call tries again.
				s_stand_in = stand_in;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return s_stand_in;
	}

	public static CameraStandIn.Camera camera(String id) {
		return stand_in().get_camera(id);
	}

	/** A fresh camera (id RCAM-2NNNNN-TESTS, alias "Test N") with this password. */
	public static synchronized CameraStandIn.Camera new_camera(String pwd) {
		// Callers hold the class lock here, so each call gets its own number even when tests run
		// on several threads.
		++s_next;
		try {
			return stand_in().add_camera(String.format("RCAM-%06d-TESTS", 200000 + s_next), "Test " + s_next, pwd);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** An IPCam for the stand-in's camera at its LAN address, connecting (no auto reconnect) until CONNECTED or IDLE. */
	public static IPCam connect(String id, String pwd) {
		CameraStandIn.Camera cam = camera(id);
		IPCam ipcam = new IPCam();
		ipcam.set_id(id);
		ipcam.set_alias(cam.alias);
		ipcam.set_user("admin");
		ipcam.set_pwd(pwd);
		// The camera is reachable only through this LAN status; the user is always admin and the
		// password is the caller's, which may be wrong.
		ipcam.update_lan_status(true, cam.ip, cam.port, false);
		ipcam.start_connect(false, 0);
		// The wait also ends on IDLE, which covers a failed connection, so callers must check
		// status themselves.
		TestEnv.wait_until(() -> ipcam.status() == IPCam.CONN_STATUS.CONNECTED || ipcam.status() == IPCam.CONN_STATUS.IDLE);
		return ipcam;
	}

	/** An IPCam listener that notes the name of each call ("status", "video", "alarm", "tf", …). */
	public static class Events implements IPCam.IPCam_Listener {
		/**
		 * The list is synchronized because the IPCam may report from threads other than the
		 * test's.
		 */
		public final List<String> names = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Volatile, so a result written by a reporting thread is seen by a test polling for it.
		 */
		public volatile IPCam.ERROR record_result = null;

		public boolean has(String name) {
			return names.contains(name);
		}

		public void on_alias_changed(IPCam c) { names.add("alias"); }
		public void on_cover_changed(IPCam c) { names.add("cover"); }
		public void on_status_changed(IPCam c) { names.add("status"); }
		public void on_video_status_changed(IPCam c) { names.add("video"); }
		public void on_audio_status_changed(IPCam c) { names.add("audio"); }
		public void on_speak_status_changed(IPCam c) { names.add("speak"); }
		public void on_local_record_result(IPCam c, IPCam.ERROR error) { record_result = error; names.add("record"); }
		public void on_tf_record_status_changed(IPCam c) { names.add("tf_record"); }
		public void on_tf_record_event(IPCam c, boolean new_record, int record_id, boolean error) { names.add("tf_record_event"); }
		public void on_camera_tf_changed(IPCam c) { names.add("tf"); }
		public void on_camera_wifi_changed(IPCam c) { names.add("wifi"); }
		public void on_camera_alarm_changed(IPCam c) { names.add("alarm"); }
		public void on_camera_recording_changed(IPCam c) { names.add("recording"); }
		public void on_camera_can_upgrade(IPCam c) { names.add("upgrade"); }
		public void on_statistic(IPCam c) { names.add("statistic"); }
		public void on_can_set_video_performance(IPCam c) { names.add("video_performance"); }
		/**
		 * Events without a recorded name can never be seen through has.
		 */
		public void on_camera_temperature_changed(IPCam c) {}
		public void on_camera_meijing_play_changed(IPCam c) {}
		public void on_camera_meijing_led_changed(IPCam c) {}
		public void on_camera_bell_changed(IPCam c) {}
		public void on_camera_powerdown_changed(IPCam c) {}
		public void on_camera_arm_changed(IPCam c) {}
		public void on_camera_dijia_status_changed(IPCam c) {}
		public void on_camera_dijia_mute_changed(IPCam c) {}
		public void on_camera_dijia_speed_changed(IPCam c) {}
		public void on_camera_dijia_power_changed(IPCam c) {}
		public void on_camera_ewig_status_changed(IPCam c) {}
		public void on_camera_sylania_sessions_changed(IPCam c) { names.add("sessions"); }
		public void on_camera_disk_size_changed(IPCam c) { names.add("disk_size"); }
		public void on_camera_jy_light_changed(IPCam c) {}
	}
}
