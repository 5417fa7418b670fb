package com.wellerix.cmf;

import java.io.File;

/**
 * File helpers for directories that change while they are read, such as LevelDB stores.
 */
public class FileUtils2 {

  private FileUtils2() {
  }

  /**
   * The total size in bytes of the files under a directory. Files and directories that vanish
   * while it walks are skipped rather than failing the walk. A missing directory has size 0, and
   * a plain file gives its own length.
   */
  public static long sizeOfDirectory(File directory) {
    // listFiles returns null for a plain file, a missing path or an I/O error.
    File[] children = directory.listFiles();
    if (children == null) {
      return directory.isFile() ? directory.length() : 0L;
    }
    long size = 0;
    for (File child : children) {
      // A child that vanishes after the listing reads as not a directory, and File.length gives 0
      // for it.
      size += child.isDirectory() ? sizeOfDirectory(child) : child.length();
    }
    return size;
  }
}
