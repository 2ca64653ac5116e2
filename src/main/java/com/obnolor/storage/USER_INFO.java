/*
 * Plain holder that Storage fills from and writes to the users JSON. The fields are
 * package-private, so only Storage's package sets them, and other code reads them through the
 * getters.
 */
package com.obnolor.storage;

/**
 * A user that logged in on this device. Type 0 is offline, 1 an account (name and password),
 * 2 QQ and 3 Facebook (open id and access token).
 */
public class USER_INFO {
	String id = "";
	String name = "";
	String pwd = "";
	String open_id = "";
	String access_token = "";
	String alias = "";
	int user_type = 0;
	/**
	 * update_user leaves this true on exactly the user it just updated, and clear_user_latest sets
	 * it false on every user.
	 */
	boolean latest = false;

	public String getId() { return id; }
	public String getName() { return name; }
	public String getPwd() { return pwd; }
	public String getOpenID() { return open_id; }
	public String getAccessToken() { return access_token; }
	public String getAlias() { return alias; }
	public int getUserType() { return user_type; }
	public boolean getLatest() { return latest; }
}
