/*
 * Adapts the common host-health test to Impala daemons by naming the setting that enables it.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * Host-health runner for the Impala Daemon.
 */
public class ImpaladHostHealthRunner extends HostHealthRunner {
  public ImpaladHostHealthRunner() {
    super(ImpalaTestDescriptors.IMPALAD_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The enable flag is read from the role-level IMPALAD config by the subject's config key and
    // version.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "IMPALAD", subject.getVersion(),
        ImpalaThresholdConstants.IMPALAD_HOST_HEALTH_ENABLED_NAME);
  }
}
