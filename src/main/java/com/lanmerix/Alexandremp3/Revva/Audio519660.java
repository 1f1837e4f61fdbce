/*
 * Shows the current playlist's cover and tracks, lets the user read a track's tags with a tap and
 * toggle its download with a long press. onCreate registers a local receiver for the playlist
 * manager's broadcasts, starts and binds AudioCacheService, then starts loading PLAYLIST_FILENAME.
 * A not-loaded broadcast seeds the bundled playlist, while a loaded or expanded one fills the
 * list. A tap opens progress dialog 3 and starts a TrackInfoLoader, whose listener calls
 * deliverTrackInfo on the loader's thread. That posts one of three runnables to the UI thread,
 * which set the shared track fields before showDialog(2) builds its text from them.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanmerix.Alexandremp3.Revva.Playlist.PlaylistExpander;

/**
 * The main screen: the playlist's cover art above its tracks. A tap shows a track's info; a long
 * press downloads the track into the audio cache, or deletes its download.
 */
public class Audio519660 extends Activity {
	/**
	 * The file the playlist manager is asked to load on start, and the file seedPlaylist has it
	 * save to after expanding.
	 */
	static final String PLAYLIST_FILENAME = "playlist.dat";
	/**
	 * The service is switched to this cache file as soon as it connects, before any track is
	 * queried.
	 */
	static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The last message from the loader for NO_LOCAL_FILE or READ_FAILED.
	 */
	String trackInfoStatus = "";
	/**
	 * These fields are what onCreateDialog(2) formats into the message, so each runnable sets them
	 * before it calls showDialog(2).
	 */
	String trackLocation = "";
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackComment = "";
	/**
	 * In milliseconds, copied from the item; formatTrackDuration turns it into trackDurationText.
	 */
	long trackDuration;
	String trackDurationText = "";
	boolean trackInfoLoaded;

	/** Null until AudioCacheService is bound. */
	AudioCacheApi audioCache;
	private AspectRatioImageView cover;
	private ListView trackList;
	private LocalBroadcastManager broadcastManager;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache file is switched before audioCache is published, so the first isCached or
			// getPath call already reads CACHE_FILENAME.
			final AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
			service.setCurrentFile(CACHE_FILENAME, true);
			audioCache = service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// While this is null, toggleDownload returns false and showTrackInfo reads the track's
			// own location.
			audioCache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is built from the same prefix as the filter in onCreate. LOADED and
			// EXPANDED both redraw from the manager's current playlist, not from the intent.
			if ((Audio519660_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				seedPlaylist();
			} else {
				showPlaylist(Audio519660_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio519660);
		this.cover = findViewById(R.id.cover);
		this.trackList = findViewById(R.id.tracks);
		// The items are the AudioItem objects held by the adapter that showPlaylist installs.
		this.trackList.setOnItemClickListener((parent, view, position, id) -> showTrackInfo((AudioItem) parent.getItemAtPosition(position)));
		// The long press counts as handled only when toggleDownload returns true.
		this.trackList.setOnItemLongClickListener((parent, view, position, id) -> toggleDownload((AudioItem) parent.getItemAtPosition(position)));

		final String prefix = Audio519660_PlaylistManager.getActionPrefix();
		// All three actions tested in playlistReceiver must be listed here. The receiver is
		// registered before the load is started below, so the load's result broadcast cannot be
		// missed.
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.broadcastManager.registerReceiver(this.playlistReceiver, filter);

		// The service is started as well as bound, so it keeps running after onDestroy unbinds it.
		startService(new Intent("com.lanmerix.Alexandremp3.Revva.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		startService(Audio519660_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		this.broadcastManager.unregisterReceiver(this.playlistReceiver);
		unbindService(this.cacheConnection);
		super.onDestroy();
	}

	/**
	 * No saved playlist: the bundled one becomes current and is expanded from its arrays, then
	 * saved, so that the next start loads it.
	 */
	private void seedPlaylist() {
		// The id and title come from string resources, and the cover from a drawable.
		final PlaylistExpander expander = new PlaylistExpander(getString(R.string.playlist_id), getString(R.string.playlist_title));
		expander.coverArt = R.drawable.playlist_cover;
		// The manager's current playlist is set at once to the header with an empty track list;
		// the EXPAND request then fills the tracks from the four array resources passed below.
		Audio519660_PlaylistManager.setCurrentPlaylist(expander.toPlaylist());
		final Intent intent = new Intent(Audio519660_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio519660_PlaylistManager.class);
		intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
		intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to save after expanding, so the next onCreate finds PLAYLIST_FILENAME.
		intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		// A null playlist leaves the screen as it was.
		if (playlist != null) {
			setTitle(playlist.title);
			this.cover.setImageResource(playlist.coverArt);
			// ArrayAdapter draws each item by its toString, which is the track title.
			this.trackList.setAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1, playlist.tracks));
		}
	}

	/**
	 * Reads the track's local file, its download or else its location, on a background thread.
	 */
	private void showTrackInfo(AudioItem item) {
		// Progress dialog 3 stays up until one of the three runnables removes it.
		showDialog(3);
		// With no bound cache, every track is treated as not downloaded.
		final boolean downloaded = this.audioCache != null && this.audioCache.isCached(item.location);
		// A downloaded track is read from its path in the cache folder; otherwise the location, a
		// path or a URL, is read as it is.
		new TrackInfoLoader(downloaded ? this.audioCache.getPath(item.location) : item.location, new TrackInfoListener(this, item)).start();
	}

	private boolean toggleDownload(AudioItem item) {
		// Before the service binds, a long press does nothing and reports itself unhandled.
		if (this.audioCache == null) {
			return false;
		}
		// A kept entry has its download deleted, and any other entry is downloaded.
		if (this.audioCache.isCached(item.location)) {
			return this.audioCache.deleteCachedFile(item.location);
		}
		return this.audioCache.download(item.location);
	}

	/**
	 * Resets every field that dialog 2 reads; trackInfoStatus is left as it is.
	 */
	void clearTrackInfo() {
		this.trackLocation = "";
		this.trackTitle = "";
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackComment = "";
		this.trackDuration = 0L;
		this.trackDurationText = "";
		this.trackInfoLoaded = false;
	}

	/**
	 * Called on the loader's thread: null means the file could not be read, a null file that the
	 * track has none on the device.
	 */
	static void deliverTrackInfo(final Audio519660 activity, final AudioItem item, final TrackMetadata trackInfo) {
		if (trackInfo == null) {
			activity.runOnUiThread(new ReportTrackInfoFailure(activity));
		} else if (trackInfo.file == null) {
			activity.runOnUiThread(new ShowNoLocalFile(activity, item));
		} else {
			// Only an unknown duration (0) is filled in from the file. The item is changed in
			// place, so the playlist keeps the value.
			if (item.duration == 0L) {
				item.duration = trackInfo.duration;
			}
			// The tags go to the UI thread as well, because the fields and dialogs belong to it.
			activity.runOnUiThread(() -> new ShowTrackTags(activity, item).onTagsLoaded(trackInfo.tags));
		}
	}

	static void formatTrackDuration(Audio519660 activity) {
		// Milliseconds become whole seconds by integer division, e.g. 125500 ms gives 125 s, shown
		// as "02:05".
		activity.trackDurationText = DateUtils.formatElapsedTime(activity.trackDuration / 1000L);
	}

	/**
	 * Drops dialog 2, so that the next showDialog(2) shows the new values.
	 */
	static void removeTrackInfoDialog(Audio519660 activity) {
		activity.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 reads the fields only when it is created, so its text is fixed until
		// removeTrackInfoDialog drops it.
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(getString(R.string.track_info_text, this.trackLocation, this.trackTitle, this.trackArtist, this.trackAlbum, this.trackComment, this.trackDurationText))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			return dialog;
		}
		// Any other id goes to the base Activity.
		return super.onCreateDialog(id);
	}

	/**
	 * Passes the loader's callbacks to the activity, paired with the tapped item, so the result is
	 * applied to that track.
	 */
	private static final class TrackInfoListener implements TrackInfoLoader.TrackLoadListener {
		final Audio519660 audio;
		final AudioItem item;

		TrackInfoListener(Audio519660 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		/**
		 * Hands this item's metadata to the activity through deliverTrackInfo.
		 */
		@Override
		public final void onTrackInfo(TrackMetadata trackInfo) {
			// Runs on the loader's thread; deliverTrackInfo moves the work to the UI thread.
			deliverTrackInfo(this.audio, this.item, trackInfo);
		}

		@Override
		public final void onStatusChanged(String message, int code) {
			// Only NO_LOCAL_FILE and READ_FAILED store the message. Other codes keep the previous one.
			if ((TrackInfoLoader.NO_LOCAL_FILE == code) || (TrackInfoLoader.READ_FAILED == code)) {
				this.audio.trackInfoStatus = message;
			}
		}
	}

	private static final class ShowTrackTags implements TagListener {
		final Audio519660 audio;
		final AudioItem item;

		ShowTrackTags(Audio519660 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTagsLoaded(TrackTags tags) {
			// Dialog 3 is closed before dialog 2 opens.
			this.audio.removeDialog(3);
			// Fields are cleared first, so nothing from the previous track is left in dialog 2.
			this.audio.clearTrackInfo();
			this.audio.trackLocation = this.item.location;
			// Null tags still open dialog 2, with empty title, artist and album.
			if (tags != null) {
				this.audio.trackTitle = tags.title;
				this.audio.trackArtist = tags.artist;
				this.audio.trackAlbum = tags.album;
			} else {
				this.audio.trackTitle = "";
				this.audio.trackArtist = "";
				this.audio.trackAlbum = "";
			}
			// The comment is always cleared, whatever the tags hold.
			this.audio.trackComment = "";
			// The item's duration, which deliverTrackInfo may just have filled in from the file.
			this.audio.trackDuration = this.item.duration;
			formatTrackDuration(this.audio);
			this.audio.trackInfoLoaded = true;
			// Without this, showDialog(2) would reuse the dialog built for the previous track.
			removeTrackInfoDialog(this.audio);
			this.audio.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with empty tag fields, keeping the item's location and duration.
	 */
	private static final class ShowNoLocalFile implements Runnable {
		final Audio519660 audio;
		final AudioItem item;

		ShowNoLocalFile(Audio519660 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			this.audio.clearTrackInfo();
			// The dialog is only rebuilt at showDialog(2) below, so removing it before the fields
			// are set is harmless.
			removeTrackInfoDialog(this.audio);
			this.audio.trackLocation = this.item.location;
			this.audio.trackTitle = "";
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackComment = "";
			this.audio.trackDuration = this.item.duration;
			formatTrackDuration(this.audio);
			this.audio.trackInfoLoaded = true;
			this.audio.showDialog(2);
		}
	}

	private static final class ReportTrackInfoFailure implements Runnable {
		final Audio519660 audio;

		ReportTrackInfoFailure(Audio519660 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Only reports the failure. The stored track fields are left as they were.
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
