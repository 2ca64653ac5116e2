/*
 * Holds the push-message permission name as a string constant.
 */
package com.sylania;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE="com.sylania.permission.JPUSH_MESSAGE";
	}
}
