/*
 * Adapts the SCM health test to failover controller roles: the constructor picks the descriptor,
 * and getEnabledString reads the FAILOVERCONTROLLER enabled setting for the subject's config key
 * and version, returning the raw string.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

public class FailoverControllerScmHealthRunner extends ScmHealthRunner {

  public FailoverControllerScmHealthRunner() {
    super(HdfsTestDescriptors.FAILOVERCONTROLLER_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "FAILOVERCONTROLLER", subject.getVersion(),
        HdfsThresholdConstants.FAILOVERCONTROLLER_SCM_HEALTH_ENABLED_NAME);
  }
}
