/*
 * Only SET_DOWNLOADED intents are handled. The map used is the registered one if there is one,
 * otherwise the one read from the file, otherwise a new empty map, so a missing file is created
 * holding just this entry. The result broadcast carries all of the request's extras back.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded and kept at PATH in AUDIO_CACHE_FILENAME, and that file is written. It is started
 * with startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.lanmerix.Alexandremp3.Revva.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.KEY");
    String result = "ERROR";
    try {
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      if (cache == null) {
        try {
          // Only a missing file falls back to an empty map; any other read error ends in ERROR
          // with nothing written.
          cache = AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
          cache = new AudioCacheMap(null);
        }
      }
      // Path and keep are set before the status, so a status listener on a registered map already
      // sees the complete entry.
      cache.setPath(key, intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.PATH"));
      cache.setKeep(key, true);
      cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      cache.save(this, filename);
      result = "SAVED";
    } catch (IOException e) {
      e.printStackTrace();
    }
    final Intent bi = new Intent("com.lanmerix.Alexandremp3.Revva.AudioCacheUpdater.broadcast." + result);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every extra of the request, KEY and PATH included, but not its action.
    bi.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
  }
}
