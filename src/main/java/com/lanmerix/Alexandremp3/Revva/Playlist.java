/*
 * An unchangeable playlist built either by PlaylistLoader from a saved file or by PlaylistExpander
 * from resource arrays. Both builders have a volatile state that another thread can set to
 * CANCELLED. Their loops check it before each track, and a cancelled build skips the FINISHED
 * step. PlaylistLoader.write produces the layout that load reads back: a timestamp, six header
 * fields, a count, then five fields per track.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks. PlaylistLoader reads and writes it in the app's private
 * files, and PlaylistExpander builds it from parallel arrays of track fields.
 */
final class Playlist {
	final String id;
	final String title;
	final String description;
	final String category;
	/** A drawable resource id. */
	final int coverArt;
	final int sortOrder;
	/**
	 * The list is kept as passed in: toPlaylist passes a copy, while the loader constructor passes
	 * the loader's own list.
	 */
	final List<AudioItem> tracks;

	private Playlist(String id, String title, String description, String category, int coverArt, int sortOrder, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.category = category;
		this.coverArt = coverArt;
		this.sortOrder = sortOrder;
		this.tracks = tracks;
	}

	Playlist(PlaylistLoader loader, Context context) {
		// The playlist takes the loader's own track list, so the two share one list.
		this(loader.id, loader.title, loader.description, loader.category, loader.coverArt, loader.sortOrder, loader.tracks);
	}

	static final class PlaylistLoader {
		enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** Set from another thread to cancel a load. */
		volatile LoadState state = LoadState.PENDING;
		/** When the file was written, in milliseconds. */
		long timestamp;
		private String id = "";
		private String title = "";
		private String description = "";
		private String category = "";
		private int coverArt;
		private int sortOrder;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			// The time this loader was built from the playlist, which write then stores.
			this.timestamp = System.currentTimeMillis();
			this.id = playlist.id;
			this.title = playlist.title;
			this.description = playlist.description;
			this.category = playlist.category;
			this.coverArt = playlist.coverArt;
			this.sortOrder = playlist.sortOrder;
			// The AudioItem objects are shared, not copied.
			this.tracks.addAll(playlist.tracks);
		}

		/**
		 * Reads the app's private file. A missing file throws FileNotFoundException.
		 */
		void load(Context context, String filename) throws IOException {
			// This overwrites a cancel made before the call; only a cancel made during the read
			// stops it.
			this.state = LoadState.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				// The fields are read in the order write puts them.
				this.timestamp = in.readLong();
				this.id = in.readUTF();
				this.title = in.readUTF();
				this.description = in.readUTF();
				this.category = in.readUTF();
				this.coverArt = in.readInt();
				this.sortOrder = in.readInt();
				int count = in.readInt();
				// A cancel stops adding tracks and leaves the rest of the file unread;
				// try-with-resources still closes the stream.
				for (int i = 0; i < count && !isCancelled(); i++) {
					this.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readLong()));
				}
			}
			// A cancelled load stays CANCELLED and keeps the tracks read so far; this method never
			// sets FAILED.
			if (!isCancelled()) {
				this.state = LoadState.FINISHED;
			}
		}

		/**
		 * The caller owns the stream and closes it.
		 */
		void write(DataOutputStream out) throws IOException {
			out.writeLong(this.timestamp);
			out.writeUTF(this.id);
			out.writeUTF(this.title);
			out.writeUTF(this.description);
			out.writeUTF(this.category);
			out.writeInt(this.coverArt);
			out.writeInt(this.sortOrder);
			out.writeInt(this.tracks.size());
			for (AudioItem track : this.tracks) {
				out.writeUTF(track.location);
				out.writeUTF(track.title);
				out.writeUTF(track.description);
				out.writeUTF(track.trackType);
				out.writeLong(track.duration);
			}
		}

		boolean isCancelled() {
			return this.state == LoadState.CANCELLED;
		}
	}

	static final class PlaylistExpander {
		enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile ExpandState state = ExpandState.PENDING;
		/**
		 * The caller sets these fields before calling toPlaylist; seedPlaylist sets only coverArt.
		 */
		String description = "";
		String category = "";
		int coverArt;
		int sortOrder;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Makes one track per file from the parallel arrays.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.state = ExpandState.RUNNING;
			// titles, descriptions and trackTypes must each be at least as long as files, or the
			// loop throws ArrayIndexOutOfBoundsException. Each new track starts with duration 0,
			// meaning unknown.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i], 0L));
			}
			if (!isCancelled()) {
				this.state = ExpandState.FINISHED;
			}
			return this;
		}

		/**
		 * Null once cancelled.
		 */
		Playlist toPlaylist() {
			if (isCancelled()) {
				return null;
			}
			// The tracks are copied, so later expand calls leave the returned playlist unchanged;
			// seedPlaylist calls this before any expand and so gets an empty track list.
			return new Playlist(this.id, this.title, this.description, this.category, this.coverArt, this.sortOrder, new ArrayList<AudioItem>(this.tracks));
		}

		void cancel() {
			// expand checks this between tracks, and toPlaylist checks it before building.
			this.state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == ExpandState.CANCELLED;
		}
	}
}
