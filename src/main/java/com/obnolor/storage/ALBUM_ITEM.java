/*
 * Immutable record of one album file: its path and whether it is a snapshot (.jpg) rather than a
 * clip.
 */
package com.obnolor.storage;

/**
 * A snapshot or clip in a camera's album.
 */
public class ALBUM_ITEM {
	private final String path;
	private final boolean image;

	public ALBUM_ITEM(String path, boolean image) {
		this.path = path;
		this.image = image;
	}

	public String getPath() { return path; }
	public boolean getImage() { return image; }
}
