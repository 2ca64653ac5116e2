package com.obnolor.ipcam;

import static com.obnolor.TestEnv.wait_until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obnolor.TestCameras;
import com.obnolor.storage.ALBUM_ITEM;
import com.obnolor.storage.Storage;
import com.obnolor.stubs.CameraStandIn;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IPCamMediaTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final TestCameras.Events events = new TestCameras.Events();
	private CameraStandIn.Camera camera;
	private IPCam cam;

	@Before
	public void connect() {
		// Storage is set up before connecting because snapshots and local records are written into
		// its album folder.
		Storage.init(app);
		camera = TestCameras.new_camera("media123");
		cam = TestCameras.connect(camera.id, "media123");
		cam.add_listener(events);
	}

	@After
	public void disconnect() {
		cam.stop_connect();
	}

	@Test
	public void video_plays_into_the_view_and_stops() {
		IPCamVideoView view = new IPCamVideoView(app);
		cam.set_video_view(view);
		assertEquals(IPCam.ERROR.NO_ERROR, cam.play_video(0));
		// play_video only starts the request; PLAYING and the first frame in the view arrive
		// later.
		assertEquals(IPCam.PLAY_STATUS.REQUESTING, cam.video_status());
		wait_until(() -> cam.video_status() == IPCam.PLAY_STATUS.PLAYING && view.frame() != null);
		wait_until(() -> events.has("cover"));
		assertNotNull(cam.cover);
		wait_until(() -> cam.get_sylania_sessions() == 1 && events.has("sessions"));
		cam.stop_video();
		assertEquals(IPCam.PLAY_STATUS.STOPPED, cam.video_status());
		wait_until(() -> camera.sessions.get() == 0);

		// Playing again with a different argument after a stop checks that the camera can restart
		// video.
		assertEquals(IPCam.ERROR.NO_ERROR, cam.play_video(1));
		wait_until(() -> cam.video_status() == IPCam.PLAY_STATUS.PLAYING);
		cam.stop_video();
	}

	@Test
	public void snapshot_and_local_record_go_to_the_album() {
		// While no video is playing, both snapshot and start_local_record return null instead of a
		// path.
		assertNull(cam.snapshot());
		assertNull(cam.start_local_record());
		cam.play_video(0);
		wait_until(() -> cam.video_status() == IPCam.PLAY_STATUS.PLAYING);
		String picture = cam.snapshot();
		assertTrue(picture.endsWith(".jpg") && new File(picture).length() > 0);
		String clip = cam.start_local_record();
		// The record result comes back through the listener, and the clip must already hold bytes
		// before the recording is stopped.
		wait_until(() -> events.record_result == IPCam.ERROR.NO_ERROR && new File(clip).length() > 0);
		cam.stop_local_record();
		ArrayList<ALBUM_ITEM> album = Storage.get_local_records_list(camera.id);
		// The two album entries are the snapshot and the clip.
		assertEquals(2, album.size());
		assertEquals(new File(Storage.get_album_folder(camera.id)), new File(clip).getParentFile());
	}

	@Test
	public void audio_plays_and_speaking_reaches_the_camera() {
		assertEquals(IPCam.ERROR.NO_ERROR, cam.play_audio());
		wait_until(() -> cam.audio_status() == IPCam.PLAY_STATUS.PLAYING);
		cam.stop_audio();
		assertEquals(IPCam.PLAY_STATUS.STOPPED, cam.audio_status());
		// The count must be exactly three, so a missing or extra "audio" event during the
		// play/stop cycle fails the test.
		wait_until(() -> events.names.stream().filter(n -> n.equals("audio")).count() == 3);

		assertEquals(IPCam.ERROR.NO_ERROR, cam.start_speak());
		wait_until(() -> cam.speak_status() == IPCam.PLAY_STATUS.PLAYING && camera.speak_bytes.get() > 0);
		cam.stop_speak();
		assertEquals(IPCam.PLAY_STATUS.STOPPED, cam.speak_status());
		wait_until(() -> events.names.stream().filter(n -> n.equals("speak")).count() == 3);
	}

	@Test
	public void taps_and_swipes_reach_the_view_listener() {
		IPCamVideoView view = new IPCamVideoView(app);
		ArrayList<IPCamVideoView.IPCamVideoView_Listener.TOUCH_EVENT> touches = new ArrayList<>();
		view.set_listener(touches::add);
		// Each pair is the x, y offset from the down point at (300, 300) to the up point. No
		// movement is a click, a ±200 horizontal move with only 10 vertical is right or left, and
		// y -200 is up because screen y grows downward.
		float[][] moves = { { 0, 0 }, { 200, 10 }, { -200, 10 }, { 10, -200 }, { 10, 200 } };
		for (float[] move : moves) {
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
			// The up event comes 100 ms after the down event at the offset position, which makes
			// the gesture a quick tap or swipe.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300 + move[0], 300 + move[1], 0));
		}
		assertEquals("[CLICK, MOVE_RIGHT, MOVE_LEFT, MOVE_UP, MOVE_DOWN]", touches.toString());
	}
}
