package com.wellerix.cmf.cdhclient.plain;

import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;

/**
 * A file permission given in octal ({@code 755}, {@code 1777}) or in the symbolic form of a
 * listing ({@code -rwxr-xr-x}, {@code -rwxrwxrwt}); {@link #toString()} gives it in octal.
 */
final class PlainFsPermission implements FsPermission {
  /**
   * An optional type char, then nine permission chars; "-rwxr-xr-x" and "rwxr-xr-x" both match.
   */
  private static final String SYMBOLIC = "[-dl]?([r-][w-][xsS-]){2}[r-][w-][xtT-]";

  private final short mode;

  PlainFsPermission(String permission) {
    if (permission != null && permission.matches(SYMBOLIC)) {
      // The last nine chars are the permission bits; the type char is dropped.
      this.mode = parseSymbolic(permission.substring(permission.length() - 9));
    } else if (permission != null && permission.matches("[0-7]{3,4}")) {
      // Four digits carry the setuid/setgid/sticky digit, e.g. "1777" -> 01777; "0755" is accepted
      // too.
      this.mode = Short.parseShort(permission, 8);
    } else {
      throw new IllegalArgumentException("Invalid permission: " + permission);
    }
  }

  /** rwx triples of user, group and others; s/S and t/T set setuid, setgid and sticky. */
  private static short parseSymbolic(String rwx) {
    int mode = 0;
    for (int i = 0; i < 9; i++) {
      char c = rwx.charAt(i);
      if (c != '-' && c != 'S' && c != 'T') {
        // Any char other than '-', 'S' or 'T' sets the bit, e.g. "rwxr-xr-x" -> 0755.
        mode |= 1 << (8 - i);
      }
      if (i % 3 == 2 && c != 'x' && c != '-') {
        // An s/t in an x slot sets 04000, 02000 or 01000. Lower case also sets x and upper case
        // does not: "rwsr-xr-x" -> 04755.
        mode |= 01000 << (2 - i / 3);
      }
    }
    return (short) mode;
  }

  @Override
  public String toString() {
    // No leading zero: 0755 prints "755" and 0 prints "0".
    return Integer.toOctalString(mode);
  }
}
