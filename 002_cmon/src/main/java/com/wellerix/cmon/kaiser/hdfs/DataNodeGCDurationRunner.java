/*
 * Binds the Java GC duration test to DATANODE roles, naming its descriptor and its threshold and
 * window settings.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.kaiser.JavaGCDurationRunner;

public class DataNodeGCDurationRunner extends JavaGCDurationRunner {

  public DataNodeGCDurationRunner() {
    super(HdfsTestDescriptors.DATA_NODE_GC_DURATION, "DATANODE",
        HdfsThresholdConstants.DATANODE_GC_DURATION_THRESHOLDS_NAME,
        HdfsThresholdConstants.DATANODE_GC_DURATION_WINDOW_NAME);
  }
}
