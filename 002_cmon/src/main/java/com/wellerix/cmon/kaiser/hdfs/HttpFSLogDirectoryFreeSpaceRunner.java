/*
 * Adapts the shared log-directory free-space check to HttpFS by giving its test descriptor and
 * resolving which directory to examine from role configuration.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * Health check for log directory free space of HttpFS. Examines the
 * HttpFS subject only.
 */
public class HttpFSLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {

  public HttpFSLogDirectoryFreeSpaceRunner() {
    super(HdfsTestDescriptors.HTTPFS_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both arguments are dereferenced below, so a null fails fast here with a NullPointerException
    // instead of deeper in the lookup.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "HTTPFS", subject.getVersion(),
        "httpfs_log_dir");
  }
}
