package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.kaiser.JavaGCDurationRunner;

/**
 * GC duration test for RegionServers; unlike the Master test it has no active-role check.
 */
public class RegionServerGCDurationRunner extends JavaGCDurationRunner {

  public RegionServerGCDurationRunner() {
    super(HbaseTestDescriptors.REGION_SERVER_GC_DURATION, "REGIONSERVER",
        HbaseThresholdConstants.REGIONSERVER_GC_DURATION_THRESHOLDS_NAME,
        HbaseThresholdConstants.REGIONSERVER_GC_DURATION_WINDOW_NAME);
  }
}
