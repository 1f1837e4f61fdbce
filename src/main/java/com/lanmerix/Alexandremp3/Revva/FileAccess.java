/*
 * Reports whether external storage is mounted for reading and writing.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.os.Environment;

final class FileAccess {
  private FileAccess() {
  }

  /**
   * True when external storage is mounted for reading and writing.
   */
  static boolean isAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
