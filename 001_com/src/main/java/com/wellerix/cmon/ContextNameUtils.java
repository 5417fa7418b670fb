package com.wellerix.cmon;

/**
 * Utilities for extracting names from ContextNames of the form
 * "/hey/[/]:dev/sda5".
 */
public class ContextNameUtils {
  /**
   * Converts "/hey/[/]:dev/sda5" to "dev/sda5".
   */
  public static String getDiskNameFromContextName(String name) {
    return splitAtComma(name);
  }

  /**
   * Converts "/hey/[/]:/" to "/".
   */
  public static String getDirectoryNameFromContextName(String name) {
    return splitAtComma(name);
  }

  /**
   * Converts "/hey/[/]:hdfs1" to the string "hdfs1"
   */
  public static String getFilesystemNameFromContextName(String name) {
    return splitAtComma(name);
  }

  /**
   * Converts "/hey/[/]:eth0" to "eth0".
   */
  public static String getNetworkInterfaceNameFromContextName(String name) {
    return splitAtComma(name);
  }

  /**
   * Returns the part of the string after the first colon (:), up to the next
   * colon if there is one.
   */
  private static String splitAtComma(String name) {
    // Text after a second colon is dropped, and a name with no colon throws
    // ArrayIndexOutOfBoundsException.
    return name.split(":")[1];
  }
}
