/*
 * An IntentService that saves the map registered under FILENAME and broadcasts SAVED or ERROR
 * locally, along with that filename.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered as FILENAME to the app's private file of that name. It is started
 * with startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // This is posted before any other work, because a service started with startForegroundService
    // has to call startForeground soon after it starts.
    startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
    // When no map is registered, nothing is written and the result stays ERROR.
    final AudioCacheMap cache = AudioCacheService.getCache(filename);
    String result = "ERROR";
    if (cache != null) {
      try {
        cache.save(this, filename);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    final Intent bi = new Intent("com.lanmerix.Alexandremp3.Revva.AudioCacheSaver.broadcast." + result);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
  }
}
