package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Health test runner that produces results for unexpected process exits
 * at the NameNode level.
 */
public class NameNodeUnexpectedExitsRunner extends UnexpectedExitsRunner {

  /**
   * Only binds the NameNode unexpected-exits descriptor; all behaviour comes from the base runner.
   */
  public NameNodeUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.NAMENODE_SUBJECT_TYPE));
  }
}
