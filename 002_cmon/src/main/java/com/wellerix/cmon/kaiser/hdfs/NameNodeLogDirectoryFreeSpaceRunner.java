/*
 * Points the shared log directory free space test at the NameNode log directory, which
 * getLogDirectory reads from configuration under the literal namenode_log_dir key.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * The namenode log directory free space test.
 */
public class NameNodeLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {

  public NameNodeLogDirectoryFreeSpaceRunner() {
    super(HdfsTestDescriptors.NAME_NODE_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both arguments are null-checked first, so a missing subject or descriptor fails here with a
    // NullPointerException rather than inside the lookup.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "NAMENODE",
        subject.getVersion(), "namenode_log_dir");
  }
}
