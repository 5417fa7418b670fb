/*
 * Configures the shared GC duration test for NameNodes with its descriptor, the NAMENODE role
 * type, and the threshold and window setting names.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.kaiser.JavaGCDurationRunner;

public class NameNodeGCDurationRunner extends JavaGCDurationRunner {

  public NameNodeGCDurationRunner() {
    super(HdfsTestDescriptors.NAME_NODE_GC_DURATION, "NAMENODE",
        HdfsThresholdConstants.NAMENODE_GC_DURATION_THRESHOLDS_NAME,
        HdfsThresholdConstants.NAMENODE_GC_DURATION_WINDOW_NAME); 
  }
}
