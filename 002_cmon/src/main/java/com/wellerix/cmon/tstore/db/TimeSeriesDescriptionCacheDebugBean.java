/*
 * Extends the JMX cache view with string-valued debug getters about attribute values, tsid counts
 * per value, and service and role counts.
 */
package com.wellerix.cmon.tstore.db;

public interface TimeSeriesDescriptionCacheDebugBean extends TimeSeriesDescriptionCacheMXBean {

  public String getMostSearchedAttributeValues();

  public String getLeastSearchedAttributeValues();

  public String getTsidCountPerAttributeValue();

  @Override
  public String getValuesPerAttributeCount();

  public String getServiceCountPerCluster();

  public String getRoleCountPerService();
}
