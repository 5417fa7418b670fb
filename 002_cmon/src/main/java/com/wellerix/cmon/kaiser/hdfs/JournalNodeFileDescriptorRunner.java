package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * Health check for number of file descriptors of HDFS journal node.
 * Examines the journal node subject only.
 */
public class JournalNodeFileDescriptorRunner
    extends FileDescriptorRunner {
  public JournalNodeFileDescriptorRunner() {
    super(HdfsTestDescriptors.JOURNAL_NODE_FILE_DESCRIPTOR);
  }

  /**
   * The thresholds come from the JOURNALNODE role configuration for the subject's version.
   */
  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "JOURNALNODE",
        subject.getVersion(),
        HdfsThresholdConstants.JOURNALNODE_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
