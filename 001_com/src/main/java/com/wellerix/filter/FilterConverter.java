package com.wellerix.filter;

import java.util.Collection;

/**
 * A converter for converting {@link Filter} to an alternative form and back.
 *
 * @param <T> The type that filters will be converted to.
 */
public interface FilterConverter<T> {

  /**
   * Converts the given value of type {@code T} to a collection of {@link Filter}.
   */
  Collection<Filter> convertFrom(T filter);

  /**
   * Converts the given collection of {@link Filter} to type {@code T}
   */
  T convertTo(Collection<Filter> filters);
}
