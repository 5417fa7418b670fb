package com.wellerix.cmon.firehose.nozzle;

/**
 * A ContextType can be either ACTIVITY,ATTEMPT,HOST, or CLUSTER.
 *
 */
public enum ContextType {
  /**
   * These are the only four context kinds a query can address.
   */
  ACTIVITY, ATTEMPT, HOST, CLUSTER;
  public static final String __PARANAMER_DATA = "";
}
