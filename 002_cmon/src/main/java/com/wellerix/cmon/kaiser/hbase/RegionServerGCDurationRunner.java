/*
 * Runs the shared Java GC duration check for the region server subject type, using the common
 * descriptor built for that type, with no overrides.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.JavaGCDurationRunner;

public class RegionServerGCDurationRunner extends JavaGCDurationRunner {

  public RegionServerGCDurationRunner() {
    super(CommonTestDescriptors.getJavaGCDurationHealthCheck(
        MonitoringTypes.REGIONSERVER_SUBJECT_TYPE));
  }
}
