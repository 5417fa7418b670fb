/*
 * Runs the shared Java GC duration check for JournalNodes, passing the role type and the names of
 * its threshold and window settings.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.kaiser.JavaGCDurationRunner;

/**
 * Health check for JournalNode GC duration.
 */
public class JournalNodeGCDurationRunner extends JavaGCDurationRunner {

  public JournalNodeGCDurationRunner() {
    super(HdfsTestDescriptors.JOURNAL_NODE_GC_DURATION,
          "JOURNALNODE",
          HdfsThresholdConstants.JOURNALNODE_GC_DURATION_THRESHOLDS_NAME,
          HdfsThresholdConstants.JOURNALNODE_GC_DURATION_WINDOW_NAME);
  }
}
