package com.obnolor.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnolor.TestEnv;
import com.obnolor.stubs.CloudStandIn;
import com.obnolor.webservice.WebService.ERROR;
import com.obnolor.webservice.WebService.check_latest_version_listener;
import com.obnolor.webservice.WebService.get_alarm_detail_list_listener.ALARM_DETAIL;
import com.obnolor.webservice.WebService.get_alarm_image_info_list_listener.ALARM_IMAGE_INFO;
import com.obnolor.webservice.WebService.get_cameras_alarm_list_listener.CAMERA_ALARM_INFO;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebServiceCameraTest {

	private final CloudStandIn cloud = TestEnv.cloud();
	/**
	 * There are four slots because the version-check listener, the widest callback here, passes
	 * four values.
	 */
	private final Object[] got = new Object[4];

	@Before
	@After
	public void reset() {
		TestEnv.reset();
	}

	@Test
	public void add_update_delete_camera() {
		cloud.add_user("fay", "pw-fay", true);
		cloud.add_user("gus", "pw-gus", true);
		cloud.add_camera("gus", "RCAM-300002-GGGGG", "Gus cam", "");
		TestEnv.login("fay", "pw-fay");

		// The camera is already held by gus, so fay cannot add it.
		WebService.add_camera("Held", "RCAM-300002-GGGGG", false, 0, (error, obj_id) -> got[0] = error);
		assertEquals(ERROR.REGISTERED_BY_OTHERS, TestEnv.results(got)[0]);

		// The https flag true and the value 2 come back after a fresh login as cam.https true and
		// model "2".
		WebService.add_camera("Porch light", "RCAM-300001-FFFFF", true, 2, (error, obj_id) -> { got[0] = error; got[1] = obj_id; });
		Object[] r = TestEnv.results(got);
		assertEquals(ERROR.NO_ERROR, r[0]);
		String obj_id = (String) r[1];
		assertEquals("fay", cloud.holder("RCAM-300001-FFFFF"));

		// The change is passed as a "key=value" string, and only the password is replaced.
		WebService.update_camera(obj_id, "pwd=new-pw", error -> got[0] = error);
		assertEquals(ERROR.NO_ERROR, TestEnv.results(got)[0]);
		TestEnv.reset();
		TestEnv.login("fay", "pw-fay");
		WebService.SERVICE_CAMERA_INFO cam = WebService.cameras.get(0);
		assertEquals("Porch light", cam.alias);
		assertEquals("new-pw", cam.pwd);
		assertEquals(true, cam.https);
		assertEquals("2", cam.model);

		WebService.delete_camera(obj_id, error -> got[0] = error);
		assertEquals(ERROR.NO_ERROR, TestEnv.results(got)[0]);
		assertNull(cloud.holder("RCAM-300001-FFFFF"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void alarm_counts_list_pictures_and_bytes() {
		cloud.add_user("hal", "pw-hal", true);
		String obj_1 = cloud.add_camera("hal", "RCAM-400001-HHHHH", "Hall", "");
		cloud.add_camera("hal", "RCAM-400002-HHHHH", "Yard", "");
		// The second argument comes back as alarm_type, so the newest alarm for the Hall camera
		// has type 2.
		cloud.add_alarm("RCAM-400001-HHHHH", 1);
		cloud.add_alarm("RCAM-400001-HHHHH", 2);
		cloud.add_alarm("RCAM-400002-HHHHH", 1);
		TestEnv.login("hal", "pw-hal");

		WebService.get_cameras_alarm_list((error, list) -> { got[0] = error; got[1] = list; });
		Object[] r = TestEnv.results(got);
		ArrayList<CAMERA_ALARM_INFO> counts = (ArrayList<CAMERA_ALARM_INFO>) r[1];
		assertEquals(2, counts.size());
		// The counts follow the order the cameras were added; both alarms of the first camera
		// start unread.
		assertEquals(obj_1, counts.get(0).obj_id);
		assertEquals(2, counts.get(0).total);
		assertEquals(2, counts.get(0).unread);
		assertEquals(1, counts.get(1).total);

		WebService.get_alarm_detail_list(obj_1, (error, list) -> { got[0] = error; got[1] = list; });
		ArrayList<ALARM_DETAIL> alarms = (ArrayList<ALARM_DETAIL>) TestEnv.results(got)[1];
		assertEquals(2, alarms.size());
		assertEquals(2, alarms.get(0).alarm_type);	// newest first
		assertFalse(alarms.get(0).read);

		WebService.get_alarm_image_info_list(alarms.get(0).aid, (error, list) -> { got[0] = error; got[1] = list; });
		ArrayList<ALARM_IMAGE_INFO> pictures = (ArrayList<ALARM_IMAGE_INFO>) TestEnv.results(got)[1];
		// The picture list has exactly as many entries as image_numbers in the alarm detail.
		assertEquals(alarms.get(0).image_numbers, pictures.size());

		// "p0" is handed back to the callback as its id, next to the downloaded bytes.
		WebService.get_alarm_image("p0", pictures.get(0).url, (id, data) -> { got[0] = id; got[1] = data; });
		byte[] jpeg = (byte[]) TestEnv.results(got)[1];
		// The picture starts with the JPEG start-of-image marker 0xFF 0xD8.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		WebService.get_cameras_alarm_list((error, list) -> { got[0] = error; got[1] = list; });
		// After its details and picture were fetched, one of the Hall camera's two alarms no
		// longer counts as unread.
		assertEquals(1, ((ArrayList<CAMERA_ALARM_INFO>) TestEnv.results(got)[1]).get(0).unread);
	}

	/**
	 * Runs the app check or the firmware check against the same listener and returns its four
	 * values: error, latest version, changelog and download.
	 */
	private Object[] check(boolean apk, String version) {
		check_latest_version_listener listener = (error, latest, changelog, download) -> {
			got[0] = error; got[1] = latest; got[2] = changelog; got[3] = download; };
		if (apk) {
			WebService.check_latest_apk(version, listener);
		} else {
			WebService.check_latest_camera_fw(version, listener);
		}
		return TestEnv.results(got);
	}

	@Test
	public void latest_version_of_app_and_firmware() {
		cloud.set_latest_version(6, "2.4.0");
		cloud.set_latest_version(1, "4.2.3.30");
		Object[] r = check(true, "2.3.9");
		assertEquals(check_latest_version_listener.ERROR.LATEST_VERSION_AVAIABLE, r[0]);
		assertEquals("2.4.0", r[1]);
		assertEquals(check_latest_version_listener.ERROR.NO_LATEST_VERSION, check(true, "2.4.0")[0]);
		assertEquals("4.2.3.30", check(false, "4.2.3.29")[1]);
		assertEquals(check_latest_version_listener.ERROR.NO_LATEST_VERSION, check(false, "4.2.3.30")[0]);
		// the other brand's check is sent over https too
		WebService.set_apk_id(7);
		check(true, "2.3.9");
		// The apk id goes back to 0 straight away, so later checks do not use the other brand.
		WebService.set_apk_id(0);
		// Every request logged under the "client" tag, from both brands, must have gone to an
		// https address.
		assertTrue(ShadowLog.getLogsForTag("client").stream().allMatch(log -> log.msg.contains("--https://")));
		cloud.fail(true);
		assertEquals(check_latest_version_listener.ERROR.SVR_RETURN_ERROR, check(true, "2.3.9")[0]);
	}
}
