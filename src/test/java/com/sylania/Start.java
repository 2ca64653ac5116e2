/*
 * Runs the app once against a CloudStandIn holding the demo account and its camera, and against a
 * CameraStandIn for that camera, which is given the cloud's base URL. It launches the launcher
 * activity through Screens, draws the window into a bitmap saved as target/screen.png and prints
 * every visible text. Then it closes the activities and stops the camera server.
 */
package com.sylania;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obnolor.TestEnv;
import com.obnolor.stubs.CameraStandIn;
import com.obnolor.stubs.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README, "Start"), left out of the suite by its name: `mvn -B test -Dtest=Start`.
 * Starts the cloud stand-in (account demo with one camera) and the camera stand-in, points
 * obnolor.hosts and obnolor.lan at them, launches the launcher activity, saves its screen to
 * target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Set before the cloud, the cameras or the app are started.
		System.setProperty("obnolor.lan", "127.0.0.1");
		CloudStandIn cloud = TestEnv.cloud();
		cloud.add_user("demo", "demo1234", true);
		cloud.add_camera("demo", "RCAM-100001-ABCDE", "Living room", "admin123");
		CameraStandIn cameras = new CameraStandIn(cloud.base_url());
		cameras.add_camera("RCAM-100001-ABCDE", "Living room", "admin123");
		cameras.start();
		System.out.println("cloud stand-in at " + cloud.base_url() + " (account demo / demo1234)");
		System.out.println("obnolor.hosts=" + System.getProperty("obnolor.hosts"));

		Activity activity = Screens.launch();
		View root = activity.getWindow().getDecorView();
		// Sized from the decor view, which setup has already laid out; native graphics mode lets
		// draw produce real pixels.
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		StringBuilder texts = new StringBuilder();
		// Prints visible texts only, one per line, with empty fields' hints in brackets.
		Screens.texts(root, texts);
		System.out.println("---- " + activity.getClass().getName() + ", saved to target/screen.png ----");
		System.out.print(texts);

		Screens.close_all();
		cameras.stop();
	}
}
