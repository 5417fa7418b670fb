package com.wellerix.cmon.firehose;

import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.handler.QueryBooleanFilterHandler;
import com.google.common.base.Preconditions;

/**A class for handling generic boolean filters over the translated entities.
 * This class lets you provide an AttributeGetter that gives the handler a way
 * to retrieve attributes off the entity, without having to write a lot of code
 * to tell the handler how to behave. */
public class GenericBooleanFilterHandler<T> extends QueryBooleanFilterHandler<T> {

  private final AttributeGetter<T> getter;

  public GenericBooleanFilterHandler(FilterEntityAttribute filterPredicate,
                                     AttributeGetter<T> getter) {
    super(filterPredicate);
    Preconditions.checkNotNull(getter);
    this.getter = getter;
  }

  @Override
  public boolean getValue(T object, String filterPredicate) {
    Preconditions.checkNotNull(object);
    Preconditions.checkNotNull(filterPredicate);
    Boolean value = getter.getBooleanAttribute(object, filterPredicate);
    // A missing attribute (null) is treated as false, so such entities never match a true filter.
    if (value == null) {
      return false;
    } else {
      return value;
    }
  }
}
