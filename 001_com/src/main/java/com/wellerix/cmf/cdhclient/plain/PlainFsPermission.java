package com.wellerix.cmf.cdhclient.plain;

import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;

/**
 * A file permission given in octal ({@code 755}, {@code 1777}).
 */
final class PlainFsPermission implements FsPermission {
  private final short mode;

  PlainFsPermission(String permission) {
    if (permission == null || !permission.matches("[0-7]{3,4}")) {
      throw new IllegalArgumentException("Invalid permission: " + permission);
    }
    this.mode = Short.parseShort(permission, 8);
  }

  @Override
  public String toString() {
    return Integer.toOctalString(mode);
  }
}
