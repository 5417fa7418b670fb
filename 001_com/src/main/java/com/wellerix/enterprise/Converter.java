package com.wellerix.enterprise;

/**
 * Two-way conversion between U and V.
 */
public interface Converter<U,V> {
  /**
   * Convert from class U to class V and return the
   * the converted object.
   */
  public V to(U value);

  /**
   * Convert from class V to class U and return the
   * converted object.
   */
  public U from(V value);
}
