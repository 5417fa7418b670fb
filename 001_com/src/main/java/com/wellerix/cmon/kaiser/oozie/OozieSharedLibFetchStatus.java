/*
 * Maps the outcome of fetching the active shared library directory to and from stable integer
 * codes, through a lookup table built once when the enum class loads.
 */
package com.wellerix.cmon.kaiser.oozie;

import com.google.common.collect.ImmutableMap;

/**
* Enum for result of attempting to get active shared library directory
*/
public enum OozieSharedLibFetchStatus {
  UNKNOWN(0),
  FAIL(1),
  SUCCESS(2);

  public final int value;

  OozieSharedLibFetchStatus(int value) {
    this.value = value;
  }

  public static OozieSharedLibFetchStatus fromInt(int value) {
    return fromInt.get(value);
  }

  /**
   * Turns any code absent from the table, such as 7, into UNKNOWN instead of the null that fromInt
   * returns.
   */
  public static OozieSharedLibFetchStatus safeFromInt(int value) {
    OozieSharedLibFetchStatus res = fromInt(value);
    return res == null ? UNKNOWN : res;
  }

  private static final ImmutableMap<Integer, OozieSharedLibFetchStatus> fromInt;

  static {
    ImmutableMap.Builder<Integer, OozieSharedLibFetchStatus> b = ImmutableMap.builder();
    for (OozieSharedLibFetchStatus c : values()) {
      b.put(c.value, c);
    }
    fromInt = b.build();
  }
}
