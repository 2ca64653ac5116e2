/*
 * Tests IPCam commands against a CameraStandIn camera. @Before gives each test a fresh camera with
 * its own password, a connection and an Events listener. @After stops the connection, clears the
 * camera's cloud base and stops any local HTTP cloud. Command callbacks append to results, and
 * result() waits for the next entry. cloud() starts an HTTP server that records the request URIs
 * the camera sends.
 */
package com.obnolor.ipcam;

import static com.obnolor.TestEnv.wait_until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnolor.TestCameras;
import com.obnolor.stubs.CameraStandIn;
import com.obnolor.util.Wifi;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IPCamCommandTest {

	private final TestCameras.Events events = new TestCameras.Events();
	private final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
	private CameraStandIn.Camera camera;
	private IPCam cam;
	private HttpServer cloud = null;

	@Before
	public void connect() {
		camera = TestCameras.new_camera("cmd12345");
		cam = TestCameras.connect(camera.id, "cmd12345");
		cam.add_listener(events);
	}

	@After
	public void disconnect() {
		// The cloud base is cleared so a later test starts with no cloud until it calls cloud()
		// itself.
		cam.stop_connect();
		TestCameras.stand_in().set_cloud_base(null);
		if (cloud != null) {
			cloud.stop(0);
		}
	}

	/** The result the next command gives its listener. */
	private Object result() {
		// n is read before waiting, so the entry returned is the first one added after this call
		// began.
		int n = results.size();
		wait_until(() -> results.size() > n);
		return results.get(n);
	}

	@Test
	public void ptz_moves_patrols_and_keeps_a_track_and_boot_preset() {
		cam.ptz_control(IPCam.PTZ_CMD.UP, 20);
		cam.ptz_control(IPCam.PTZ_CMD.LEFT, 20);
		wait_until(() -> camera.tilt == 65 && camera.pan == 160);
		cam.get_pt_pos((c, e, pos) -> results.add(pos));
		// The expected 16065 matches pan 160 and tilt 65 combined as pan * 100 + tilt.
		assertEquals(16065, result());

		cam.ptz_control(IPCam.PTZ_CMD.P_PATROL, 1);
		// Waiting for pan beyond 170 shows the patrol is moving before it is stopped with 0.
		wait_until(() -> camera.pan > 170);
		cam.ptz_control(IPCam.PTZ_CMD.P_PATROL, 0);
		wait_until(() -> camera.patrol.isEmpty());

		ArrayList<IPCam.TRACK_NODE> nodes = new ArrayList<IPCam.TRACK_NODE>();
		for (int pos : new int[] { 1010, 9020 }) {
			IPCam.TRACK_NODE node = new IPCam.TRACK_NODE();
			node.pos = pos;
			node.ms = 300;
			nodes.add(node);
		}
		cam.set_track(nodes, (c, e) -> results.add(e));
		assertEquals(IPCam.ERROR.NO_ERROR, result());
		cam.ptz_control(IPCam.PTZ_CMD.TRACK_PATROL, 1);
		// The track has run once the camera reaches its last node, 9020, and only then is it
		// stopped.
		wait_until(() -> camera.pos() == 9020);
		cam.ptz_control(IPCam.PTZ_CMD.STOP, 0);

		cam.set_boot_preset((c, e) -> results.add(e));
		assertEquals(IPCam.ERROR.NO_ERROR, result());
		// set_boot_preset stores the current position, and clear_boot_preset leaves -1.
		assertEquals(camera.pos(), camera.boot_preset);
		cam.clear_boot_preset((c, e) -> results.add(e));
		assertEquals(IPCam.ERROR.NO_ERROR, result());
		assertEquals(-1, camera.boot_preset);
	}

	@Test
	public void sensor_and_rf_switches_are_read_and_set() {
		cam.sensor_control(IPCam.SENSOR_CMD.FLIP, 3);
		cam.sensor_control(IPCam.SENSOR_CMD.POWER_FREQUENCY, 2);
		wait_until(() -> camera.flip == 3 && camera.power_frequency == 2);
		cam.get_sensor_params((c, e, params) -> results.add(params.flip * 10 + params.power_frequency));
		// The callback folds both values into one number: flip 3 and frequency 2 give 3 * 10 + 2 =
		// 32.
		assertEquals(32, result());

		cam.get_rf_switch_devices((c, e, list) -> results.add(list));
		List<?> list = (List<?>) result();
		assertEquals(2, list.size());
		IPCam.get_rf_switch_devices_listener.rf_switch_device_info lamp = (IPCam.get_rf_switch_devices_listener.rf_switch_device_info) list.get(0);
		assertEquals("Lamp", lamp.name);
		assertEquals(0, lamp.switch_status);
		cam.switch_rf_device(lamp.addr, 1, (c, e) -> results.add(e));
		assertEquals(IPCam.ERROR.NO_ERROR, result());
		assertEquals("1", camera.rf_switches.get(lamp.addr)[1]);
		cam.switch_rf_device("9999", 1, (c, e) -> results.add(e));
		// An address the camera does not have is rejected with BAD_PARAM.
		assertEquals(IPCam.ERROR.BAD_PARAM, result());
	}

	@Test
	public void an_alarm_reaches_the_listener_and_the_cloud() throws Exception {
		List<String> cloud = cloud();
		camera.raise_alarm(IPCam.ALARM.RF_PIR.ordinal(), "Hall");
		wait_until(() -> events.has("alarm"));
		// The IPCam alarm state is read only after the listener has been told, because the update
		// arrives asynchronously.
		assertEquals(IPCam.ALARM.RF_PIR, cam.alarm());
		cam.get_alarm_name((c, e, name) -> results.add(name));
		assertEquals("Hall", result());
		// The recorded cloud request shows that the camera itself reports the alarm, with its id
		// and type.
		wait_until(() -> cloud.contains("/admin/alarm?id=" + camera.id + "&type=6"));
		camera.clear_alarm();
		wait_until(() -> cam.alarm() == IPCam.ALARM.NONE);
	}

	@Test
	public void tf_wifi_and_upgrade_follow_the_camera() {
		camera.set_tf(IPCam.TF_STATUS.FULL.ordinal(), 0, 16384);
		camera.wifi_power = 30;
		camera.can_upgrade = true;
		// All four events are awaited before any getter is read, because each value arrives in its
		// own update.
		wait_until(() -> events.has("tf") && events.has("disk_size") && events.has("wifi") && events.has("upgrade"));
		assertEquals(IPCam.TF_STATUS.FULL, cam.tf_status());
		assertEquals(0, cam.tf_free());
		assertEquals(16384, cam.get_disk_size());
		assertEquals(30, cam.wifi_power());
		assertTrue(cam.can_upgrade());
	}

	@Test
	public void password_reset_and_parameters() throws Exception {
		cam.reset_pwd("newpass123", (c, e) -> results.add(e));
		assertEquals(IPCam.ERROR.NO_ERROR, result());
		assertEquals("newpass123", camera.pwd());
		// The new password must reach both the camera and the IPCam's own copy.
		assertEquals("newpass123", cam.pwd());

		cam.set_params("alarm_motion=0&wifi_ssid=Neighbour&wifi_key=k12345678&wifi_auth=2", (c, e) -> results.add(e));
		assertEquals(IPCam.ERROR.NO_ERROR, result());
		// The camera's wifi_power is expected to read 25 once the wifi parameters have been set.
		assertEquals(25, camera.wifi_power);
		cam.get_params((c, e, params) -> results.add(params));
		JSONObject params = (JSONObject) result();
		assertEquals("0", params.getString("alarm_motion"));
		assertEquals("Neighbour", params.getString("wifi_ssid"));

		cam.get_wifi_list((c, e, aps) -> results.add(aps));
		Wifi.AP ap = (Wifi.AP) ((List<?>) result()).get(0);
		assertEquals("HomeNet", ap.ssid);
		assertEquals(IPCam.WIFI_AUTH.WPA2_PSK, ap.auth);

		cam.get_records((c, e, records) -> results.add(records));
		assertEquals(3, ((List<?>) result()).size());
	}

	@Test
	public void unregister_and_relogin_are_passed_to_the_cloud() throws Exception {
		cam.unregister_from_obnolor((c, e) -> results.add(e));
		// Until cloud() sets a base, the camera has none (@After clears it), so the request fails
		// with SVR_ERROR.
		assertEquals(IPCam.ERROR.SVR_ERROR, result());
		List<String> cloud = cloud();
		cam.unregister_from_obnolor((c, e) -> results.add(e));
		assertEquals(IPCam.ERROR.NO_ERROR, result());
		cam.relogin_to_obnolor((c, e) -> results.add(e));
		assertEquals(IPCam.ERROR.NO_ERROR, result());
		// Only the two calls made after cloud() reach the server, in the order they were sent.
		assertEquals("[/admin/unregister?id=" + camera.id + ", /admin/relogin?id=" + camera.id + "]", cloud.toString());
	}

	/** A cloud that notes what the camera stand-in tells it. */
	private List<String> cloud() throws Exception {
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system choose a free port, which is then read back for the base URL.
		HttpServer server = cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			seen.add(ex.getRequestURI().toString());
			// Each request gets an empty 200 reply, and length -1 means no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		TestCameras.stand_in().set_cloud_base("http://127.0.0.1:" + server.getAddress().getPort());
		return seen;
	}
}
