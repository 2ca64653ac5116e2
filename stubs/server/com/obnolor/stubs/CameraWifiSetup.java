/*
 * Stands in for a camera's Wi-Fi setup listener (the part of the camera's firmware that learns
 * the Wi-Fi ssid and key from the phone before the camera is on the network): it decodes smart
 * link packet lengths sent to 127.0.0.1 and answers the sender with the camera's id, and decodes
 * sound wave tones it is given (sound_heard) and then confirms by UDP with the name and serial
 * numbers of its id. The protocol is the one com.obnolor.util.WiFiMatching and
 * SoundWaveWifiSetting describe.
 */
package com.obnolor.stubs;

import com.obnolor.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

public class CameraWifiSetup {

	/** Told when the camera learned an ssid and key, by either way. */
	public static interface Listener {
		public void on_wifi_set(String ssid, String key);
	}

	public static final int SMART_LINK_PORT = 18266;
	public static final int SOUND_WAVE_CONFIRM_PORT = 18267;
	private static final int SAMPLE_RATE = 16000;
	private static final int SYMBOL_SAMPLES = 320;
	private static final int START_FREQ = 6000;

	private final String m_camera_id;
	private volatile String m_ssid = null;
	private volatile String m_key = null;
	private volatile Listener m_listener = null;
	private DatagramSocket m_socket = null;
	/** Smart link values heard so far, by index. */
	private final HashMap<Integer, Integer> m_values = new HashMap<Integer, Integer>();

	public CameraWifiSetup(String camera_id) {
		m_camera_id = camera_id;
	}

	public void set_listener(Listener listener) {
		m_listener = listener;
	}

	/** The ssid and key last learned; null before any. */
	public String ssid() {
		return m_ssid;
	}

	public String key() {
		return m_key;
	}

	/** Starts listening for smart link on 127.0.0.1:SMART_LINK_PORT. */
	public synchronized void start_smart_link() throws IOException {
		if (m_socket != null) {
			return;
		}
		final DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), SMART_LINK_PORT));
		m_socket = socket;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[65536];
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						if (smart_link_packet(packet.getLength())) {
							byte[] answer = ("smartlink_ok:" + m_camera_id).getBytes("US-ASCII");
							socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
						}
					}
				} catch (IOException e) {
					// closed by stop
				}
			}
		}, "CameraWifiSetup " + m_camera_id);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (m_socket != null) {
			m_socket.close();
			m_socket = null;
		}
	}

	/** Takes one packet length; true when it completed a valid ssid and key. */
	private boolean smart_link_packet(int length) {
		if (length < 64) {
			return false;
		}
		m_values.put((length - 64) / 256, (length - 64) % 256);
		Integer ssid_len = m_values.get(0), key_len = m_values.get(1);
		if (ssid_len == null || key_len == null) {
			return false;
		}
		int n = 2 + ssid_len + key_len;
		byte[] bytes = new byte[n];
		int sum = 0;
		for (int i = 0; i <= n; i++) {
			Integer v = m_values.get(i);
			if (v == null) {
				return false;
			}
			if (i < n) {
				bytes[i] = (byte) (int) v;
				sum += v;
			} else if (v != (sum & 0xFF)) {
				m_values.clear();
				return false;
			}
		}
		m_values.clear();
		learned(new String(bytes, 2, ssid_len, java.nio.charset.StandardCharsets.UTF_8),
				new String(bytes, 2 + ssid_len, key_len, java.nio.charset.StandardCharsets.UTF_8));
		return true;
	}

	/**
	 * The camera heard these sounds: 16-bit little-endian mono PCM at 16 kHz, as the phone played
	 * them. When they hold a valid frame, the camera learns the ssid and key and sends the
	 * confirmation "soundwave_ok:NAME:SERIAL" to obnolor.lan (default 127.0.0.1) on
	 * SOUND_WAVE_CONFIRM_PORT. Returns whether it did.
	 */
	public boolean sound_heard(byte[] pcm) throws IOException {
		int symbols = pcm.length / 2 / SYMBOL_SAMPLES;
		int[] freqs = new int[symbols];
		for (int s = 0; s < symbols; s++) {
			freqs[s] = strongest(pcm, s * SYMBOL_SAMPLES);
		}
		for (int start = 0; start + 2 < symbols; start++) {
			if (freqs[start] != START_FREQ || freqs[start + 1] != START_FREQ) {
				continue;
			}
			byte[] frame = frame(freqs, start + 2);
			if (frame != null) {
				int ssid_len = frame[0] & 0xFF;
				int key_len = frame[1 + ssid_len] & 0xFF;
				learned(new String(frame, 1, ssid_len, java.nio.charset.StandardCharsets.UTF_8),
						new String(frame, 2 + ssid_len, key_len, java.nio.charset.StandardCharsets.UTF_8));
				byte[] confirm = ("soundwave_ok:" + Tools.get_name_of_camera_id(m_camera_id) + ":"
						+ Tools.get_serial_of_camera_id(m_camera_id)).getBytes("US-ASCII");
				DatagramSocket socket = new DatagramSocket();
				try {
					InetAddress lan = InetAddress.getByName(System.getProperty("obnolor.lan", "127.0.0.1"));
					socket.send(new DatagramPacket(confirm, confirm.length, lan, SOUND_WAVE_CONFIRM_PORT));
				} finally {
					socket.close();
				}
				return true;
			}
		}
		return false;
	}

	/** The bytes [ssid length][ssid][key length][key] of a frame starting at symbol at, checked by its sum; null if none. */
	private static byte[] frame(int[] freqs, int at) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int sum = 0;
		int ssid_len = -1, key_len = -1;
		for (int i = at; i + 1 < freqs.length; i += 2) {
			int hi = nibble(freqs[i]), lo = nibble(freqs[i + 1]);
			if (hi < 0 || lo < 0) {
				return null;
			}
			int b = hi * 16 + lo;
			int count = bytes.size();
			if (ssid_len >= 0 && key_len >= 0 && count == 2 + ssid_len + key_len) {
				return b == (sum & 0xFF) ? bytes.toByteArray() : null;
			}
			if (count == 0) {
				ssid_len = b;
			} else if (count == 1 + ssid_len) {
				key_len = b;
			}
			bytes.write(b);
			sum += b;
		}
		return null;
	}

	private static int nibble(int freq) {
		int k = (freq - 1000) / 250;
		return (freq >= 1000 && k < 16 && freq == 1000 + 250 * k) ? k : -1;
	}

	/** Which of the tone frequencies (nibbles and START) is loudest in the symbol at sample from (Goertzel). */
	private static int strongest(byte[] pcm, int from) {
		int best = -1;
		double best_power = 0;
		for (int k = 0; k <= 16; k++) {
			int freq = k < 16 ? 1000 + 250 * k : START_FREQ;
			double coeff = 2 * Math.cos(2 * Math.PI * freq / SAMPLE_RATE);
			double s1 = 0, s2 = 0;
			for (int i = 0; i < SYMBOL_SAMPLES; i++) {
				int at = 2 * (from + i);
				double x = (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8));
				double s0 = x + coeff * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
			if (power > best_power) {
				best_power = power;
				best = freq;
			}
		}
		return best;
	}

	private void learned(String ssid, String key) {
		m_ssid = ssid;
		m_key = key;
		Listener listener = m_listener;
		if (listener != null) {
			listener.on_wifi_set(ssid, key);
		}
	}
}
