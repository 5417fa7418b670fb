package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * Health check for bad host health of HDFS journal nodes.
 * Examines the journal node subject only.
 */
public class JournalNodeHostHealthRunner extends HostHealthRunner {
  public JournalNodeHostHealthRunner() {
    super(HdfsTestDescriptors.JOURNAL_NODE_HOST_HEALTH);
  }

  /**
   * Whether the test is on is read from the JOURNALNODE role configuration.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "JOURNALNODE", subject.getVersion(),
        HdfsThresholdConstants.JOURNALNODE_HOST_HEALTH_ENABLED_NAME);
  }
}
