/*
 * Tests LiveActivity, the live video screen, against one CameraStandIn camera per test. Each test
 * adds that camera to IPCamMgr with the same password, usually gives it the camera's LAN address,
 * and waits for it to connect and play before building the screen. Buttons are clicked and the
 * main looper is drained so the screen's posted work runs. Popups are reached through the latest
 * PopupWindow. Results are checked on the screen (drawable resource ids, texts, visibility) and in
 * the camera's recorded state: position, patrol, track, switches, flip and frequency. deinit
 * destroys the activities a test left built and shuts IPCamMgr down.
 */
package com.sylania.function;

import static com.obnolor.TestEnv.wait_until;
import static com.sylania.Screens.wait_toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnolor.TestCameras;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcam.IPCam.PLAY_STATUS;
import com.obnolor.ipcam.IPCamVideoView;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.ALBUM_ITEM;
import com.obnolor.storage.Storage;
import com.obnolor.stubs.CameraStandIn;
import com.sylania.R;
import com.sylania.ui.common.MyCheckBox;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private CameraStandIn.Camera camera;
	private IPCam cam;
	private ActivityController<LiveActivity> controller;
	private LiveActivity live;
	/**
	 * Set only by the TF record test, which clears it after destroying the screen so deinit skips
	 * it.
	 */
	private ActivityController<RecordActivity> records;

	@Before
	public void init() {
		Storage.init(app);
		// Its password matches the one open gives IPCamMgr; changing it on the camera later drops
		// the connection.
		camera = TestCameras.new_camera("live1234");
	}

	@After
	public void deinit() {
		if (records != null)
			records.pause().stop().destroy();
		if (controller != null)
			controller.pause().stop().destroy();
		IPCamMgr.deinit();
	}

	/** The live screen on this camera in IPCamMgr (not init'ed: no discovery); connect gives it the stand-in's address. */
	private void open(String id, boolean connect) {
		cam = IPCamMgr.add_camera("Test", id, "admin", "live1234", false);
		if (connect) {
			// Without this the camera has no LAN address and stays P2P_CONNECTING, which the P2P
			// test relies on.
			cam.update_lan_status(true, camera.ip, camera.port, false);
			// Waits before the screen is built, so the screen opens on a connected camera.
			wait_until(() -> cam.status() == IPCam.CONN_STATUS.CONNECTED);
		}
		controller = Robolectric.buildActivity(LiveActivity.class, new Intent(app, LiveActivity.class).putExtra("id", id)).setup();
		live = controller.get();
	}

	private void open() {
		open(camera.id, true);
		// Also waits for the video to play, the state most tests start from.
		wait_until(() -> cam.video_status() == PLAY_STATUS.PLAYING);
	}

	private View view(int id) {
		return live.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		// Drains the main looper so the icons and toasts the click posted are updated before the
		// checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private View popup() {
		PopupWindow window = shadowOf(app).getLatestPopupWindow();
		// Fails if the latest popup has already been dismissed.
		assertTrue(window.isShowing());
		return window.getContentView();
	}

	/** A touch on the video view from (x0, y0) to (x1, y1). */
	private void touch(float x0, float y0, float x1, float y1) {
		IPCamVideoView video = (IPCamVideoView) view(R.id.LiveVideoView);
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Up comes 100 ms after down, at the end point; equal start and end points make a tap.
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void video_quality_audio_and_talk() {
		open();
		IPCamVideoView video = (IPCamVideoView) view(R.id.LiveVideoView);
		// Stream 0 frames are 320 wide, so a 320 frame shows the first stream is in.
		wait_until(() -> video.frame() != null && video.frame().getWidth() == 320);
		// While playing, the play button shows the stop icon.
		assertEquals(R.drawable.play_stop, image(view(R.id.play_start)));
		// hi restarts the stream as stream 1 (640 wide), st back to stream 0
		click(R.id.play_change_screen);
		wait_until(() -> video.frame() != null && video.frame().getWidth() == 640);
		click(R.id.play_change_screen);
		wait_until(() -> video.frame() != null && video.frame().getWidth() == 320);
		click(R.id.play_start);
		// Stopping changes the status and icon at once; restarting is waited for.
		assertEquals(PLAY_STATUS.STOPPED, cam.video_status());
		assertEquals(R.drawable.play_start, image(view(R.id.play_start)));
		click(R.id.play_start);
		wait_until(() -> image(view(R.id.play_start)) == R.drawable.play_stop);

		click(R.id.play_voice);
		wait_until(() -> image(view(R.id.play_voice)) == R.drawable.play_voice_active);
		// talk while pressed: speaking, the camera's audio paused; released: the other way round
		View talk = view(R.id.linear_talk_2);
		long t = SystemClock.uptimeMillis();
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Waits until audio bytes have reached the camera, not just for the status to change.
		wait_until(() -> cam.speak_status() == PLAY_STATUS.PLAYING && camera.speak_bytes.get() > 0);
		assertEquals(PLAY_STATUS.STOPPED, cam.audio_status());
		assertEquals(R.drawable.play_talk_active, background(view(R.id.talk_2)));
		// Pressing also opens the speaking popup.
		assertTrue(popup().findViewById(R.id.speak_running) != null);
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 1, 1, 0));
		wait_until(() -> cam.audio_status() == PLAY_STATUS.PLAYING);
		assertEquals(PLAY_STATUS.STOPPED, cam.speak_status());
		assertEquals(R.drawable.play_talk, background(view(R.id.talk_2)));
		click(R.id.play_voice);
		wait_until(() -> image(view(R.id.play_voice)) == R.drawable.play_voice);
	}

	@Test
	public void snapshot_and_local_record_go_to_the_album() {
		open();
		click(R.id.linear_snapshot_2);
		wait_toast(R.string.snapshot_ok);
		// tapped again before a frame is in (the next is 2 s off): no clip
		cam.set_cache(3000);
		click(R.id.linear_record_2);
		click(R.id.linear_record_2);
		// The second tap comes before a frame arrives, so no clip is written and record_failed
		// shows.
		wait_toast(R.string.record_failed);
		cam.set_cache(-1);
		click(R.id.linear_record_2);
		wait_toast(R.string.record_started);
		TextView time = (TextView) view(R.id.record_time);
		assertEquals(View.VISIBLE, time.getVisibility());
		// The clock counts whole seconds, so one second in it reads 00:00:01.
		wait_until(() -> time.getText().toString().equals("00:00:01"));
		assertEquals(R.drawable.play_record_active, background(view(R.id.record_2)));
		click(R.id.linear_record_2);
		wait_toast(R.string.record_stopped);
		assertEquals(View.GONE, time.getVisibility());
		ArrayList<ALBUM_ITEM> album = Storage.get_local_records_list(camera.id);
		// Two items: the snapshot and the one finished clip; the failed attempt added none.
		assertEquals(2, album.size());

		// the stream stopping ends the recording
		click(R.id.linear_record_2);
		wait_toast(R.string.record_started);
		// record_stopped has already been shown once, so without this reset wait_toast would match
		// the old toast at once.
		ShadowToast.reset();
		click(R.id.play_start);
		wait_toast(R.string.record_stopped);
		assertEquals(View.GONE, time.getVisibility());
		assertEquals(R.drawable.play_record, background(view(R.id.record_2)));
		// Stopping the stream saved the clip like the button does, giving three items.
		assertEquals(3, Storage.get_local_records_list(camera.id).size());
	}

	@Test
	public void cache_in_steps_and_speed_on_a_lan_camera() {
		open();
		click(R.id.play_cahe);
		SeekBar cache = (SeekBar) popup().findViewById(R.id.play_cache_value);
		TextView label = (TextView) popup().findViewById(R.id.go_value);
		// A LAN camera's cache bar has six steps, 0 to 5.
		assertEquals(5, cache.getMax());
		cache.setProgress(3);
		// Step 3 sets a 200 ms cache, shown as "200ms".
		assertEquals(200, cam.cache());
		assertEquals("200ms", label.getText().toString());

		// The speed popup is opened only after the camera reports that speed can be set.
		wait_until(() -> cam.can_set_video_performance());
		click(R.id.play_speed);
		SeekBar speed = (SeekBar) popup().findViewById(R.id.quality_speed);
		assertEquals(2, speed.getMax());
		speed.setProgress(2);
		// Step 2 reaches the camera as video_performance "2".
		wait_until(() -> "2".equals(camera.params.get("video_performance")));
	}

	@Test
	public void p2p_camera_caches_in_seconds_and_cannot_set_speed_or_snapshot() {
		open("RCAM-299999-AWAYS", false);
		assertEquals(IPCam.CONN_STATUS.P2P_CONNECTING, cam.status());
		click(R.id.play_cahe);
		SeekBar cache = (SeekBar) popup().findViewById(R.id.play_cache_value);
		TextView label = (TextView) popup().findViewById(R.id.go_value);
		// The P2P bar has eight steps in seconds; in both checks the label is one more than the
		// step, step 2 for 3 s and step 4 for 5 s.
		assertEquals(7, cache.getMax());
		assertEquals(2, cache.getProgress());
		assertEquals("3s", label.getText().toString());
		cache.setProgress(4);
		// 5 s is stored as 5000 ms.
		assertEquals(5000, cam.cache());
		assertEquals("5s", label.getText().toString());
		click(R.id.play_speed);
		// A P2P camera refuses speed with a hint and cannot take a snapshot.
		wait_toast(R.string.speed_button_hint);
		click(R.id.linear_snapshot_2);
		wait_toast(R.string.failed_snapshot);
	}

	@Test
	public void ptz_patrols_and_presets() {
		open();
		click(R.id.play_setting);
		View settings = popup();
		settings.findViewById(R.id.ptz_setting).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.ptz_zone).getVisibility());
		View h = settings.findViewById(R.id.play_cache_h), t = settings.findViewById(R.id.play_cache_t);
		h.performClick();
		// h starts patrol "p" and highlights h; t then switches to "track" and moves the highlight
		// to t.
		wait_until(() -> camera.patrol.equals("p"));
		assertEquals(R.drawable.ptz_go_active, background(h));
		t.performClick();
		wait_until(() -> camera.patrol.equals("track"));
		assertEquals(R.drawable.ptz_go, background(h));
		assertEquals(R.drawable.ptz_go_active, background(t));
		settings.findViewById(R.id.play_cache_t_stop).performClick();
		// Stop clears the patrol and highlights the stop button.
		wait_until(() -> camera.patrol.equals(""));
		assertEquals(R.drawable.ptz_stop_active, background(settings.findViewById(R.id.play_cache_t_stop)));

		// presets: the menu replaces the bars, a tap leaves it alone
		settings.findViewById(R.id.preset_select).performClick();
		// preset_select replaces the bottom bar with the preset bar.
		assertEquals(View.VISIBLE, view(R.id.LiveBottomBarForPtzPresetPosition).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.LiveBottomBar).getVisibility());
		// A tap, which otherwise toggles the bars, leaves them hidden while the preset menu is up.
		touch(100, 100, 100, 100);
		assertEquals(View.INVISIBLE, view(R.id.LiveBottomBar).getVisibility());
		// preset_complete must store this current position as the boot preset.
		int pos = camera.pos();
		click(R.id.preset_complete);
		wait_toast(R.string.boot_preset_succeed);
		assertEquals(pos, camera.boot_preset);
		// Cleared so the next wait sees cancel's toast, not complete's.
		ShadowToast.reset();
		click(R.id.preset_cancel);
		wait_toast(R.string.boot_preset_succeed);
		// Cancel sets the boot preset to -1 with the same success toast.
		assertEquals(-1, camera.boot_preset);
		click(R.id.preset_back_home);
		assertEquals(View.GONE, view(R.id.LiveBottomBarForPtzPresetPosition).getVisibility());
	}

	@Test
	public void cruise_track_of_two_to_fifteen_nodes() {
		open();
		click(R.id.play_setting);
		popup().findViewById(R.id.track_select).performClick();
		assertEquals(View.VISIBLE, view(R.id.LiveBottomBarForPtzTrackCruise).getVisibility());
		TextView node = (TextView) view(R.id.track_cur_node);
		assertEquals("1", node.getText().toString());
		click(R.id.track_complete);
		// Completing with only the first node is refused.
		wait_toast(R.string.track_error_prompt);
		((Spinner) view(R.id.track_times_spinner)).setSelection(3);
		for (int i = 2; i <= 16; ++i) {
			// Each step stores the current position, so the pans 20 through 160 give 15 nodes
			// while the counter climbs to 16.
			camera.pan = i * 10;
			final String next = "" + i;
			click(R.id.track_next_node);
			wait_until(() -> node.getText().toString().equals(next));
		}
		click(R.id.track_next_node);
		// Stepping past that is refused with the second error.
		wait_toast(R.string.track_error_prompt2);
		click(R.id.track_complete);
		wait_toast(R.string.track_set_succeed);
		assertEquals(15, camera.track.size());
		// A node's first value packs pan * 100 + tilt; the first node holds pan 20, set before
		// stepping to node 2, so it is 2000 + tilt.
		assertEquals(20 * 100 + camera.tilt, camera.track.get(0)[0]);
		assertEquals(3000, camera.track.get(0)[1]);
		assertEquals(View.GONE, view(R.id.LiveBottomBarForPtzTrackCruise).getVisibility());
	}

	@Test
	public void sensor_and_switch_zones() {
		// Camera state set before the screen opens, for the settings popup to read back.
		camera.flip = 2;
		camera.power_frequency = 0;
		camera.rf_switches.clear();
		open();
		click(R.id.play_setting);
		View settings = popup();
		MyCheckBox mirror = (MyCheckBox) settings.findViewById(R.id.set_mirror);
		MyCheckBox inversion = (MyCheckBox) settings.findViewById(R.id.set_inversion);
		Spinner frequency = (Spinner) settings.findViewById(R.id.spinner_frequency);
		// Read back: flip 2 checks only inversion, and frequency 0 selects item 1.
		wait_until(() -> inversion.isChecked() && frequency.getSelectedItemPosition() == 1);
		assertFalse(mirror.isChecked());
		settings.findViewById(R.id.sensor_setting).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.sensor_zone).getVisibility());
		mirror.performClick();
		// Checking mirror as well sends flip 3.
		wait_until(() -> camera.flip == 3);
		frequency.setSelection(2);
		wait_until(() -> camera.power_frequency == 2);

		// no switch: a toast; with switches (asked again when the popup opens again): the list
		settings.findViewById(R.id.switch_setting).performClick();
		// With no switch on the camera, a toast shows instead of the switch zone.
		wait_toast(R.string.no_external_device);
		camera.rf_switches.put("0001", new String[] { "Lamp", "0" });
		// The camera is asked for switches when the popup opens, so after adding one the popup is
		// closed and opened again.
		shadowOf(app).getLatestPopupWindow().dismiss();
		click(R.id.play_setting);
		// The reopened popup keeps the same content view, so the old reference still finds the
		// list.
		ListView list = (ListView) settings.findViewById(R.id.switch_listView);
		wait_until(() -> list.getAdapter().getCount() == 1);
		settings.findViewById(R.id.switch_setting).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.switch_zone).getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Lamp", ((TextView) row.findViewById(R.id.switch_name)).getText().toString());
		MyCheckBox lamp = (MyCheckBox) row.findViewById(R.id.switch_status);
		assertFalse(lamp.isChecked());
		lamp.performClick();
		// The box checks at once; the camera's state follows later.
		assertTrue(lamp.isChecked());
		wait_until(() -> camera.rf_switches.get("0001")[1].equals("1"));
	}

	@Test
	public void swipes_move_the_camera_a_tap_toggles_the_bars_and_an_alarm_shows() {
		open();
		int tilt = camera.tilt, pan = camera.pan;
		touch(200, 200, 200, 100);
		// An upward swipe of 100 pixels raises tilt by 20; the leftward swipe below raises pan by
		// 20.
		wait_until(() -> camera.tilt == tilt + 20);
		touch(200, 200, 100, 200);
		wait_until(() -> camera.pan == pan + 20);
		touch(200, 200, 200, 200);
		// A tap in place hides both bars; a second tap shows them again.
		assertEquals(View.INVISIBLE, view(R.id.LiveBottomBar).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.landscape_toolbar).getVisibility());
		touch(200, 200, 200, 200);
		assertEquals(View.VISIBLE, view(R.id.LiveBottomBar).getVisibility());

		camera.raise_alarm(IPCam.ALARM.RF_EMERGENCY.ordinal(), "Front door");
		TextView banner = (TextView) view(R.id.alarm_info);
		wait_until(() -> banner.getVisibility() == View.VISIBLE
				&& banner.getText().toString().equals("(Front door)" + app.getString(R.string.emergency_alarm)));
		assertEquals(View.VISIBLE, view(R.id.play_alarm).getVisibility());
		assertTrue(banner.isSelected());
	}

	@Test
	public void tf_records_are_listed_and_played() {
		// With no TF card, the TF button only shows a hint.
		camera.set_tf(0, 0, 0);
		open();
		click(R.id.play_tf_record);
		wait_toast(R.string.tf_button_hint);
		camera.set_tf(1, 80, 8192);
		// With a card, the status must reach READY before the button is used.
		wait_until(() -> cam.tf_status() == IPCam.TF_STATUS.READY);
		click(R.id.linear_record_2);
		wait_toast(R.string.record_started);
		// Pressing TF during a recording finishes the live screen and starts RecordActivity for
		// the same camera.
		click(R.id.play_tf_record);
		TextView time = (TextView) view(R.id.record_time);
		// Kept to show that the clock does not move once the live screen is gone.
		String shown = time.getText().toString();
		assertTrue(live.isFinishing());
		Intent intent = shadowOf(live).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(camera.id, intent.getStringExtra("id"));

		records = Robolectric.buildActivity(RecordActivity.class, intent).setup();
		ListView list = (ListView) records.get().findViewById(R.id.record_list);
		// The camera lists three recordings.
		wait_until(() -> list.getAdapter().getCount() == 3);
		IPCamVideoView video = (IPCamVideoView) records.get().findViewById(R.id.record_video_view);
		shadowOf(list).performItemClick(0);
		wait_until(() -> cam.video_status() == PLAY_STATUS.PLAYING && video.frame() != null);
		records.pause();
		// Pausing the records screen stops its playback.
		assertEquals(PLAY_STATUS.STOPPED, cam.video_status());
		records.stop().destroy();
		// Cleared so deinit does not destroy it a second time.
		records = null;
		assertEquals(shown, time.getText().toString());
	}

	@Test
	public void an_unknown_camera_closes_the_screen() {
		// Only created: the screen finishes during create when the id is not in IPCamMgr.
		ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class, new Intent(app, LiveActivity.class).putExtra("id", "RCAM-000000-NONEX")).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void a_camera_connecting_as_the_screen_opens_is_not_told_disconnected() throws Exception {
		cam = IPCamMgr.add_camera("Test", camera.id, "admin", "live1234", false);
		// The polling below waits at most 500 × 20 ms, 10 s, for the connection.
		cam.update_lan_status(true, camera.ip, camera.port, false);
		// the main looper is not run, so the screen hears of the connect
		for (int i = 0; i < 500 && cam.status() != IPCam.CONN_STATUS.CONNECTED; ++i)
			Thread.sleep(20);
		controller = Robolectric.buildActivity(LiveActivity.class, new Intent(app, LiveActivity.class).putExtra("id", camera.id)).setup();
		wait_until(() -> cam.video_status() == PLAY_STATUS.PLAYING);
		// No dialog was shown: the connect the screen heard about while opening was not reported
		// as a disconnect.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void the_camera_dropping_closes_the_screen() {
		open();
		// A new password on the camera drops the connection, and the screen reports the drop in a
		// dialog.
		camera.set_pwd("changed1");
		wait_until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.live_camera_disconnected), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the button's work runs before the finishing check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(live.isFinishing());
	}
}
