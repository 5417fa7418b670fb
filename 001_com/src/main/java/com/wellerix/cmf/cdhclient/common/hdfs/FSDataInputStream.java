package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * An open file of a file system.
 */
public interface FSDataInputStream extends Closeable {
  /**
   * Reads exactly {@code buffer.length} bytes from {@code position}.
   */
  void readFully(long position, byte[] buffer) throws IOException;

  /**
   * The caller still closes this FSDataInputStream when done reading through the returned stream.
   */
  InputStream getInputStream();
}
