// Stands in for the camera maker's cloud service (accounts, camera lists, alarms, sharing, upgrade
// check): a small HTTP server, state in memory, answering every request com.obnolor.webservice.WebService
// sends (client.php?act=..., verifycode.php, api.php) and the pictures and pages whose URLs it hands out.
package com.obnolor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudStandIn {

	/** Wrong passwords before a verification code is asked for, and before the account locks. */
	public static final int CODE_AFTER = 2, LOCK_AFTER = 5;

	private static class User {
		String uid, name, pwd, type, authcode;
		boolean activated;
		int failures = 0;
		ArrayList<String> collections = new ArrayList<String>();	// share ids
	}

	private static class Camera {
		String obj_id;
		User owner;
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();	// id, alias, ssl, user, pwd, model...
	}

	private static class Alarm {
		String aid, camera_id;
		int type, files = 3;
		long time = System.currentTimeMillis() / 1000;
		boolean read = false;
	}

	private HttpServer m_server;
	private final Random m_random = new Random();
	private int m_next = 1000;
	private final Map<String, User> m_users = new LinkedHashMap<String, User>();		// by login name
	private final Map<String, User> m_sessions = new HashMap<String, User>();			// by sid
	private final Map<String, String> m_codes = new HashMap<String, String>();		// verification codes by sid
	private final Map<String, Camera> m_cameras = new LinkedHashMap<String, Camera>();	// by obj_id
	private final ArrayList<Alarm> m_alarms = new ArrayList<Alarm>();
	private final Map<String, String> m_shares = new LinkedHashMap<String, String>();	// share id -> obj_id
	private final Map<Integer, String> m_latest = new HashMap<Integer, String>();		// type -> version
	private final HashSet<String> m_online = new HashSet<String>();
	private boolean m_fail = false;

	// ---- Java API (tests and main) ----

	public static CloudStandIn start(int port) throws Exception {
		System.setProperty("java.awt.headless", "true");
		CloudStandIn cloud = new CloudStandIn();
		cloud.m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		cloud.m_server.createContext("/", cloud::handle);
		cloud.m_server.start();
		return cloud;
	}

	public int port() { return m_server.getAddress().getPort(); }

	public String base_url() { return "http://127.0.0.1:" + port(); }

	public void stop() { m_server.stop(0); }

	public synchronized void add_user(String name, String pwd, boolean activated) {
		User user = new User();
		user.uid = String.valueOf(++m_next);
		user.name = name;
		user.pwd = pwd;
		user.type = "1";
		user.activated = activated;
		user.authcode = "A" + user.uid;
		m_users.put(name, user);
	}

	/** Binds a camera to a user (any other holder loses it); returns its obj_id. */
	public synchronized String add_camera(String user, String id, String alias, String pwd) {
		free_camera(id);
		Camera cam = bind(m_users.get(user), id, alias, "0", "0");
		cam.fields.put("pwd", pwd);
		return cam.obj_id;
	}

	/** An alarm with pictures for a camera; returns its aid. */
	public synchronized String add_alarm(String camera_id, int type) {
		Alarm alarm = new Alarm();
		alarm.aid = "a" + (++m_next);
		alarm.camera_id = camera_id;
		alarm.type = type;
		m_alarms.add(alarm);
		return alarm.aid;
	}

	/** The latest version of a type (1 camera firmware, 6 app); null for none. */
	public synchronized void set_latest_version(int type, String version) { m_latest.put(type, version); }

	/** Every session ends, as when they time out. */
	public synchronized void expire_sessions() { m_sessions.clear(); }

	/** While on, every request answers {"error":-1}. */
	public synchronized void fail(boolean on) { m_fail = on; }

	/** The code the verification picture of a sid shows (null if none). */
	public synchronized String code(String sid) { return m_codes.get(sid); }

	/** The login name of the account holding a camera id, or null. */
	public synchronized String holder(String camera_id) {
		Camera cam = find_camera(camera_id);
		return cam == null ? null : cam.owner.name;
	}

	/** Whether a camera reported that it is online again (relogin). */
	public synchronized boolean online(String camera_id) { return m_online.contains(camera_id); }

	// ---- HTTP ----

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new HashMap<String, String>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			String name = path.substring(path.lastIndexOf('/') + 1);
			Object body;
			String type = "application/json";
			synchronized (this) {
				if (path.startsWith("/admin/")) {
					body = admin(name, q);
				} else if (m_fail) {
					body = new JSONObject().put("error", -1);
				} else if (name.equals("client.php")) {
					body = client(q);
				} else if (name.equals("api.php")) {
					body = upgrade(q);
				} else if (name.equals("verifycode.php")) {
					String code = String.format("%04d", m_random.nextInt(10000));
					m_codes.put(q.getOrDefault("sid", ""), code);
					body = picture(120, 40, code, Color.WHITE, "png");
					type = "image/png";
				} else if (name.equals("alarm_pic")) {
					Alarm alarm = find_alarm(q.get("aid"));
					boolean small = q.containsKey("small");
					body = alarm == null ? null : picture(small ? 80 : 320, small ? 45 : 180,
							(alarm.camera_id + q.getOrDefault("n", "0")).replaceAll("\\D", ""), new Color(40, 40 + 60 * alarm.type % 200, 90), "jpg");
					type = "image/jpeg";
				} else if (name.equals("cover")) {
					String obj_id = m_shares.get(q.get("share_id"));
					body = obj_id == null ? null : picture(160, 90, m_cameras.get(obj_id).fields.get("id").replaceAll("\\D", ""),
							new Color(30, 90, 140), "jpg");
					type = "image/jpeg";
				} else {
					body = page(name, q);
					type = "text/html";
				}
			}
			byte[] data = body == null ? null : body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
			if (data != null) {
				OutputStream out = ex.getResponseBody();
				out.write(data);
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private JSONObject client(Map<String, String> q) throws Exception {
		String act = q.getOrDefault("act", "");
		JSONObject r = new JSONObject().put("error", 0);
		if (act.equals("login")) {
			return login(q, r);
		} else if (act.equals("login_oauth")) {
			String type = q.getOrDefault("type", "");
			String openid = q.getOrDefault("openid", "");
			if (!(type.equals("qq") || type.equals("facebook")) || openid.isEmpty() || q.getOrDefault("access_token", "").isEmpty()) {
				return r.put("result", -1).put("loginfailed", 0);
			}
			User user = m_users.get(type + ":" + openid);
			if (user == null) {
				add_user(type + ":" + openid, null, true);
				user = m_users.get(type + ":" + openid);
				user.type = type.equals("qq") ? "2" : "3";
			}
			return logged_on(user, r);
		} else if (act.equals("share") && q.getOrDefault("type", "").equals("check")) {
			String obj_id = m_shares.get(q.get("share_id"));
			if (obj_id == null) {
				return r.put("result", -2);
			}
			Camera cam = m_cameras.get(obj_id);
			int port = 1024 + m_random.nextInt(60000);
			byte[] id = cam.fields.get("id").getBytes("UTF-8");
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < id.length; ++i) {
				hex.append(String.format("%02x", (id[i] ^ (port + i)) & 0xFF));
			}
			return r.put("result", 0).put("id", hex.toString()).put("port", port).put("ssl", cam.fields.get("ssl").equals("1") ? 1 : 0);
		} else if (act.equals("share") && q.getOrDefault("type", "").equals("get_share")) {
			JSONObject item = new JSONObject();
			String obj_id = m_shares.get(q.get("share_id"));
			if (obj_id == null) {
				item.put("result", -2);
			} else {
				collection(q.get("share_id"), item).put("result", 0);
			}
			return r.put("data", new JSONArray().put(item));
		}

		User user = m_sessions.get(q.getOrDefault("sid", ""));
		if (user == null) {
			return r.put("error", -1);
		}
		Camera cam = m_cameras.get(q.getOrDefault("obj_id", ""));
		if (cam != null && cam.owner != user) {
			cam = null;
		}
		switch (act) {
		case "keeplive":
			return r;
		case "getobjs": {
			JSONArray data = new JSONArray();
			for (Camera c : m_cameras.values()) {
				if (c.owner == user) {
					JSONObject o = new JSONObject().put("obj_id", c.obj_id);
					for (Map.Entry<String, String> e : c.fields.entrySet()) {
						o.put(e.getKey(), e.getValue());
					}
					data.put(o);
				}
			}
			return r.put("data", data);
		}
		case "bindobj": {
			String id = q.getOrDefault("id", "");
			Camera held = find_camera(id);
			if (id.isEmpty() || (held != null && held.owner != user)) {
				return r.put("result", -3);
			}
			if (held == null) {
				held = bind(user, id, q.getOrDefault("alias", ""), q.getOrDefault("ssl", "0"), q.getOrDefault("model", "0"));
			}
			held.fields.put("alias", q.getOrDefault("alias", ""));
			return r.put("result", 0).put("obj_id", held.obj_id);
		}
		case "unbindobj":
			if (cam == null) {
				return r.put("result", -1);
			}
			free_camera(cam.fields.get("id"));
			return r.put("result", 0);
		case "setobj":
			if (cam == null) {
				return r.put("result", -1);
			}
			for (Map.Entry<String, String> e : q.entrySet()) {
				if (!e.getKey().equals("act") && !e.getKey().equals("sid") && !e.getKey().equals("obj_id")) {
					put_field(cam, e.getKey(), e.getValue());
				}
			}
			return r.put("result", 0);
		case "getalarms": {
			JSONArray data = new JSONArray();
			for (Camera c : m_cameras.values()) {
				if (c.owner == user) {
					int total = 0, unread = 0;
					for (Alarm a : m_alarms) {
						if (a.camera_id.equals(c.fields.get("id"))) {
							total++;
							unread += a.read ? 0 : 1;
						}
					}
					data.put(new JSONObject().put("id", c.fields.get("id")).put("obj_id", c.obj_id)
							.put("unread", unread).put("alarms", total));
				}
			}
			return r.put("result", 0).put("data", data);
		}
		case "getalarm": {
			if (cam == null) {
				return r.put("result", -1);
			}
			JSONArray data = new JSONArray();
			for (int i = m_alarms.size() - 1; i >= 0; --i) {	// newest first
				Alarm a = m_alarms.get(i);
				if (a.camera_id.equals(cam.fields.get("id"))) {
					data.put(new JSONObject().put("aid", a.aid).put("type", "" + a.type).put("files", "" + a.files)
							.put("read", a.read ? "1" : "0").put("dateline", "" + a.time)
							.put("smallpic", base_url() + "/alarm_pic?aid=" + a.aid + "&n=0&small=1"));
				}
			}
			return r.put("result", 0).put("data", data);
		}
		case "getalarm_file": {
			Alarm a = find_alarm(q.get("aid"));
			Camera c = a == null ? null : find_camera(a.camera_id);
			if (c == null || c.owner != user) {
				return r.put("result", -1);
			}
			a.read = true;
			JSONArray data = new JSONArray();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int n = 0; n < a.files; ++n) {
				data.put(new JSONObject().put("dateline", sdf.format(new Date((a.time + n) * 1000)))
						.put("bigpic", base_url() + "/alarm_pic?aid=" + a.aid + "&n=" + n));
			}
			return r.put("result", 0).put("data", data);
		}
		case "share":
			return share(user, cam, q, r);
		}
		return r.put("error", -1);
	}

	private JSONObject login(Map<String, String> q, JSONObject r) throws Exception {
		String name = q.getOrDefault("username", "");
		User user = m_users.get(name);
		if (user == null || user.pwd == null) {
			return r.put("result", -1).put("loginfailed", LOCK_AFTER);
		}
		if (user.failures >= LOCK_AFTER) {
			return r.put("result", -2);
		}
		if (user.failures >= CODE_AFTER) {
			String sid = q.getOrDefault("sid", "");
			String code = m_codes.remove(sid);
			if (code == null || !code.equals(q.get("code"))) {
				sid = new_id(16);
				m_codes.put(sid, String.format("%04d", m_random.nextInt(10000)));
				return r.put("result", -3).put("sid", sid);
			}
		}
		if (!user.pwd.equals(q.getOrDefault("password", ""))) {
			user.failures++;
			if (user.failures >= LOCK_AFTER) {
				return r.put("result", -2);
			}
			return r.put("result", -1).put("loginfailed", LOCK_AFTER - user.failures);
		}
		user.failures = 0;
		if (!user.activated) {
			return r.put("result", -4).put("user_type", user.type).put("authcode", user.authcode);
		}
		return logged_on(user, r);
	}

	private JSONObject logged_on(User user, JSONObject r) throws Exception {
		String sid = new_id(24);
		m_sessions.put(sid, user);
		return r.put("result", 0).put("sid", sid).put("data", new JSONObject().put("uid", user.uid)
				.put("name", user.type.equals("1") ? "" : user.name).put("username", user.name));
	}

	private JSONObject share(User user, Camera cam, Map<String, String> q, JSONObject r) throws Exception {
		String type = q.getOrDefault("type", "");
		String share_id = q.getOrDefault("share_id", "");
		if (type.equals("get")) {
			JSONArray list = new JSONArray();
			for (String id : user.collections) {
				list.put(collection(id, new JSONObject()));
			}
			return r.put("share", list);
		} else if (type.equals("open") || type.equals("del")) {
			if (cam == null) {
				return r.put("result", -1);
			}
			String shared = null;
			for (Map.Entry<String, String> e : m_shares.entrySet()) {
				if (e.getValue().equals(cam.obj_id)) {
					shared = e.getKey();
				}
			}
			if (type.equals("del")) {
				if (shared == null) {
					return r.put("result", -1);
				}
				unshare(shared);
				return r.put("result", 0);
			}
			int result = shared == null ? 0 : -3;	// -3: shared already, same id
			if (shared == null) {
				shared = new_id(10);
				m_shares.put(shared, cam.obj_id);
			}
			String url = base_url() + "/share.html?share_id=" + shared;
			return r.put("result", result).put("share_id", shared).put("share_url", url).put("share_qrcode", url);
		} else if (type.equals("set")) {
			if (!m_shares.containsKey(share_id)) {
				return r.put("result", -2);
			}
			if (user.collections.contains(share_id)) {
				return r.put("result", -5);
			}
			user.collections.add(share_id);
			return collection(share_id, r.put("result", 0));
		} else if (type.equals("del_share")) {
			return r.put("result", user.collections.remove(share_id) ? 0 : -2);
		}
		return r.put("error", -1);
	}

	private JSONObject collection(String share_id, JSONObject o) throws Exception {
		Camera cam = m_cameras.get(m_shares.get(share_id));
		return o.put("share_id", share_id).put("alias", cam.fields.get("alias"))
				.put("cover", base_url() + "/cover?share_id=" + share_id);
	}

	private JSONObject upgrade(Map<String, String> q) throws Exception {
		String type = q.getOrDefault("type", "");
		String latest = null;
		try {
			latest = m_latest.get(Integer.parseInt(type));
		} catch (NumberFormatException e) {
		}
		if (latest == null || compare(latest, q.getOrDefault("version", "")) <= 0) {
			return new JSONObject().put("error", 0);
		}
		String query = "?type=" + type + "&version=" + latest;
		return new JSONObject().put("error", 1).put("data", new JSONObject().put("version", latest)
				.put("bin", base_url() + "/download.bin" + query).put("html", base_url() + "/changelog.html" + query));
	}

	/** Dotted versions compared part by part, numbers as numbers. */
	static int compare(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); ++i) {
			String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
			int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/** The pages whose addresses the app and the cloud hand out. */
	private Object page(String name, Map<String, String> q) throws Exception {
		String text;
		if (name.equals("download.bin")) {
			return ("type " + q.get("type") + " version " + q.get("version") + "\n").getBytes("UTF-8");
		} else if (name.equals("changelog.html")) {
			text = "Version " + q.get("version") + " is available.";
		} else if (name.equals("share.html") && m_shares.containsKey(q.get("share_id"))) {
			text = "Shared camera " + m_cameras.get(m_shares.get(q.get("share_id"))).fields.get("alias");
		} else if (name.equals("mobile_user.html") && m_sessions.containsKey(q.get("session"))) {
			text = "User " + m_sessions.get(q.get("session")).name;
		} else if (name.equals("mobile_verify.html")) {
			text = "Unknown activation code.";
			for (User user : m_users.values()) {
				if (user.authcode.equals(q.get("authcode"))) {
					user.activated = true;
					text = "Account " + user.name + " is activated.";
				}
			}
		} else if (name.equals("mobile_forget.html") || name.equals("mobile_register.html")) {
			text = name.equals("mobile_forget.html") ? "Reset your password" : "Create an account";
		} else {
			return null;
		}
		return "<html><body><p>" + text + "</p></body></html>";
	}

	/** The camera stand-in's calls. */
	private JSONObject admin(String name, Map<String, String> q) throws Exception {
		String id = q.getOrDefault("id", "");
		if (name.equals("alarm") && find_camera(id) != null) {
			add_alarm(id, Integer.parseInt(q.getOrDefault("type", "0")));
		} else if (name.equals("unregister")) {
			free_camera(id);
		} else if (name.equals("relogin")) {
			m_online.add(id);
		} else {
			return new JSONObject().put("error", -1);
		}
		return new JSONObject().put("error", 0);
	}

	// ---- state ----

	private Camera bind(User user, String id, String alias, String ssl, String model) {
		Camera cam = new Camera();
		cam.obj_id = "o" + (++m_next);
		cam.owner = user;
		cam.fields.put("id", id);
		cam.fields.put("alias", alias);
		put_field(cam, "ssl", ssl);
		cam.fields.put("user", "admin");
		cam.fields.put("pwd", "");
		cam.fields.put("model", model);
		m_cameras.put(cam.obj_id, cam);
		return cam;
	}

	private void put_field(Camera cam, String key, String value) {
		cam.fields.put(key, key.equals("ssl") ? (value.equals("true") || value.equals("1") ? "1" : "0") : value);
	}

	/** The camera leaves its account, with its alarms and shares. */
	private void free_camera(String id) {
		Camera cam = find_camera(id);
		if (cam != null) {
			m_cameras.remove(cam.obj_id);
			m_alarms.removeIf(a -> a.camera_id.equals(id));
			for (String share_id : new ArrayList<String>(m_shares.keySet())) {
				if (m_shares.get(share_id).equals(cam.obj_id)) {
					unshare(share_id);
				}
			}
		}
	}

	private void unshare(String share_id) {
		m_shares.remove(share_id);
		for (User user : m_users.values()) {
			user.collections.remove(share_id);
		}
	}

	private Camera find_camera(String id) {
		for (Camera cam : m_cameras.values()) {
			if (cam.fields.get("id").equals(id)) {
				return cam;
			}
		}
		return null;
	}

	private Alarm find_alarm(String aid) {
		for (Alarm a : m_alarms) {
			if (a.aid.equals(aid)) {
				return a;
			}
		}
		return null;
	}

	private String new_id(int length) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < length; ++i) {
			id.append(chars.charAt(m_random.nextInt(chars.length())));
		}
		return id.toString();
	}

	/** A picture of plain seven-segment digits on a coloured ground. */
	private static byte[] picture(int w, int h, String digits, Color ground, String format) throws Exception {
		final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(ground);
		g.fillRect(0, 0, w, h);
		g.setColor(ground.getRed() > 128 ? Color.BLACK : Color.WHITE);
		int n = Math.max(digits.length(), 1), dw = Math.min(w / (n + 1), h / 2), dh = dw * 2 - 2, t = Math.max(dw / 5, 1);
		for (int i = 0; i < digits.length(); ++i) {
			int s = SEGMENTS[digits.charAt(i) - '0'], x = dw / 2 + i * (w - dw) / n, y = (h - dh) / 2;
			int[][] rects = { { x, y, dw - t, t }, { x + dw - 2 * t, y, t, dh / 2 }, { x + dw - 2 * t, y + dh / 2, t, dh / 2 },
					{ x, y + dh - t, dw - t, t }, { x, y + dh / 2, t, dh / 2 }, { x, y, t, dh / 2 }, { x, y + dh / 2 - t / 2, dw - t, t } };
			for (int k = 0; k < 7; ++k) {
				if ((s & (1 << k)) != 0) {
					g.fillRect(rects[k][0], rects[k][1], rects[k][2], rects[k][3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/**
	 * Runs on its own: PORT [user=NAME:PWD] [camera=USER:ID:ALIAS:PWD] [latest=TYPE:VERSION] ...
	 */
	public static void main(String[] args) throws Exception {
		CloudStandIn cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		for (int i = 1; i < args.length; ++i) {
			String[] v = args[i].substring(args[i].indexOf('=') + 1).split(":", -1);
			if (args[i].startsWith("user=")) {
				cloud.add_user(v[0], v[1], true);
			} else if (args[i].startsWith("camera=")) {
				cloud.add_camera(v[0], v[1], v[2], v[3]);
			} else if (args[i].startsWith("latest=")) {
				cloud.set_latest_version(Integer.parseInt(v[0]), v[1]);
			}
		}
		System.out.println("cloud stand-in at " + cloud.base_url());
	}
}
