/*
 * One track's location, title, description, type and duration; lists show it by its title.
 */
package com.lanmerix.Alexandremp3.Revva;

/**
 * One track of a playlist.
 */
final class AudioItem {
	/** A file path or a URL. */
	final String location;
	final String title;
	final String description;
	final String trackType;
	/** In milliseconds; 0 when unknown. */
	long duration;

	AudioItem(String location, String title, String description, String trackType, long duration) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.duration = duration;
	}

	@Override
	public String toString() {
		return this.title;
	}
}
