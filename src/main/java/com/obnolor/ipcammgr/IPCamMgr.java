/*
 * Keeps the app's live IPCam objects in a static map keyed by id, and runs a background UDP
 * discovery loop whose answers feed LAN addresses into the matching cameras. init must come first:
 * it stores the application context, records the current network key and starts the discovery
 * thread. deinit stops the cameras, closes the socket, which ends the loop, and clears the found
 * list. Map access is guarded by the class lock, while camera calls and listener callbacks run
 * outside it. need_restart compares a fresh network key with the stored one, and restart probes
 * again and reconnects every camera.
 */
package com.obnolor.ipcammgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnolor.ipcam.IPCam;
import com.obnolor.rcipcam3x.DISCOVERED_CAMERA_INFO;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The user's cameras by id, in the order added, and LAN discovery: a UDP probe to the LAN
 * broadcast address (system property obnolor.lan) on DISCOVERY_PORT, answered by each camera
 * with a JSON object {id, ip, port, https, model, alias}. Listeners are called on the caller's
 * (the main) thread.
 */
public class IPCamMgr {

	public static interface IPCamMgr_Listener {
		public void on_camera_added(String id);
		public void on_camera_deleted(String id);
		public void on_cameras_cleared();
	}

	/** The UDP port cameras listen on for the discovery probe. */
	public static final int DISCOVERY_PORT = 19523;
	/** The probe's text. */
	public static final String DISCOVERY_PROBE = "OBNOLOR_DISCOVER";
	/**
	 * With the 500 ms receive timeout the loop checks about twice a second, so a timed probe goes
	 * out roughly every 5 to 5.5 seconds.
	 */
	private static final int PROBE_EVERY_MS = 5000;

	private static final LinkedHashMap<String, IPCam> m_cameras = new LinkedHashMap<String, IPCam>();
	/**
	 * A later answer for the same id replaces the earlier entry but keeps that id's first
	 * position, since a LinkedHashMap put on an existing key does not reorder.
	 */
	private static final LinkedHashMap<String, DISCOVERED_CAMERA_INFO> m_discovered = new LinkedHashMap<String, DISCOVERED_CAMERA_INFO>();
	/**
	 * Copy-on-write lets the callbacks iterate without the class lock while other threads add or
	 * remove listeners. A listener removed mid-loop still gets that one call.
	 */
	private static final CopyOnWriteArrayList<IPCamMgr_Listener> m_listeners = new CopyOnWriteArrayList<IPCamMgr_Listener>();
	private static Context m_context = null;
	// the network the cameras were started on
	private static String m_network = "";
	/**
	 * Non-null while discovery runs; deinit stops the thread by closing this socket.
	 */
	private static DatagramSocket m_socket = null;
	/**
	 * Asks the discovery thread to probe on its next pass without waiting for the interval.
	 */
	private static volatile boolean m_probe_now = false;

	public static void init(Context context) {
		m_context = context.getApplicationContext();
		// Must follow the context assignment, because network() reads m_context for its
		// connectivity part.
		m_network = network();
		start_discovery();
	}

	/** Stops discovery and every camera, and forgets them. */
	public static void deinit() {
		delete_all_cameras();
		// Closing the socket makes receive throw and the loop see isClosed, which ends the
		// discovery thread. Nulling the field lets a later init start a new one.
		synchronized (IPCamMgr.class) {
			if (m_socket != null) {
				m_socket.close();
				m_socket = null;
			}
			m_discovered.clear();
		}
		m_context = null;
	}

	public static void add_listener(IPCamMgr_Listener listener) {
		// Adding the same listener twice keeps one entry.
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	public static void remove_listener(IPCamMgr_Listener listener) {
		m_listeners.remove(listener);
	}

	/** Adds a camera and starts connecting it; null when the id is there already. */
	public static IPCam add_camera(String alias, String id, String user, String pwd, boolean https) {
		IPCam cam = new IPCam();
		// The id is reserved in the map first; the alias, credentials and connect are set after
		// the lock is released.
		synchronized (IPCamMgr.class) {
			if (m_cameras.containsKey(id)) {
				return null;
			}
			m_cameras.put(id, cam);
		}
		cam.set_alias(alias);
		cam.set_id(id);
		cam.set_user(user);
		cam.set_pwd(pwd);
		cam.set_https(https);
		connect(cam);
		for (IPCamMgr_Listener l : m_listeners) {
			l.on_camera_added(id);
		}
		return cam;
	}

	/** Connects a camera, at its discovered LAN address when there is one; it reconnects by itself. */
	private static void connect(IPCam cam) {
		// Reads a snapshot copy, so the lookup holds the class lock only briefly. When there is no
		// entry yet, on_answer can still hand the address over once the camera answers.
		DISCOVERED_CAMERA_INFO found = get_discovered_cameras_list().get(cam.id());
		if (found != null) {
			cam.update_lan_status(true, found.current_ip, found.port, found.https);
		}
		cam.start_connect(true, 0);
	}

	public static synchronized IPCam get_camera(String id) {
		return m_cameras.get(id);
	}

	/**
	 * Returns a copy, so callers can iterate while cameras are added or deleted.
	 */
	public static synchronized LinkedHashMap<String, IPCam> get_cameras_list() {
		return new LinkedHashMap<String, IPCam>(m_cameras);
	}

	public static void delete_camera(String id) {
		IPCam cam;
		synchronized (IPCamMgr.class) {
			// Removes under the lock and stops and notifies afterwards; an unknown id is a silent
			// no-op with no callback.
			cam = m_cameras.remove(id);
		}
		if (cam != null) {
			cam.stop_connect();
			for (IPCamMgr_Listener l : m_listeners) {
				l.on_camera_deleted(id);
			}
		}
	}

	public static void delete_all_cameras() {
		ArrayList<IPCam> cams;
		synchronized (IPCamMgr.class) {
			// Copies and clears under one lock, so each camera is stopped once here even if
			// delete_camera runs at the same time.
			cams = new ArrayList<IPCam>(m_cameras.values());
			m_cameras.clear();
		}
		for (IPCam cam : cams) {
			cam.stop_connect();
		}
		// Listeners get a single on_cameras_cleared, even for an empty map, instead of one
		// on_camera_deleted per camera.
		for (IPCamMgr_Listener l : m_listeners) {
			l.on_cameras_cleared();
		}
	}

	/** Reconnects one camera from the start. */
	public static void reset_camera(String id) {
		IPCam cam = get_camera(id);
		if (cam != null) {
			// Stopping first makes connect start from scratch, and connect also reapplies any
			// discovered LAN address.
			cam.stop_connect();
			connect(cam);
		}
	}

	public static synchronized LinkedHashMap<String, DISCOVERED_CAMERA_INFO> get_discovered_cameras_list() {
		return new LinkedHashMap<String, DISCOVERED_CAMERA_INFO>(m_discovered);
	}

	/** Forgets the cameras found so far and probes again now. */
	public static void rediscover_cameras() {
		synchronized (IPCamMgr.class) {
			m_discovered.clear();
		}
		// If the loop is already running, this flag alone triggers the probe; if it is not,
		// start_discovery opens a socket and sets the flag too.
		m_probe_now = true;
		start_discovery();
	}

	/** Whether the network changed since the cameras were started. */
	public static boolean need_restart() {
		// Always false before init and after deinit, because m_context is null then.
		return m_context != null && !network().equals(m_network);
	}

	/** After a network change: discovers again and reconnects every camera. */
	public static void restart() {
		// The key is stored first, so need_restart reads false right after this call.
		m_network = network();
		rediscover_cameras();
		for (IPCam cam : get_cameras_list().values()) {
			// Each camera's LAN state is cleared before it reconnects. connect then applies only
			// answers received since rediscover_cameras emptied the found list.
			cam.update_lan_status(false, "", 0, cam.https());
			cam.stop_connect();
			connect(cam);
		}
	}

	/** The active network and the phone's addresses. */
	private static String network() {
		StringBuilder key = new StringBuilder();
		if (m_context != null) {
			ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			key.append(info == null ? "none" : info.getType() + ":" + info.isConnected());
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					key.append(',').append(addr.getHostAddress());
				}
			}
		} catch (Exception e) {
		}
		return key.toString();
	}

	// ---- discovery ----

	private static synchronized void start_discovery() {
		// A running loop is reused; the method is synchronized so two callers cannot open two
		// sockets.
		if (m_socket != null) {
			return;
		}
		try {
			// The socket binds to an ephemeral port that the answers come back to. The 500 ms
			// timeout stops receive from blocking, so the loop can send timed probes and notice
			// the socket closing.
			m_socket = new DatagramSocket();
			m_socket.setBroadcast(true);
			m_socket.setSoTimeout(500);
		} catch (Exception e) {
			// On failure discovery stays off until a later rediscover_cameras or init tries again.
			m_socket = null;
			return;
		}
		m_probe_now = true;
		// The thread keeps its own reference, so deinit nulling the field does not affect it; the
		// thread runs until that socket closes.
		final DatagramSocket socket = m_socket;
		new Thread(new Runnable() {
			public void run() {
				discover(socket);
			}
		}, "ipcammgr-discovery").start();
	}

	/** Probes now and then (and when asked), and takes in the answers until the socket closes. */
	private static void discover(DatagramSocket socket) {
		long last_probe = 0;
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				// last_probe starts at 0, so the first pass always sends a probe.
				if (m_probe_now || System.currentTimeMillis() - last_probe > PROBE_EVERY_MS) {
					m_probe_now = false;
					last_probe = System.currentTimeMillis();
					byte[] probe = DISCOVERY_PROBE.getBytes("UTF-8");
					// The address is resolved on every probe, so a change to the property takes
					// effect on the next one; the default is the limited broadcast address.
					InetAddress lan = InetAddress.getByName(System.getProperty("obnolor.lan", "255.255.255.255"));
					socket.send(new DatagramPacket(probe, probe.length, lan, DISCOVERY_PORT));
				}
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				// Blocks for up to 500 ms; a timeout falls through to the next pass. An answer
				// longer than the 2048-byte buffer is cut short.
				socket.receive(packet);
				on_answer(new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8")));
			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
				// Other errors, such as bad JSON or a failed send, back off for 500 ms. A closed
				// socket skips the wait, so the loop ends at once.
				if (!socket.isClosed()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e2) {
					}
				}
			}
		}
	}

	/** A camera's answer: kept in the discovered list and handed to the camera with that id. */
	private static void on_answer(JSONObject answer) {
		DISCOVERED_CAMERA_INFO info = new DISCOVERED_CAMERA_INFO();
		info.id = answer.optString("id");
		info.alias = answer.optString("alias");
		info.current_ip = answer.optString("ip", "0.0.0.0");
		info.port = answer.optInt("port");
		info.https = answer.optInt("https") != 0;
		info.model = answer.optInt("model");
		// Answers without an id are dropped before they touch shared state.
		if (info.id.length() == 0) {
			return;
		}
		IPCam cam;
		synchronized (IPCamMgr.class) {
			m_discovered.put(info.id, info);
			cam = m_cameras.get(info.id);
		}
		if (cam != null && !info.current_ip.equals("0.0.0.0")
				&& !(cam.ip().equals(info.current_ip) && cam.port() == info.port)) {
			cam.update_lan_status(true, info.current_ip, info.port, info.https);
		}
	}
}
