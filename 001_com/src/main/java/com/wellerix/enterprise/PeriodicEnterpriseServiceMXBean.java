package com.wellerix.enterprise;

/**
 * Basic information about a scheduled enterprise service.
 */
public interface PeriodicEnterpriseServiceMXBean {

  /** Format of the object name for {@code PeriodicEnterpriseServiceMXBean}. */
  public static final String NAME_FORMAT = "com.wellerix.enterprise:type=PeriodicEnterpriseServiceMXBean,service=%s";

  /** Service name. */
  String getServiceName();
  /** Counts how many times the service has run. */
  int getRunCount();
  /** Counts how many times the service has run longer than its schedule period. */
  int getSlowRunCount();
  /** Counts how many times the service exited abnormally via an Exception. */
  int getRunWithExceptionCount();

  /** The total number of milliseconds that the service has executed */
  long getRunsTotalDuration();
  /** The number of milliseconds that the service took to execute the last time. */
  long getLastRunDuration();
  /** The time at which the last execution of the service started (epoch time in ms). */
  long getLastRunStart();
  /** The time at which the last execution of the service ended (epoch time in ms). */
  long getLastRunEnd();
}
