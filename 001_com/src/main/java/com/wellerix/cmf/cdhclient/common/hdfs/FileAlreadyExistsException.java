package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Thrown when a path to create already exists.
 */
public class FileAlreadyExistsException extends IOException {
  private static final long serialVersionUID = 1L;

  public FileAlreadyExistsException(String path, String message) {
    // The message is path, colon, text: e.g. /tmp/a and exists give /tmp/a: exists.
    super(path + ": " + message);
  }
}
