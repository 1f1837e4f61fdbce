/*
 * The calls AudioCacheService offers to bound clients, keyed by a track's uri; most of them match
 * AudioCacheMap's methods of the same name.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the clients bound to it.
 */
public interface AudioCacheApi {
  boolean download(String uri);

  boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean deleteCachedFile(String uri);

  CacheItem getItem(String uri);

  boolean contains(String uri);

  boolean isCached(String uri);

  String getPath(String uri);

  void setValue(String uri, int value);

  void setStatus(String uri, CacheItem.CacheStatus status);

  void setKeep(String uri, boolean keep);

  /**
   * Tells a listener that one uri's entry changed status, as AudioCacheMap.setStatus reports it.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
  }
}
