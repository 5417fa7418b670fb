/*
 * Adapts the common host-health test to the Impala StateStore by naming the setting that enables
 * it.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * Host-health runner for the Impala StateStore.
 */
public class StateStoreHostHealthRunner extends HostHealthRunner {
  public StateStoreHostHealthRunner() {
    super(ImpalaTestDescriptors.STATESTORE_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The enable flag is read from the role-level STATESTORE config by the subject's config key
    // and version.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "STATESTORE", subject.getVersion(),
        ImpalaThresholdConstants.STATESTORE_HOST_HEALTH_ENABLED_NAME);
  }
}
