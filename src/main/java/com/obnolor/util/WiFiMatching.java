/*
 * Runs one static run at a time. start opens a broadcast socket, and a worker thread sends one
 * round of packets, waits ANSWER_WAIT_MS for an answer, and repeats until an answer arrives or the
 * run is no longer current. start, stop and the success path share m_run and m_socket. start and
 * stop are synchronized, and m_run is volatile so the worker sees a bump at once. The answer is
 * handed to the main thread, where the listener hears it only if the run is still current.
 */
package com.obnolor.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Smart link: tells the cameras on the LAN the Wi-Fi ssid and key by the LENGTHS of UDP packets
 * sent to the broadcast address (system property obnolor.lan) on PORT, round after round until
 * stopped. The values [ssid length][key length][ssid][key][sum of the bytes before it & 0xFF]
 * go one a packet: value v at index i is a packet of 64 + 256 * i + v bytes. A camera that
 * decoded them answers the sender with the text "smartlink_ok:CAMERA_ID".
 */
public class WiFiMatching {

	public static interface wifi_matching_listener {
		public void on_wifi_matching_succeed(String camera_id);
	}

	public static final int PORT = 18266;
	private static final int PACKET_GAP_MS = 5;
	private static final int ANSWER_WAIT_MS = 300;

	/** Bumped by every start and stop: a run acts only while it is the current one. */
	private static volatile int m_run = 0;
	private static DatagramSocket m_socket = null;

	/** Starts sending; a run in progress is stopped first. The listener hears on the main thread. */
	public static synchronized void start(String ssid, String key, final wifi_matching_listener listener) {
		stop();
		final int run = m_run;
		final int[] values = values(ssid, key);
		final DatagramSocket socket;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			// This also bounds each receive, so a silent LAN costs only 300 ms before the next
			// round.
			socket.setSoTimeout(ANSWER_WAIT_MS);
		} catch (Exception e) {
			// A socket that cannot be opened ends the run with no listener call.
			return;
		}
		m_socket = socket;
		new Thread(new Runnable() {
			public void run() {
				try {
					// A literal address needs no name lookup. The all-ones broadcast is used
					// unless the property is set.
					InetAddress lan = InetAddress.getByName(System.getProperty("obnolor.lan", "255.255.255.255"));
					// Only packet lengths carry data, so the zero-filled buffer just has to fit
					// the largest packet. Index i with value v never exceeds 64 + 256 * i + 255,
					// which is below 64 + 256 * values.length.
					byte[] buf = new byte[64 + 256 * values.length];
					byte[] answer = new byte[256];
					while (run == m_run) {
						for (int i = 0; i < values.length && run == m_run; i++) {
							// Example: values 2, 1 and 97 at indexes 0, 1 and 2 go out as packets
							// of 66, 321 and 673 bytes.
							socket.send(new DatagramPacket(buf, 64 + 256 * i + values[i], lan, PORT));
							Thread.sleep(PACKET_GAP_MS);
						}
						try {
							DatagramPacket packet = new DatagramPacket(answer, answer.length);
							socket.receive(packet);
							String text = new String(answer, 0, packet.getLength(), "US-ASCII");
							// Any other reply is ignored, and the next round starts right away.
							if (text.startsWith("smartlink_ok:")) {
								succeed(run, text.substring("smartlink_ok:".length()), listener);
								return;
							}
						} catch (SocketTimeoutException e) {
						}
					}
				} catch (Exception e) {
					// closed by stop
				} finally {
					// The socket is closed on every ending; closing a socket that stop has already
					// closed has no effect.
					socket.close();
				}
			}
		}).start();
	}

	public static synchronized void stop() {
		m_run++;
		if (m_socket != null) {
			m_socket.close();
			m_socket = null;
		}
	}

	private static void succeed(final int run, final String camera_id, final wifi_matching_listener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (run == m_run) {
					// m_run is bumped before the listener hears, so the worker and any other post
					// of this run act no more.
					stop();
					listener.on_wifi_matching_succeed(camera_id);
				}
			}
		});
	}

	private static int[] values(String ssid, String key) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			byte[] s = ssid.getBytes("UTF-8");
			byte[] k = key.getBytes("UTF-8");
			// Both lengths come first here, unlike the sound wave frame, and write(int) keeps only
			// the low 8 bits of each length.
			data.write(s.length);
			data.write(k.length);
			data.write(s);
			data.write(k);
		} catch (Exception e) {
		}
		byte[] bytes = data.toByteArray();
		int[] values = new int[bytes.length + 1];
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			values[i] = bytes[i] & 0xFF;
			sum += values[i];
		}
		// Example: ssid "ab" and key "x" give 2, 1, 97, 98, 120 and then 318 & 0xFF = 62.
		values[bytes.length] = sum & 0xFF;
		return values;
	}
}
