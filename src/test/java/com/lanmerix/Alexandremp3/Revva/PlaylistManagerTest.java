/*
 * Tests the Audio519660_PlaylistManager intent service, whose playlist lives in a static current
 * playlist and whose progress is kept as a STATUS string in shared preferences. Each step starts
 * an intent, lets Device run it and reads the broadcasts recorded since setUp or since the last
 * clear. Expand builds tracks from resource arrays and can save them; load reads a file back and
 * reports missing, stale or unnamed files. Cancel turns later loads and expansions into cancelled
 * replies. The status predicates are checked against stored values written directly.
 */
package com.lanmerix.Alexandremp3.Revva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanmerix.Alexandremp3.Revva.Playlist.PlaylistExpander;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions use this prefix and extras use EXTRA; both are the strings the service is expected
	 * to read.
	 */
	private static final String PREFIX = "com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.";
	private static final String EXTRA = "com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.";
	private Device device;
	/**
	 * Holds the recorded broadcasts of the five reply actions.
	 */
	private List<Intent> heard;

	@Before
	public void setUp() {
		this.device = new Device();
		this.heard = this.device.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	}

	/**
	 * Builds a header-only playlist with id, title, description and cover, which a later load must
	 * restore.
	 */
	private static Playlist header() {
		final PlaylistExpander expander = new PlaylistExpander("sampler", "Sampler");
		expander.description = "Three tracks";
		expander.coverArt = R.drawable.playlist_cover;
		return expander.toPlaylist();
	}

	private Intent intent(String action, String filename) {
		return new Intent(PREFIX + "action." + action, null, this.device.app, Audio519660_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Clears earlier replies and requires exactly one new broadcast, which it returns.
	 */
	private Intent send(Intent intent) {
		this.heard.clear();
		this.device.app.startService(intent);
		this.device.run();
		assertEquals(1, this.heard.size());
		return this.heard.get(0);
	}

	/**
	 * Builds an EXPAND intent with the four resource arrays and saving afterwards, so one run
	 * gives two broadcasts.
	 */
	private Intent expand(String filename) {
		return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandSavesAndLoadGivesTheSameTracks() {
		Audio519660_PlaylistManager.setCurrentPlaylist(header());
		// Not sent through send, because expanding and then saving broadcasts twice: EXPANDED,
		// then SAVED.
		this.device.app.startService(expand("saved.dat"));
		this.device.run();
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", this.heard.get(0).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", this.heard.get(1).getAction());
		final Playlist expanded = Audio519660_PlaylistManager.getCurrentPlaylist();
		assertEquals("Three tracks", expanded.description);
		assertEquals(3, expanded.tracks.size());
		assertEquals(PlaylistStatus.SAVED, Audio519660_PlaylistManager.readStatus(this.device.app));

		// Cleared so that the LOAD below must rebuild everything from saved.dat.
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		final Intent loaded = send(Audio519660_PlaylistManager.createLoadIntent(this.device.app, "saved.dat"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("sampler", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("saved.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
		final Playlist playlist = Audio519660_PlaylistManager.getCurrentPlaylist();
		assertEquals("Sampler", playlist.title);
		assertEquals(R.drawable.playlist_cover, playlist.coverArt);
		// Compares each track by the concatenation of its four fields, so any difference fails
		// with the joined text shown.
		for (int i = 0; i < 3; i++) {
			final AudioItem want = expanded.tracks.get(i);
			final AudioItem got = playlist.tracks.get(i);
			assertEquals(want.location + want.title + want.description + want.trackType,
					got.location + got.title + got.description + got.trackType);
		}
		assertEquals("River", playlist.tracks.get(1).title);
		// A successful load leaves the status FRESH, not SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.readStatus(this.device.app));
	}

	@Test
	public void loadReportsMissingStaleAndUnnamedFiles() throws InterruptedException {
		// With no file, the reply is NOT_LOADED with status NOT_FOUND.
		Intent reply = send(Audio519660_PlaylistManager.createLoadIntent(this.device.app, "missing.dat"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
		assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));

		Audio519660_PlaylistManager.setCurrentPlaylist(header());
		send(intent("SAVE", "old.dat"));
		// The file is at least 5 ms old, past a limit of 1 ms, so it counts as STALE.
		Thread.sleep(5L);
		reply = send(intent("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
		assertEquals("STALE", reply.getStringExtra(EXTRA + "STATUS"));

		// An empty filename fails as ERROR_LOADING rather than NOT_FOUND.
		reply = send(intent("LOAD", ""));
		assertEquals(PREFIX + "broadcast.ERROR", reply.getAction());
		assertEquals("ERROR_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAndSaveNeedAPlaylistAndSaveAName() {
		// With no current playlist yet, both expanding and saving fail.
		assertEquals("ERROR_EXPANDING", send(expand("x.dat")).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_SAVING", send(intent("SAVE", "x.dat")).getStringExtra(EXTRA + "STATUS"));
		Audio519660_PlaylistManager.setCurrentPlaylist(header());
		// With a playlist present, a null filename still fails to save, and x.dat is never
		// written.
		assertEquals("ERROR_SAVING", send(intent("SAVE", null)).getStringExtra(EXTRA + "STATUS"));
		assertFalse(this.device.app.getFileStreamPath("x.dat").exists());
	}

	@Test
	public void cancelEndsLaterLoadsAndExpansions() {
		Audio519660_PlaylistManager.setCurrentPlaylist(header());
		// Drives one instance by hand instead of through Device, so CANCEL reaches it through
		// onStartCommand and the later intents reach the same object through onHandleIntent.
		final Audio519660_PlaylistManager service = Robolectric.buildIntentService(Audio519660_PlaylistManager.class).create().get();
		service.onStartCommand(intent("CANCEL", null), 0, 1);
		// SAVE still runs after the cancel and writes c.dat for the load below.
		service.onHandleIntent(intent("SAVE", "c.dat"));
		this.device.run();
		this.heard.clear();

		// Both later requests reply as cancelled, one broadcast each, and the stored status is the
		// last of them.
		service.onHandleIntent(intent("LOAD", "c.dat"));
		service.onHandleIntent(expand("c.dat"));
		this.device.run();
		assertEquals("CANCELLED_LOADING", this.heard.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", this.heard.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(2, this.heard.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio519660_PlaylistManager.readStatus(this.device.app));
	}

	@Test
	public void statusPredicatesFollowTheStoredStatus() {
		// With no status stored yet, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audio519660_PlaylistManager.readStatus(this.device.app));
		final String[] statuses = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
		// Each entry gives isLoading, isExpanding and isSavingOrExpanding for the status at the
		// same index; for example, SAVING gives false false true.
		final String[] expected = {"true false false", "true true true", "false false true", "false false false"};
		for (int i = 0; i < statuses.length; i++) {
			// Writes STATUS straight into the preferences named by the prefix without its trailing
			// dot, where readStatus is expected to look; commit writes it before the checks run.
			this.device.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", statuses[i]).commit();
			assertEquals(statuses[i], expected[i], Audio519660_PlaylistManager.isLoading(this.device.app) + " "
					+ Audio519660_PlaylistManager.isExpanding(this.device.app) + " "
					+ Audio519660_PlaylistManager.isSavingOrExpanding(this.device.app));
		}
	}
}
