/*
 * Runs the app's activities the way the system would for a user. Every ActivityController that is
 * built goes into one static list so later steps can destroy it. launch and restart begin at the
 * manifest's launcher activity. next takes the intent a screen recorded, checks its class,
 * destroys screens that have finished and builds the new screen; close_all ends the run. The other
 * methods are shared helpers: typing and reading text, logging in, building list rows, measuring
 * fetched pictures, waiting for toasts and showing a QR code to the scanner's camera preview.
 */
package com.sylania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obnolor.TestEnv;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;
import com.obnolor.webservice.WebService;
import com.sylania.jpush.MessagePush;
import com.sylania.mainframe.MainFrame;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** Runs the app as a phone would: the launcher activity, then each activity a screen starts. */
public class Screens {

	/**
	 * Oldest first; only next and close_all remove entries.
	 */
	private static final ArrayList<ActivityController<?>> m_started = new ArrayList<ActivityController<?>>();

	/** A new process: the app's flags cleared, then the manifest's launcher activity. */
	public static Activity launch() {
		// Static fields outlive a test in the same JVM, so a fresh launch clears them as a new
		// process would.
		ObnoLorApplication.g_current_user_valid = false;
		ObnoLorApplication.g_offline_mode = false;
		MessagePush.isAlarmed = false;
		return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sylania"));
	}

	/** Storage and IPCamMgr started, online, WebService logged out, this account on the cloud. */
	public static void online(String user, String pwd) {
		Storage.init(RuntimeEnvironment.getApplication());
		IPCamMgr.init(RuntimeEnvironment.getApplication());
		ObnoLorApplication.g_offline_mode = false;
		TestEnv.reset();
		TestEnv.cloud().add_user(user, pwd, true);
	}

	public static Activity restart() {
		close_all();
		// Also logs out, so the relaunch starts with no session.
		WebService.logout();
		return launch();
	}

	private static Activity start(Intent intent) {
		try {
			// Loads the activity class by the name in the intent's component; setup takes it
			// through create, start and resume.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			m_started.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the screen starts an activity of the class, and starts it. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Robolectric only records started intents, so this waits for one and peeks at it without
		// consuming it.
		TestEnv.wait_until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// as the system does, finished screens are destroyed
		for (int i = m_started.size() - 1; i >= 0; --i) {
			if (m_started.get(i).get().isFinishing()) {
				// Walks from the end so that removing entry i leaves the indices still to visit
				// unchanged.
				m_started.remove(i).pause().stop().destroy();
			}
		}
		// Built only after finished screens are gone, e.g. the login screen is destroyed before
		// MainFrame is created.
		return cls.cast(start(intent));
	}

	public static void close_all() {
		for (int i = m_started.size() - 1; i >= 0; --i) {
			// Newest first, the reverse of the start order.
			m_started.get(i).pause().stop().destroy();
		}
		m_started.clear();
	}

	/** Types name and password on the login screen, taps login and waits for the answer. */
	public static void log_in(Activity login, String name, String pwd) {
		type(login, R.id.user_name, name);
		type(login, R.id.pwd_text, pwd);
		login.findViewById(R.id.login_btn).performClick();
		// Returns once the attempt leaves LOGGING_IN, whether it succeeded or failed; the caller
		// checks which.
		TestEnv.wait_until(() -> WebService.login_status != WebService.LOGIN_STATUS.LOGGING_IN);
	}

	public static MainFrame sign_in(String name, String pwd) {
		Activity login = launch();
		log_in(login, name, pwd);
		return next(login, MainFrame.class);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Row position of a list, as its adapter makes it. */
	public static View row(ListView list, int position) {
		// Passes no view to recycle, so the adapter always builds a fresh row.
		return list.getAdapter().getView(position, null, list);
	}

	/** The width of the picture an image view shows once fetched (0 while it shows the default). */
	public static int picture_width(View row, int id) {
		// getCreatedFromResId is -1 for a bitmap made at run time; any other drawable counts as
		// not fetched and gives 0.
		ImageView image = (ImageView) row.findViewById(id);
		// a picture from the resources (the default) was not fetched
		return image.getDrawable() instanceof BitmapDrawable && shadowOf(image.getDrawable()).getCreatedFromResId() == -1
				? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
	}

	/** Waits until the latest toast shows this string. */
	public static void wait_toast(int string) {
		// A toast shown earlier with the same text satisfies this at once, which is why tests
		// reset toasts between waits.
		TestEnv.wait_until(() -> RuntimeEnvironment.getApplication().getString(string).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Shows the QR scanner's phone camera an NV21 preview frame: white, with the code of text drawn in black. */
	public static void scan(Activity capture, String text) throws Exception {
		// Reads the scanner's private camera by reflection; its preview size sets the frame
		// layout.
		Camera camera = ReflectionHelpers.getField(capture, "m_camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		// NV21 stores a full luma plane followed by interleaved chroma for a quarter of the
		// pixels, so the frame holds width * height * 3 / 2 bytes; 640 by 480 gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 0xFF);
		// The chroma bytes get the mid value, so the frame carries no colour.
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Each dark module is written into the luma plane 40 pixels right and 20 down,
					// so module (0, 0) lands at 20 * width + 40; the preview must be at least 240
					// wide and 220 high for the code to stay whole.
					frame[(y + 20) * size.width + x + 40] = 0;
				}
			}
		}
		// Delivers the frame to the preview callback the activity registered, as the camera would.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The texts a view shows, a line each (hints of empty fields in brackets). */
	public static void texts(View view, StringBuilder out) {
		// An invisible view hides its whole subtree, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// Text is used before the hint; an empty field with no hint adds no line.
			if (tv.getText().length() > 0) {
				out.append(tv.getText()).append('\n');
			} else if (tv.getHint() != null) {
				out.append('[').append(tv.getHint()).append("]\n");
			}
		}
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
