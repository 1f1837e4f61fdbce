/*
 * Keeps one CacheItem per uri in a concurrent map and reads or writes the whole map as a count
 * followed by records in a fixed order. Setters create entries on first write, while reads never
 * create one: getItem gives a fresh empty item for unknown or null uris. Only setStatus notifies
 * statusListener. createPath chooses a free file for a new download, and merge folds one map into
 * another.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by uri. The map is read and written whole, as one of the app's private files,
 * by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {
  /**
   * A shared map with no delete listener.
   */
  static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

  public interface DeleteListener {
    void onDeleteResult(String uri, String path, boolean foundFile);
  }

  /** Told of each setStatus. */
  AudioCacheApi.StatusListener statusListener;
  DeleteListener deleteListener;
  // Saved on a worker thread while the main thread goes on changing it.
  private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Only the setters call this, so a write creates the entry and a read does not.
   */
  private CacheItem entry(String uri) {
    CacheItem item = this.items.get(uri);
    if (item == null) {
      item = new CacheItem();
      this.items.put(uri, item);
    }
    return item;
  }

  void setValue(String uri, int value) {
    entry(uri).value = value;
  }

  void setStatus(String uri, CacheItem.CacheStatus status) {
    entry(uri).status = status;
    if (this.statusListener != null) {
      this.statusListener.onStatusChanged(uri, status);
    }
  }

  void setKeep(String uri, boolean keep) {
    entry(uri).keep = keep;
  }

  void setPath(String uri, String path) {
    entry(uri).path = path;
  }

  CacheItem getItem(String uri) {
    final CacheItem item = uri != null ? this.items.get(uri) : null;
    // A new empty item each time, so changing it leaves the map unchanged.
    return item != null ? item : CacheItem.empty();
  }

  boolean contains(String uri) {
    // ConcurrentHashMap throws on a null key, so the guard returns false for null instead.
    return uri != null && this.items.containsKey(uri);
  }

  /**
   * A kept entry is one that was downloaded.
   */
  boolean isCached(String uri) {
    // An unknown or null uri gives false.
    return getItem(uri).keep;
  }

  String getPath(String uri) {
    return getItem(uri).path;
  }

  String getDirectory() {
    // The "Revva/cache" folder under the root of external storage.
    return new File(Environment.getExternalStorageDirectory(), "Revva/cache").getPath();
  }

  /**
   * A path in the cache folder, named after the uri's last segment, that no file has yet.
   */
  String createPath(String uri) {
    // Example: a uri whose path ends in /music/song.mp3 gives "song.mp3"; a uri with no path gives
    // "audio".
    String name = Uri.parse(uri).getLastPathSegment();
    if (name == null || name.isEmpty()) {
      name = "audio";
    }
    File file = new File(getDirectory(), name);
    // If song.mp3 exists, 1_song.mp3 is tried next, then 2_song.mp3, and so on. The number always
    // prefixes the bare name and never stacks.
    for (int i = 1; file.exists(); i++) {
      file = new File(getDirectory(), i + "_" + name);
    }
    return file.getPath();
  }

  /**
   * The other map's entries go into this one; for a uri in both, the other's entry wins.
   */
  void merge(AudioCacheMap other) {
    // putAll copies references, so afterwards both maps hold the same CacheItem objects for the
    // merged uris.
    this.items.putAll(other.items);
  }

  static AudioCacheMap load(Context context, String filename) throws IOException {
    final AudioCacheMap map = new AudioCacheMap(null);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
      // The layout must match save: an int count, then for each entry the uri, path, status name,
      // keep flag and value. A count of zero or less gives an empty map.
      for (int count = in.readInt(); count > 0; count--) {
        final String uri = in.readUTF();
        final CacheItem item = new CacheItem();
        item.path = in.readUTF();
        // A status name the enum does not know throws IllegalArgumentException, not IOException.
        item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
        item.keep = in.readBoolean();
        item.value = in.readInt();
        map.items.put(uri, item);
      }
    }
    return map;
  }

  void save(Context context, String filename) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
      // The copy fixes the entries first, so the count written always equals the number of records
      // that follow, even while other threads change the map.
      final Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(this.items);
      out.writeInt(snapshot.size());
      for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
        out.writeUTF(entry.getKey());
        out.writeUTF(entry.getValue().path);
        out.writeUTF(entry.getValue().status.name());
        out.writeBoolean(entry.getValue().keep);
        out.writeInt(entry.getValue().value);
      }
    }
  }
}
