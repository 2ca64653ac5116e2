/*
 * Static store over one SharedPreferences file plus app folders. It holds a JSON users list, a
 * current-user id, and per-user keys cameras_<id> and collections_<id>, with camera covers as
 * JPEGs under files/covers and albums under external files/album. init must run first: it loads
 * the users and then calls set_current_user, which reloads the in-memory camera and collection
 * lists. Camera changes stay in memory until save_cameras or merge_cameras writes them, while
 * users and collections are saved on every change. Nothing here is synchronized.
 */
package com.obnolor.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnolor.webservice.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the app keeps on the device: the users that logged in, the current user's cameras (with
 * their covers) and collections, the push mode, the camera albums and the alarm pictures.
 */
public class Storage {

	public enum PUSH_MODE {
		ALWAYS, NEVER
	}

	private static Context m_context = null;
	private static SharedPreferences m_prefs = null;
	private static ArrayList<USER_INFO> m_users = new ArrayList<USER_INFO>();
	private static String m_current_user = "";
	private static ArrayList<CAMERA_INFO> m_cameras = new ArrayList<CAMERA_INFO>();
	private static ArrayList<WebService.SERVICE_COLLECTION_INFO> m_collections = new ArrayList<WebService.SERVICE_COLLECTION_INFO>();

	public static void init(Context context) {
		m_context = context.getApplicationContext();
		m_prefs = m_context.getSharedPreferences("obnolor_storage", Context.MODE_PRIVATE);
		m_users.clear();
		// A malformed entry or a missing field stops loading, keeping the users read before it.
		try {
			JSONArray users = new JSONArray(m_prefs.getString("users", "[]"));
			for (int i = 0; i < users.length(); ++i) {
				JSONObject o = users.getJSONObject(i);
				USER_INFO user = new USER_INFO();
				user.id = o.getString("id");
				user.name = o.getString("name");
				user.pwd = o.getString("pwd");
				user.open_id = o.getString("open_id");
				user.access_token = o.getString("access_token");
				user.alias = o.getString("alias");
				user.user_type = o.getInt("type");
				user.latest = o.getBoolean("latest");
				m_users.add(user);
			}
		} catch (Exception e) {
		}
		// Also loads that user's cameras and collections and writes the id back.
		set_current_user(m_prefs.getString("current_user", ""));
	}

	// ---- users ----

	public static ArrayList<USER_INFO> get_users_info() {
		return new ArrayList<USER_INFO>(m_users);
	}

	private static USER_INFO find_user(String id) {
		for (USER_INFO user : m_users) {
			if (user.id.equals(id)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Adds or updates a user and makes it the latest one. For an account (type 1) login_id and
	 * token are the name and password; for QQ and Facebook, the open id and access token.
	 */
	public static void update_user(String id, String login_id, String token, int type, String alias) {
		USER_INFO user = find_user(id);
		if (user == null) {
			user = new USER_INFO();
			user.id = id;
			// New users are added at the end of the list.
			m_users.add(user);
		}
		user.user_type = type;
		user.alias = alias;
		// Types 2 and 3 keep the login in open_id and access_token; any other type, 0 included,
		// keeps it in name and pwd. The unused pair is blanked.
		if (type == 2 || type == 3) {
			user.name = "";
			user.pwd = "";
			user.open_id = login_id;
			user.access_token = token;
		} else {
			user.name = login_id;
			user.pwd = token;
			user.open_id = "";
			user.access_token = "";
		}
		// Identity comparison, so exactly this user ends up latest.
		for (USER_INFO u : m_users) {
			u.latest = (u == user);
		}
		save_users();
	}

	public static void remove_user(String id) {
		USER_INFO user = find_user(id);
		if (user != null) {
			m_users.remove(user);
			save_users();
		}
	}

	/** No user is logged in by itself at the next start. */
	public static void clear_user_latest() {
		for (USER_INFO user : m_users) {
			user.latest = false;
		}
		save_users();
	}

	private static void save_users() {
		JSONArray users = new JSONArray();
		try {
			for (USER_INFO user : m_users) {
				JSONObject o = new JSONObject();
				o.put("id", user.id);
				o.put("name", user.name);
				o.put("pwd", user.pwd);
				o.put("open_id", user.open_id);
				o.put("access_token", user.access_token);
				o.put("alias", user.alias);
				o.put("type", user.user_type);
				o.put("latest", user.latest);
				users.put(o);
			}
		} catch (Exception e) {
		}
		// commit writes synchronously, so the caller waits for the disk write.
		m_prefs.edit().putString("users", users.toString()).commit();
	}

	/** Makes a user current and loads that user's cameras and collections. */
	public static void set_current_user(String id) {
		// The id is stored even when no matching user exists.
		m_current_user = id;
		m_prefs.edit().putString("current_user", id).commit();
		m_cameras.clear();
		m_collections.clear();
		// A parse failure partway keeps what loaded so far; if a camera entry fails, the
		// collections are not loaded at all.
		try {
			JSONArray cameras = new JSONArray(m_prefs.getString("cameras_" + id, "[]"));
			for (int i = 0; i < cameras.length(); ++i) {
				JSONObject o = cameras.getJSONObject(i);
				CAMERA_INFO cam = new CAMERA_INFO();
				cam.setObj_id(o.getString("obj_id"));
				cam.setAlias(o.getString("alias"));
				cam.setId(o.getString("id"));
				cam.setUser(o.getString("user"));
				cam.setPwd(o.getString("pwd"));
				cam.setHttps(o.getBoolean("https"));
				cam.setModel(o.getInt("model"));
				// decodeFile returns null when there is no cover file, so the loaded cover may be
				// null.
				cam.setCover(BitmapFactory.decodeFile(cover_file(cam.getId()).getPath()));
				m_cameras.add(cam);
			}
			JSONArray collections = new JSONArray(m_prefs.getString("collections_" + id, "[]"));
			for (int i = 0; i < collections.length(); ++i) {
				JSONObject o = collections.getJSONObject(i);
				WebService.SERVICE_COLLECTION_INFO collection = new WebService.SERVICE_COLLECTION_INFO();
				collection.collection_id = o.getString("share_id");
				collection.alias = o.getString("alias");
				collection.cover_url = o.getString("cover");
				m_collections.add(collection);
			}
		} catch (Exception e) {
		}
	}

	public static String get_current_user_id() {
		return m_current_user;
	}

	public static String get_current_user_alias() {
		USER_INFO user = find_user(m_current_user);
		return user == null ? "" : user.alias;
	}

	// ---- cameras ----

	public static ArrayList<CAMERA_INFO> get_cameras() {
		// The list is new, but its CAMERA_INFO objects are the stored ones, so edits to them
		// change the store.
		return new ArrayList<CAMERA_INFO>(m_cameras);
	}

	public static CAMERA_INFO get_camera(String id) {
		for (CAMERA_INFO cam : m_cameras) {
			if (cam.getId().equals(id)) {
				return cam;
			}
		}
		return null;
	}

	public static void add_camera(CAMERA_INFO cam) {
		// Not checked for duplicates and not persisted until save_cameras runs.
		m_cameras.add(cam);
	}

	public static void delete_camera(String id) {
		CAMERA_INFO cam = get_camera(id);
		if (cam != null) {
			m_cameras.remove(cam);
			// The cover file is removed too; deleting a file that does not exist just returns
			// false.
			cover_file(id).delete();
			save_cameras();
		}
	}

	public static void update_camera_cover(String id, Bitmap cover) {
		CAMERA_INFO cam = get_camera(id);
		if (cam == null) {
			return;
		}
		cam.setCover(cover);
		// Written as a JPEG at quality 90; the camera list itself is not saved here because covers
		// are not in its JSON.
		try {
			FileOutputStream out = new FileOutputStream(cover_file(id));
			cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
		}
	}

	private static File cover_file(String id) {
		// The folder is made on every call, so the returned path always has a parent folder.
		File folder = new File(m_context.getFilesDir(), "covers");
		folder.mkdirs();
		return new File(folder, id + ".jpg");
	}

	public static void save_cameras() {
		JSONArray cameras = new JSONArray();
		try {
			for (CAMERA_INFO cam : m_cameras) {
				JSONObject o = new JSONObject();
				o.put("obj_id", cam.getObj_id());
				o.put("alias", cam.getAlias());
				o.put("id", cam.getId());
				o.put("user", cam.getUser());
				o.put("pwd", cam.getPwd());
				o.put("https", cam.getHttps());
				o.put("model", cam.getModel());
				cameras.put(o);
			}
		} catch (Exception e) {
		}
		m_prefs.edit().putString("cameras_" + m_current_user, cameras.toString()).commit();
	}

	/**
	 * Makes the current user's cameras those of the server, keeping the covers, and saves them.
	 * Returns whether the list changed in anything the camera manager's cameras are made from.
	 */
	public static boolean merge_cameras(ArrayList<WebService.SERVICE_CAMERA_INFO> cameras) {
		// changed starts true when the count differs, and once it is true the per-field checks are
		// skipped. Example: local [A, B] and server [B, A] with the same data have equal sizes,
		// but at i = 0 B's index is 1, not 0, so changed becomes true.
		boolean changed = cameras.size() != m_cameras.size();
		ArrayList<CAMERA_INFO> merged = new ArrayList<CAMERA_INFO>();
		for (int i = 0; i < cameras.size(); ++i) {
			WebService.SERVICE_CAMERA_INFO svr = cameras.get(i);
			// Matched by id in the current list; a server entry with no match becomes a new
			// camera.
			CAMERA_INFO cam = get_camera(svr.id);
			// adding puts no password on the cloud: a camera listed without one keeps the phone's
			String pwd = svr.pwd.length() > 0 || cam == null ? svr.pwd : cam.getPwd();
			if (cam == null) {
				cam = new CAMERA_INFO();
				cam.setId(svr.id);
				changed = true;
			} else if (!changed) {
				// The model is compared as text, so a stored 3 against a server "03" counts as a
				// change. The password compared is the one kept after the rule above.
				changed = m_cameras.indexOf(cam) != i || !cam.getAlias().equals(svr.alias)
						|| !cam.getUser().equals(svr.user) || !cam.getPwd().equals(pwd)
						|| cam.getHttps() != svr.https || !cam.getObj_id().equals(svr.obj_id)
						|| !String.valueOf(cam.getModel()).equals(svr.model);
			}
			cam.setObj_id(svr.obj_id);
			cam.setAlias(svr.alias);
			cam.setUser(svr.user);
			cam.setPwd(pwd);
			cam.setHttps(svr.https);
			try {
				// A non-numeric model such as "abc" is stored as 0.
				cam.setModel(Integer.parseInt(svr.model));
			} catch (Exception e) {
				cam.setModel(0);
			}
			merged.add(cam);
		}
		// Cameras missing from the server list are dropped from memory and from the saved list.
		m_cameras = merged;
		save_cameras();
		return changed;
	}

	// ---- collections ----

	public static ArrayList<WebService.SERVICE_COLLECTION_INFO> get_collections() {
		return new ArrayList<WebService.SERVICE_COLLECTION_INFO>(m_collections);
	}

	public static void merge_collections(ArrayList<WebService.SERVICE_COLLECTION_INFO> collections) {
		// Copies the caller's list, so later changes to it do not reach the store.
		m_collections = new ArrayList<WebService.SERVICE_COLLECTION_INFO>(collections);
		save_collections();
	}

	public static void add_collection(String share_id, String alias, String cover_url) {
		// Replaces any entry with the same share id and moves it to the end; the list is saved
		// twice.
		remove_collection(share_id);
		WebService.SERVICE_COLLECTION_INFO collection = new WebService.SERVICE_COLLECTION_INFO();
		collection.collection_id = share_id;
		collection.alias = alias;
		collection.cover_url = cover_url;
		m_collections.add(collection);
		save_collections();
	}

	public static void remove_collection(String share_id) {
		// Only the first match is removed. The break also avoids a ConcurrentModificationException
		// from removing while iterating, and the list is saved even when nothing matched.
		for (WebService.SERVICE_COLLECTION_INFO collection : m_collections) {
			if (collection.collection_id.equals(share_id)) {
				m_collections.remove(collection);
				break;
			}
		}
		save_collections();
	}

	private static void save_collections() {
		JSONArray collections = new JSONArray();
		try {
			for (WebService.SERVICE_COLLECTION_INFO collection : m_collections) {
				JSONObject o = new JSONObject();
				o.put("share_id", collection.collection_id);
				o.put("alias", collection.alias);
				o.put("cover", collection.cover_url);
				collections.put(o);
			}
		} catch (Exception e) {
		}
		m_prefs.edit().putString("collections_" + m_current_user, collections.toString()).commit();
	}

	// ---- push ----

	public static PUSH_MODE push_mode() {
		// Defaults to ALWAYS; a stored name that is not an enum constant makes valueOf throw
		// IllegalArgumentException.
		return PUSH_MODE.valueOf(m_prefs.getString("push_mode", PUSH_MODE.ALWAYS.name()));
	}

	public static void set_push_mode(PUSH_MODE mode) {
		m_prefs.edit().putString("push_mode", mode.name()).commit();
	}

	// ---- albums: one folder of snapshots (.jpg) and clips for each camera ----

	private static File album_root() {
		return new File(m_context.getExternalFilesDir(null), "album");
	}

	/** The folder a camera's snapshots and clips go to, made when missing. */
	public static String get_album_folder(String camera_id) {
		// One subfolder per camera id under the app-specific external storage folder.
		File folder = new File(album_root(), camera_id);
		folder.mkdirs();
		return folder.getPath();
	}

	/** The ids of the cameras whose albums hold anything. */
	public static ArrayList<String> get_album_camera_ids() {
		ArrayList<String> ids = new ArrayList<String>();
		File[] folders = album_root().listFiles();
		if (folders != null) {
			// Sorted by path, so ids come out in name order; plain files and empty folders are
			// skipped.
			Arrays.sort(folders);
			for (File folder : folders) {
				String[] files = folder.list();
				if (folder.isDirectory() && files != null && files.length > 0) {
					ids.add(folder.getName());
				}
			}
		}
		return ids;
	}

	/** A camera's snapshots and clips, newest first. */
	public static ArrayList<ALBUM_ITEM> get_local_records_list(String camera_id) {
		ArrayList<ALBUM_ITEM> items = new ArrayList<ALBUM_ITEM>();
		File[] files = new File(album_root(), camera_id).listFiles();
		if (files != null) {
			// Newest first by last-modified time.
			Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			for (File file : files) {
				// A .jpg name marks a snapshot; any other name is a clip.
				items.add(new ALBUM_ITEM(file.getPath(), file.getName().endsWith(".jpg")));
			}
		}
		return items;
	}

	/** Deletes a camera's whole album. */
	public static void delete_local_records_list(String camera_id) {
		delete_folder(new File(album_root(), camera_id));
	}

	public static void delete_local_records_list_file(String path) {
		new File(path).delete();
	}

	// ---- alarm pictures ----

	public static String get_alarm_folder() {
		// Kept in the cache folder, which the system may clear on its own.
		File folder = new File(m_context.getCacheDir(), "alarm");
		folder.mkdirs();
		return folder.getPath();
	}

	public static void delete_alarm_folder() {
		if (m_context != null) {
			delete_folder(new File(m_context.getCacheDir(), "alarm"));
		}
	}

	/**
	 * Recursive and children first, so a folder is empty by the time it is deleted. listFiles
	 * returns null for a plain file, which is then just deleted.
	 */
	private static void delete_folder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				delete_folder(file);
			}
		}
		folder.delete();
	}
}
