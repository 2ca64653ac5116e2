/*
 * Manages one network camera. A connection thread reaches the camera at its discovered LAN
 * address, logs in by asking for get_status, and keeps polling it; each answer becomes listener
 * callbacks. Video, audio and talk-back each run on their own threads with their own session
 * counter, and bumping a counter is how any of them is stopped: the running thread sees the
 * mismatch and exits. Video frames go from the MJPEG reader through a queue to a player thread
 * that holds each frame for the cache time, then into the view, the snapshot buffer and an
 * optional local recording. Commands are GET requests on a shared thread pool, and both their
 * results and all events arrive on the main thread.
 */
package com.obnolor.ipcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam3x.DISCOVERED_CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obnolor.util.HttpClient;
import com.obnolor.util.Tools;
import com.obnolor.util.Wifi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One camera: its connection, state, media and commands, over the camera's HTTP protocol
 * (http(s)://ip:port/cgi?cmd=NAME&user=U&pwd=P…, JSON answers with error). A camera is reached
 * at the LAN address discovery gave it; without one it stays P2P_CONNECTING (P2P needs the
 * maker's servers). Listeners are told on the main thread.
 */
public class IPCam {

	/**
	 * The order of a connect: P2P_CONNECTING while no LAN address is known, CONNECTING during the
	 * socket probe, AUTHING during the first get_status, and CONNECTED after a good answer. The
	 * status is IDLE before a start and after a stop or a final failure.
	 */
	public enum CONN_STATUS {
		IDLE, P2P_CONNECTING, CONNECTING, AUTHING, CONNECTED
	}

	/**
	 * command maps the camera's error field as 0 to NO_ERROR, -1 to BAD_AUTH, -2 to BAD_PARAM and
	 * anything else to SVR_ERROR, and no answer to NETWORK_ERROR. BAD_STATUS is returned when this
	 * object's state forbids the call.
	 */
	public enum ERROR {
		NO_ERROR, BAD_STATUS, BAD_PARAM, NETWORK_ERROR, BAD_AUTH, SVR_ERROR
	}

	/**
	 * REQUESTING lasts from the start call until the first video frame, the first audio chunk or
	 * the first pass of the speak loop; PLAYING follows.
	 */
	public enum PLAY_STATUS {
		STOPPED, REQUESTING, PLAYING
	}

	/**
	 * apply_status picks the value by ordinal from the integer "alarm" field, so this order must
	 * match the camera's numbering. Numbers out of range become UNKNOWN.
	 */
	public enum ALARM {
		NONE, MOTION_DETECT, SOUND_DETECT, TRIGGER_DETECT, RF_EMERGENCY, RF_MAGNETIC, RF_PIR, RF_SMOKE,
		RF_GAS, RF_LOW_VOLTAGE, RF_SHAKE, RF_GLASS_BROKEN, UNKNOWN
	}

	/**
	 * Chosen by ordinal from "tf_status"; a number out of range becomes ERROR.
	 */
	public enum TF_STATUS {
		NONE, READY, BUSY, ERROR, FULL
	}

	/**
	 * ptz_control indexes PTZ_ACTS by ordinal, so both must keep the same order and length.
	 */
	public enum PTZ_CMD {
		UP, DOWN, LEFT, RIGHT, STOP, P_PATROL, T_PATROL, TRACK_PATROL
	}

	public enum SENSOR_CMD {
		FLIP, POWER_FREQUENCY
	}

	/**
	 * get_wifi_list picks the value by ordinal from each network's "auth"; an unknown number
	 * becomes WPA2_PSK.
	 */
	public enum WIFI_AUTH {
		OPEN, WEP, WPA_PSK, WPA2_PSK
	}

	/**
	 * set_track sends each node as pos:ms.
	 */
	public static class TRACK_NODE {
		public int pos;
		public int ms;
	}

	/**
	 * Every callback runs on the main thread, posted after the field has changed. A getter read
	 * inside a callback may already show a later change.
	 */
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

	/**
	 * Each result listener below is called once, on the main thread, and only when the command
	 * call returned NO_ERROR and the request was queued.
	 */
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
		/**
		 * Filled from the get_sensor_params answer; optInt turns missing keys into 0.
		 */
		public static class SENSOR_PARAMS {
			public int flip;
			public int power_frequency;
		}
		public void on_result(IPCam ipcam, ERROR error, SENSOR_PARAMS params);
	}

	public static interface get_rf_switch_devices_listener {
		/**
		 * switch_status comes from the item's "status" field.
		 */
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
		/**
		 * id is the value play_record takes.
		 */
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

	/** How often a connected camera is asked for its status. */
	static final int POLL_MS = 2000;
	/** Wait before a lost or failed connection is tried again (auto reconnect). */
	static final int RETRY_MS = 3000;
	/**
	 * Used for the socket probe, the connect timeout of the media connections and every JSON
	 * request.
	 */
	static final int TIMEOUT_MS = 8000;

	/**
	 * Copy-on-write, so fire can iterate on the main thread while other threads add or remove
	 * listeners; add_listener skips duplicates, so each listener is told once per event.
	 */
	private final CopyOnWriteArrayList<IPCam_Listener> m_listeners = new CopyOnWriteArrayList<IPCam_Listener>();
	/**
	 * start_connect refuses an empty id; the id also keys the discovery lookup and the album
	 * folder.
	 */
	private volatile String m_id = "";
	private volatile String m_alias = "";
	/**
	 * Sent in every URL by auth().
	 */
	private volatile String m_user = "admin";
	private volatile String m_pwd = "";
	private volatile boolean m_https = false;
	// the LAN address found by discovery; without one the camera can only be reached by P2P
	private volatile boolean m_lan = false;
	/**
	 * With m_port and m_https, this forms base(); it has meaning only while m_lan is true.
	 */
	private volatile String m_ip = "";
	private volatile int m_port = 0;

	/**
	 * Written only inside set_status under the lock, together with m_error; volatile so the
	 * getters can read without the lock.
	 */
	private volatile CONN_STATUS m_status = CONN_STATUS.IDLE;
	private volatile ERROR m_error = ERROR.NO_ERROR;
	/**
	 * Taken from the retry and delay fields of an answer with error -1, with 0 when a field is
	 * missing.
	 */
	private volatile int m_retry_auth = 0;
	private volatile int m_delay_auth = 0;
	// each start_connect and stop_connect begins a new session; older threads see theirs is over
	private int m_session = 0;

	// the camera's state, from get_status
	private volatile ALARM m_alarm = ALARM.NONE;
	private volatile String m_alarm_name = "";
	private volatile TF_STATUS m_tf_status = TF_STATUS.NONE;
	/**
	 * Percent free and card size, from tf_free and tf_size.
	 */
	private volatile int m_tf_free = 0;
	private volatile int m_disk_size = 0;
	private volatile boolean m_recording = false;
	private volatile int m_wifi_power = 0;
	private volatile boolean m_can_upgrade = false;
	private volatile String m_fw_version = "";
	/**
	 * Taken from the "sessions" field of get_status.
	 */
	private volatile int m_sessions = 0;
	private volatile boolean m_can_set_video_performance = false;

	// the playback buffer's time in ms; -1 until set: 3000 for P2P, the LAN popup's largest step on a LAN
	private volatile int m_cache = -1;
	/**
	 * Set only by set_video_performance_mode; it is never read back from the camera.
	 */
	private volatile int m_video_performance_mode = 0;

	// media: each stream has its own session counter and connection
	private volatile IPCamVideoView m_video_view = null;
	/**
	 * Each status is written under the lock by its own start and stop methods.
	 */
	private volatile PLAY_STATUS m_video_status = PLAY_STATUS.STOPPED;
	private volatile PLAY_STATUS m_audio_status = PLAY_STATUS.STOPPED;
	private volatile PLAY_STATUS m_speak_status = PLAY_STATUS.STOPPED;
	/**
	 * Guarded by this object's lock. A thread keeps the value it started with, and any increment
	 * ends it.
	 */
	private int m_video_session = 0, m_audio_session = 0, m_speak_session = 0;
	/**
	 * Kept so a stop can disconnect and end a blocked read.
	 */
	private HttpURLConnection m_video_conn = null, m_audio_conn = null;
	/**
	 * The JPEG of the last frame handed to the view, used by snapshot; play_stream clears it.
	 */
	private byte[] m_frame = null;
	/**
	 * m_record_out is the open recording. m_record_confirmed turns true once a frame is written,
	 * and close_record uses m_record_path to delete a clip with no frames.
	 */
	private FileOutputStream m_record_out = null;
	private boolean m_record_confirmed = false;
	private String m_record_path = null;

	/**
	 * One listener callback, run by fire for each listener.
	 */
	private interface Fire {
		void on(IPCam_Listener l);
	}

	/** Tells every listener, on the main thread. */
	private void fire(final Fire f) {
		// Posting means callbacks run after the calling thread moves on, in the order they were
		// posted.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (IPCam_Listener l : m_listeners) {
					f.on(l);
				}
			}
		});
	}

	public void add_listener(IPCam_Listener listener) {
		// A listener already present is ignored.
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	public void remove_listener(IPCam_Listener listener) {
		m_listeners.remove(listener);
	}

	public void set_id(String id) { m_id = id; }
	public String id() { return m_id; }

	public void set_alias(String alias) {
		// Fires only on a real change.
		if (!alias.equals(m_alias)) {
			m_alias = alias;
			fire(l -> l.on_alias_changed(this));
		}
	}

	public String alias() { return m_alias; }
	public void set_user(String user) { m_user = user; }
	public String user() { return m_user; }
	public void set_pwd(String pwd) { m_pwd = pwd; }
	public String pwd() { return m_pwd; }
	public void set_https(boolean https) { m_https = https; }
	public boolean https() { return m_https; }
	/** The camera's LAN address; "127.0.0.1" when it is reached by P2P. */
	public String ip() { return m_lan ? m_ip : "127.0.0.1"; }
	/**
	 * 0 when no LAN address is known.
	 */
	public int port() { return m_lan ? m_port : 0; }
	/**
	 * Always false here.
	 */
	public boolean p2p_relay() { return false; }

	/** A LAN address found by discovery (lan false: none known). */
	public void update_lan_status(boolean lan, String ip, int port, boolean https) {
		// m_lan is written last. A thread that reads it as true through the volatile field also
		// sees the new ip, port and https.
		m_ip = ip;
		m_port = port;
		m_https = https;
		m_lan = lan;
	}

	// ---- connection ----

	public ERROR start_connect(final boolean auto_reconnect, final int delay_ms) {
		// An empty id fails before any state changes.
		if (m_id.length() == 0) {
			return ERROR.BAD_PARAM;
		}
		final int session;
		// The check and the increment share the lock, so two calls cannot both start a thread; the
		// new session also makes any older thread's set_status fail.
		synchronized (this) {
			if (m_status != CONN_STATUS.IDLE) {
				return ERROR.BAD_STATUS;
			}
			session = ++m_session;
		}
		// The status changes before the thread starts, so callers see non-IDLE at once and a
		// second start_connect gets BAD_STATUS.
		set_status(session, m_lan ? CONN_STATUS.CONNECTING : CONN_STATUS.P2P_CONNECTING, ERROR.NO_ERROR);
		// delay_ms is waited out on this thread, not the caller's.
		new Thread(new Runnable() {
			public void run() {
				connect(session, auto_reconnect, delay_ms);
			}
		}, "ipcam-" + m_id).start();
		return ERROR.NO_ERROR;
	}

	public void stop_connect() {
		int session;
		synchronized (this) {
			// Bumping the session first makes the connect thread's next alive or set_status check
			// fail, so it exits without touching the status.
			session = ++m_session;
		}
		stop_media();
		// Works when already IDLE too: set_status sees no change and fires nothing.
		set_status(session, CONN_STATUS.IDLE, ERROR.NO_ERROR);
	}

	private synchronized boolean alive(int session) {
		return session == m_session;
	}

	/** Sets the status of a session still current; false when the session is over. */
	private boolean set_status(int session, CONN_STATUS status, ERROR error) {
		// The compare and write happen under the lock, and fire runs outside it. An unchanged
		// status returns true with no event.
		synchronized (this) {
			if (session != m_session) {
				return false;
			}
			if (status == m_status && error == m_error) {
				return true;
			}
			m_status = status;
			m_error = error;
		}
		fire(l -> l.on_status_changed(this));
		return true;
	}

	private static void sleep(int ms) {
		// An interrupt only cuts the wait short.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The connection thread: waits for a LAN address (P2P needs the maker's servers), reaches the
	 * camera, logs in with get_status, then polls it while connected.
	 */
	private void connect(int session, boolean auto_reconnect, int delay_ms) {
		// The start delay passes before anything, even the LAN lookup.
		sleep(delay_ms);
		while (alive(session)) {
			if (!m_lan) {
				DISCOVERED_CAMERA_INFO cam = IPCamMgr.get_discovered_cameras_list().get(m_id);
				if (cam != null && !cam.current_ip.equals("0.0.0.0")) {
					update_lan_status(true, cam.current_ip, cam.port, cam.https);
				} else {
					set_status(session, CONN_STATUS.P2P_CONNECTING, ERROR.NO_ERROR);
					sleep(1000);
					continue;
				}
			}
			// False means stop_connect or a newer start_connect took over.
			if (!set_status(session, CONN_STATUS.CONNECTING, ERROR.NO_ERROR)) {
				return;
			}
			JSONObject status = null;
			try {
				// A plain TCP connect probes the address first. If it fails, the exception skips
				// the HTTP request and status stays null.
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(m_ip, m_port), TIMEOUT_MS);
				socket.close();
				if (!set_status(session, CONN_STATUS.AUTHING, ERROR.NO_ERROR)) {
					return;
				}
				// The first get_status doubles as the login: error -1 below means the credentials
				// failed.
				status = HttpClient.get_json(cgi("get_status", ""), TIMEOUT_MS);
			} catch (Exception e) {
			}
			while (status != null && alive(session)) {
				// A missing error field becomes -99, which is treated as a camera error.
				int error = status.optInt("error", -99);
				// Bad credentials end the connection even with auto_reconnect, keeping the
				// camera's retry and delay hints.
				if (error == -1) {
					m_retry_auth = status.optInt("retry", 0);
					m_delay_auth = status.optInt("delay", 0);
					stop_media();
					set_status(session, CONN_STATUS.IDLE, ERROR.BAD_AUTH);
					return;
				}
				// Any other nonzero error leaves the loop with status non-null, which leads to
				// SVR_ERROR or a reconnect.
				if (error != 0) {
					break;
				}
				apply_status(status);
				// Called on every poll, but it fires only on the first, since the status is
				// unchanged afterwards.
				if (!set_status(session, CONN_STATUS.CONNECTED, ERROR.NO_ERROR)) {
					return;
				}
				sleep(POLL_MS);
				// A failed poll gives null, which ends the loop on the network path.
				status = alive(session) ? HttpClient.get_json(cgi("get_status", ""), TIMEOUT_MS) : null;
			}
			// A stop during polling ends the thread quietly.
			if (!alive(session)) {
				return;
			}
			stop_media();
			if (!auto_reconnect) {
				// A null status means the camera could not be reached, while a non-null one means
				// it answered with an error.
				set_status(session, CONN_STATUS.IDLE, status == null ? ERROR.NETWORK_ERROR : ERROR.SVR_ERROR);
				return;
			}
			// Retries after RETRY_MS. m_lan stays true unless update_lan_status clears it, so the
			// same address is tried again.
			set_status(session, CONN_STATUS.CONNECTING, ERROR.NO_ERROR);
			sleep(RETRY_MS);
		}
	}

	private void stop_media() {
		// All three media streams are stopped: speak first, then audio, then video.
		stop_speak();
		stop_audio();
		stop_video();
	}

	/** Takes in an answer of get_status and tells the listeners what changed. */
	private void apply_status(JSONObject s) {
		// For example "alarm":1 gives MOTION_DETECT and 99 gives UNKNOWN, while a missing key
		// gives 0, NONE.
		ALARM alarm = to_enum(ALARM.values(), s.optInt("alarm"), ALARM.UNKNOWN);
		String alarm_name = s.optString("alarm_name", "");
		if (alarm != m_alarm || !alarm_name.equals(m_alarm_name)) {
			m_alarm = alarm;
			m_alarm_name = alarm_name;
			fire(l -> l.on_camera_alarm_changed(this));
		}
		TF_STATUS tf = to_enum(TF_STATUS.values(), s.optInt("tf_status"), TF_STATUS.ERROR);
		int tf_free = s.optInt("tf_free");
		int disk_size = s.optInt("tf_size");
		// A change of card size fires both the disk-size and the TF event; a change of status or
		// free space fires only the TF event.
		boolean tf_changed = tf != m_tf_status || tf_free != m_tf_free;
		boolean size_changed = disk_size != m_disk_size;
		m_tf_status = tf;
		m_tf_free = tf_free;
		m_disk_size = disk_size;
		if (size_changed) {
			fire(l -> l.on_camera_disk_size_changed(this));
		}
		if (tf_changed || size_changed) {
			fire(l -> l.on_camera_tf_changed(this));
		}
		boolean recording = s.optInt("recording") != 0;
		if (recording != m_recording) {
			m_recording = recording;
			fire(l -> l.on_camera_recording_changed(this));
		}
		int wifi_power = s.optInt("wifi_power");
		if (wifi_power != m_wifi_power) {
			m_wifi_power = wifi_power;
			fire(l -> l.on_camera_wifi_changed(this));
		}
		// A missing fw_version keeps the old value, and no event is fired for it.
		m_fw_version = s.optString("fw_version", m_fw_version);
		boolean can_upgrade = s.optInt("can_upgrade") != 0;
		if (can_upgrade != m_can_upgrade) {
			m_can_upgrade = can_upgrade;
			fire(l -> l.on_camera_can_upgrade(this));
		}
		int sessions = s.optInt("sessions");
		if (sessions != m_sessions) {
			m_sessions = sessions;
			fire(l -> l.on_camera_sylania_sessions_changed(this));
		}
		boolean can_set = s.optInt("can_set_video_performance") != 0;
		if (can_set != m_can_set_video_performance) {
			m_can_set_video_performance = can_set;
			fire(l -> l.on_can_set_video_performance(this));
		}
	}

	private static <T> T to_enum(T[] values, int i, T other) {
		// Example: TF_STATUS has 5 values, so i=5 or i=-1 returns other.
		return i >= 0 && i < values.length ? values[i] : other;
	}

	public CONN_STATUS status() { return m_status; }
	public ERROR error() { return m_error; }
	/**
	 * Both come from the last BAD_AUTH answer.
	 */
	public int times_of_retry_auth() { return m_retry_auth; }
	public int delay_of_retry_auth() { return m_delay_auth; }

	// ---- requests ----

	private String base() {
		return (m_https ? "https://" : "http://") + m_ip + ":" + m_port;
	}

	private static String enc(String s) {
		try {
			// Percent-encodes as UTF-8; if that throws, the raw string is used.
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private String auth() {
		// The credentials go in every command and media URL.
		return "user=" + enc(m_user) + "&pwd=" + enc(m_pwd);
	}

	/** A command's URL; params ("k=v&k=v", values encoded) may be empty. */
	private String cgi(String cmd, String params) {
		// Example: cgi("ptz", "act=up&param=0") gives base +
		// "/cgi?cmd=ptz&user=admin&pwd=…&act=up&param=0"; cmd itself is not encoded.
		return base() + "/cgi?cmd=" + cmd + "&" + auth() + (params.length() > 0 ? "&" + params : "");
	}

	private interface Result {
		void on(ERROR error, JSONObject answer);
	}

	/** Sends a command on the thread pool; the result comes on the main thread. */
	private ERROR command(final String cmd, final String params, final Result result) {
		// Only a LAN address is needed, not CONNECTED. Without one the call returns BAD_STATUS and
		// result is never called.
		if (!m_lan) {
			return ERROR.BAD_STATUS;
		}
		// The URL is built now, so it carries the credentials as they are at call time.
		final String url = cgi(cmd, params);
		Tools.threadpool.execute(new Runnable() {
			public void run() {
				final JSONObject answer = HttpClient.get_json(url, TIMEOUT_MS);
				final ERROR error;
				// A null answer from get_json is treated as a network failure.
				if (answer == null) {
					error = ERROR.NETWORK_ERROR;
				} else {
					int e = answer.optInt("error", -99);
					error = e == 0 ? ERROR.NO_ERROR : e == -1 ? ERROR.BAD_AUTH : e == -2 ? ERROR.BAD_PARAM : ERROR.SVR_ERROR;
				}
				// A null result makes the command fire-and-forget, as in ptz_control.
				if (result != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							result.on(error, answer);
						}
					});
				}
			}
		});
		return ERROR.NO_ERROR;
	}

	// ---- video ----

	public void set_video_view(IPCamVideoView view) { m_video_view = view; }

	public ERROR play_video(int stream) {
		// Example: stream 1 gives "/video?stream=1&", and auth() is appended after the "&".
		return play_stream("/video?stream=" + stream + "&");
	}

	/** Plays a TF record into the video view, in place of the live stream; stop_video stops it. */
	public ERROR play_record(int record_id) {
		// The record id goes in the path the same way the stream number does for live video.
		return play_stream("/record?id=" + record_id + "&");
	}

	private ERROR play_stream(final String path) {
		// Needs CONNECTED. Only one video, live or record, plays at a time.
		if (m_status != CONN_STATUS.CONNECTED) {
			return ERROR.BAD_STATUS;
		}
		final int session;
		synchronized (this) {
			if (m_video_status != PLAY_STATUS.STOPPED) {
				return ERROR.BAD_STATUS;
			}
			// A new session for the new stream; m_frame is cleared, so snapshot returns null until
			// the first frame is drawn.
			session = ++m_video_session;
			m_video_status = PLAY_STATUS.REQUESTING;
			m_frame = null;
		}
		fire(l -> l.on_video_status_changed(this));
		final String url = base() + path + auth();
		new Thread(new Runnable() {
			public void run() {
				run_video(session, url);
			}
		}, "ipcam-video").start();
		return ERROR.NO_ERROR;
	}

	/** Reads the multipart MJPEG stream: each part's Content-Length, then its JPEG, into the playback buffer. */
	private void run_video(final int session, String url) {
		// The reader thread fills this queue and the player thread drains it. Each item is
		// {arrival ms, JPEG}, and an empty array marks the end.
		final LinkedBlockingQueue<Object[]> buffer = new LinkedBlockingQueue<Object[]>();
		// The player starts before the connection opens, so the end marker added in finally always
		// has a consumer.
		new Thread(new Runnable() {
			public void run() {
				run_player(session, buffer);
			}
		}, "ipcam-player").start();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			// If the video was stopped while the connection was being made, it is not stored and
			// the thread returns; the finally block still ends the player.
			synchronized (this) {
				if (session != m_video_session) {
					return;
				}
				m_video_conn = conn;
			}
			// A DataInputStream for readFully; buffered because read_line reads one byte at a
			// time.
			DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
			int length = -1;
			while (alive_video(session)) {
				String line = read_line(in);
				if (line == null) {
					break;
				}
				// "content-length:" is 15 characters, so "Content-Length: 12345" gives 12345. A
				// number that fails to parse throws and ends the stream.
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				} else if (line.length() == 0 && length >= 0) {
					byte[] jpeg = new byte[length];
					in.readFully(jpeg);
					length = -1;
					// The arrival time lets the player delay each frame by the same cache time.
					buffer.add(new Object[] { System.currentTimeMillis(), jpeg });
				}
			}
		} catch (Exception e) {
		} finally {
			// the end: what is buffered still plays
			buffer.add(new Object[0]);
		}
	}

	private synchronized boolean alive_video(int session) {
		return session == m_video_session;
	}

	/** Draws each buffered frame the cache time after it arrived, in order; ends the video after the last. */
	private void run_player(int session, LinkedBlockingQueue<Object[]> buffer) {
		try {
			boolean first = true;
			// Takes frames in arrival order and blocks while the queue is empty; an empty array
			// ends the loop.
			for (Object[] frame = buffer.take(); frame.length > 0; frame = buffer.take()) {
				long wait;
				// a few ms at a time, so a changed cache or a stop is seen at once
				while ((wait = (Long) frame[0] + cache() - System.currentTimeMillis()) > 0 && alive_video(session)) {
					// Example: a frame arrived at t with cache 1000 and it is now t+300, so the
					// thread waits 700 ms in steps of at most 20 ms. A stop ends the wait, and
					// on_frame then returns false.
					Thread.sleep(Math.min(wait, 20));
				}
				// False means the session changed, so this thread leaves without end_video and
				// does not touch the newer stream.
				if (!on_frame(session, (byte[]) frame[1], first)) {
					return;
				}
				first = false;
			}
		} catch (InterruptedException e) {
		}
		// Reached after the end marker or an interrupt; end_video acts only if this session is
		// still current.
		end_video(session);
	}

	private static String read_line(DataInputStream in) throws IOException {
		// Reads bytes up to '\n', dropping '\r', and maps each byte to one char.
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		// null only at end of stream with nothing read; a last line without '\n' is still
		// returned.
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}

	private boolean on_frame(int session, byte[] jpeg, boolean first) {
		// Decoded before taking the lock to keep it short. A JPEG that fails to decode is still
		// stored and recorded, but not drawn.
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		synchronized (this) {
			if (session != m_video_session) {
				return false;
			}
			m_frame = jpeg;
			// The first write that succeeds confirms the recording; a write failure closes it
			// through close_record.
			if (m_record_out != null) {
				try {
					m_record_out.write(jpeg);
					if (!m_record_confirmed) {
						m_record_confirmed = true;
						fire(l -> l.on_local_record_result(this, ERROR.NO_ERROR));
					}
				} catch (IOException e) {
					close_record(ERROR.BAD_STATUS);
				}
			}
			// The first frame of a session switches REQUESTING to PLAYING.
			if (first) {
				m_video_status = PLAY_STATUS.PLAYING;
			}
		}
		if (first) {
			fire(l -> l.on_video_status_changed(this));
			if (bitmap != null) {
				// The first frame of each play becomes the cover.
				cover = bitmap;
				fire(l -> l.on_cover_changed(this));
			}
		}
		// Read once into a local variable, since set_video_view may swap it from another thread;
		// set_frame is called on the player thread.
		IPCamVideoView view = m_video_view;
		if (view != null && bitmap != null) {
			view.set_frame(bitmap);
		}
		return true;
	}

	/** The stream ended by itself (a record played out, or the connection broke). */
	private void end_video(int session) {
		// Only the current session may end the video. Bumping the counter makes any later end or
		// frame from the same stream do nothing.
		synchronized (this) {
			if (session != m_video_session) {
				return;
			}
			++m_video_session;
		}
		stop_video_now();
	}

	public void stop_video() {
		synchronized (this) {
			// Always bumps the session, even when stopped, so a player still waiting on a frame
			// ends at its next check.
			++m_video_session;
		}
		stop_video_now();
	}

	private void stop_video_now() {
		HttpURLConnection conn;
		synchronized (this) {
			// The connection is taken and the recording closed even when the status is already
			// STOPPED.
			conn = m_video_conn;
			m_video_conn = null;
			close_record(ERROR.BAD_STATUS);
			if (m_video_status == PLAY_STATUS.STOPPED) {
				return;
			}
			m_video_status = PLAY_STATUS.STOPPED;
		}
		if (conn != null) {
			disconnect(conn);
		}
		fire(l -> l.on_video_status_changed(this));
	}

	private static void disconnect(final HttpURLConnection conn) {
		// a blocked read ends when the socket closes; not on the main thread, where no network may be used
		Tools.threadpool.execute(new Runnable() {
			public void run() {
				conn.disconnect();
			}
		});
	}

	public PLAY_STATUS video_status() { return m_video_status; }

	// ---- audio: 8 kHz 16-bit mono PCM ----

	public ERROR play_audio() {
		// Needs CONNECTED; only one audio stream plays at a time.
		if (m_status != CONN_STATUS.CONNECTED) {
			return ERROR.BAD_STATUS;
		}
		final int session;
		synchronized (this) {
			if (m_audio_status != PLAY_STATUS.STOPPED) {
				return ERROR.BAD_STATUS;
			}
			session = ++m_audio_session;
			m_audio_status = PLAY_STATUS.REQUESTING;
		}
		fire(l -> l.on_audio_status_changed(this));
		// The stream is raw PCM, read as it arrives.
		final String url = base() + "/audio?" + auth();
		new Thread(new Runnable() {
			public void run() {
				run_audio(session, url);
			}
		}, "ipcam-audio").start();
		return ERROR.NO_ERROR;
	}

	private void run_audio(int session, String url) {
		AudioTrack track = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			synchronized (this) {
				if (session != m_audio_session) {
					return;
				}
				m_audio_conn = conn;
			}
			InputStream in = conn.getInputStream();
			// At least 3200 bytes, which is 200 ms at 16000 bytes a second (8000 samples of 2
			// bytes).
			int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			track.play();
			// 1600 bytes is 100 ms of sound.
			byte[] buf = new byte[1600];
			int n;
			boolean first = true;
			// A read of 0 or -1 ends playback.
			while ((n = in.read(buf)) > 0) {
				synchronized (this) {
					if (session != m_audio_session) {
						break;
					}
					if (first) {
						m_audio_status = PLAY_STATUS.PLAYING;
					}
				}
				if (first) {
					first = false;
					fire(l -> l.on_audio_status_changed(this));
				}
				// Rounds down to whole 16-bit samples: 1599 bytes are written as 1598.
				track.write(buf, 0, n & ~1);
			}
		} catch (Exception e) {
		} finally {
			if (track != null) {
				// The track is released on every exit, normal or not.
				track.stop();
				track.release();
			}
		}
		// If this is still the current session, the stream ended by itself, and stop_audio reports
		// STOPPED.
		synchronized (this) {
			if (session != m_audio_session) {
				return;
			}
		}
		stop_audio();
	}

	public void stop_audio() {
		HttpURLConnection conn;
		synchronized (this) {
			// The bump makes run_audio leave at its next chunk; the disconnect ends a blocked
			// read.
			++m_audio_session;
			conn = m_audio_conn;
			m_audio_conn = null;
			if (m_audio_status == PLAY_STATUS.STOPPED) {
				return;
			}
			m_audio_status = PLAY_STATUS.STOPPED;
		}
		if (conn != null) {
			disconnect(conn);
		}
		fire(l -> l.on_audio_status_changed(this));
	}

	public PLAY_STATUS audio_status() { return m_audio_status; }

	// ---- speak: the microphone's PCM POSTed to /speak ----

	public ERROR start_speak() {
		// Needs CONNECTED; only one talk-back runs at a time.
		if (m_status != CONN_STATUS.CONNECTED) {
			return ERROR.BAD_STATUS;
		}
		final int session;
		synchronized (this) {
			if (m_speak_status != PLAY_STATUS.STOPPED) {
				return ERROR.BAD_STATUS;
			}
			session = ++m_speak_session;
			m_speak_status = PLAY_STATUS.REQUESTING;
		}
		fire(l -> l.on_speak_status_changed(this));
		final String url = base() + "/speak?" + auth();
		new Thread(new Runnable() {
			public void run() {
				run_speak(session, url);
			}
		}, "ipcam-speak").start();
		return ERROR.NO_ERROR;
	}

	/**
	 * The microphone starts before the connection opens, so the first reads are not delayed by it.
	 */
	private void run_speak(int session, String url) {
		AudioRecord recorder = null;
		try {
			int size = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			recorder.startRecording();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Chunked streaming lets the body go out as it is recorded, without a known length.
			conn.setChunkedStreamingMode(1600);
			OutputStream out = conn.getOutputStream();
			byte[] buf = new byte[1600];
			long start = System.currentTimeMillis();
			long sent = 0;
			boolean first = true;
			while (true) {
				synchronized (this) {
					if (session != m_speak_session) {
						break;
					}
					if (first) {
						m_speak_status = PLAY_STATUS.PLAYING;
					}
				}
				if (first) {
					first = false;
					fire(l -> l.on_speak_status_changed(this));
				}
				// Blocks until the microphone has data; a negative result is an error and ends the
				// loop.
				int n = recorder.read(buf, 0, buf.length);
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				out.flush();
				// no faster than the microphone: 16000 bytes a second
				sent += n;
				// Example: after ten reads of 1600 bytes, 16000 bytes are sent, which is 1000 ms
				// of sound; if only 900 ms have passed, the thread sleeps 100 ms.
				long ahead = sent * 1000 / 16000 - (System.currentTimeMillis() - start);
				if (ahead > 0) {
					Thread.sleep(ahead);
				}
			}
			// Closes the body and reads the response code so the POST completes before the
			// disconnect.
			out.close();
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
		} finally {
			if (recorder != null) {
				recorder.release();
			}
		}
		// If this is still the current session, talk-back ended by itself, and stop_speak reports
		// STOPPED.
		synchronized (this) {
			if (session != m_speak_session) {
				return;
			}
		}
		stop_speak();
	}

	public void stop_speak() {
		synchronized (this) {
			// No connection is kept here; run_speak sees the new session at its next pass and
			// closes the POST itself.
			++m_speak_session;
			if (m_speak_status == PLAY_STATUS.STOPPED) {
				return;
			}
			m_speak_status = PLAY_STATUS.STOPPED;
		}
		fire(l -> l.on_speak_status_changed(this));
	}

	public PLAY_STATUS speak_status() { return m_speak_status; }

	// ---- album ----

	private String album_file(String ext) {
		// The local time down to milliseconds, so names sort by time.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(Storage.get_album_folder(m_id), name + ext).getPath();
	}

	/** Saves the current frame to the camera's album; the file's path, or null. */
	public String snapshot() {
		byte[] frame;
		synchronized (this) {
			// Copies the reference under the lock; the file gets the camera's JPEG bytes as they
			// are.
			frame = m_frame;
		}
		if (frame == null) {
			return null;
		}
		try {
			String path = album_file(".jpg");
			FileOutputStream out = new FileOutputStream(path);
			out.write(frame);
			out.close();
			return path;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Starts recording the video to the camera's album; the clip's path, or null. The clip is the
	 * frames' JPEGs one after another (MJPEG); on_local_record_result tells when the first is in.
	 */
	public synchronized String start_local_record() {
		// Needs a playing video and no recording already open. The lock it shares with on_frame
		// keeps a frame from being written while the file opens.
		if (m_video_status != PLAY_STATUS.PLAYING || m_record_out != null) {
			return null;
		}
		try {
			m_record_path = album_file(".mjpg");
			m_record_out = new FileOutputStream(m_record_path);
			m_record_confirmed = false;
			return m_record_path;
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized void stop_local_record() {
		// A clip that never got a frame is deleted and reported as BAD_STATUS; a confirmed clip
		// closes with no callback.
		close_record(ERROR.NO_ERROR);
	}

	/** Ends a recording; one that never got a frame is deleted and reported with error. */
	private synchronized void close_record(final ERROR error) {
		// Example: a clip closed before its first frame arrives is deleted and reported; error
		// NO_ERROR becomes BAD_STATUS, so a failure is always reported.
		if (m_record_out == null) {
			return;
		}
		try {
			m_record_out.close();
		} catch (IOException e) {
		}
		m_record_out = null;
		if (!m_record_confirmed) {
			new File(m_record_path).delete();
			fire(l -> l.on_local_record_result(this, error == ERROR.NO_ERROR ? ERROR.BAD_STATUS : error));
		}
	}

	/**
	 * A negative m_cache means the default: 1000 ms on a LAN and 3000 ms otherwise.
	 */
	public int cache() { return m_cache >= 0 ? m_cache : m_lan ? 1000 : 3000; }
	/**
	 * Takes effect even on frames already waiting in the player; a negative value restores the
	 * default.
	 */
	public void set_cache(int ms) { m_cache = ms; }
	public boolean can_set_video_performance() { return m_can_set_video_performance; }
	public int video_performance_mode() { return m_video_performance_mode; }

	public void set_video_performance_mode(int mode) {
		// The local value changes even when the command cannot be sent or fails.
		m_video_performance_mode = mode;
		command("set_params", "video_performance=" + mode, null);
	}

	public ALARM alarm() { return m_alarm; }
	public String alarm_name() { return m_alarm_name; }
	public TF_STATUS tf_status() { return m_tf_status; }
	/** Free space of the TF card in percent. */
	public int tf_free() { return m_tf_free; }
	/** Size of the TF card in MB. */
	public int get_disk_size() { return m_disk_size; }
	public boolean camera_recording() { return m_recording; }
	public int wifi_power() { return m_wifi_power; }
	public boolean can_upgrade() { return m_can_upgrade; }
	public String fw_version() { return m_fw_version; }
	public int get_sylania_sessions() { return m_sessions; }

	// ---- commands ----

	private static final String[] PTZ_ACTS = { "up", "down", "left", "right", "stop", "p_patrol", "t_patrol", "track_patrol" };

	public ERROR ptz_control(PTZ_CMD cmd, int param) {
		// Example: LEFT has ordinal 2, giving "act=left&param=" + param.
		return command("ptz", "act=" + PTZ_ACTS[cmd.ordinal()] + "&param=" + param, null);
	}

	public ERROR sensor_control(SENSOR_CMD cmd, int value) {
		return command("sensor", "type=" + (cmd == SENSOR_CMD.FLIP ? "flip" : "power_frequency") + "&value=" + value, null);
	}

	public ERROR get_sensor_params(final get_sensor_params_listener listener) {
		// params stays null on any error.
		return command("get_sensor_params", "", (error, a) -> {
			get_sensor_params_listener.SENSOR_PARAMS params = null;
			if (error == ERROR.NO_ERROR) {
				params = new get_sensor_params_listener.SENSOR_PARAMS();
				params.flip = a.optInt("flip");
				params.power_frequency = a.optInt("power_frequency");
			}
			listener.on_result(this, error, params);
		});
	}

	public ERROR get_rf_switch_devices(final get_rf_switch_devices_listener listener) {
		// The list is null on error and empty when the answer has no "list".
		return command("get_rf_switches", "", (error, a) -> {
			ArrayList<get_rf_switch_devices_listener.rf_switch_device_info> list = null;
			if (error == ERROR.NO_ERROR) {
				list = new ArrayList<get_rf_switch_devices_listener.rf_switch_device_info>();
				JSONArray items = a.optJSONArray("list");
				for (int i = 0; items != null && i < items.length(); ++i) {
					JSONObject o = items.optJSONObject(i);
					get_rf_switch_devices_listener.rf_switch_device_info info = new get_rf_switch_devices_listener.rf_switch_device_info();
					info.name = o.optString("name");
					info.addr = o.optString("addr");
					info.switch_status = o.optInt("status");
					list.add(info);
				}
			}
			listener.on_get_rf_switch_devices_result(this, error, list);
		});
	}

	public ERROR switch_rf_device(String addr, int status, final switch_rf_device_listener listener) {
		// addr is encoded, while status goes as a number.
		return command("switch_rf", "addr=" + enc(addr) + "&status=" + status,
				(error, a) -> listener.on_switch_rf_device_result(this, error));
	}

	public ERROR set_boot_preset(final set_boot_preset_listener listener) {
		return command("set_boot_preset", "", (error, a) -> listener.on_set_boot_preset_result(this, error));
	}

	public ERROR clear_boot_preset(final clear_boot_preset_listener listener) {
		return command("clear_boot_preset", "", (error, a) -> listener.on_clear_boot_preset_result(this, error));
	}

	public ERROR get_pt_pos(final get_pt_pos_listener listener) {
		return command("get_pt_pos", "", (error, a) ->
				listener.on_get_pt_pos_result(this, error, error == ERROR.NO_ERROR ? a.optInt("pos") : 0));
	}

	/** The nodes go as track=pos:ms,pos:ms… */
	public ERROR set_track(ArrayList<TRACK_NODE> nodes, final set_track_listener listener) {
		StringBuilder track = new StringBuilder();
		// Example: nodes (10,500) and (20,1000) give "10:500,20:1000", which is then
		// percent-encoded.
		for (TRACK_NODE node : nodes) {
			track.append(track.length() > 0 ? "," : "").append(node.pos).append(':').append(node.ms);
		}
		return command("set_track", "track=" + enc(track.toString()), (error, a) -> listener.on_set_track_result(this, error));
	}

	public ERROR get_alarm_name(final get_alarm_name_listener listener) {
		return command("get_alarm_name", "", (error, a) -> {
			// Stores the name on the main thread; no alarm event is fired for it.
			if (error == ERROR.NO_ERROR) {
				m_alarm_name = a.optString("name");
			}
			listener.on_get_alarm_name_result(this, error, error == ERROR.NO_ERROR ? m_alarm_name : "");
		});
	}

	/** Sets the admin password (set_params pwd1 with reinit_user=1); the new one is then used here. */
	public ERROR reset_pwd(final String pwd, final reset_pwd_listener listener) {
		return command("set_params", "pwd1=" + enc(pwd) + "&reinit_user=1", (error, a) -> {
			// The password changes here only on success. The poll thread builds each URL anew, so
			// its next get_status uses the new one.
			if (error == ERROR.NO_ERROR) {
				m_pwd = pwd;
			}
			listener.on_result(this, error);
		});
	}

	/** params as "k=v&k=v", sent as they are. */
	public ERROR set_params(String params, final set_params_listener listener) {
		// Sent as given, with no encoding here.
		return command("set_params", params, (error, a) -> listener.on_result(this, error));
	}

	/** All of the camera's parameters (get_params). */
	public ERROR get_params(final get_params_listener listener) {
		return command("get_params", "", (error, a) -> {
			// "error" is removed so the listener gets only the parameters.
			if (a != null) {
				a.remove("error");
			}
			listener.on_get_params_result(this, error, error == ERROR.NO_ERROR ? a : null);
		});
	}

	/** The networks the camera sees (get_wifi_list); its Wi-Fi is set with set_params wifi_ssid, wifi_key, wifi_auth. */
	public ERROR get_wifi_list(final get_wifi_list_listener listener) {
		return command("get_wifi_list", "", (error, a) -> {
			ArrayList<Wifi.AP> list = null;
			if (error == ERROR.NO_ERROR) {
				list = new ArrayList<Wifi.AP>();
				JSONArray items = a.optJSONArray("list");
				for (int i = 0; items != null && i < items.length(); ++i) {
					Wifi.AP ap = new Wifi.AP();
					ap.ssid = items.optJSONObject(i).optString("ssid");
					// optJSONObject is called twice per item, once for the ssid and once for auth.
					ap.auth = to_enum(WIFI_AUTH.values(), items.optJSONObject(i).optInt("auth"), WIFI_AUTH.WPA2_PSK);
					list.add(ap);
				}
			}
			listener.on_get_wifi_list_result(this, error, list);
		});
	}

	/** The TF card's records (get_records). */
	public ERROR get_records(final get_records_listener listener) {
		return command("get_records", "", (error, a) -> {
			// Each record's id, start and length come from its item; the list is null on error.
			ArrayList<get_records_listener.RECORD_INFO> list = null;
			if (error == ERROR.NO_ERROR) {
				list = new ArrayList<get_records_listener.RECORD_INFO>();
				JSONArray items = a.optJSONArray("list");
				for (int i = 0; items != null && i < items.length(); ++i) {
					JSONObject o = items.optJSONObject(i);
					get_records_listener.RECORD_INFO info = new get_records_listener.RECORD_INFO();
					info.id = o.optInt("id");
					info.start = o.optLong("start");
					info.length = o.optInt("length");
					list.add(info);
				}
			}
			listener.on_get_records_result(this, error, list);
		});
	}

	public ERROR unregister_from_obnolor(final unregister_from_obnolor_listener listener) {
		// Only the error code is passed on.
		return command("unregister_from_obnolor", "", (error, a) -> listener.on_result(this, error));
	}

	public ERROR relogin_to_obnolor(final relogin_to_obnolor_listener listener) {
		// Only the error code is passed on.
		return command("relogin_to_obnolor", "", (error, a) -> listener.on_result(this, error));
	}
}
