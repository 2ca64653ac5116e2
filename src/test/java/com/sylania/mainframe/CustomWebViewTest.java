package com.sylania.mainframe;

import static com.obnolor.TestEnv.wait_until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.obnolor.TestCameras;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.stubs.CameraStandIn;
import com.sylania.R;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private CameraStandIn.Camera camera;
	private WebView web;

	@Before
	public void init() throws Exception {
		camera = TestCameras.new_camera("pw&12345");
		IPCamMgr.init(app);
		IPCam cam = IPCamMgr.add_camera(camera.alias, camera.id, "admin", "pw&12345", false);
		// found on the LAN (as discovery would, whose UDP port a parallel test run may hold)
		cam.update_lan_status(true, camera.ip, camera.port, false);
		wait_until(() -> cam.status() == IPCam.CONN_STATUS.CONNECTED);
	}

	@After
	public void deinit() {
		IPCamMgr.deinit();
	}

	private CustomWebView open(String type) {
		Intent intent = new Intent(app, CustomWebView.class).putExtra("type", type).putExtra("ipcam_id", camera.id);
		CustomWebView activity = Robolectric.buildActivity(CustomWebView.class, intent).setup().get();
		web = (WebView) activity.findViewById(R.id.my_web_view);
		wait_until(() -> shadowOf(web).getLastLoadedUrl() != null);
		return activity;
	}

	/** Hands a link to the page's WebViewClient as a click would, and waits for what CustomWebView loads next. */
	private String follow(String link) {
		web.loadUrl("about:blank");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		wait_until(() -> !shadowOf(web).getLastLoadedUrl().equals("about:blank"));
		return shadowOf(web).getLastLoadedUrl();
	}

	private String cgi(String cmd, String pwd) {
		return "http://" + camera.ip + ":" + camera.port + "/cgi?cmd=" + cmd + "&user=admin&pwd=" + pwd;
	}

	@Test
	public void each_page_opens_with_the_cameras_query() throws Exception {
		String query = "host=" + camera.ip + "&port=" + camera.port + "&user=admin&pwd=pw%2612345&ssl=0&sys=0&lng=en";
		String[][] pages = { { "alarming", "alarming" }, { "ptz", "ptz" }, { "record", "record" }, { "ip", "ip" },
				{ "outswitch", "outswitch" }, { "wifi_set", "wifi" } };
		for (String[] page : pages) {
			CustomWebView activity = open(page[0]);
			assertEquals("file:///android_asset/app/" + page[1] + ".html?" + query, shadowOf(web).getLastLoadedUrl());
			assertEquals(query, activity.getQueryString());
			app.getAssets().open("app/" + page[1] + ".html").close();
			activity.exitWeb();
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void a_getjson_link_is_fetched_from_the_camera_and_answered() throws Exception {
		open("alarming");
		String answer = follow(cgi("set_params", "pw%2612345") + "&alarm_sound=1&getjson=SAVEP");
		assertTrue(answer, answer.startsWith("javascript:get_resultsbyjava('1','SAVEP','"));
		assertEquals("1", camera.params.get("alarm_sound"));

		answer = follow(cgi("get_params", "pw%2612345") + "&getjson=LOADP");
		String prefix = "javascript:get_resultsbyjava('1','LOADP','";
		assertTrue(answer, answer.startsWith(prefix) && answer.endsWith("')"));
		JSONObject params = new JSONObject(URLDecoder.decode(answer.substring(prefix.length(), answer.length() - 2), "UTF-8"));
		assertEquals("1", params.getString("alarm_sound"));
		assertEquals(camera.alias, params.getString("alias"));
	}

	@Test
	public void a_failing_getjson_link_is_answered_with_0() {
		open("record");
		assertEquals("javascript:get_resultsbyjava('0','LOADP','null')", follow(cgi("get_params", "wrong") + "&getjson=LOADP"));
	}
}
