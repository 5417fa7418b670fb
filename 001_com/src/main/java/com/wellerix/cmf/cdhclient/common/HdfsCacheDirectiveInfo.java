/*
 * Immutable holder for one cache directive: its id, path and pool, byte and file counts of cached
 * against needed, and whether it has expired. The constructor stores its values unchecked, and the
 * class defines no equality of its own.
 */
package com.wellerix.cmf.cdhclient.common;

/**
 * One HDFS cache directive with its statistics.
 */
public class HdfsCacheDirectiveInfo {
  private final long id;
  private final String path;
  private final String pool;
  /**
   * Together with bytesNeeded, this shows how far the directive has been cached.
   */
  private final long bytesCached;
  private final long bytesNeeded;
  /**
   * filesCached and filesNeeded are the same comparison, counted in files.
   */
  private final long filesCached;
  private final long filesNeeded;
  private final boolean expired;

  /**
   * Arguments are stored as given, without range or null checks. Both the byte pair and the file
   * pair list the cached value first, then the needed one.
   */
  public HdfsCacheDirectiveInfo(long id, String path, String pool, long bytesCached,
      long bytesNeeded, long filesCached, long filesNeeded, boolean expired) {
    this.id = id;
    this.path = path;
    this.pool = pool;
    this.bytesCached = bytesCached;
    this.bytesNeeded = bytesNeeded;
    this.filesCached = filesCached;
    this.filesNeeded = filesNeeded;
    this.expired = expired;
  }

  public long getId() {
    return id;
  }

  public String getPath() {
    return path;
  }

  public String getPool() {
    return pool;
  }

  public long getBytesCached() {
    return bytesCached;
  }

  public long getBytesNeeded() {
    return bytesNeeded;
  }

  public long getFilesCached() {
    return filesCached;
  }

  public long getFilesNeeded() {
    return filesNeeded;
  }

  public boolean isExpired() {
    return expired;
  }
}
