/*
 * Plugs HttpFS into the shared file-descriptor check by naming its test descriptor and the role
 * setting that holds its thresholds.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * Health check for number of file descriptors of HttpFS. Examines the
 * HttpFS subject only.
 */
public class HttpFSFileDescriptorRunner extends FileDescriptorRunner {

  public HttpFSFileDescriptorRunner() {
    super(HdfsTestDescriptors.HTTPFS_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Looked up per role under the HTTPFS type, by the subject's config key and version, and
    // returned as the raw, unparsed string.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "HTTPFS", subject.getVersion(),
        HdfsThresholdConstants.HTTPFS_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
