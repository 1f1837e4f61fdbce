/*
 * Reads one path's MP3 duration and tags with mp3agic on its own thread and reports them through
 * TrackLoadListener. Each of the three outcomes ends in one onTrackInfo call. A status call with a
 * negative code comes first when something is amiss. NO_LOCAL_FILE is followed by metadata with a
 * null file and zero duration, and READ_FAILED by a null argument. A listener can therefore tell a
 * track without a local file from a file that could not be read.
 */
package com.lanmerix.Alexandremp3.Revva;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's local file on a background thread and reports its duration and tags to the
 * listener, on that thread.
 */
final class TrackInfoLoader extends Thread {
	interface TrackLoadListener {
		void onTrackInfo(TrackMetadata trackInfo);

		void onStatusChanged(String message, int code);
	}

	/** The track has no local file. */
	static final int NO_LOCAL_FILE = -3;
	/** The file could not be read. */
	static final int READ_FAILED = -1;

	private final String path;
	private final TrackLoadListener listener;

	TrackInfoLoader(String path, TrackLoadListener listener) {
		this.path = path;
		this.listener = listener;
	}

	@Override
	public void run() {
		final File file = new File(this.path);
		if (!file.isFile()) {
			this.listener.onStatusChanged(this.path + " is not on the device", NO_LOCAL_FILE);
			this.listener.onTrackInfo(new TrackMetadata(null, 0L, null));
			return;
		}
		try {
			final Mp3File mp3 = new Mp3File(file);
			// ID3v2 extends ID3v1, so both give title, artist and album.
			final ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
			// Tags stay null when the file has neither an ID3v2 nor an ID3v1 tag, and the duration
			// below is still reported.
			final TrackTags tags = tag == null ? null : new TrackTags(tag.getTitle(), tag.getArtist(), tag.getAlbum());
			// The duration is the one mp3agic computes for the file, in milliseconds.
			this.listener.onTrackInfo(new TrackMetadata(file, mp3.getLengthInMilliseconds(), tags));
		} catch (IOException | InvalidDataException | UnsupportedTagException | IllegalArgumentException e) {
			// mp3agic throws IllegalArgumentException for a file shorter than an ID3v1 tag.
			this.listener.onStatusChanged(e.toString(), READ_FAILED);
			this.listener.onTrackInfo(null);
		}
	}
}
