/*
 * Binds the shared SCM health check to HttpFS, supplying its test descriptor and the role setting
 * that says whether the check is enabled.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * Health check for SCM health of HttpFS instances.
 * Examines the HttpFS subject only.
 */
public class HttpFSScmHealthRunner extends ScmHealthRunner {

  public HttpFSScmHealthRunner() {
    super(HdfsTestDescriptors.HTTPFS_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The raw string is returned; the caller decides what it means for enabling the check.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "HTTPFS", subject.getVersion(),
        HdfsThresholdConstants.HTTPFS_SCM_HEALTH_ENABLED_NAME);
  }
}
