/*
 * Declares the JMX object name and the read-only cache attributes, four long counts and one
 * string, exposed by the time-series description cache.
 */
package com.wellerix.cmon.tstore.db;

/**
 * Value object for the JMX data
 *
 */
public interface TimeSeriesDescriptionCacheMXBean {
  public static final String NAME="com.wellerix.cmon.tstore.db:type=TimeSeriesDescriptionCacheMxBean";

  public long getTsidNum();

  public long getTotalAttributeNum();

  public long getTotalAttributeValueNum();

  public String getValuesPerAttributeCount();

  public long getTotalAttributeValueTsidNum();
}
