package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * The status of one file system path.
 */
public interface FileStatus {
  /**
   * The path as a URI, which may carry scheme and authority.
   */
  Path getPath();

  boolean isDir();

  boolean isErasureCoded();
}
