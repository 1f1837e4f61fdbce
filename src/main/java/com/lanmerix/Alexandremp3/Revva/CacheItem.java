/*
 * A mutable record of one uri's download path, status, keep flag and int value; a new item starts
 * READY with an empty path.
 */
package com.lanmerix.Alexandremp3.Revva;

/**
 * One uri's entry in an AudioCacheMap.
 */
public class CacheItem {
  public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public String path = "";
  public CacheStatus status = CacheStatus.READY;
  /** A kept entry is downloaded and stays on the device. */
  public boolean keep;
  public int value;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
