package com.obnolor.ipcam;

import android.graphics.Bitmap;

import com.obnolor.util.Wifi;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One camera: its connection, state, media and commands (SKELETON: the API the screens use,
 * bodies still to be written).
 */
public class IPCam {

	public enum CONN_STATUS {
		IDLE, P2P_CONNECTING, CONNECTING, AUTHING, CONNECTED
	}

	public enum ERROR {
		NO_ERROR, BAD_STATUS, BAD_PARAM, NETWORK_ERROR, BAD_AUTH, SVR_ERROR
	}

	public enum PLAY_STATUS {
		STOPPED, REQUESTING, PLAYING
	}

	public enum ALARM {
		NONE, MOTION_DETECT, SOUND_DETECT, TRIGGER_DETECT, RF_EMERGENCY, RF_MAGNETIC, RF_PIR, RF_SMOKE,
		RF_GAS, RF_LOW_VOLTAGE, RF_SHAKE, RF_GLASS_BROKEN, UNKNOWN
	}

	public enum TF_STATUS {
		NONE, READY, BUSY, ERROR, FULL
	}

	public enum PTZ_CMD {
		UP, DOWN, LEFT, RIGHT, STOP, P_PATROL, T_PATROL, TRACK_PATROL
	}

	public enum SENSOR_CMD {
		FLIP, POWER_FREQUENCY
	}

	public enum WIFI_AUTH {
		OPEN, WEP, WPA_PSK, WPA2_PSK
	}

	public static class TRACK_NODE {
		public int pos;
		public int ms;
	}

	public static interface IPCam_Listener {
		public void on_alias_changed(IPCam ipcam);
		public void on_cover_changed(IPCam ipcam);
		public void on_status_changed(IPCam ipcam);
		public void on_video_status_changed(IPCam ipcam);
		public void on_audio_status_changed(IPCam ipcam);
		public void on_speak_status_changed(IPCam ipcam);
		public void on_local_record_result(IPCam ipcam, ERROR error);
		public void on_tf_record_status_changed(IPCam ipcam);
		public void on_tf_record_event(IPCam ipcam, boolean new_record, int record_id, boolean error);
		public void on_camera_tf_changed(IPCam ipcam);
		public void on_camera_wifi_changed(IPCam ipcam);
		public void on_camera_alarm_changed(IPCam ipcam);
		public void on_camera_recording_changed(IPCam ipcam);
		public void on_camera_can_upgrade(IPCam ipcam);
		public void on_statistic(IPCam ipcam);
		public void on_can_set_video_performance(IPCam ipcam);
		public void on_camera_temperature_changed(IPCam ipcam);
		public void on_camera_meijing_play_changed(IPCam ipcam);
		public void on_camera_meijing_led_changed(IPCam ipcam);
		public void on_camera_bell_changed(IPCam ipcam);
		public void on_camera_powerdown_changed(IPCam ipcam);
		public void on_camera_arm_changed(IPCam ipcam);
		public void on_camera_dijia_status_changed(IPCam ipcam);
		public void on_camera_dijia_mute_changed(IPCam ipcam);
		public void on_camera_dijia_speed_changed(IPCam ipcam);
		public void on_camera_dijia_power_changed(IPCam ipcam);
		public void on_camera_ewig_status_changed(IPCam ipcam);
		public void on_camera_sylania_sessions_changed(IPCam ipcam);
		public void on_camera_disk_size_changed(IPCam ipcam);
		public void on_camera_jy_light_changed(IPCam ipcam);
	}

	public static interface reset_pwd_listener {
		public void on_result(IPCam ipcam, ERROR error);
	}

	public static interface set_params_listener {
		public void on_result(IPCam ipcam, ERROR error);
	}

	public static interface unregister_from_obnolor_listener {
		public void on_result(IPCam ipcam, ERROR error);
	}

	public static interface relogin_to_obnolor_listener {
		public void on_result(IPCam ipcam, ERROR error);
	}

	public static interface get_alarm_name_listener {
		public void on_get_alarm_name_result(IPCam ipcam, ERROR error, String alarm_name);
	}

	public static interface get_sensor_params_listener {
		public static class SENSOR_PARAMS {
			public int flip;
			public int power_frequency;
		}
		public void on_result(IPCam ipcam, ERROR error, SENSOR_PARAMS params);
	}

	public static interface get_rf_switch_devices_listener {
		public static class rf_switch_device_info {
			public String name;
			public String addr;
			public int switch_status;
		}
		public void on_get_rf_switch_devices_result(IPCam ipcam, ERROR error, ArrayList<rf_switch_device_info> rf_switch_devices_list);
	}

	public static interface switch_rf_device_listener {
		public void on_switch_rf_device_result(IPCam ipcam, ERROR error);
	}

	public static interface set_boot_preset_listener {
		public void on_set_boot_preset_result(IPCam ipcam, ERROR error);
	}

	public static interface clear_boot_preset_listener {
		public void on_clear_boot_preset_result(IPCam ipcam, ERROR error);
	}

	public static interface get_pt_pos_listener {
		public void on_get_pt_pos_result(IPCam ipcam, ERROR error, int pos);
	}

	public static interface set_track_listener {
		public void on_set_track_result(IPCam ipcam, ERROR error);
	}

	public static interface get_params_listener {
		public void on_get_params_result(IPCam ipcam, ERROR error, JSONObject params);
	}

	public static interface get_wifi_list_listener {
		public void on_get_wifi_list_result(IPCam ipcam, ERROR error, ArrayList<Wifi.AP> ap_list);
	}

	public static interface get_records_listener {
		public static class RECORD_INFO {
			public int id;
			/** seconds since 1970 */
			public long start;
			/** seconds */
			public int length;
		}
		public void on_get_records_result(IPCam ipcam, ERROR error, ArrayList<RECORD_INFO> records);
	}

	/** The model code the server keeps for the camera. */
	public int model = 0;

	/** The camera's object id on the cloud server ("" when it has none). */
	public String id_4_obnolor = "";

	/** The camera's cover picture, null until one is known. */
	public Bitmap cover = null;

	public void add_listener(IPCam_Listener listener) {}
	public void remove_listener(IPCam_Listener listener) {}

	public void set_id(String id) {}
	public String id() { return ""; }
	public void set_alias(String alias) {}
	public String alias() { return ""; }
	public void set_user(String user) {}
	public String user() { return ""; }
	public void set_pwd(String pwd) {}
	public String pwd() { return ""; }
	public void set_https(boolean https) {}
	public boolean https() { return false; }
	public String ip() { return ""; }
	public int port() { return 0; }
	public boolean p2p_relay() { return false; }

	/** A LAN address found by discovery (lan false: none known). */
	public void update_lan_status(boolean lan, String ip, int port, boolean https) {}

	public ERROR start_connect(boolean auto_reconnect, int delay_ms) { return ERROR.NO_ERROR; }
	public void stop_connect() {}
	public CONN_STATUS status() { return CONN_STATUS.IDLE; }
	public ERROR error() { return ERROR.NO_ERROR; }
	public int times_of_retry_auth() { return 0; }
	public int delay_of_retry_auth() { return 0; }

	public void set_video_view(IPCamVideoView view) {}
	public ERROR play_video(int stream) { return ERROR.NO_ERROR; }
	public void stop_video() {}
	public PLAY_STATUS video_status() { return PLAY_STATUS.STOPPED; }
	public ERROR play_audio() { return ERROR.NO_ERROR; }
	public void stop_audio() {}
	public PLAY_STATUS audio_status() { return PLAY_STATUS.STOPPED; }
	public ERROR start_speak() { return ERROR.NO_ERROR; }
	public void stop_speak() {}
	public PLAY_STATUS speak_status() { return PLAY_STATUS.STOPPED; }

	/** Saves the current frame to the camera's album; the file's path, or null. */
	public String snapshot() { return null; }
	/** Starts recording the video to the camera's album; the clip's path, or null. */
	public String start_local_record() { return null; }
	public void stop_local_record() {}

	public int cache() { return 0; }
	public void set_cache(int ms) {}
	public boolean can_set_video_performance() { return false; }
	public int video_performance_mode() { return 0; }
	public void set_video_performance_mode(int mode) {}

	public ALARM alarm() { return ALARM.NONE; }
	public String alarm_name() { return ""; }
	public TF_STATUS tf_status() { return TF_STATUS.NONE; }
	public int tf_free() { return 0; }
	public int get_disk_size() { return 0; }
	public boolean camera_recording() { return false; }
	public int wifi_power() { return 0; }
	public boolean can_upgrade() { return false; }
	public String fw_version() { return ""; }
	public int get_sylania_sessions() { return 0; }

	public ERROR ptz_control(PTZ_CMD cmd, int param) { return ERROR.NO_ERROR; }
	public ERROR sensor_control(SENSOR_CMD cmd, int value) { return ERROR.NO_ERROR; }
	public ERROR get_sensor_params(get_sensor_params_listener listener) { return ERROR.NO_ERROR; }
	public ERROR get_rf_switch_devices(get_rf_switch_devices_listener listener) { return ERROR.NO_ERROR; }
	public ERROR switch_rf_device(String addr, int status, switch_rf_device_listener listener) { return ERROR.NO_ERROR; }
	public ERROR set_boot_preset(set_boot_preset_listener listener) { return ERROR.NO_ERROR; }
	public ERROR clear_boot_preset(clear_boot_preset_listener listener) { return ERROR.NO_ERROR; }
	public ERROR get_pt_pos(get_pt_pos_listener listener) { return ERROR.NO_ERROR; }
	public ERROR set_track(ArrayList<TRACK_NODE> nodes, set_track_listener listener) { return ERROR.NO_ERROR; }
	public ERROR get_alarm_name(get_alarm_name_listener listener) { return ERROR.NO_ERROR; }

	public ERROR reset_pwd(String pwd, reset_pwd_listener listener) { return ERROR.NO_ERROR; }
	public ERROR set_params(String params, set_params_listener listener) { return ERROR.NO_ERROR; }
	/** All of the camera's parameters (get_params). */
	public ERROR get_params(get_params_listener listener) { return ERROR.NO_ERROR; }
	/** The networks the camera sees (get_wifi_list); its Wi-Fi is set with set_params wifi_ssid, wifi_key, wifi_auth. */
	public ERROR get_wifi_list(get_wifi_list_listener listener) { return ERROR.NO_ERROR; }
	/** The TF card's records (get_records). */
	public ERROR get_records(get_records_listener listener) { return ERROR.NO_ERROR; }
	/** Plays a TF record into the video view, in place of the live stream; stop_video stops it. */
	public ERROR play_record(int record_id) { return ERROR.NO_ERROR; }
	public ERROR unregister_from_obnolor(unregister_from_obnolor_listener listener) { return ERROR.NO_ERROR; }
	public ERROR relogin_to_obnolor(relogin_to_obnolor_listener listener) { return ERROR.NO_ERROR; }
}
