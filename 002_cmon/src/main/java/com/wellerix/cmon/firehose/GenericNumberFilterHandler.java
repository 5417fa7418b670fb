/*
 * Adapts QueryNumberFilterHandler to any object type by reading the predicate's numeric value
 * through an AttributeGetter. The filter predicate and format go to the superclass; getValue only
 * supplies the number.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.handler.QueryNumberFilterHandler;
import com.google.common.base.Preconditions;

/**
 * A generic number filter handler.
 */
public class GenericNumberFilterHandler<T> extends QueryNumberFilterHandler<T> {
  /**
   * Protected, so subclasses can read attributes through the same getter.
   */
  protected final AttributeGetter<T> getter;

  public GenericNumberFilterHandler(FilterEntityAttribute filterPredicate,
      AttributeGetter<T> getter, QueryNumberFilterHandler.Format format) {
    super(filterPredicate, format);
    Preconditions.checkNotNull(getter);
    this.getter = getter;
  }

  /**
   * Both arguments must be non-null. A missing attribute comes back as null, not as zero.
   */
  public Double getValue(T object, String filterPredicate) {
    Preconditions.checkNotNull(object);
    Preconditions.checkNotNull(filterPredicate);
    return getter.getNumericAttribute(object, filterPredicate);
  }
}
