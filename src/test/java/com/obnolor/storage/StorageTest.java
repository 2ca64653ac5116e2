/*
 * Robolectric tests showing that Storage keeps users, cameras, collections, push mode and album
 * files. Each test writes through Storage and then calls Storage.init again, so every assert
 * afterwards reads what was saved and not what is held in memory. Camera and collection data is
 * stored for the current user, so set_current_user must come before these writes.
 */
package com.obnolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnolor.webservice.WebService;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Before
	public void setUp() {
		Storage.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds the web service's camera record with a derived obj_id ("o-" + id) and the model given
	 * as the string "1", which Storage reads back as the number 1.
	 */
	private static WebService.SERVICE_CAMERA_INFO svr(String id, String alias, String pwd) {
		WebService.SERVICE_CAMERA_INFO cam = new WebService.SERVICE_CAMERA_INFO();
		cam.obj_id = "o-" + id;
		cam.id = id;
		cam.alias = alias;
		cam.user = "admin";
		cam.pwd = pwd;
		cam.model = "1";
		return cam;
	}

	@Test
	public void users_latest_remove_and_clear() {
		Storage.update_user("101", "ann", "pw", 1, "Ann");
		Storage.update_user("102", "open-1", "token-1", 2, "QQ friend");
		// Updating user 101 again changes its password in place and does not add a second entry.
		Storage.update_user("101", "ann", "pw2", 1, "Ann");
		Storage.remove_user("102");
		Storage.update_user("103", "open-2", "token-2", 3, "Facebook friend");
		// After the reload the order is 101 then 103, since 102 was removed. Only 103, the user
		// updated last, is marked latest.
		Storage.init(RuntimeEnvironment.getApplication());
		ArrayList<USER_INFO> users = Storage.get_users_info();
		assertEquals(2, users.size());
		assertEquals("pw2", users.get(0).getPwd());
		assertFalse(users.get(0).getLatest());
		assertEquals("open-2", users.get(1).getOpenID());
		assertEquals("token-2", users.get(1).getAccessToken());
		assertTrue(users.get(1).getLatest());
		// clear_user_latest removes the latest mark, and the reload shows this was saved.
		Storage.clear_user_latest();
		Storage.init(RuntimeEnvironment.getApplication());
		assertFalse(Storage.get_users_info().get(1).getLatest());
	}

	@Test
	public void camera_merge_reports_changes_and_is_kept() {
		Storage.update_user("201", "bea", "pw", 1, "Bea");
		Storage.set_current_user("201");
		ArrayList<WebService.SERVICE_CAMERA_INFO> list = new ArrayList<WebService.SERVICE_CAMERA_INFO>();
		list.add(svr("RCAM-000001-AAAAA", "Door", "p1"));
		list.add(svr("RCAM-000002-BBBBB", "Yard", "p2"));
		// merge_cameras returns true only when the stored list changes: new cameras, a changed
		// password, a new order or a removal count; merging the same list again does not.
		assertTrue(Storage.merge_cameras(list));
		assertFalse(Storage.merge_cameras(list));
		list.get(1).pwd = "p3";
		assertTrue(Storage.merge_cameras(list));
		assertFalse(Storage.merge_cameras(list));
		// This only swaps the two cameras, so the order alone counts as a change.
		list.add(0, list.remove(1));
		assertTrue(Storage.merge_cameras(list));
		// After the swap the list is [Yard, Door], so removing index 1 leaves only Yard, the
		// camera checked after the reload.
		list.remove(1);
		assertTrue(Storage.merge_cameras(list));

		Storage.init(RuntimeEnvironment.getApplication());
		// The current user id is saved as well and survives the reload.
		assertEquals("201", Storage.get_current_user_id());
		assertEquals(1, Storage.get_cameras().size());
		CAMERA_INFO cam = Storage.get_camera("RCAM-000002-BBBBB");
		assertEquals("Yard", cam.getAlias());
		assertEquals("p3", cam.getPwd());
		assertEquals("o-RCAM-000002-BBBBB", cam.getObj_id());
		assertEquals(1, cam.getModel());
		Storage.delete_camera("RCAM-000002-BBBBB");
		Storage.init(RuntimeEnvironment.getApplication());
		assertTrue(Storage.get_cameras().isEmpty());
	}

	@Test
	public void collections_and_push_mode_are_kept() {
		// Collections are saved per user: those made under 301 are not shown once 302 becomes
		// current.
		Storage.set_current_user("301");
		WebService.SERVICE_COLLECTION_INFO c = new WebService.SERVICE_COLLECTION_INFO();
		c.collection_id = "S1";
		c.alias = "Shop";
		c.cover_url = "http://127.0.0.1/cover?share_id=S1";
		ArrayList<WebService.SERVICE_COLLECTION_INFO> list = new ArrayList<WebService.SERVICE_COLLECTION_INFO>();
		list.add(c);
		Storage.merge_collections(list);
		Storage.add_collection("S2", "Barn", "");
		Storage.remove_collection("S1");
		// ALWAYS is the push mode before anything has been set.
		assertEquals(Storage.PUSH_MODE.ALWAYS, Storage.push_mode());
		Storage.set_push_mode(Storage.PUSH_MODE.NEVER);

		Storage.init(RuntimeEnvironment.getApplication());
		assertEquals(1, Storage.get_collections().size());
		assertEquals("Barn", Storage.get_collections().get(0).alias);
		assertEquals(Storage.PUSH_MODE.NEVER, Storage.push_mode());
		Storage.set_current_user("302");
		assertTrue(Storage.get_collections().isEmpty());
	}

	@Test
	public void album_list_delete_file_and_all() throws Exception {
		String id = "RCAM-000003-CCCCC";
		File photo = new File(Storage.get_album_folder(id), "1.jpg");
		File clip = new File(Storage.get_album_folder(id), "2.mp4");
		// Creating files directly in the folder works only because get_album_folder returns a
		// folder that already exists.
		assertTrue(photo.createNewFile());
		assertTrue(clip.createNewFile());
		// Setting the times by hand makes the clip the newer file, which fixes the order of the
		// list that follows.
		photo.setLastModified(1000000);
		clip.setLastModified(2000000);

		Storage.init(RuntimeEnvironment.getApplication());
		assertEquals(id, Storage.get_album_camera_ids().get(0));
		ArrayList<ALBUM_ITEM> items = Storage.get_local_records_list(id);
		assertEquals(clip.getPath(), items.get(0).getPath());	// newest first
		// getImage is false for the .mp4 clip and true for the .jpg photo.
		assertFalse(items.get(0).getImage());
		assertTrue(items.get(1).getImage());

		Storage.delete_local_records_list_file(clip.getPath());
		assertEquals(1, Storage.get_local_records_list(id).size());
		// Deleting the whole list removes the remaining files, and the camera then drops out of
		// the album ids.
		Storage.delete_local_records_list(id);
		assertFalse(photo.exists());
		assertTrue(Storage.get_album_camera_ids().isEmpty());
	}
}
