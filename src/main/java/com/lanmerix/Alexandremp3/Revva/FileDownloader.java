/*
 * An IntentService that streams one HTTP response body into a file per request, with requests
 * queued and run one at a time on its worker thread. It broadcasts DOWNLOADING, then PROGRESS
 * after each read, then DOWNLOADED or ERROR. OVERWRITE, ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES
 * are optional. Any IOException becomes an ERROR broadcast carrying the exception text, and a file
 * that was started is deleted.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every broadcast carries the
 * request's extras, so AudioCacheService can tell which cache file the download belongs to.
 */
public class FileDownloader extends IntentService {
  public FileDownloader() {
    super("FileDownloader");
  }

  private void broadcast(Intent request, String action, String errorMessage) {
    final Intent bi = new Intent("com.lanmerix.Alexandremp3.Revva.FileDownloader.broadcast." + action);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    // Every request extra is copied, so a receiver can match each broadcast to its request.
    bi.putExtras(request);
    if (errorMessage != null) {
      bi.putExtra("com.lanmerix.Alexandremp3.Revva.extra.ERROR_MESSAGE", errorMessage);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored, and nothing is broadcast.
    if (intent == null) {
      return;
    }
    final String uri = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.FROM_URI");
    final File file = new File(intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.TO_PATH"));
    broadcast(intent, "DOWNLOADING", null);
    // Without OVERWRITE an existing file is left alone and no connection is opened.
    if (file.exists() && !intent.getBooleanExtra("com.lanmerix.Alexandremp3.Revva.extra.OVERWRITE", false)) {
      broadcast(intent, "ERROR", file.getPath() + " exists");
      return;
    }
    HttpURLConnection connection = null;
    boolean writing = false;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      final String accept = intent.getStringExtra("com.lanmerix.Alexandremp3.Revva.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      final int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        // Any status other than 200, for example 206 or 404, ends as ERROR.
        throw new IOException("HTTP " + code + " for " + uri);
      }
      final String type = connection.getContentType();
      final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanmerix.Alexandremp3.Revva.extra.UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        throw new IOException("Unacceptable content type " + type + " for " + uri);
      }
      // This is -1 when the server sends no length, and it is passed on unchanged as TOTAL_BYTES.
      final long totalBytes = connection.getContentLengthLong();
      long bytesRead = 0;
      // Set just before the file is opened, so a failure earlier than this never deletes an
      // existing file.
      writing = true;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        final byte[] buffer = new byte[16384];
        // read returns -1 at the end of the stream.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
          out.write(buffer, 0, n);
          bytesRead += n;
          // The progress goes on a copy of the request, so the request's own extras stay the same
          // for the broadcasts that follow.
          broadcast(new Intent(intent).putExtra("com.lanmerix.Alexandremp3.Revva.extra.PROGRESS_BYTES", bytesRead)
              .putExtra("com.lanmerix.Alexandremp3.Revva.extra.TOTAL_BYTES", totalBytes), "PROGRESS", null);
        }
      }
      // Sent only after try-with-resources has closed both streams.
      broadcast(intent, "DOWNLOADED", null);
    } catch (IOException e) {
      // A partial file is removed.
      if (writing) {
        file.delete();
      }
      broadcast(intent, "ERROR", e.toString());
    } finally {
      if (connection != null) {
        // The connection is released on every path, including the error paths.
        connection.disconnect();
      }
    }
  }
}
