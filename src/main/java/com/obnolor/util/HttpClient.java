/*
 * Fetches a URL with HttpURLConnection after rewriting its host through map_host, and returns the
 * whole body as bytes or as parsed JSON. A non-200 status, an I/O error or bad JSON all give null,
 * so callers cannot tell these failures apart.
 */
package com.obnolor.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Blocking HTTP GETs for the cloud, the upgrade server and the cameras; null on any failure.
 * The system property obnolor.hosts ("host=base,host=base") sends a named host's requests to
 * another base address.
 */
public class HttpClient {

	private static final int DEFAULT_TIMEOUT_MS = 20000;

	public static JSONObject get_json(String url) {
		return get_json(url, DEFAULT_TIMEOUT_MS);
	}

	public static JSONObject get_json(String url, int timeout_ms) {
		byte[] data = get_binary(url, timeout_ms);
		if (data == null) {
			return null;
		}
		try {
			return new JSONObject(new String(data, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] get_binary(String url, int timeout_ms) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(map_host(url)).openConnection();
			// The same limit applies to connecting and to each read, so a slow body can take
			// longer than timeout_ms in total.
			conn.setConnectTimeout(timeout_ms);
			conn.setReadTimeout(timeout_ms);
			// Only a 200 counts as success; 204 or 206 also return null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			// The connection is always disconnected, on success and on failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	static String map_host(String url) {
		String hosts = System.getProperty("obnolor.hosts", "");
		int start = url.indexOf("://");
		if (hosts.isEmpty() || start < 0) {
			return url;
		}
		int end = url.indexOf('/', start + 3);
		if (end < 0) {
			end = url.length();
		}
		String host = url.substring(start + 3, end);
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		for (String pair : hosts.split(",")) {
			int eq = pair.indexOf('=');
			// eq > 0 skips pairs with an empty host. The first pair whose trimmed host exactly
			// equals the URL host wins.
			if (eq > 0 && pair.substring(0, eq).trim().equals(host)) {
				return pair.substring(eq + 1).trim() + url.substring(end);
			}
		}
		return url;
	}
}
