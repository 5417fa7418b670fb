package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.kaiser.JavaGCDurationRunner;

/**
 * Implementation of the gc duration health test for Secondary Name Nodes.
 */
public class SecondaryNameNodeGCDurationRunner extends JavaGCDurationRunner {

  public SecondaryNameNodeGCDurationRunner() {
    // The role type string and the two config names select where the thresholds and the time
    // window are read for this role.
    super(HdfsTestDescriptors.SECONDARY_NAME_NODE_GC_DURATION,
        "SECONDARYNAMENODE",
        HdfsThresholdConstants.SECONDARYNAMENODE_GC_DURATION_THRESHOLDS_NAME,
        HdfsThresholdConstants.SECONDARYNAMENODE_GC_DURATION_WINDOW_NAME);
  }
}
