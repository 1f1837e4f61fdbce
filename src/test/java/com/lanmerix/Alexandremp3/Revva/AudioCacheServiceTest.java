/*
 * Tests AudioCacheService through the AudioCacheApi that its binder hands out, with Device running
 * the work the service starts and serving files over loopback HTTP. Each test records the cache
 * broadcasts. The tests cover downloads, refused and failed downloads, deletion, saving and
 * reloading the cache file, merging an older cache file, and a download that finishes after the
 * current file has changed. heard reads values back per action, so the order within one action is
 * checked but not the order across actions.
 */
package com.lanmerix.Alexandremp3.Revva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action and extra prefixes; heard joins them with the short names the tests use.
	 */
	private static final String BROADCAST = "com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.";
	private static final String EXTRA = "com.lanmerix.Alexandremp3.Revva.extra.";
	/**
	 * Plain text bytes served as audio/mpeg; the first test compares the stored file with them
	 * byte for byte.
	 */
	private static final byte[] AUDIO = "not really audio, but served as audio/mpeg".getBytes();
	private Device device;
	private AudioCacheService service;
	private AudioCacheApi api;
	private List<Intent> heard;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() {
		this.device = new Device();
		this.service = this.device.cacheService;
		// Taken straight from onBind, so calls reach the service object without a bind; the cast
		// is unchecked because the binder's type parameter is erased.
		this.api = ((ServiceBinder<AudioCacheApi>) this.service.onBind(new Intent())).getService();
		// Registered before any test step, so every broadcast the service sends afterwards is kept
		// in arrival order.
		this.heard = this.device.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
				BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
	}

	@After
	public void tearDown() {
		this.device.close();
	}

	/**
	 * Returns one extra per broadcast of the given action, in arrival order; a broadcast that
	 * lacks the extra adds null.
	 */
	private List<String> heard(String action, String extra) {
		final List<String> values = new ArrayList<>();
		for (Intent intent : this.heard) {
			if ((BROADCAST + action).equals(intent.getAction())) {
				values.add(intent.getStringExtra(EXTRA + extra));
			}
		}
		return values;
	}

	private String download(String name) throws Exception {
		final String uri = this.device.serve("/music/" + name, "audio/mpeg", AUDIO);
		// download returning true means the request was accepted; the file exists only after run
		// has processed the work it started.
		assertTrue(this.api.download(uri));
		this.device.run();
		return uri;
	}

	@Test
	public void downloadKeepsTheFileShowsProgressAndSavesTheCache() throws Exception {
		// Makes cache.dat the file the cache is saved to after the download, which SAVED and
		// AudioCacheMap.load check below.
		this.service.setCurrentFile("cache.dat", false);
		final List<String> progress = new ArrayList<>();
		// Takes a snapshot of the download notification at each PROGRESS broadcast, recording its
		// text and progress value.
		LocalBroadcastManager.getInstance(this.device.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				final Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
				progress.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + shown.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		}, this.device.filter("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.PROGRESS"));

		final String uri = download("song.mp3");
		final String path = this.api.getPath(uri);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// Downloads go under external storage, which Device marks as mounted.
		assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertTrue(this.api.isCached(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.api.getItem(uri).status);
		assertEquals(List.of(path), heard("DOWNLOADED", "TO_PATH"));
		// The item passes through these three statuses in this order.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard("STATUS_CHANGE", "STATUS"));
		// Expects a single PROGRESS broadcast for this short body, carrying the file name and the
		// full byte count, that is song.mp3 followed by AUDIO.length.
		assertEquals(List.of("song.mp3 " + AUDIO.length), progress);
		assertEquals(List.of("cache.dat"), heard("SAVED", "FILENAME"));
		// The saved file, read without the service, must already hold the download.
		assertTrue(AudioCacheMap.load(this.device.app, "cache.dat").isCached(uri));

		// A second request for a cached URI is still accepted, but it answers ALREADY_IN_CACHE
		// with the same path instead of downloading again.
		assertTrue(this.api.download(uri));
		this.device.run();
		assertEquals(List.of(path), heard("ALREADY_IN_CACHE", "TO_PATH"));
		// Robolectric reports no foreground notification for the service after both requests.
		assertNull(shadowOf(this.service).getLastForegroundNotification());
	}

	@Test
	public void refusedOrFailedDownloadsEndInError() throws Exception {
		// Uses an HTML answer and a request to port 1 on loopback, which the test expects to fail,
		// to cover a refused response and a failed connection.
		final String page = this.device.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
		final String unreachable = "http://127.0.0.1:1/gone.mp3";
		// Each URI must end with ERROR status, not be cached, and leave no file at its path.
		for (String uri : List.of(page, unreachable)) {
			assertTrue(this.api.download(uri));
			this.device.run();
			assertEquals(CacheItem.CacheStatus.ERROR, this.api.getItem(uri).status);
			assertFalse(this.api.isCached(uri));
			assertFalse(new File(this.api.getPath(uri)).exists());
		}
		// Expects one ERROR broadcast per failed URI.
		assertEquals(2, heard("ERROR", "FILE").size());

		// With storage removed, the request is refused at once, returning false without showing a
		// foreground notification.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(this.api.download(this.device.serve("/later.mp3", "audio/mpeg", AUDIO)));
		assertNull(shadowOf(this.service).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheDownload() throws Exception {
		final String uri = download("song.mp3");
		final File file = new File(this.api.getPath(uri));
		// Sends the delete as a started-service intent rather than through the api, so runUntil
		// has to deliver it to onStartCommand.
		this.device.app.startService(new Intent("com.lanmerix.Alexandremp3.Revva.AudioCache.action.DELETE", null,
				this.device.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
		// Waits for the DELETED broadcast, since the removal may finish after the intent is
		// handled.
		this.device.runUntil(() -> !heard("DELETED", "TO_PATH").isEmpty());
		assertFalse(file.exists());
		assertFalse(this.api.isCached(uri));
		assertEquals(List.of(file.getPath()), heard("DELETED", "TO_PATH"));
	}

	@Test
	public void savedCacheComesBackInANewService() throws Exception {
		// Drives the save by hand instead of through run, so the test can change the item between
		// the saver's write and its SAVED reply.
		this.service.setCurrentFile("kept.dat", true);
		final String uri = download("song.mp3");
		final String path = this.api.getPath(uri);
		this.device.app.startService(new Intent("com.lanmerix.Alexandremp3.Revva.AudioCache.action.SAVE_CACHE", null,
				this.device.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "kept.dat"));
		// Delivers SAVE_CACHE to the service, which is expected to start AudioCacheSaver; the
		// saver's intent is the next one taken.
		this.service.onStartCommand(shadowOf(this.device.app).getNextStartedService(), 0, 1);
		// The saver writes, then the item changes before its SAVED reply arrives.
		Robolectric.buildIntentService(AudioCacheSaver.class).create().get()
				.onHandleIntent(shadowOf(this.device.app).getNextStartedService());
		// The status change after the write must survive the restart below as READY, so the
		// service has to save again after SAVED arrives; the pause separates the change in time
		// from the write.
		Thread.sleep(2L);
		this.service.cache.setStatus(uri, CacheItem.CacheStatus.READY);
		this.device.run();
		// Destroying the service and running what it queued should write the cache file one last
		// time.
		this.service.onDestroy();
		this.device.run();

		// A new process: nothing registered, the cache file alone.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		// Builds a new service that shares no registry with the first one, so it can learn the URI
		// only from kept.dat.
		final AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
		again.setCurrentFile("kept.dat", true);
		// The new service loads the file in the background: the URI is unknown until run, and
		// afterwards it is back with the same path and the READY status.
		assertFalse(again.isCached(uri));
		this.device.run();
		assertTrue(again.isCached(uri));
		assertEquals(path, again.getPath(uri));
		assertEquals(CacheItem.CacheStatus.READY, again.getItem(uri).status);
	}

	@Test
	public void loaderMergesAnOlderCacheFileAndDeletesIt() throws Exception {
		// Each download is saved into the file that was current at the time.
		this.service.setCurrentFile("old.dat", false);
		final String oldUri = download("old.mp3");
		this.service.setCurrentFile("new.dat", false);
		final String newUri = download("new.mp3");
		// After the switch to new.dat, the old URI is no longer in the live cache.
		assertFalse(this.api.isCached(oldUri));

		// Loads old.dat with merge and delete, which should add its items to the live cache and
		// remove the file.
		this.device.app.startService(new Intent(this.device.app, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		final File oldFile = this.device.app.getFileStreamPath("old.dat");
		// Done once old.dat is gone from app storage.
		this.device.runUntil(() -> !oldFile.exists());
		assertTrue(this.api.isCached(oldUri));
		assertTrue(this.api.isCached(newUri));
		// The deleted file is also recorded as not found.
		assertTrue(AudioCacheService.isMarkedNotFound(this.device.app, "old.dat"));
		assertEquals(List.of("old.dat"), heard("LOADED", "FILENAME"));
	}

	@Test
	public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
		// The download is requested while other.dat is current, and the current file changes
		// before run lets the download finish.
		this.service.setCurrentFile("other.dat", false);
		final String uri = this.device.serve("/music/away.mp3", "audio/mpeg", AUDIO);
		assertTrue(this.api.download(uri));
		this.service.setCurrentFile("current.dat", false);
		this.device.run();

		// The result lands in other.dat, read straight from disk, and not in the live cache, which
		// now belongs to current.dat.
		final AudioCacheMap other = AudioCacheMap.load(this.device.app, "other.dat");
		assertTrue(other.isCached(uri));
		assertEquals(List.of(other.getPath(uri)), heard("DOWNLOADED", "TO_PATH"));
		assertFalse(this.api.contains(uri));
	}
}
