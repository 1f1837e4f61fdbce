/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action:
 * LOAD goes through loadPlaylist, EXPAND builds a PlaylistExpander from the current playlist plus
 * string-array resources, and SAVE writes the current playlist through savePlaylist. Each step
 * records a PlaylistStatus with setStatus, which also stores it in shared preferences so the
 * static isLoading, isExpanding and isSavingOrExpanding checks can read it from any context. A
 * CANCEL action is caught in onStartCommand on the main thread and sets volatile flags that the
 * worker checks after each step. The static currentPlaylist outlives instances and is replaced on
 * a successful load or expand.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmerix.Alexandremp3.Revva.Playlist.PlaylistExpander;
import com.lanmerix.Alexandremp3.Revva.Playlist.PlaylistExpander.ExpandState;
import com.lanmerix.Alexandremp3.Revva.Playlist.PlaylistLoader;
import com.lanmerix.Alexandremp3.Revva.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519660_PlaylistManager extends IntentService {
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast path depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Static so the last loaded or expanded playlist survives after the service stops once its
	 * queue drains.
	 */
	private static Playlist currentPlaylist = null;

	public Audio519660_PlaylistManager() {
		super("Audio519660_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted
	 * regardless of age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.action.LOAD", null, context, Audio519660_PlaylistManager.class);
		intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on failure, cancellation or staleness. Each of those sets a status except
	 * cancellation, which the caller records.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new PlaylistLoader();
		try {
			// The reference time is taken before loading, so the file's age is measured against
			// the moment loading began.
			long now = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			// A failed load ends as ERROR_LOADING. A cancelled one returns null without setting a
			// status, and the caller sets CANCELLED_LOADING.
			if (this.playlistLoader.state == LoadState.FAILED)
				setStatus(PlaylistStatus.ERROR_LOADING);
			if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.state == LoadState.FAILED))
				return playlist;

			long age = now - this.playlistLoader.timestamp;
			if (maxAgeMillis > 0L) {
				// A negative age, meaning the stored timestamp lies ahead of now, also counts as
				// stale; e.g. maxAge 1000 with a timestamp 1500 ms old gives STALE.
				if ((age < 0L) || (age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			// AudioService is told about the new playlist here, but currentPlaylist is only
			// replaced by the caller after the cancel check.
			playlist = new Playlist(playlistLoader, this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Yields UNKNOWN until setStatus has written a value at least once.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips all file work and goes straight to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to serialize it, and while it is held in the field
			// onDestroy and CANCEL can see its state.
			this.playlistLoader = new PlaylistLoader(playlist);
			try {
				this.playlistLoader.state = LoadState.RUNNING;
				DataOutputStream stream = null;
				try {
					stream = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename, MODE_PRIVATE)));
					this.playlistLoader.write(stream);
					this.playlistLoader.state = LoadState.FINISHED;
				} catch (IOException e) {
					this.playlistLoader.state = LoadState.FAILED;
					// Rethrowing skips SAVED and the broadcast, so the outer catch falls through
					// to ERROR_SAVING below.
					throw e;
				} finally {
					if (stream != null) {
						// Flush runs before close, and close still runs if flush throws; an
						// IOException from either also ends in ERROR_SAVING.
						try {
							stream.flush();
						} finally {
							stream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers get the current status name, so they can tell which failure or cancellation
	 * occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Expanding counts as loading too, so this is true in either state.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is not marked cancelled, so a write already in progress is left to
	 * finish.
	 */
	@Override
	public void onDestroy() {
		// cancel work that is still pending or running
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& ((playlistLoader.state == LoadState.PENDING) || (playlistLoader.state == LoadState.RUNNING))) {
			playlistLoader.state = LoadState.CANCELLED;
		}
		if ((playlistExpander != null) && ((playlistExpander.state == ExpandState.PENDING) || (playlistExpander.state == ExpandState.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename;

			if ("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILENAME");
				// When the extra is missing, a default age limit applies; createLoadIntent always
				// sets 0, which disables it.
				long maxAge = intent.getLongExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel can show up as the service flag, the loader's state or the expander's
				// state, and any of them overrides whatever status loadPlaylist set.
				if (this.cancelled || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) &&  (this.playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						Intent out = new Intent();
						out.setAction("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.broadcast.PLAYLIST_LOADED");
						out.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						out.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILENAME", filename);
						out.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(out);
					} else {
						Intent out = new Intent();
						out.setAction("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						out.addCategory("android.intent.category.DEFAULT");
						out.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.STATUS", this.status.name());
						out.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(out);
					}
				}
			} else if ("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the whole expansion works from one playlist
				// even if the field is replaced meanwhile.
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					int filesResId = intent.getIntExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the boolean extra set and a non-empty
					// filename.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					Resources r = getResources();
					if (r != null) {
						// The expander carries over the current playlist's metadata, and
						// toPlaylist builds the expanded result from it plus the four resource
						// arrays.
						this.playlistExpander = new PlaylistExpander(current.id, current.title);
						this.playlistExpander.description = current.description;
						this.playlistExpander.category = current.category;
						this.playlistExpander.coverArt = current.coverArt;
						this.playlistExpander.sortOrder = current.sortOrder;
						expandedPlaylist = this.playlistExpander.expand(r.getStringArray(filesResId), r.getStringArray(titlesResId), r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId)).toPlaylist();
					}

					// Checked after expand returns, so a cancel that arrived mid-expansion wins
					// over a non-null result.
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);
						Intent out = new Intent();
						out.setAction("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						out.addCategory("android.intent.category.DEFAULT");
						// The static playlist is replaced before the broadcast is sent, so
						// receivers calling getCurrentPlaylist see the expanded one.
						currentPlaylist = expandedPlaylist;
						out.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(out);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and may replace it with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here rather than queued for the worker, which runs intents one after
		// another and would only reach it after the current job. The intent is still passed to
		// super and queued, where onHandleIntent matches no branch and ignores it.
		if ((intent != null) && ("com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = LoadState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
