/*
 * Runs Robolectric tests of the launcher activity, driven through Device. A first start seeds,
 * expands and saves a sampler playlist, which a second start reloads. Tapping a track shows its
 * info dialog or a toast, and a long press downloads or deletes a track through AudioCacheService.
 * The cover keeps its shape. launchWith saves a playlist of the given locations under the app's
 * own playlist filename before launching, so the activity loads that playlist instead of seeding
 * one. The helpers tap and longPress block in Device.runUntil until the asynchronous work they
 * start has visibly finished.
 */
package com.lanmerix.Alexandremp3.Revva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmerix.Alexandremp3.Revva.Playlist.PlaylistExpander;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio519660Test {
	/**
	 * Action prefix for Audio519660_PlaylistManager intents and broadcasts; the FILENAME extra key
	 * in launchWith uses a different prefix, the same one PlaylistManagerTest uses for extras.
	 */
	private static final String PREFIX = "com.lanmerix.Alexandremp3.Revva.Audio519660.PlaylistManager.";
	private Device device;

	@Before
	public void setUp() {
		// A fresh Device per test resets the app's static state and creates a new cache service
		// bound to this test.
		this.device = new Device();
	}

	@After
	public void tearDown() {
		this.device.close();
	}

	private static ListView tracks(Activity activity) {
		return activity.findViewById(R.id.tracks);
	}

	/** About five seconds of silent MPEG-1 layer III frames, with ID3v2 tags. */
	private static byte[] mp3() throws Exception {
		// Makes 192 frames of 417 bytes each; the loop writes a three-byte header at every frame
		// start and leaves the rest of each frame zero.
		final byte[] frames = new byte[417 * 192];
		for (int i = 0; i < frames.length; i += 417) {
			frames[i] = (byte) 0xFF;
			frames[i + 1] = (byte) 0xFB;
			frames[i + 2] = (byte) 0x90;
		}
		final File raw = File.createTempFile("raw", ".mp3");
		// The tagged copy goes to a second path beside the raw file; only its bytes are returned,
		// and both temporary files are left in place.
		final File tagged = new File(raw.getPath() + ".tagged");
		Files.write(raw.toPath(), frames);
		final Mp3File mp3 = new Mp3File(raw);
		final ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle("Dawn");
		tag.setArtist("The Larks");
		tag.setAlbum("Early");
		mp3.setId3v2Tag(tag);
		mp3.save(tagged.getPath());
		return Files.readAllBytes(tagged.toPath());
	}

	/** Saves a playlist of these locations, as the app's own playlist file, and starts the app. */
	private Activity launchWith(String... locations) throws Exception {
		final PlaylistExpander expander = new PlaylistExpander("test", "Test");
		// The same locations fill all four arrays that expand takes, and setCurrentPlaylist makes
		// the result the playlist that the SAVE action writes.
		Audio519660_PlaylistManager.setCurrentPlaylist(expander.expand(locations, locations, locations, locations).toPlaylist());
		this.device.app.startService(new Intent(PREFIX + "action.SAVE", null, this.device.app, Audio519660_PlaylistManager.class)
				.putExtra("com.lanmerix.Alexandremp3.Revva.PlaylistManager.extra.FILENAME", Audio519660.PLAYLIST_FILENAME));
		// Runs the queued SAVE so the file exists before the activity starts and reads it.
		this.device.run();
		return this.device.launch().get();
	}

	/**
	 * Taps a track and waits for its track info to end, in dialog 2 or a toast. (Robolectric's
	 * removeDialog forgets the progress dialog without closing it.)
	 */
	private Dialog tap(Activity activity, int position) {
		// The toast count taken before the tap lets the wait notice a failure toast even when its
		// text repeats an earlier one.
		final int toasts = ShadowToast.shownToastCount();
		shadowOf(tracks(activity)).performItemClick(position);
		// A progress dialog must appear at once, before any background work has run.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Done once a different latest dialog or one more toast appears.
		this.device.runUntil(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.shownToastCount() > toasts);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private void longPress(Activity activity, int position, boolean cached) {
		final ListView list = tracks(activity);
		// The location is read before the press so the wait can ask the cache service about it.
		final String location = ((AudioItem) list.getItemAtPosition(position)).location;
		// Calls the listener directly with a null view, and the listener must report the press as
		// consumed.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, position));
		// Waits until the cache map and the file on disk both agree with cached, so one press
		// downloads and a second press deletes.
		this.device.runUntil(() -> this.device.cacheService.isCached(location) == cached
				&& new File(this.device.cacheService.getPath(location)).exists() == cached);
	}

	@Test
	public void firstStartSeedsExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
		// Starts with no saved playlist, so the activity seeds the sampler playlist itself.
		final ActivityController<? extends Activity> first = this.device.launch();
		final ListView list = tracks(first.get());
		assertEquals("Revva sampler", first.get().getTitle().toString());
		assertEquals(3, list.getCount());
		// Joins the title and the track names into one line as the screen reads them, relying on
		// each item's toString.
		final StringBuilder screen = new StringBuilder(first.get().getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			screen.append(i == 0 ? ": " : ", ").append(list.getItemAtPosition(i));
		}
		System.out.println(screen);
		assertEquals("Revva sampler: Morning, River, Night", screen.toString());
		// The expanded playlist must already be saved once launch has run the queued services.
		assertTrue(this.device.app.getFileStreamPath(Audio519660.PLAYLIST_FILENAME).exists());
		first.pause().stop().destroy();

		// Clears the in-memory playlist so the second start has to read the saved file, which the
		// single PLAYLIST_LOADED broadcast confirms.
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		final List<Intent> loaded = this.device.listen(PREFIX + "broadcast.PLAYLIST_LOADED");
		final Activity second = this.device.launch().get();
		assertEquals(1, loaded.size());
		assertEquals(3, tracks(second).getCount());
		assertEquals("Night", ((AudioItem) tracks(second).getItemAtPosition(2)).title);
	}

	@Test
	public void trackInfoShowsTheTagsOfADownloadEmptyTagsOfARemoteTrackAndFailsOnOtherFiles() throws Exception {
		// Sets up three tracks: a tagged MP3 and a text file, both served on loopback, and a URL
		// on a host the test does not serve.
		final Activity activity = launchWith(this.device.serve("/dawn.mp3", "audio/mpeg", mp3()),
				this.device.serve("/notes.mp3", "audio/mpeg", "plain text".getBytes()), "https://audio.example.com/far.mp3");
		// Both served tracks are downloaded first so that their info comes from local files.
		longPress(activity, 0, true);
		longPress(activity, 1, true);

		final Dialog tags = tap(activity, 0);
		assertTrue(tags instanceof AlertDialog && tags.isShowing());
		// Title, artist, album and duration come from the file made by mp3(); 00:05 matches its
		// roughly five seconds of frames, and Comment is listed even with no value.
		assertTrue(text(tags), text(tags).contains("Title: Dawn\nArtist: The Larks\nAlbum: Early\nComment: \nDuration: 00:05"));

		// The text file cannot be read as an MP3, so a toast takes the place of the dialog.
		tap(activity, 1);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		// The URL that was never downloaded has no local file, so a new dialog shows its location
		// with empty tags and zero duration.
		final Dialog remote = tap(activity, 2);
		assertTrue(remote != tags && remote.isShowing());
		assertEquals("Location: https://audio.example.com/far.mp3\nTitle: \nArtist: \nAlbum: \nComment: \nDuration: 00:00", text(remote));
	}

	@Test
	public void longPressDownloadsATrackAndAgainDeletesIt() throws Exception {
		final String location = this.device.serve("/dawn.mp3", "audio/mpeg", mp3());
		final Activity activity = launchWith(location);
		// The first press downloads; the file path is taken only after that, and the second press
		// must delete the file.
		longPress(activity, 0, true);
		final File file = new File(this.device.cacheService.getPath(location));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.device.cacheService.getItem(location).status);
		longPress(activity, 0, false);
		assertFalse(file.exists());
	}

	@Test
	public void coverKeepsItsAspectRatioWithinItsPartOfTheScreen() throws Exception {
		final Activity activity = this.device.launch().get();
		final View root = activity.findViewById(R.id.root);
		final View cover = activity.findViewById(R.id.cover);
		// Forces a fresh layout pass, which run then completes on the main looper.
		root.requestLayout();
		this.device.run();
		assertTrue(cover.getHeight() > 0);
		// Width over height must be 1.5 within 0.02; for example, 300 by 200 passes.
		assertEquals(1.5, (double) cover.getWidth() / cover.getHeight(), 0.02);
		// The cover may take at most 40 percent of the root's height, with one pixel allowed for
		// rounding; for example, a 1000 pixel root allows up to 401.
		assertTrue(cover.getHeight() + " of " + root.getHeight(), cover.getHeight() <= 0.4 * root.getHeight() + 1);
	}
}
