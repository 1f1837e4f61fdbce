/*
 * Keeps the last loaded or expanded playlist in a volatile static, so a playlist set on one thread
 * is seen on the others.
 */
package com.lanmerix.Alexandremp3.Revva;

/**
 * Keeps the playlist that the playlist manager hands over for playback. No player is written.
 */
final class AudioService {
	static volatile Playlist playlist = null;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
