/*
 * Adapts QueryStringFilterHandler to any object type by reading the predicate's string value
 * through an AttributeGetter. The filter predicate goes to the superclass; getValue only supplies
 * the string.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.handler.QueryStringFilterHandler;
import com.google.common.base.Preconditions;

/**
 * A generic string filter handler.
 */
public class GenericStringFilterHandler<T> extends QueryStringFilterHandler<T> {

  private final AttributeGetter<T> getter;

  public GenericStringFilterHandler(FilterEntityAttribute filterPredicate,
      AttributeGetter<T> getter) {
    super(filterPredicate);
    Preconditions.checkNotNull(getter);
    this.getter = getter;
  }

  /**
   * Both arguments must be non-null. The getter's result, including null for a missing attribute,
   * is returned as is.
   */
  public String getValue(T object, String filterPredicate) {
    Preconditions.checkNotNull(object);
    Preconditions.checkNotNull(filterPredicate);
    return getter.getStringAttribute(object, filterPredicate);
  }
}
