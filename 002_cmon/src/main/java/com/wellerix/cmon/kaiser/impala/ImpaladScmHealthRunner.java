/*
 * Adapts the common SCM health test to Impala daemons by naming the setting that enables it.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * SCM health runner for Impala Daemon.
 */
public class ImpaladScmHealthRunner extends ScmHealthRunner {
  public ImpaladScmHealthRunner() {
    super(ImpalaTestDescriptors.IMPALAD_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The enable flag is read from the role-level IMPALAD config by the subject's config key and
    // version.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "IMPALAD", subject.getVersion(),
        ImpalaThresholdConstants.IMPALAD_SCM_HEALTH_ENABLED_NAME);
  }
}
