package com.obnolor.ipcam;

import static com.obnolor.TestEnv.wait_until;
import static org.junit.Assert.assertEquals;

import com.obnolor.TestCameras;
import com.obnolor.stubs.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IPCamConnectTest {

	@Test
	public void connects_with_the_right_password() {
		// The listener is added only after connect returns, so events.has("status") at the end can
		// only be set by the status change that stop_connect causes.
		TestCameras.Events events = new TestCameras.Events();
		IPCam cam = TestCameras.connect(TestCameras.CAM_ID, TestCameras.CAM_PWD);
		cam.add_listener(events);
		assertEquals(IPCam.CONN_STATUS.CONNECTED, cam.status());
		assertEquals(TestCameras.camera(TestCameras.CAM_ID).ip, cam.ip());
		assertEquals(IPCam.TF_STATUS.READY, cam.tf_status());
		assertEquals("3.1.0.30", cam.fw_version());
		cam.stop_connect();
		wait_until(() -> events.has("status"));
		assertEquals(IPCam.CONN_STATUS.IDLE, cam.status());
	}

	@Test
	public void a_new_camera_takes_the_empty_password() {
		IPCam cam = TestCameras.connect(TestCameras.NEW_CAM_ID, "");
		assertEquals(IPCam.CONN_STATUS.CONNECTED, cam.status());
		cam.stop_connect();
	}

	@Test
	public void wrong_passwords_count_down_then_lock_out() {
		CameraStandIn.Camera camera = TestCameras.new_camera("secret99");
		IPCam cam = TestCameras.connect(camera.id, "wrong");
		assertEquals(IPCam.CONN_STATUS.IDLE, cam.status());
		assertEquals(IPCam.ERROR.BAD_AUTH, cam.error());
		// The first wrong try has already used one of the MAX_TRIES attempts, and no delay is
		// imposed while tries remain.
		assertEquals(CameraStandIn.MAX_TRIES - 1, cam.times_of_retry_auth());
		assertEquals(0, cam.delay_of_retry_auth());
		// Starting at 2 makes MAX_TRIES - 1 more attempts, which uses up every try; with MAX_TRIES
		// of 5 the loop runs four times.
		for (int i = 2; i <= CameraStandIn.MAX_TRIES; ++i) {
			cam.start_connect(false, 0);
			// start_connect returns before the attempt finishes, so each round waits for IDLE
			// before starting the next one.
			wait_until(() -> cam.status() == IPCam.CONN_STATUS.IDLE);
		}
		assertEquals(0, cam.times_of_retry_auth());
		assertEquals(CameraStandIn.LOCK_SECONDS, cam.delay_of_retry_auth());
		// locked out: the right password is refused too
		cam.set_pwd("secret99");
		cam.start_connect(false, 0);
		wait_until(() -> cam.status() == IPCam.CONN_STATUS.IDLE);
		assertEquals(IPCam.ERROR.BAD_AUTH, cam.error());
		assertEquals(0, cam.times_of_retry_auth());
	}

	@Test
	public void a_camera_that_is_gone_ends_idle_with_network_error() {
		IPCam cam = new IPCam();
		cam.set_id("RCAM-999998-GONEA");
		cam.update_lan_status(true, "127.0.0.1", 9, false);
		// the delay holds it CONNECTING: a refused connection would end it before the second call
		assertEquals(IPCam.ERROR.NO_ERROR, cam.start_connect(false, 300));
		// The first call is still CONNECTING, so a second start_connect is turned away with
		// BAD_STATUS instead of starting another attempt.
		assertEquals(IPCam.ERROR.BAD_STATUS, cam.start_connect(false, 0));
		wait_until(() -> cam.status() == IPCam.CONN_STATUS.IDLE);
		assertEquals(IPCam.ERROR.NETWORK_ERROR, cam.error());
	}
}
