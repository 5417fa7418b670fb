/*
 * Implements a boolean filter that passes an object when the absence of its predicate attribute
 * matches shouldBeNull. The attribute counts as absent only when the getter finds no numeric,
 * string or boolean value for it.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.tsquery.handler.BooleanFilterHandler;
import com.google.common.base.Preconditions;

public class GenericIsNullFilterHandler<T> implements BooleanFilterHandler<T> {
  private final AttributeGetter<T> getter;
  private final String predicate;
  private final boolean shouldBeNull;

  public GenericIsNullFilterHandler(AttributeGetter<T> getter, String predicate, boolean shouldBeNull) {
    Preconditions.checkNotNull(getter);
    Preconditions.checkNotNull(predicate);
    this.getter = getter;
    this.predicate = predicate;
    this.shouldBeNull = shouldBeNull;
  }

  @Override
  public boolean satisfiesFilter(T t) {
    // For example, with shouldBeNull false, an object passes as soon as any one of the three typed
    // getters returns a value.
    return this.shouldBeNull == isAttributeNull(t);
  }

  private boolean isAttributeNull(T t) {
    // Tries numeric, then string, then boolean, and stops at the first non-null result.
    Double num = getter.getNumericAttribute(t, predicate);
    if (num != null) {
      return false;
    }

    String str = getter.getStringAttribute(t, predicate);
    if (str != null) {
      return false;
    }

    Boolean bool = getter.getBooleanAttribute(t, predicate);
    return bool == null;
  }
}
