package com.wellerix.navigator.analytics.load;

import java.io.PrintWriter;

/**
 * Interface that defines the stats that are reported out for every run of a
 * data load.
 */
public interface AnalyticsDataLoadRunStats {

  /**
   * Report the stats into the provided writer.
   */
  public void report(PrintWriter writer);
}
