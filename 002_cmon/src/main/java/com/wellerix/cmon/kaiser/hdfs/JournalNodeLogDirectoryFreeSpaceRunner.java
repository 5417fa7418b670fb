/*
 * Points the shared log-directory free-space check at the JournalNode log directory, read from the
 * journalnode_log_dir role setting for the subject's config key and version.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * Health check for log directory free space of HDFS journal nodes.
 * Examines the journal node subject only.
 */
public class JournalNodeLogDirectoryFreeSpaceRunner
    extends LogDirectoryFreeSpaceRunner {
  public JournalNodeLogDirectoryFreeSpaceRunner() {
    super(HdfsTestDescriptors.JOURNAL_NODE_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Fails fast with a NullPointerException on a null subject or configuration, both of which are
    // used in the lookup below.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "JOURNALNODE", subject.getVersion(),
        "journalnode_log_dir");
  }
}
