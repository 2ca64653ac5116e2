/*
 * Tests camera sharing from ShareActivity. setUp signs in an account that has one camera on the
 * CloudStandIn and in IPCamMgr, links the two by the cloud's object id and builds ShareActivity
 * for that camera. Each test presses a button, builds the activity that was recorded as started,
 * and checks that screen against the cloud, looking share ids up again through WebService. The
 * share id text also shows whether the cloud has answered: it stays empty when the request fails.
 */
package com.sylania;

import static com.sylania.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obnolor.TestEnv;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.stubs.CloudStandIn;
import com.obnolor.webservice.WebService;
import com.obnolor.webservice.WebService.ERROR;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing a camera, each job started from ShareActivity as the camera list starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	private static final String CAM_ID = "RCAM-600001-SHARE";

	private final CloudStandIn cloud = TestEnv.cloud();
	private final Context app = RuntimeEnvironment.getApplication();
	private String obj_id;
	private ShareActivity share;

	@Before
	public void setUp() {
		TestEnv.reset();
		cloud.add_user("kim", "pw-kim", true);
		// add_camera returns the cloud's own id for the camera; open_share_screen checks that the
		// share intent carries it.
		obj_id = cloud.add_camera("kim", CAM_ID, "Porch", "");
		TestEnv.login("kim", "pw-kim");
		// Links the local camera to that cloud id.
		IPCamMgr.add_camera("Porch", CAM_ID, "admin", "", false).id_4_obnolor = obj_id;
		Intent i = new Intent(app, ShareActivity.class).putExtra("ipcam_id", CAM_ID);
		share = Robolectric.buildActivity(ShareActivity.class, i).setup().get();
	}

	@After
	public void tearDown() {
		IPCamMgr.deinit();
		TestEnv.reset();
	}

	/** Presses share and starts the share screen it opens. */
	private MyShareQrcodeActivity open_share_screen() {
		share.findViewById(R.id.share_camera).performClick();
		// Robolectric only records the start, so the intent is taken from the shadow and built by
		// hand.
		Intent i = shadowOf(share).getNextStartedActivity();
		assertEquals(MyShareQrcodeActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(obj_id, i.getStringExtra("ipcam_obnolor_id"));
		return Robolectric.buildActivity(MyShareQrcodeActivity.class, i).setup().get();
	}

	private MyShareQrcodeActivity shared_screen() {
		MyShareQrcodeActivity screen = open_share_screen();
		// The id text fills only when the cloud's answer arrives.
		TestEnv.wait_until(() -> text(screen, R.id.share_id_text).length() > 0);
		return screen;
	}

	private String clip() {
		CharSequence text = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
		// Null while nothing has been copied.
		return text == null ? null : text.toString();
	}

	private String share_id_on_cloud(String share_id) {
		// Filled by the callback: slot 1 takes the id, slot 0 the error. The id is written first,
		// so a non-null error means both slots are set.
		final Object[] got = new Object[2];
		WebService.get_collection_camera(share_id, (error, id, ssl) -> { got[1] = id; got[0] = error; });
		TestEnv.wait_until(() -> got[0] != null);
		// Any error, such as an unknown share id, gives null.
		return got[0] == ERROR.NO_ERROR ? (String) got[1] : null;
	}

	@Test
	public void share_shows_id_url_and_qr_code() throws Exception {
		MyShareQrcodeActivity screen = shared_screen();
		String share_id = text(screen, R.id.share_id_text);
		// The shown id resolves on the cloud to the shared camera's id.
		assertEquals(CAM_ID, share_id_on_cloud(share_id));
		assertTrue(text(screen, R.id.share_url_text).startsWith(cloud.base_url()));
		assertTrue(text(screen, R.id.share_url_text).contains(share_id));

		Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.share_qrcode)).getDrawable()).getBitmap();
		int w = qr.getWidth(), h = qr.getHeight();
		int[] pixels = new int[w * h];
		qr.getPixels(pixels, 0, w, 0, 0, w, h);
		// Turns the image's pixels back into a luminance source and decodes them, so the test
		// checks what the QR code says, not how it looks.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		assertEquals(share_id, new QRCodeReader().decode(image).getText());
	}

	@Test
	public void copy_id_and_url() {
		MyShareQrcodeActivity screen = shared_screen();
		screen.findViewById(R.id.share_id_copy).performClick();
		assertEquals(text(screen, R.id.share_id_text), clip());
		assertEquals(app.getString(R.string.share_copy_success), ShadowToast.getTextOfLatestToast());
		// Cleared so the second check sees the second copy's toast and not the first one's.
		ShadowToast.reset();
		screen.findViewById(R.id.share_url_copy).performClick();
		assertEquals(text(screen, R.id.share_url_text), clip());
		assertEquals(app.getString(R.string.share_copy_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void share_to_a_friend_opens_the_chooser() {
		MyShareQrcodeActivity screen = shared_screen();
		screen.findViewById(R.id.share_to_friend).performClick();
		Intent i = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShareObjectSelectActivity.class.getName(), i.getComponent().getClassName());

		ShareObjectSelectActivity select = Robolectric.buildActivity(ShareObjectSelectActivity.class, i).setup().get();
		// The select screen starts the chooser by itself when created and then finishes, with no
		// tap.
		Intent chooser = shadowOf(select).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.contains(text(screen, R.id.share_id_text)));
		assertTrue(body.contains(text(screen, R.id.share_url_text)));
		assertTrue(select.isFinishing());
	}

	@Test
	public void server_error_says_so_and_buttons_do_nothing() {
		// Set before the screen opens, so its first request already fails.
		cloud.fail(true);
		MyShareQrcodeActivity screen = open_share_screen();
		TestEnv.wait_until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.share_info_download_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(screen, R.id.share_id_text));

		// no result yet: nothing is copied or sent
		ShadowToast.reset();
		// With no share loaded, none of the three buttons copies, toasts or starts anything; the
		// reset above makes any new toast visible.
		screen.findViewById(R.id.share_id_copy).performClick();
		screen.findViewById(R.id.share_url_copy).performClick();
		screen.findViewById(R.id.share_to_friend).performClick();
		assertNull(clip());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void stop_sharing() {
		String share_id = text(shared_screen(), R.id.share_id_text);
		ShadowToast.reset();
		// Stop is pressed on ShareActivity itself, not on the share screen.
		share.findViewById(R.id.share_stop).performClick();
		TestEnv.wait_until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.share_stop_success), ShadowToast.getTextOfLatestToast());
		// After stopping, the old share id no longer resolves on the cloud.
		assertNull(share_id_on_cloud(share_id));
	}
}
