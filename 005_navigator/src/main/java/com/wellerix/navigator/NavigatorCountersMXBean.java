/*
 * Declares the read-only metrics the Navigator exposes over JMX, each implemented by
 * NavigatorCounters. NAME holds the ObjectName-form string for the bean.
 */
package com.wellerix.navigator;

import java.util.Map;

/**
 * Exposes basic navigator metrics.
 */
public interface NavigatorCountersMXBean {
  public static final String NAME =
      "com.wellerix.navigator:type=NavigatorCountersMXBean";

  String getVersion();

  Map<String, Long> getAuditServerCoalesceCount();

  Map<String, Long> getAuditServerFilterCount();

  Map<String, Long> getEventsPersistedCount();
  
  Long getEventsInsertedCount();

  Long getReadRequests();
  
  Long getWriteRequests();
  
  Long getActiveReadRequests();
  
  Long getActiveWriteRequests();
}
