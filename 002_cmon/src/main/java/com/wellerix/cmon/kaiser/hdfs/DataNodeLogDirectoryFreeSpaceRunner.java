/*
 * Points the log directory free-space test at the DataNode's configured log directory, read per
 * subject from role configuration.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * Checks the free space of the DataNode log directory.
 */
public class DataNodeLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {

  public DataNodeLogDirectoryFreeSpaceRunner() {
    super(HdfsTestDescriptors.DATA_NODE_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Fails fast with NullPointerException on a null subject or descriptor, before any config
    // lookup.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    // The raw setting is returned unchanged, with no default or rewriting applied here.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "DATANODE", subject.getVersion(),
        "datanode_log_dir");
  }
}
