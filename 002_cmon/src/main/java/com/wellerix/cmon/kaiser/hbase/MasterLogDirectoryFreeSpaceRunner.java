/*
 * Points the inherited log-directory free-space check at the HBase master's log directory, which
 * is read from the MASTER role setting hbase_master_log_dir.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

public class MasterLogDirectoryFreeSpaceRunner extends
    LogDirectoryFreeSpaceRunner {

  public MasterLogDirectoryFreeSpaceRunner() {
    super(HbaseTestDescriptors.MASTER_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(
      HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both arguments are checked first, so a null fails fast with a NullPointerException here
    // rather than inside the config lookup.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "MASTER",
        subject.getVersion(), "hbase_master_log_dir");
  }
}
