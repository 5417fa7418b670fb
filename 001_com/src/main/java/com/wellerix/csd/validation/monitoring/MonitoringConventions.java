package com.wellerix.csd.validation.monitoring;

import com.google.common.base.Preconditions;

/**
 * Naming conventions of monitoring metrics.
 */
public class MonitoringConventions {
  private static final String COUNT_SUFFIX = "_count";
  private static final String RATE_SUFFIX = "_rate";

  private MonitoringConventions() {
  }

  /**
   * Counters are stored as running totals but read as rates: "jvm_gc_count" reads as
   * "jvm_gc_rate", and a counter without the "_count" ending gets "_rate" appended. A counter
   * that a service descriptor (CSD) declares always gets "_rate" appended to its full name.
   */
  public static String convertCounterNameToUserFacingReadName(boolean isCsdMetric, String name) {
    Preconditions.checkNotNull(name);
    // Only the final "_count" is replaced: "x_count_count" gives "x_count_rate". A CSD counter
    // named "y_count" gives "y_count_rate".
    if (!isCsdMetric && name.endsWith(COUNT_SUFFIX)) {
      return name.substring(0, name.length() - COUNT_SUFFIX.length()) + RATE_SUFFIX;
    }
    return name + RATE_SUFFIX;
  }
}
