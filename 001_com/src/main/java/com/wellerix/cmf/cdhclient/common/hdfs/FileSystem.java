package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A client of a (Hadoop compatible) file system; paths are absolute path strings.
 */
public interface FileSystem extends Closeable {
  /**
   * With overwrite false, an existing path makes create fail.
   */
  OutputStream create(String path, boolean overwrite) throws IOException;

  FSDataInputStream open(String path) throws IOException;

  /**
   * recursive must be true to remove a non-empty directory.
   */
  boolean delete(String path, boolean recursive) throws IOException;

  /**
   * Creates missing parent directories too, with the given permission.
   */
  boolean mkdirs(String path, String permission) throws IOException;

  boolean exists(String path) throws IOException;

  FileStatus getFileStatus(String path) throws IOException;

  FileStatus[] listStatus(String path) throws IOException;

  void setOwner(String path, String user, String group) throws IOException;

  /**
   * The HDFS view of this file system, or null when it is no HDFS.
   */
  DistributedFileSystem safeGetDistributedFileSystem();
}
