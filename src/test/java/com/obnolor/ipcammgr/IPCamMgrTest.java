package com.obnolor.ipcammgr;

import static com.obnolor.TestEnv.wait_until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.obnolor.TestCameras;
import com.obnolor.ipcam.IPCam;
import com.obnolor.rcipcam3x.DISCOVERED_CAMERA_INFO;
import com.obnolor.stubs.CameraStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IPCamMgrTest implements IPCamMgr.IPCamMgr_Listener {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The exact order of the callbacks is checked as one string at the end of the add/delete test.
	 */
	private final List<String> told = new ArrayList<String>();

	@Before
	public void init() {
		TestCameras.stand_in();
		IPCamMgr.init(app);
		IPCamMgr.add_listener(this);
	}

	@After
	public void deinit() {
		IPCamMgr.remove_listener(this);
		IPCamMgr.deinit();
	}

	public void on_camera_added(String id) { told.add("added " + id); }
	public void on_camera_deleted(String id) { told.add("deleted " + id); }
	public void on_cameras_cleared() { told.add("cleared"); }

	@Test
	public void discovery_finds_the_cameras() {
		// Discovery runs in the background, so the test polls until the new camera appears in the
		// discovered list.
		IPCamMgr.rediscover_cameras();
		wait_until(() -> IPCamMgr.get_discovered_cameras_list().containsKey(TestCameras.NEW_CAM_ID));
		CameraStandIn.Camera camera = TestCameras.camera(TestCameras.NEW_CAM_ID);
		DISCOVERED_CAMERA_INFO found = IPCamMgr.get_discovered_cameras_list().get(TestCameras.NEW_CAM_ID);
		assertEquals(camera.ip, found.current_ip);
		assertEquals(camera.port, found.port);
		assertEquals(TestCameras.NEW_CAM_ALIAS, found.alias);
		assertEquals(0, found.model);
		assertFalse(found.https);
	}

	@Test
	public void cameras_are_added_connected_reset_and_deleted() {
		IPCam cam = IPCamMgr.add_camera(TestCameras.CAM_ALIAS, TestCameras.CAM_ID, "admin", TestCameras.CAM_PWD, false);
		// Adding an id that is already managed returns null and fires no added callback, so told
		// ends with only two "added" entries.
		assertNull(IPCamMgr.add_camera("again", TestCameras.CAM_ID, "admin", "", false));
		IPCam unknown = IPCamMgr.add_camera("Away", "RCAM-999999-AWAYS", "admin", "", false);
		assertSame(cam, IPCamMgr.get_camera(TestCameras.CAM_ID));
		// The key set lists the cameras in the order they were added.
		assertEquals("[" + TestCameras.CAM_ID + ", RCAM-999999-AWAYS]", IPCamMgr.get_cameras_list().keySet().toString());
		// the stand-in's camera is found on the LAN; the other needs P2P and waits
		wait_until(() -> cam.status() == IPCam.CONN_STATUS.CONNECTED);
		assertEquals(TestCameras.camera(TestCameras.CAM_ID).ip, cam.ip());
		assertEquals(IPCam.CONN_STATUS.P2P_CONNECTING, unknown.status());
		assertEquals("127.0.0.1", unknown.ip());

		IPCamMgr.reset_camera(TestCameras.CAM_ID);
		// reset_camera drops the connection before it returns, and the camera then reconnects by
		// itself.
		assertTrue(cam.status() != IPCam.CONN_STATUS.CONNECTED);
		wait_until(() -> cam.status() == IPCam.CONN_STATUS.CONNECTED);

		IPCamMgr.delete_camera("RCAM-999999-AWAYS");
		assertNull(IPCamMgr.get_camera("RCAM-999999-AWAYS"));
		// Deleting a camera also stops it, leaving it IDLE.
		assertEquals(IPCam.CONN_STATUS.IDLE, unknown.status());
		IPCamMgr.delete_all_cameras();
		assertTrue(IPCamMgr.get_cameras_list().isEmpty());
		assertEquals(IPCam.CONN_STATUS.IDLE, cam.status());
		// delete_all_cameras reports a single "cleared" instead of one "deleted" per camera.
		assertEquals("[added " + TestCameras.CAM_ID + ", added RCAM-999999-AWAYS, deleted RCAM-999999-AWAYS, cleared]", told.toString());
	}

	@Test
	public void a_network_change_restarts_the_cameras() {
		IPCam cam = IPCamMgr.add_camera(TestCameras.NEW_CAM_ALIAS, TestCameras.NEW_CAM_ID, "admin", "", false);
		wait_until(() -> cam.status() == IPCam.CONN_STATUS.CONNECTED);
		assertFalse(IPCamMgr.need_restart());
		// Removing the active network through Robolectric's shadow simulates a lost connection,
		// which makes need_restart true.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(IPCamMgr.need_restart());
		IPCamMgr.restart();
		// restart clears the flag and takes the cameras down, and they connect again afterwards.
		assertFalse(IPCamMgr.need_restart());
		assertTrue(cam.status() != IPCam.CONN_STATUS.CONNECTED);
		wait_until(() -> cam.status() == IPCam.CONN_STATUS.CONNECTED);
	}
}
