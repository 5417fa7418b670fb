package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * Health check for bad host health of HttpFS roles.
 * Examines the HttpFS subject only.
 */
public class HttpFSHostHealthRunner extends HostHealthRunner {
  public HttpFSHostHealthRunner() {
    super(HdfsTestDescriptors.HTTPFS_HOST_HEALTH);
  }

  /**
   * Whether the test is on is read from the HTTPFS role configuration. The base class interprets
   * the value.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "HTTPFS", subject.getVersion(),
        HdfsThresholdConstants.HTTPFS_HOST_HEALTH_ENABLED_NAME);
  }
}
