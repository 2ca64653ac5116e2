package com.sylania.mainframe;

import static com.sylania.Screens.picture_width;
import static com.sylania.Screens.row;
import static com.sylania.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.obnolor.TestEnv;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.stubs.CloudStandIn;
import com.obnolor.storage.Storage;
import com.obnolor.webservice.WebService.get_alarm_detail_list_listener.ALARM_DETAIL;
import com.obnolor.webservice.WebService.get_alarm_image_info_list_listener.ALARM_IMAGE_INFO;
import com.sylania.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamAlarmListActivityTest {
	/**
	 * CAM1 is also added to IPCamMgr under the alias "Door", while CAM2 is only on the server; the
	 * rows therefore differ in the name they show.
	 */
	private static final String CAM1 = "CAM-200001-BBBBB", CAM2 = "CAM-200002-CCCCC";
	/**
	 * Id of the second alarm added on CAM1, used to find its thumbnail file in the alarm folder.
	 */
	private String m_aid;

	@Before
	public void setUp() {
		TestEnv.reset();
		Storage.init(RuntimeEnvironment.getApplication());
		CloudStandIn cloud = TestEnv.cloud();
		String user = "alarms" + System.nanoTime();
		cloud.add_user(user, "secret", true);
		cloud.add_camera(user, CAM1, "Door", "");
		cloud.add_camera(user, CAM2, "Yard", "");
		cloud.add_alarm(CAM1, 2);
		m_aid = cloud.add_alarm(CAM1, 1);
		cloud.add_alarm(CAM2, 3);
		TestEnv.login(user, "secret");
		// a camera the app holds shows its alias, another its id
		IPCamMgr.add_camera("Door", CAM1, "admin", "", false);
	}

	/**
	 * Removes the cameras from IPCamMgr and resets TestEnv, so the next setUp does not find CAM1
	 * already held.
	 */
	@After
	public void tearDown() {
		IPCamMgr.delete_all_cameras();
		TestEnv.reset();
	}

	@Test
	public void cameras_alarms_and_pictures() {
		CamAlarmListActivity activity = Robolectric.buildActivity(CamAlarmListActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.alarm_list);
		// One row per camera once the server reply has been applied; asserting before this would
		// see an empty list.
		TestEnv.wait_until(() -> list.getAdapter().getCount() == 2);
		assertEquals("Door", text(row(list, 0), R.id.alarm_camera_name));
		assertEquals(CAM2, text(row(list, 1), R.id.alarm_camera_name));
		// The count reads unread alarms, then total alarms, for that camera.
		assertEquals("2 unread / 2", text(row(list, 0), R.id.alarm_camera_count));
		assertEquals("1 unread / 1", text(row(list, 1), R.id.alarm_camera_count));

		// a camera: its alarms, newest first, with thumbnails kept in the alarm folder
		list.performItemClick(null, 0, 0);
		// Both the camera level and the alarm level have two rows here, so the item type is what
		// shows the list has switched levels.
		TestEnv.wait_until(() -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(0) instanceof ALARM_DETAIL);
		assertEquals("Door", text(activity.findViewById(android.R.id.content), R.id.alarm_title));
		assertEquals("Motion detected", text(row(list, 0), R.id.alarm_type));
		assertEquals("Sound detected", text(row(list, 1), R.id.alarm_type));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.alarm_unread).getVisibility());
		// Thumbnails arrive later than the rows; a width of 80 on both means both images are
		// loaded, and the file check after it shows they are also stored under the alarm id with a
		// _s.jpg suffix.
		TestEnv.wait_until(() -> picture_width(row(list, 0), R.id.alarm_thumb) == 80 && picture_width(row(list, 1), R.id.alarm_thumb) == 80);
		assertTrue(new File(Storage.get_alarm_folder(), m_aid + "_s.jpg").exists());

		// an alarm: its pictures
		list.performItemClick(null, 0, 0);
		// The same list now holds the three pictures of the opened alarm, and the last one is
		// checked at full width 320.
		TestEnv.wait_until(() -> list.getAdapter().getCount() == 3 && list.getAdapter().getItem(0) instanceof ALARM_IMAGE_INFO);
		TestEnv.wait_until(() -> picture_width(row(list, 2), R.id.alarm_image) == 320);

		// back up: the alarm is read now
		activity.onBackPressed();
		// Going back marks the opened alarm as read, so its unread marker becomes INVISIBLE.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.alarm_unread).getVisibility());
		activity.onBackPressed();
		// A second Back reloads the camera level, where CAM1 now has one unread alarm out of two.
		TestEnv.wait_until(() -> list.getAdapter().getCount() == 2
				&& text(row(list, 0), R.id.alarm_camera_count).equals("1 unread / 2"));
	}

	@Test
	public void network_error_shows_net_error() {
		// The old value is kept so the finally block can put the normal host mapping back for
		// later tests.
		String hosts = System.getProperty("obnolor.hosts");
		// nothing listens on port 1
		System.setProperty("obnolor.hosts", "webservices.brand-one.example=http://127.0.0.1:1");
		try {
			CamAlarmListActivity activity = Robolectric.buildActivity(CamAlarmListActivity.class).setup().get();
			TestEnv.wait_until(() -> activity.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
			// After the failed request the list stays empty.
			assertEquals(0, ((ListView) activity.findViewById(R.id.alarm_list)).getAdapter().getCount());
		} finally {
			System.setProperty("obnolor.hosts", hosts);
		}
	}
}
