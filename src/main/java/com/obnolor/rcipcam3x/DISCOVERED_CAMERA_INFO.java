/*
 * Holds one discovery answer's fields, filled by IPCamMgr from the camera's JSON reply.
 */
package com.obnolor.rcipcam3x;

/**
 * A camera that answered the LAN discovery probe.
 */
public class DISCOVERED_CAMERA_INFO {
	public String id = "";
	public String alias = "";
	public String current_ip = "0.0.0.0";
	public int port = 0;
	public boolean https = false;
	public int model = 0;
}
