/*
 * Holds the immutable result that TrackInfoLoader builds once per read and passes to onTrackInfo;
 * a track with no local file gives a null file and a duration of 0.
 */
package com.lanmerix.Alexandremp3.Revva;

import java.io.File;

/**
 * What TrackInfoLoader read: the local file (null when the track has none), its duration in
 * milliseconds and its tags (null when the file has none).
 */
final class TrackMetadata {
	final File file;
	final long duration;
	final TrackTags tags;

	TrackMetadata(File file, long duration, TrackTags tags) {
		this.file = file;
		this.duration = duration;
		this.tags = tags;
	}
}
