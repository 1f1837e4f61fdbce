/*
 * Runs a background service that keeps a map from audio URIs to cached files for one named cache
 * file, starts downloads and deletions, and hands loading and saving of that map to separate
 * worker services. Clients call it through the AudioCacheApi binder or send it action intents. The
 * workers report back through local broadcasts caught by the four inner receivers, which update
 * item status, the pending set and the download counter, then send the service's own AudioCache
 * broadcasts. Maps are shared with other code through a static registry keyed by cache file name.
 * The change and save timestamps decide when a save is needed. The count of active downloads
 * decides when the map is saved and the foreground download notification is removed.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * currentFilename names the map held in cache. savingFilename and loadingFilename name the one
 * save and the one load in flight, and are used to drop duplicate requests and stale worker
 * replies.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Each receiver listens for one worker's broadcasts. onCreate registers each of them once, and
   * onDestroy unregisters them and sets them back to null.
   */
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Counts the downloads this service started and has not yet seen finish. It rises in download
   * and falls, never below zero, when a counted download completes, is cancelled or fails; at zero
   * the map is saved and the foreground notification is removed.
   */
  private int activeDownloads;

  /**
   * The name of the cache file the cache field belongs to. It is also stamped on each download
   * request, so the downloader's replies can be matched against it.
   */
  String currentFilename = "";
  /**
   * These name the save and load in progress, or are empty when none runs. startSave and startLoad
   * refuse a second request for the same name until a worker reply clears it. queuedFilename, when
   * non-empty, is loaded once the running save finishes.
   */
  private String loadingFilename, savingFilename, queuedFilename = "";
  /**
   * isChanged compares these two times. For example, a change at 5000 ms against a save at 4000 ms
   * means the cache is unsaved. lastSaveTime is set only when the saver confirms with SAVED, to the
   * time that save started, so a change made while it ran still counts as unsaved.
   */
  private long lastChangeTime, lastSaveTime, saveStartTime;
  /**
   * A static map from cache file name to its AudioCacheMap, shared by every instance and read
   * through getCache, so code given only a file name can look the map up. It is created lazily as
   * a ConcurrentHashMap on the first registration.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * An optional second listener that receives every item status change after the local broadcast
   * has been sent. It is skipped when null.
   */
  private  AudioCacheApi.StatusListener externalListener;

  /**
   * Reports the outcome of a delete performed by the map. A found file produces a DELETED
   * broadcast with its path; a missing one produces an ERROR carrying a formatted message.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleteResult(String uri, String path, boolean foundFile) {
      if (foundFile) {
        broadcastDeleted(uri, path);
      } else {
        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
      }
    }
  };  // (deleteListener)

  /**
   * Field initializers run in declaration order, so deleteListener above is already set when this
   * map is built. itemListener is declared below and is attached later, in onCreate or
   * setCurrentFile.
   */
  AudioCacheMap cache = new AudioCacheMap(this.deleteListener);

  // The cache item status has changed
  private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheStatus status ) {
      // Stamping the change time makes isChanged true, so the next saveCurrent writes the map.
      // Each change is also sent as a STATUS_CHANGE local broadcast carrying the status enum name
      // and the item key.
      lastChangeTime = System.currentTimeMillis();
      {
        final Intent bi = new Intent();
        bi.setAction("com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.STATUS_CHANGE");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.STATUS", status.name());
        bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FILE", key);
        broadcastManager.sendBroadcast(bi);
      }
      if (externalListener != null) {
        externalListener.onStatusChanged(key, status);
      }
    }
  };  // (itemListener)

  /**
   * Adds or replaces the registry entry for filename, or removes it when cache is null. A null or
   * empty filename is ignored entirely, so nothing is ever registered under an empty name.
   */
  public static void registerCache(String filename, AudioCacheMap cache) {
    if (filename != null && !filename.isEmpty()) {
      if (cacheRegistry == null)
        cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
      if (cache != null)
        cacheRegistry.put(filename, cache);
      else
        cacheRegistry.remove(filename);
    }
  }

  /**
   * Reads the flag that markNotFound stores under "notfound_" plus the file name in the private
   * AudioCacheService preferences. It returns false for an empty name or when the flag is unset.
   */
  static boolean isMarkedNotFound(Context context, String filename) {
    boolean notFound = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return notFound;
  }

  /**
   * Starts a save of the current map only when a change is newer than the last confirmed save. It
   * is called from onDestroy and whenever the active download count reaches zero.
   */
  private void saveCurrent() {
    if (isChanged()) {
      startSave(this.currentFilename, this.cache);
    }
  }

  /**
   * The map is registered under the file name before the saver starts, so getCache returns it for
   * that name while the saver runs. A second request for the name already being saved is dropped
   * until the saver reports SAVED, CANCELLED or ERROR. saveStartTime is kept for
   * AudioCacheSaverReceiver, which copies it into lastSaveTime on success.
   */
  private void startSave(final String filename, final AudioCacheMap cache) {
    if (filename != null && !filename.isEmpty() && cache != null) {
      if (!filename.equals(this.savingFilename)) {
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, cache);
        intent.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME", filename);
        this.savingFilename = filename;
        this.saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Returns null when the name is null or empty, when nothing has been registered yet, or when no
   * map is stored under that name.
   */
  public static AudioCacheMap getCache(String filename) {
    if (filename != null && !filename.isEmpty() && cacheRegistry != null) {
      return cacheRegistry.get(filename);
    }
    return null;
  }

  /**
   * Sets the flag that isMarkedNotFound reads. apply writes the preference in the background, so
   * the call returns before the value reaches disk, but later reads in this process see the new
   * value at once.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs =
        context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Both times start at zero, so this stays false until the first status change.
   */
  private boolean isChanged() {
    return this.lastChangeTime > this.lastSaveTime;
  }

  /**
   * Holds the URIs with a download requested or reported running. The set is created on the first
   * add and set back to null whenever a removal empties it; isPending treats null as empty.
   */
  private Set<String> pendingDownloads;
  /**
   * The builder is made once and reused, so each progress update edits the same builder and
   * reposts it under the same id. Its channel id matches the channel created in onCreate, and
   * setOnlyAlertOnce keeps repeated progress posts from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return this.notificationBuilder;
  }

  /**
   * A URI that is already present is not added twice, because the backing ArraySet holds each
   * value only once.
   */
  private void addPendingDownload(String uri) {
    if (this.pendingDownloads == null) {
      this.pendingDownloads =
          new ArraySet<String>();
    }
    this.pendingDownloads.add(uri);
  }

  /**
   * Sends a generic error with an empty FILE extra and no message, for cases where no error text
   * is available.
   */
  final void broadcastError() {
    final Intent bi = new Intent();
    bi.setAction("com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.ERROR");
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FILE", "");
    this.broadcastManager.sendBroadcast(bi);
  }

  /**
   * Unlike saveCurrent, this saves whether or not anything changed. It is still skipped while the
   * same file is already being saved.
   */
  final void save(String filename) {
    startSave(filename, this.cache);
  }

  /**
   * This method and the other API calls below delegate to the current map, and do nothing once the
   * map has been cleared by onDestroy.
   */
  public final void setValue(String uri, int value) {
    if (this.cache != null) {
      this.cache.setValue(uri, value);
    }
  }

  public final void setStatus(String uri, CacheItem.CacheStatus status) {
    if (this.cache != null) {
      this.cache.setStatus(uri, status);
    }
  }

  final void broadcastDownloaded(String uri, String path) {
    final Intent bi = new Intent();
    bi.setAction("com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.DOWNLOADED");
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI", uri);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.TO_PATH", path);
    this.broadcastManager.sendBroadcast(bi);
  }

  /**
   * Makes filename the current cache. With no registered map, a fresh empty map is registered and
   * a load is started; when the loader later reports LOADED, AudioCacheLoaderReceiver calls back
   * here with merge set. With a registered map, this service's listeners are attached to it, and
   * if merge is set and it is a different object, the map held until now is merged into it before
   * it becomes current.
   */
  final void setCurrentFile(String filename, boolean merge) {
    final AudioCacheMap found = getCache(filename);
    if (found == null) {
      // Nothing registered yet: start with an empty cache and load it from disk
      this.cache = new AudioCacheMap(this.deleteListener);
      this.cache.statusListener = this.itemListener;
      registerCache(filename, this.cache);
      startLoad(filename);
    } else {
      found.deleteListener = this.deleteListener;
      found.statusListener = this.itemListener;
      if (merge && this.cache != null && found != this.cache) {
        found.merge(this.cache);
      }
      this.cache = found;
    }
    this.currentFilename = filename;
  }

  /**
   * Returns true when the download is already pending, is already cached with its file on disk, or
   * has just been started. It returns false when there is no map, the URI is null or empty, or
   * FileAccess reports storage unavailable. A cached entry whose file has vanished falls through
   * to a fresh download, as does any entry when overwrite is set.
   */
  public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(uri)) {
      return true;
    }
    if (this.cache != null && uri != null && uri.length() > 0) {
      if (!overwrite && this.cache.isCached(uri)) {
        final String path = this.cache.getPath(uri);
        // The READY status and the ALREADY_IN_CACHE broadcast tell listeners that the existing
        // file at path can be used without downloading.
        if (new File(path).exists()) {
          this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
          final Intent bi = new Intent();
          bi.setAction("com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.ALREADY_IN_CACHE");
          bi.addCategory(Intent.CATEGORY_DEFAULT);
          bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI", uri);
          bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.TO_PATH", path);
          this.broadcastManager.sendBroadcast(bi);
          return true;
        }
      }
      if (FileAccess.isAvailable()) {
        this.cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        // Creates the cache directory before a path inside it is made. The result of mkdirs is not
        // checked.
        new File(this.cache.getDirectory()).mkdirs();
        final String path = this.cache.createPath(uri);
        this.cache.setPath(uri, path);
        final Intent di = new Intent(this, FileDownloader.class);
        di.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI", uri);
        di.putExtra("com.lanmerix.Alexandremp3.Revva.extra.TO_PATH", this.cache.getPath(uri));
        di.putExtra("com.lanmerix.Alexandremp3.Revva.extra.ACCEPT_HEADER", "audio/*");
        di.putExtra("com.lanmerix.Alexandremp3.Revva.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver reads this same extra from the downloader's broadcasts and
        // compares it with currentFilename to decide whether a reply belongs to the current map.
        di.putExtra("com.lanmerix.Alexandremp3.Revva.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        di.putExtra("com.lanmerix.Alexandremp3.Revva.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          di.putExtra("com.lanmerix.Alexandremp3.Revva.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        di.putExtra("com.lanmerix.Alexandremp3.Revva.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        di.putStringArrayListExtra("com.lanmerix.Alexandremp3.Revva.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // The counter and the foreground notification are raised only for a download that starts.
        final Notification notification = getNotificationBuilder().setContentText("").build();
        this.activeDownloads++;
        // All posts share one notification id, so the progress posts in FileDownloaderReceiver
        // replace this notification, and stopForeground(true) removes it when the count returns to
        // zero.
        startForeground(R.id.audio_download_notification, notification);
        startService(di);
        addPendingDownload(uri);
        return true;
      }
    }
    return false;
  }

  /**
   * A load is skipped when the name is null, empty or already loading. AudioCacheLoaderReceiver
   * clears loadingFilename again when the loader replies. Starting the queued file also clears the
   * queue entry, so that file is not loaded twice.
   */
  final void startLoad(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME", filename);
      this.loadingFilename = filename;
      startService(intent);
      if (filename.equals(this.queuedFilename)) {
        this.queuedFilename = "";
      }
    }
  }

  final void broadcastDeleted(String uri, String path) {
    final Intent bi = new Intent();
    bi.setAction("com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.DELETED");
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI", uri);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.TO_PATH", path);
    this.broadcastManager.sendBroadcast(bi);
  }

  public final void setKeep(String uri, boolean keep) {
    if (this.cache != null) {
      this.cache.setKeep(uri, keep);
    }
  }

  final void broadcastErrorMessage(String file, String message) {
    final Intent bi = new Intent();
    bi.setAction("com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.ERROR");
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.ERROR_MESSAGE", message);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FILE", file);
    this.broadcastManager.sendBroadcast(bi);
  }

  /**
   * Returns false for a null URI or when no downloads are pending.
   */
  final boolean isPending(String uri) {
    return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
  }

  /**
   * Shorthand for a download that keeps an existing cached file and does not autoplay.
   */
  public final boolean download(String uri) {
    return download(uri, false, false, null);
  }

  /**
   * Returns true whenever the URI is cached and storage is available, before any asynchronous
   * delete finishes; the outcome arrives later as a DELETED or ERROR broadcast. If the recorded
   * file exists, a FileDeleter task removes it, and on success the item is reset to READY with
   * keep cleared. If the file is already gone, the item is reset at once without a broadcast; an
   * empty path returns true with no change.
   */
  public final boolean deleteCachedFile(final String uri) {
    if (this.cache != null && uri != null && uri.length() > 0 && FileAccess.isAvailable() && this.cache.isCached(uri)) {
      final String path = this.cache.getPath(uri);
      if (path != null && path.length() > 0) {
        if (new File(path).exists()) {
          new FileDeleter(new FileDeleter.FileDeleteCallback() {
            @Override
            public final void onResult(boolean result) {
              if (result) {
                cache.setKeep(uri, false);
                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                broadcastDeleted(uri, path);
                return;
              }
              broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
          }).execute(path);
          return true;
        }
        this.cache.setKeep(uri, false);
        this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
      }
      return true;
    }
    return false;
  }

  /**
   * Falls back to CacheItem.empty() when no map is held; the lookups below fall back to false or
   * an empty path in the same case.
   */
  public final CacheItem getItem(String uri) {
    if (this.cache != null) {
      return this.cache.getItem(uri);
    }
    return CacheItem.empty();
  }

  public final boolean contains(String uri) {
    if (this.cache != null) {
      return this.cache.contains(uri);
    }
    return false;
  }

  public final boolean isCached(String uri) {
    if (this.cache != null) {
      return this.cache.isCached(uri);
    }
    return false;
  }

  public final String getPath(String uri) {
    if (this.cache != null) {
      return this.cache.getPath(uri);
    }
    return "";
  }

  final void broadcastLoaded(String filename) {
    final Intent bi = new Intent();
    bi.setAction("com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.LOADED");
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(bi);
  }

  final void broadcastCancelled(String filename) {
    final Intent bi = new Intent();
    bi.setAction("com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.CANCELLED");
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(bi);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Bound clients receive a ServiceBinder wrapping this service as its AudioCacheApi.
    return new ServiceBinder<AudioCacheApi>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Android O and later require a channel before the foreground notification can be posted on
    // it. This one has low importance, no badge, lights or vibration, and is hidden on the lock
    // screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }
    // A map that is missing, or is the shared AudioCacheMap.DEFAULT_MAP, is replaced by a private
    // one, so the listener set below is not attached to the shared default instance.
    if (this.cache == null || this.cache == AudioCacheMap.DEFAULT_MAP) {
      this.cache = new AudioCacheMap(this.deleteListener);
    }
    this.cache.statusListener = this.itemListener;
    // Each receiver is registered on the in-process LocalBroadcastManager, once per instance, for
    // the actions its worker sends.
    if (this.downloaderReceiver == null) {
      final IntentFilter dfi =
          new IntentFilter("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.DOWNLOADED");
      dfi.addAction("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.DOWNLOADING");
      dfi.addAction("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.PROGRESS");
      dfi.addAction("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.CANCELLED");
      dfi.addAction("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.ERROR");
      dfi.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      this.broadcastManager.registerReceiver(this.downloaderReceiver, dfi);
    }
    if (this.saverReceiver == null) {
      final IntentFilter sfi =
          new IntentFilter("com.lanmerix.Alexandremp3.Revva.AudioCacheSaver.broadcast.SAVED");
      sfi.addAction("com.lanmerix.Alexandremp3.Revva.AudioCacheSaver.broadcast.CANCELLED");
      sfi.addAction("com.lanmerix.Alexandremp3.Revva.AudioCacheSaver.broadcast.ERROR");
      sfi.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      this.broadcastManager.registerReceiver(this.saverReceiver, sfi);
      // Resetting the name to empty records that no save is running when the service starts.
      this.savingFilename = "";
    }
    if (this.loaderReceiver == null) {
      final IntentFilter lfi =
          new IntentFilter("com.lanmerix.Alexandremp3.Revva.AudioCacheLoader.broadcast.LOADED");
      lfi.addAction("com.lanmerix.Alexandremp3.Revva.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      lfi.addAction("com.lanmerix.Alexandremp3.Revva.AudioCacheLoader.broadcast.CANCELLED");
      lfi.addAction("com.lanmerix.Alexandremp3.Revva.AudioCacheLoader.broadcast.ERROR");
      lfi.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      this.broadcastManager.registerReceiver(this.loaderReceiver, lfi);
      this.loadingFilename = "";
    }
    if (this.updaterReceiver == null) {
      final IntentFilter ufi =
          new IntentFilter("com.lanmerix.Alexandremp3.Revva.AudioCacheUpdater.broadcast.SAVED");
      ufi.addAction("com.lanmerix.Alexandremp3.Revva.AudioCacheUpdater.broadcast.CANCELLED");
      ufi.addAction("com.lanmerix.Alexandremp3.Revva.AudioCacheUpdater.broadcast.ERROR");
      ufi.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      this.broadcastManager.registerReceiver(this.updaterReceiver, ufi);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so no worker reply can run during teardown. The save below
    // still works, because startSave registers the map in the static registry, where it can be
    // looked up after this.cache is cleared.
    if (this.downloaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFilename = "";
    }
    if (this.loaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFilename = "";
    }
    if (this.updaterReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }
    saveCurrent();
    if (this.cache != null) {
      // The registered map outlives this service, so its listeners are cleared to stop it from
      // calling back into the destroyed instance.
      this.cache.statusListener = null;
      this.cache.deleteListener = null;
    }
    this.cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START and SET_ITEM need no work beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
    // back to the current file name when none is given, and SAVE_CACHE with ONLY_IF_CHANGED set
    // saves only when isChanged is true. START_NOT_STICKY means the system does not recreate the
    // service after killing it unless start intents are still pending.
    final String action = intent.getAction();
    if (action.equals("com.lanmerix.Alexandremp3.Revva.AudioCache.action.START")) {
    }
    else if (action.equals("com.lanmerix.Alexandremp3.Revva.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
      if ((filename == null || filename.length() == 0)
          && this.currentFilename != null && this.currentFilename.length() > 0) {
        filename = this.currentFilename;
      }
      if (!intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.extra.ONLY_IF_CHANGED", false) || isChanged()) {
        save(filename);
      }
    }
    else if (action.equals("com.lanmerix.Alexandremp3.Revva.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
      if ((filename == null || filename.length() == 0)
          && this.currentFilename != null && this.currentFilename.length() > 0) {
        filename = this.currentFilename;
      }
      startLoad(filename);
    }
    else if (action.equals("com.lanmerix.Alexandremp3.Revva.AudioCache.action.SET_ITEM")) {
    }
    else if (action.equals("com.lanmerix.Alexandremp3.Revva.AudioCache.action.DOWNLOAD")) {
      final String uri = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI");
      download(uri, intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.lanmerix.Alexandremp3.Revva.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("com.lanmerix.Alexandremp3.Revva.AudioCache.action.DELETE")) {
      final String uri = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI");
      deleteCachedFile(uri);
    }
    return START_NOT_STICKY;
  }  // ( onStartCommand)

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, rather than onBind, when clients bind again
    // later.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  //region Receiver
  public class FileDownloaderReceiver extends BroadcastReceiver {
    //region Methods
    //---------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.AUDIO_CACHE_FILENAME");
      // A reply counts as current when its AUDIO_CACHE_FILENAME matches currentFilename, that is,
      // when the download was requested while the same cache file was current. Each branch below
      // also accepts a URI that the current map already contains, even when the download was made
      // for another file.
      final boolean isCurrent = (filename != null && filename.equals(currentFilename));
      if ("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String uri = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI");
        if (uri != null && uri.length() > 0 &&
            (isCurrent || cache.contains(uri))) {
          final String path = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.TO_PATH");
          cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
          // Adding the URI again covers a download that is not already in the pending set, so its
          // later DOWNLOADED, CANCELLED or ERROR reply is matched by isPending.
          addPendingDownload(uri);
          // Notify interested activity
          {
            final Intent bi = new Intent();
            bi.setAction("com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.DOWNLOADING");
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI", uri);
            bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(bi);
          }
        }
      }

      if ("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String uri = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || cache.contains(uri)) {
            final String path = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.TO_PATH");
            // A finished download is marked keep and DOWNLOADED. If autoplay was requested, the
            // caller's PendingIntent is fired, and a sender that has been cancelled is silently
            // skipped.
            cache.setKeep(uri, true);
            cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            if (intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.extra.AUTOPLAY", false)) {
              PendingIntent autoPlayIntent =
                  intent.getParcelableExtra("com.lanmerix.Alexandremp3.Revva.extra.AUTOPLAY_INTENT");
              if (autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
              }
            }
            // wasPending must be read before the URI is removed below, because isPending would
            // return false afterwards.
            final boolean wasPending = (isCurrent || isPending(uri));

            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // Notify interested activity
            broadcastDownloaded(uri, path);
            if (wasPending) {
              // Clamping at zero stops replies for downloads that were never counted from driving
              // the counter negative. For example, two started downloads raise it to 2; the first
              // finish leaves 1 and the notification stays; the second reaches 0, saves the map
              // and removes the notification.
              if (--activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
          if (!isCurrent) {
            // Update the file cache by merging in the new metadata
            final String path = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.TO_PATH");
            // A download made for another cache file is handed to AudioCacheUpdater with that
            // file's name, the URI as KEY and the path, so the map for that file records it. All
            // of the downloader's extras are copied along, including the autoplay flag and intent.
            // The updater's SAVED, CANCELLED and ERROR replies arrive in
            // AudioCacheUpdaterReceiver.
            if (filename != null && !filename.isEmpty()
                && uri != null && !uri.isEmpty()
                && path != null && !path.isEmpty()) {
              final Intent ui = new Intent("com.lanmerix.Alexandremp3.Revva.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              ui.putExtras(intent.getExtras());
              ui.putExtra("com.lanmerix.Alexandremp3.Revva.extra.AUDIO_CACHE_FILENAME", filename);
              ui.putExtra("com.lanmerix.Alexandremp3.Revva.extra.KEY", uri);
              ui.putExtra("com.lanmerix.Alexandremp3.Revva.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, ui);
            }
          }
        }
      }

      if ("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String uri = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI");
        if (uri != null && uri.length() > 0 &&
            (isCurrent || cache.contains(uri))) {
          final long bytesRead =
              intent.getLongExtra("com.lanmerix.Alexandremp3.Revva.extra.PROGRESS_BYTES", 0);
          final long totalBytes =
              intent.getLongExtra("com.lanmerix.Alexandremp3.Revva.extra.TOTAL_BYTES", 0);
          final String path = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.TO_PATH");
          // Only the file name is shown in the notification: the text after the last '/', or after
          // the last '\' when there is no '/'. For example, "/data/cache/song.mp3" gives
          // "song.mp3"; a path with neither separator is shown whole.
          String filepart = "";
          if (path != null) {
            filepart = path;
            int slashPos = filepart.lastIndexOf('/');
            if (slashPos < 0) {
              slashPos = filepart.lastIndexOf('\\');
            }
            if (slashPos >= 0) {
              filepart = filepart.substring(slashPos + 1);
            }
          }
          // Both byte counts default to 0 when absent and are narrowed to int for setProgress.
          // Posting under the foreground notification id updates that notification in place.
          final Notification notification =
              getNotificationBuilder().setContentText(filepart)
                  .setProgress((int)totalBytes, (int)bytesRead, false)
                  .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }

      if ("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String uri = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI");
        if (uri != null && uri.length() > 0 &&
            (isCurrent || cache.contains(uri))) {
          cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
          // A cancelled download releases its pending entry and its count only when it was current
          // or pending. Once no counted download is left, the map is saved and the notification
          // removed.
          if (isCurrent || isPending(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }

      if ("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast.ERROR".equals(action)) {
        final String uri = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI");
        if (uri != null && uri.length() > 0 &&
            (isCurrent || cache.contains(uri))) {
          cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
          final String message = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.ERROR_MESSAGE");
          // The downloader's message is forwarded when it has one; otherwise the generic ERROR
          // without a message is sent. The pending and count handling that follows matches the
          // CANCELLED branch.
          if (message != null && message.length() > 0) {
            broadcastErrorMessage(uri, message);
          } else {
            broadcastError();
          }
          if (isCurrent || isPending(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
    //---------------------------------------------------------------
    //endregion
  }  // (FileDownloaderReceiver)

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    //region Methods
    //---------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.lanmerix.Alexandremp3.Revva.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
        // Replies are matched against savingFilename, so a reply for a save that is no longer in
        // progress is ignored. On success lastSaveTime takes the save's start time, clearing
        // savingFilename then allows the next save of the same file, and any queued load starts.
        if (filename != null && filename.equals(savingFilename)) {
          lastSaveTime = saveStartTime;
          // Notify interested activity
          {
            final Intent bi = new Intent();
            bi.setAction("com.lanmerix.Alexandremp3.Revva.AudioCache.broadcast.SAVED");
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(bi);
          }
          savingFilename = "";

          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoad(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      // A cancelled or failed save leaves lastSaveTime unchanged, so isChanged stays true and the
      // next saveCurrent tries again. The queued load still starts, as it does after SAVED.
      if ("com.lanmerix.Alexandremp3.Revva.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoad(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      if ("com.lanmerix.Alexandremp3.Revva.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoad(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
    //---------------------------------------------------------------
    //endregion
  }  // (AudioCacheSaverReceiver)

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    //region Methods
    //---------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.lanmerix.Alexandremp3.Revva.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          // With MERGE_AND_DELETE, the loaded file is folded into the current cache instead of
          // replacing it. The map registered under filename takes the current map's entries,
          // becomes the current map, and is registered under currentFilename. The source file is
          // then deleted, flagged as not found and dropped from the registry.
          if (intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.extra.MERGE_AND_DELETE", false)) {
            boolean merged = false;
            // Loading the current file itself with this flag merges nothing.
            if (!filename.equals(currentFilename)) {
              final AudioCacheMap loaded = getCache(filename);
              if (loaded != null) {
                loaded.deleteListener = deleteListener;
                loaded.statusListener = itemListener;
                if (loaded != cache && cache != null) {
                  loaded.merge(cache);
                }
                cache = loaded;
                registerCache(currentFilename, cache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs on a FileDeleter task, and its result is ignored.
                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleter(new FileDeleter.FileDeleteCallback() {
                    @Override
                    public final void onResult(boolean result) {
                    }
                  }).execute(path);
                }
                markNotFound(AudioCacheService.this, filename);
                // getCache found the loaded map, so the registry exists.
                cacheRegistry.remove(filename);
                merged = true;
              }
            }
            if (merged) {
              // Only a completed merge bumps lastChangeTime, which makes the merged map count as
              // unsaved under currentFilename, and only a completed merge sends LOADED.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            // A plain load is applied only if its file is still current. setCurrentFile, with
            // merge set, takes the map registered under the name and merges in the map held during
            // the load when the two differ. A LOADED for a file that is no longer current changes
            // nothing, and loadingFilename keeps its value.
            setCurrentFile(filename, true);
            if (filename.equals(queuedFilename)) {
              queuedFilename = "";
            }
            // The change stamp makes the freshly loaded map count as unsaved, so the next
            // saveCurrent writes it.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      }
      else if ("com.lanmerix.Alexandremp3.Revva.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
        // Only replies for the load in progress clear loadingFilename, which lets startLoad accept
        // the same name again.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.lanmerix.Alexandremp3.Revva.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
        // For a merge load, a missing file is only flagged through markNotFound, with no broadcast
        // and loadingFilename left as it is. For a plain load, it becomes a generic ERROR.
        if (intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if ("com.lanmerix.Alexandremp3.Revva.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
        // Errors from merge loads are dropped without a broadcast.
        if (!intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
    //---------------------------------------------------------------
    //endregion
  }  // (AudioCacheLoaderReceiver)

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    //region Methods
    //---------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.lanmerix.Alexandremp3.Revva.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.KEY");
        // The updater reports by KEY, which is the URI, and PATH. Autoplay fires when the
        // broadcast carries the flag and the intent. A pending URI then releases its entry and its
        // count as in FileDownloaderReceiver, and DOWNLOADED is broadcast whether or not the URI
        // was pending.
        if (key != null && key.length() > 0) {
          final String path =
              intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.PATH");
          if (intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.extra.AUTOPLAY", false)) {
            PendingIntent autoPlayIntent =
                intent.getParcelableExtra("com.lanmerix.Alexandremp3.Revva.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              // Save current cache and reset the service notification
              saveCurrent();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      }
      else if ("com.lanmerix.Alexandremp3.Revva.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.KEY");
        // CANCELLED sends no broadcast of its own and leaves item status alone. It only releases a
        // pending URI and its count, saving the map and removing the notification at zero.
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              // Save current cache and reset the service notification
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.lanmerix.Alexandremp3.Revva.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.KEY");
        if (key != null && key.length() > 0) {
          // ERROR is handled like CANCELLED: only pending and count bookkeeping, with no broadcast
          // and no status change.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              // Save current cache and reset the service notification
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
    //---------------------------------------------------------------
    //endregion
  }  // (AudioCacheUpdaterReceiver)
  //endregion
}
