/*
 * Turns a camera id from its hex form back into bytes, using a port-keyed XOR.
 */
package com.obnolor.rcipcam3x;

public class RCIPCam3X {

	/**
	 * The cloud hands out a shared camera's id as hex, byte i XORed with (port + i) & 0xFF.
	 */
	public static byte[] DecryptCameraID(String id, int port) {
		// An odd-length id drops its last hex digit, and a non-hex pair throws
		// NumberFormatException. Example: port 1 turns "0A0B" into 0x0B, 0x09.
		byte[] data = new byte[id.length() / 2];
		for (int i = 0; i < data.length; ++i) {
			int b = Integer.parseInt(id.substring(i * 2, i * 2 + 2), 16);
			data[i] = (byte) (b ^ ((port + i) & 0xFF));
		}
		return data;
	}
}
