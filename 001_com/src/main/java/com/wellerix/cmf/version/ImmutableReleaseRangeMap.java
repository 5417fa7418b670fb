/*
 * Supplies one shared, empty ReleaseRangeMap whose clear, put, putAll and remove all throw
 * UnsupportedOperationException. The private constructor leaves of() as the only way to get it, so
 * every caller receives the same EMPTY object.
 */
package com.wellerix.cmf.version;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

/**
 * An immutable range map factory for use with releases.
 *
 */
public class ImmutableReleaseRangeMap<T> extends ReleaseRangeMap<T> {
  public static <T> ReleaseRangeMap<T> of() {
    // One EMPTY object serves every T; the cast compiles because generics are erased, and the four
    // overridden mutators reject any attempt to store values.
    @SuppressWarnings("unchecked")
    ReleaseRangeMap<T> result = (ReleaseRangeMap<T>)EMPTY;
    return result;
  }

  private static final ImmutableReleaseRangeMap<Object> EMPTY = new ImmutableReleaseRangeMap<Object>();
  private ImmutableReleaseRangeMap() { /* use of() instead */ }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void put(Range<Release> range, T value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(RangeMap<Release, T> map) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void remove(Range<Release> range) {
    throw new UnsupportedOperationException();
  }

}
