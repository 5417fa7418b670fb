/*
 * Points the generic log directory free space test at the Secondary NameNode. The directory to
 * check comes from the role setting named secondarynamenode_log_dir.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * Implementation of the log directory free space health test for Secondary Name
 * Node.
 */
public class SecondaryNameNodeLogDirectoryFreeSpaceRunner
    extends LogDirectoryFreeSpaceRunner {

  public SecondaryNameNodeLogDirectoryFreeSpaceRunner() {
    super(HdfsTestDescriptors.SECONDARY_NAME_NODE_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both arguments are dereferenced in the lookup below, so a null fails fast here with a
    // NullPointerException from Preconditions.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "SECONDARYNAMENODE", subject.getVersion(),
        "secondarynamenode_log_dir");
  }
}
