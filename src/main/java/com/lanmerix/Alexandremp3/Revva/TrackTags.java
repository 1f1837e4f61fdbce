/*
 * Holds an immutable triple that TrackInfoLoader builds from an ID3v1 or ID3v2 tag.
 */
package com.lanmerix.Alexandremp3.Revva;

/**
 * The tags read from a track's file.
 */
final class TrackTags {
	final String title;
	final String artist;
	final String album;

	TrackTags(String title, String artist, String album) {
		this.title = title;
		this.artist = artist;
		this.album = album;
	}
}
