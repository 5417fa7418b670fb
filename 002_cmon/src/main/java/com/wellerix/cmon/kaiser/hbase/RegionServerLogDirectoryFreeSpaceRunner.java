/*
 * Points the inherited log-directory free-space check at the region server's log directory, which
 * is read from the REGIONSERVER role setting hbase_regionserver_log_dir.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

public class RegionServerLogDirectoryFreeSpaceRunner extends
    LogDirectoryFreeSpaceRunner {

  public RegionServerLogDirectoryFreeSpaceRunner() {
    super(HbaseTestDescriptors.REGION_SERVER_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(
      HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both arguments are checked first, so a null fails fast with a NullPointerException here
    // rather than inside the config lookup.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "REGIONSERVER", subject.getVersion(),
        "hbase_regionserver_log_dir");
  }
}
