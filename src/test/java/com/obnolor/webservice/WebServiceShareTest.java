package com.obnolor.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnolor.TestEnv;
import com.obnolor.stubs.CloudStandIn;
import com.obnolor.util.HttpClient;
import com.obnolor.webservice.WebService.ERROR;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceShareTest {

	private final CloudStandIn cloud = TestEnv.cloud();
	/**
	 * Three slots cover the callbacks here that pass up to three values.
	 */
	private final Object[] got = new Object[3];
	private String obj_id;

	@Before
	public void setUp() {
		TestEnv.reset();
		cloud.add_user("ivy", "pw-ivy", true);
		cloud.add_user("jon", "pw-jon", true);
		obj_id = cloud.add_camera("ivy", "RCAM-500001-IIIII", "Garden", "");
	}

	@After
	public void tearDown() {
		TestEnv.reset();
	}

	private String share() {
		// Only the error and the share id are kept; the url and qrcode are not checked.
		WebService.share_camera(obj_id, (error, share_id, url, qrcode) -> { got[0] = error; got[1] = share_id; });
		Object[] r = TestEnv.results(got);
		assertEquals(ERROR.NO_ERROR, r[0]);
		return (String) r[1];
	}

	@Test
	public void share_check_info_and_stop() {
		TestEnv.login("ivy", "pw-ivy");
		String share_id = share();
		assertEquals(share_id, share());	// shared already: the same id

		WebService.get_collection_camera(share_id, (error, id, ssl) -> { got[0] = error; got[1] = id; });
		assertEquals("RCAM-500001-IIIII", TestEnv.results(got)[1]);
		WebService.get_collection(share_id, (error, alias, cover) -> { got[0] = error; got[1] = alias; got[2] = cover; });
		Object[] r = TestEnv.results(got);
		assertEquals("Garden", r[1]);
		// The cover URL handed back can actually be downloaded.
		assertNotNull(HttpClient.get_binary((String) r[2], 5000));

		WebService.disshare_camera(obj_id, error -> got[0] = error);
		assertEquals(ERROR.NO_ERROR, TestEnv.results(got)[0]);
		WebService.get_collection_camera(share_id, (error, id, ssl) -> got[0] = error);
		// After disshare_camera the old share id is no longer valid.
		assertEquals(ERROR.INVALID_SHARE_ID, TestEnv.results(got)[0]);
	}

	@Test
	public void add_and_remove_collection() {
		TestEnv.login("ivy", "pw-ivy");
		String share_id = share();
		// The reset logs ivy out, so the collection is added by jon, who does not own the camera.
		TestEnv.reset();
		TestEnv.login("jon", "pw-jon");

		WebService.add_collection("NoSuchShare", (error, alias, cover) -> got[0] = error);
		assertEquals(ERROR.INVALID_SHARE_ID, TestEnv.results(got)[0]);
		WebService.add_collection(share_id, (error, alias, cover) -> { got[0] = error; got[1] = alias; });
		Object[] r = TestEnv.results(got);
		assertEquals(ERROR.NO_ERROR, r[0]);
		assertEquals("Garden", r[1]);
		WebService.add_collection(share_id, (error, alias, cover) -> got[0] = error);
		// Adding the same share id a second time gives SHARE_ID_EXISTS.
		assertEquals(ERROR.SHARE_ID_EXISTS, TestEnv.results(got)[0]);

		TestEnv.reset();
		TestEnv.login("jon", "pw-jon");
		assertEquals(1, WebService.collections.size());
		assertEquals(share_id, WebService.collections.get(0).collection_id);
		assertEquals("Garden", WebService.collections.get(0).alias);
		assertTrue(WebService.collections.get(0).cover_url.startsWith(cloud.base_url()));

		WebService.remove_collection(share_id, (error, id) -> got[0] = error);
		assertEquals(ERROR.NO_ERROR, TestEnv.results(got)[0]);
		TestEnv.reset();
		TestEnv.login("jon", "pw-jon");
		// The removal was saved, so a fresh login loads no collections.
		assertFalse(WebService.collections.size() > 0);
	}
}
