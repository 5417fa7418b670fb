package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Health test runner that produces results for unexpected process exits
 * at the JournalNode level.
 */
public class JournalNodeUnexpectedExitsRunner extends UnexpectedExitsRunner {

  /**
   * Only binds the JournalNode unexpected-exits descriptor; all behaviour comes from the base
   * runner.
   */
  public JournalNodeUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.JOURNALNODE_SUBJECT_TYPE));
  }
}
