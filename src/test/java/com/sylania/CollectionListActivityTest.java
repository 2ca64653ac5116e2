/*
 * Tests CollectionListActivity, where a user adds cameras that others have shared, using a share
 * id. setUp creates an owner and a collector on the cloud, has the owner share a camera through
 * WebService.share_camera, and keeps the returned share id. It then resets and logs in as the
 * collector before building the activity, so every test adds a share the user does not own. Tests
 * type or scan the id, then poll the list adapter, Storage.get_collections and toasts.
 */
package com.sylania;

import static com.sylania.Screens.wait_toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obnolor.TestEnv;
import com.obnolor.stubs.CloudStandIn;
import com.obnolor.storage.Storage;
import com.obnolor.webservice.WebService;
import com.sylania.qrcode.QrcodeCaptureActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CollectionListActivityTest {
	private String m_share_id;
	private ActivityController<CollectionListActivity> m_controller;
	private CollectionListActivity m_activity;
	private ListView m_list;

	@Before
	public void setUp() {
		// Reset comes first so no earlier session remains, and Storage is initialised before any
		// login or collection lookup.
		TestEnv.reset();
		Storage.init(RuntimeEnvironment.getApplication());
		CloudStandIn cloud = TestEnv.cloud();
		// The System.nanoTime suffix keeps both names distinct from any account already on the
		// cloud.
		String owner = "owner" + System.nanoTime(), user = "collector" + System.nanoTime();
		cloud.add_user(owner, "secret", true);
		cloud.add_user(user, "secret", true);
		String obj_id = cloud.add_camera(owner, "CAM-300001-DDDDD", "Garden", "");

		// the owner shares the camera
		TestEnv.login(owner, "secret");
		final ArrayList<String> share = new ArrayList<String>();
		// The callback may come from another thread, so the test only polls until the list is
		// non-empty before reading the share id.
		WebService.share_camera(obj_id, (result, share_id, share_url, share_qrcode) -> share.add(share_id));
		TestEnv.wait_until(() -> !share.isEmpty());
		m_share_id = share.get(0);
		// Drops the owner's session before the collector logs in.
		TestEnv.reset();

		TestEnv.login(user, "secret");
		// Collections are stored under the current user, so it is set to the collector's id.
		Storage.set_current_user(WebService.user_id);
		m_controller = Robolectric.buildActivity(CollectionListActivity.class).setup();
		m_activity = m_controller.get();
		m_list = (ListView) m_activity.findViewById(R.id.collection_list);
	}

	@After
	public void tearDown() {
		TestEnv.reset();
	}

	private void add(String share_id) {
		((EditText) m_activity.findViewById(R.id.collection_share_id)).setText(share_id);
		m_activity.findViewById(R.id.collection_add).performClick();
	}

	@Test
	public void add_by_share_id_shows_alias_and_cover() {
		add(m_share_id);
		// Adding is asynchronous, so the row count is polled before the row is read.
		TestEnv.wait_until(() -> m_list.getAdapter().getCount() == 1);
		assertEquals("Garden", Screens.text(Screens.row(m_list, 0), R.id.collection_alias));
		assertEquals(m_share_id, Storage.get_collections().get(0).collection_id);
		// the cover the stand-in draws is 160 wide
		TestEnv.wait_until(() -> Screens.picture_width(Screens.row(m_list, 0), R.id.collection_cover) == 160);
	}

	@Test
	public void invalid_and_held_share_ids_are_told() {
		add("nosuchshare");
		// An unknown id is reported by toast; wait_toast polls because the answer comes back
		// asynchronously.
		wait_toast(R.string.collection_invalid_share_id);

		add(m_share_id);
		TestEnv.wait_until(() -> m_list.getAdapter().getCount() == 1);
		// Adding a share already in the list is refused with its own toast, and the list keeps one
		// row.
		add(m_share_id);
		wait_toast(R.string.collection_share_id_exists);
		assertEquals(1, m_list.getAdapter().getCount());
	}

	@Test
	public void a_scanned_share_code_adds_it() throws Exception {
		m_activity.findViewById(R.id.collection_scan).performClick();
		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(QrcodeCaptureActivity.class.getName(), intent.getComponent().getClassName());
		// The scanner is started with FromCollect set, so a scanned share id is added to the
		// collection.
		assertTrue(intent.getBooleanExtra("FromCollect", false));
		ActivityController<QrcodeCaptureActivity> capture = Robolectric.buildActivity(QrcodeCaptureActivity.class, intent).setup();
		Screens.scan(capture.get(), m_share_id);
		TestEnv.wait_until(() -> capture.get().isFinishing());
		// The capture activity finishes itself after the scan and is then driven through to
		// destroy.
		capture.pause().stop().destroy();

		// the scanner closed, the tab shows again
		m_controller.pause().resume();
		TestEnv.wait_until(() -> m_list.getAdapter().getCount() == 1);
	}

	@Test
	public void remove_takes_it_off_the_server_and_the_list() {
		add(m_share_id);
		TestEnv.wait_until(() -> m_list.getAdapter().getCount() == 1);

		// A long press on row 0 asks for confirmation; the positive button removes the share from
		// both the list and Storage.
		m_list.getOnItemLongClickListener().onItemLongClick(m_list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.wait_until(() -> m_list.getAdapter().getCount() == 0);
		assertTrue(Storage.get_collections().isEmpty());

		// the server holds it no more: adding it again succeeds
		add(m_share_id);
		TestEnv.wait_until(() -> m_list.getAdapter().getCount() == 1);
	}
}
