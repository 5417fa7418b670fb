/*
 * Converts between strings and bytes, always as UTF-8 and never with the platform default charset.
 */
package com.wellerix.cmf;

import com.google.common.base.Charsets;

/**
 * UTF-8 conversions between strings and bytes.
 */
public class Utf8Utils {

  private Utf8Utils() {
  }

  public static String newString(byte[] bytes) {
    return new String(bytes, Charsets.UTF_8);
  }

  public static byte[] getBytes(String string) {
    return string.getBytes(Charsets.UTF_8);
  }
}
