package com.wellerix.cmon.alarms;

import com.google.common.base.Preconditions;

/**
 * A checked exception to convey an empty response from the tsquery service for a particular query.
 */
public class NoResponseForQueryException extends Exception {
  private static final long serialVersionUID = -1400076138597301292L;
  private final String tsquery;

  /**
   * The tsquery is kept separately so the caller can report exactly which query had no response.
   * The message is built before the null check, so a null tsquery would read as "null" in the text
   * if the check did not throw.
   */
  public NoResponseForQueryException(String tsquery, String alarmName) {
    super("No tsquery results found for query " + tsquery + " in alarm " + alarmName);
    Preconditions.checkNotNull(tsquery);
    this.tsquery = tsquery;
  }

  public String getTsquery() {
    return tsquery;
  }
}
