/*
 * Static helpers shared by the app: a common background executor, one replaceable toast, version
 * and locale lookups, a password strength score, a media scan request, and parsing of camera ids
 * of the form PREFIX-NNNNNN-XXXXX into the two numbers that the sound wave confirmation reports.
 */
package com.obnolor.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Tools {

	/** Runs the app's background tasks. */
	public static Executor threadpool = Executors.newCachedThreadPool();

	private static Toast m_toast = null;

	public static void showShortToast(Context context, String text) {
		show_toast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(Context context, String text) {
		show_toast(context, text, Toast.LENGTH_LONG);
	}

	/** One toast at a time: a new one replaces the one showing. */
	private static void show_toast(Context context, String text, int duration) {
		cancelToast();
		// The application context keeps the stored toast from holding on to an activity.
		m_toast = Toast.makeText(context.getApplicationContext(), text, duration);
		m_toast.show();
	}

	public static void cancelToast() {
		if (m_toast != null) {
			m_toast.cancel();
			m_toast = null;
		}
	}

	public static String GetCurrentVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Returns "" when the package info cannot be read.
			return "";
		}
	}

	/** "" on a Chinese locale, else "en". */
	public static String check_language() {
		return Locale.getDefault().getLanguage().equals("zh") ? "" : "en";
	}

	/**
	 * 0 for an empty password, else 1 (strongest) to 5 (weakest): under 8 characters is 5,
	 * otherwise one kind of character (lower, upper, digit, other) is 4 and each more kind is one
	 * stronger.
	 */
	public static int passwordStrength(String pwd) {
		if (pwd.length() == 0) {
			return 0;
		}
		if (pwd.length() < 8) {
			return 5;
		}
		boolean lower = false, upper = false, digit = false, other = false;
		// Each character counts for the first kind it matches, and letters outside ASCII count by
		// Character's case rules. Example: "abcdEF12" has three kinds, so it scores 5 - 3 = 2,
		// while "password" scores 4.
		for (char c : pwd.toCharArray()) {
			if (Character.isLowerCase(c)) {
				lower = true;
			} else if (Character.isUpperCase(c)) {
				upper = true;
			} else if (Character.isDigit(c)) {
				digit = true;
			} else {
				other = true;
			}
		}
		int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
		return 5 - kinds;
	}

	/** Tells the media scanner about a new picture or clip. */
	public static void add_media(Context context, String path) {
		if (path != null) {
			// Null mime types let the scanner go by the file's extension, and no callback is
			// wanted.
			MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
		}
	}

	/**
	 * The prefix of an id like RCAM-123456-ABCDE as a number: its letters in base 27 (A is 1).
	 * The sound wave confirmation carries this code. -1 for an id of another form.
	 */
	public static int get_name_of_camera_id(String id) {
		String[] parts = id.split("-");
		if (parts.length != 3 || !parts[0].matches("[A-Z]{1,6}")) {
			return -1;
		}
		int code = 0;
		for (char c : parts[0].toCharArray()) {
			// Worked example: RCAM is ((18 * 27 + 3) * 27 + 1) * 27 + 13 = 356521. A limit of six
			// letters keeps the code within int, since ZZZZZZ is 27^6 - 1 = 387420488.
			code = code * 27 + (c - 'A' + 1);
		}
		return code;
	}

	/** The 6-digit number of an id like RCAM-123456-ABCDE; -1 for an id of another form. */
	public static int get_serial_of_camera_id(String id) {
		String[] parts = id.split("-");
		if (parts.length != 3 || !parts[1].matches("\\d{6}")) {
			return -1;
		}
		// The part has been matched as exactly six digits, so parseInt cannot fail here. Leading
		// zeros drop: 012345 gives 12345.
		return Integer.parseInt(parts[1]);
	}
}
