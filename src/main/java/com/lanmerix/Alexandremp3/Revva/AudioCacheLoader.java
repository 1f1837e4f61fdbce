/*
 * An IntentService that reads a saved cache map on its worker thread and registers it with
 * AudioCacheService. It then broadcasts LOADED, FILE_NOT_FOUND or ERROR locally, along with the
 * filename.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME");
    // Stays ERROR for any IOException other than a missing file.
    String result = "ERROR";
    try {
      // registerCache runs only after the whole file has been read, so a failed read registers
      // nothing.
      AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
    }
    final Intent bi = new Intent("com.lanmerix.Alexandremp3.Revva.AudioCacheLoader.broadcast." + result);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.FILENAME", filename);
    // The request's MERGE_AND_DELETE flag is echoed to the receiver, and is false when the request
    // has none.
    bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
  }
}
