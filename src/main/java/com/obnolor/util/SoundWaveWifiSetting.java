/*
 * Runs one sound-wave Wi-Fi round at a time. start binds the confirmation socket on the calling
 * thread, and a worker thread plays the tones and then blocks on that socket. Every state change
 * is posted back to the main looper through change_state. m_round is the shared guard: start and
 * stop bump it, and each worker carries the value it started with. A posted change whose round is
 * no longer current is dropped, so a stopped round never reaches the listener or overwrites newer
 * state. init must come before start, because without a handler no change is delivered.
 */
package com.obnolor.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Tells a camera the Wi-Fi ssid and key by sound: the bytes are played as tones (SEND_SETTING),
 * then the camera, once on the network, confirms by UDP with the name and serial numbers of its
 * id (WAIT_CONFIRM). The round ends in IDLE with a result. Listener calls come on the main thread.
 *
 * Tones: 16-bit mono PCM at 16 kHz, 20 ms a symbol. A frame is two START symbols, then the bytes
 * [ssid length][ssid][key length][key][sum of the bytes before it & 0xFF], each as two symbols
 * (high nibble first), nibble k at 1000 + 250 * k Hz. Confirmation: the UDP text
 * "soundwave_ok:NAME:SERIAL" to port CONFIRM_PORT.
 */
public class SoundWaveWifiSetting {

	public enum SOUND_WAVE_WIFI_SETTING_STATE {
		IDLE, SEND_SETTING, WAIT_CONFIRM
	}

	public enum SOUND_WAVE_WIFI_SETTING_RESULT {
		SUCCEED, FAILED, TIMEOUT
	}

	public static interface sound_wave_wifi_setting_listener {
		public void on_sound_wave_wifi_setting_state_changed();
	}

	public static final int CONFIRM_PORT = 18267;
	public static final int SAMPLE_RATE = 16000;
	/**
	 * 320 samples at SAMPLE_RATE make one 20 ms symbol.
	 */
	public static final int SYMBOL_SAMPLES = 320;
	/**
	 * It sits above the highest nibble tone, 1000 + 250 * 15 = 4750 Hz, and under the 8000 Hz
	 * limit of a 16 kHz rate, so the start mark cannot be taken for data.
	 */
	public static final int START_FREQ = 6000;
	private static final int CONFIRM_TIMEOUT_MS = 20000;

	private Handler m_handler = null;
	private SOUND_WAVE_WIFI_SETTING_STATE m_state = SOUND_WAVE_WIFI_SETTING_STATE.IDLE;
	private SOUND_WAVE_WIFI_SETTING_RESULT m_result = SOUND_WAVE_WIFI_SETTING_RESULT.FAILED;
	private int m_name_of_camera_id = 0;
	private int m_serial_of_camera_id = 0;
	/** Bumped by every start and stop: a round acts only while it is the current one. */
	private int m_round = 0;
	private DatagramSocket m_socket = null;

	public void init(Context context) {
		m_handler = new Handler(context.getMainLooper());
	}

	public void deinit() {
		stop();
		m_handler = null;
	}

	public SOUND_WAVE_WIFI_SETTING_STATE state() {
		return m_state;
	}

	public SOUND_WAVE_WIFI_SETTING_RESULT result() {
		return m_result;
	}

	public int name_of_camera_id() {
		return m_name_of_camera_id;
	}

	public int serial_of_camera_id() {
		return m_serial_of_camera_id;
	}

	/** Starts a round; one still running is stopped first. Call on the main thread after init. */
	public void start(final String ssid, final String key, final sound_wave_wifi_setting_listener listener) {
		stop();
		// This is read after stop has bumped m_round, so this round stays the current one until
		// the next start or stop.
		final int round = m_round;
		final DatagramSocket socket;
		try {
			// The socket is created unbound so address reuse can be turned on before bind. Binding
			// before the tones play lets a confirmation that arrives early wait in the socket's
			// queue.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(CONFIRM_PORT));
		} catch (Exception e) {
			// This is posted like any other change, so the listener hears FAILED only after start
			// has returned.
			change_state(round, SOUND_WAVE_WIFI_SETTING_STATE.IDLE, SOUND_WAVE_WIFI_SETTING_RESULT.FAILED, 0, 0, listener);
			return;
		}
		// It is kept so stop can close it, which wakes a receive blocked in wait_confirm.
		m_socket = socket;
		change_state(round, SOUND_WAVE_WIFI_SETTING_STATE.SEND_SETTING, SOUND_WAVE_WIFI_SETTING_RESULT.FAILED, 0, 0, listener);
		new Thread(new Runnable() {
			public void run() {
				if (!play(tones(ssid, key))) {
					// The worker closes its own socket on every ending path; change_state only
					// drops the reference.
					socket.close();
					change_state(round, SOUND_WAVE_WIFI_SETTING_STATE.IDLE, SOUND_WAVE_WIFI_SETTING_RESULT.FAILED, 0, 0, listener);
					return;
				}
				change_state(round, SOUND_WAVE_WIFI_SETTING_STATE.WAIT_CONFIRM, SOUND_WAVE_WIFI_SETTING_RESULT.FAILED, 0, 0, listener);
				wait_confirm(socket, round, listener);
			}
		}).start();
	}

	/** Ends the round at once, without telling the listener. */
	public void stop() {
		// This invalidates every posted change of the old round, including the FAILED that the
		// closed socket makes wait_confirm report.
		m_round++;
		if (m_socket != null) {
			m_socket.close();
			m_socket = null;
		}
		m_state = SOUND_WAVE_WIFI_SETTING_STATE.IDLE;
	}

	private void wait_confirm(DatagramSocket socket, int round, sound_wave_wifi_setting_listener listener) {
		// One deadline covers the whole wait, and each receive gets only the time left, so packets
		// that are not a valid confirmation never extend the 20 s. For example, a stray packet at
		// 5 s leaves a 15000 ms timeout for the next receive.
		long deadline = System.currentTimeMillis() + CONFIRM_TIMEOUT_MS;
		byte[] buf = new byte[256];
		try {
			while (true) {
				long left = deadline - System.currentTimeMillis();
				// This is checked before setSoTimeout because a timeout of 0 would make receive
				// wait forever.
				if (left <= 0) {
					throw new SocketTimeoutException();
				}
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				// A datagram longer than buf is cut to 256 bytes. split drops trailing empty
				// fields, so "soundwave_ok:12:" has two parts and is ignored, while
				// "soundwave_ok:12:345678" gives name 12 and serial 345678.
				String[] parts = new String(buf, 0, packet.getLength(), "US-ASCII").split(":");
				if (parts.length == 3 && parts[0].equals("soundwave_ok")) {
					// A part that is not a number is ignored, and the wait goes on with the same
					// deadline.
					try {
						int name = Integer.parseInt(parts[1]);
						int serial = Integer.parseInt(parts[2]);
						socket.close();
						change_state(round, SOUND_WAVE_WIFI_SETTING_STATE.IDLE, SOUND_WAVE_WIFI_SETTING_RESULT.SUCCEED, name, serial, listener);
						return;
					} catch (NumberFormatException e) {
					}
				}
			}
		} catch (SocketTimeoutException e) {
			socket.close();
			change_state(round, SOUND_WAVE_WIFI_SETTING_STATE.IDLE, SOUND_WAVE_WIFI_SETTING_RESULT.TIMEOUT, 0, 0, listener);
		} catch (Exception e) {
			// closed by stop, or a socket failure
			socket.close();
			change_state(round, SOUND_WAVE_WIFI_SETTING_STATE.IDLE, SOUND_WAVE_WIFI_SETTING_RESULT.FAILED, 0, 0, listener);
		}
	}

	/** The state, result and id parts change on the main thread, just before the listener hears. */
	private void change_state(final int round, final SOUND_WAVE_WIFI_SETTING_STATE state,
			final SOUND_WAVE_WIFI_SETTING_RESULT result, final int name, final int serial,
			final sound_wave_wifi_setting_listener listener) {
		// The handler is read once into a local because deinit may clear m_handler while a worker
		// is here. With no handler, the change is dropped.
		Handler handler = m_handler;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				// A change from a round that start or stop has since ended is dropped here, before
				// any field is touched.
				if (round != m_round) {
					return;
				}
				m_state = state;
				m_result = result;
				m_name_of_camera_id = name;
				m_serial_of_camera_id = serial;
				if (state == SOUND_WAVE_WIFI_SETTING_STATE.IDLE) {
					// The worker has already closed the socket on every path to IDLE that had one.
					// Dropping the reference keeps a later stop from closing it again.
					m_socket = null;
				}
				listener.on_sound_wave_wifi_setting_state_changed();
			}
		});
	}

	private static boolean play(byte[] pcm) {
		AudioTrack track = null;
		try {
			// A negative error code from getMinBufferSize still yields a 4096-byte buffer through
			// Math.max.
			int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096), AudioTrack.MODE_STREAM);
			track.play();
			int done = 0;
			while (done < pcm.length) {
				// In stream mode, write blocks until the data is queued and may take fewer bytes
				// than offered, so the loop resumes at done. A return of 0 or a negative error
				// code ends the round as a failure.
				int n = track.write(pcm, done, pcm.length - done);
				if (n <= 0) {
					return false;
				}
				done += n;
			}
			// In stream mode, stop lets the queued tail play out first, so the last symbols are
			// not cut.
			track.stop();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (track != null) {
				// The track is released on every path (success, failed write or exception), since
				// it holds native audio resources.
				track.release();
			}
		}
	}

	/** The frame of tones for ssid and key, as the class comment says. */
	private static byte[] tones(String ssid, String key) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			byte[] s = ssid.getBytes("UTF-8");
			byte[] k = key.getBytes("UTF-8");
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each length goes out
			// modulo 256.
			data.write(s.length);
			data.write(s);
			data.write(k.length);
			data.write(k);
		} catch (Exception e) {
		}
		// Worked example: ssid "ab" and key "x" give 2, 97, 98, 1, 120, whose sum 318 & 0xFF is
		// 62.
		int sum = 0;
		for (byte b : data.toByteArray()) {
			sum += b & 0xFF;
		}
		data.write(sum & 0xFF);

		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		tone(pcm, START_FREQ);
		tone(pcm, START_FREQ);
		for (byte b : data.toByteArray()) {
			// The mask removes the sign extension of a byte above 0x7F. For 0x61, the high nibble
			// 6 plays at 2500 Hz and the low nibble 1 at 1250 Hz. The six bytes of the example
			// above make 14 symbols, which is 8960 PCM bytes and 280 ms of sound.
			tone(pcm, 1000 + 250 * ((b >> 4) & 0x0F));
			tone(pcm, 1000 + 250 * (b & 0x0F));
		}
		return pcm.toByteArray();
	}

	private static void tone(ByteArrayOutputStream pcm, int freq) {
		for (int i = 0; i < SYMBOL_SAMPLES; i++) {
			// The phase restarts at 0 in every symbol, and amplitude 16000 stays inside the short
			// range of ±32767.
			short v = (short) (Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE) * 16000);
			// The low byte comes first, the little-endian order of the 16-bit PCM that AudioTrack
			// plays on Android.
			pcm.write(v & 0xFF);
			pcm.write((v >> 8) & 0xFF);
		}
	}
}
