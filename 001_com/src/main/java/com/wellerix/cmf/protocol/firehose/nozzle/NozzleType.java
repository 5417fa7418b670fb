package com.wellerix.cmf.protocol.firehose.nozzle;

/**
 * The kinds of nozzle a client talks to, with the timeouts, in milliseconds, of each kind of call
 * (see TimeoutNozzleIPC).
 */
public enum NozzleType {
  /**
   * Default and time-series calls wait 60 s, reports 30 s, and schema, kill and metadata calls 10
   * s.
   */
  ACTIVITY_MONITORING(60000, 60000, 30000, 10000);

  private final int defaultTimeout;
  private final int tsTimeout;
  private final int reportsTimeout;
  private final int shortTimeout;

  NozzleType(int defaultTimeout, int tsTimeout, int reportsTimeout, int shortTimeout) {
    this.defaultTimeout = defaultTimeout;
    this.tsTimeout = tsTimeout;
    this.reportsTimeout = reportsTimeout;
    this.shortTimeout = shortTimeout;
  }

  public int getDefaultTimeout() {
    return defaultTimeout;
  }

  public int getTsTimeout() {
    return tsTimeout;
  }

  public int getReportsTimeout() {
    return reportsTimeout;
  }

  public int getShortTimeout() {
    return shortTimeout;
  }
}
