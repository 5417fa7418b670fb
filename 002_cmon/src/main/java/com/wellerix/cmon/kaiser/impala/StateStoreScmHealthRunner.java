/*
 * Adapts the common SCM health test to the Impala StateStore by naming the setting that enables
 * it.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * SCM health runner for Impala StateStore.
 */
public class StateStoreScmHealthRunner extends ScmHealthRunner {
  public StateStoreScmHealthRunner() {
    super(ImpalaTestDescriptors.STATESTORE_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The enable flag is read from the role-level STATESTORE config by the subject's config key
    // and version.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "STATESTORE", subject.getVersion(),
        ImpalaThresholdConstants.STATESTORE_SCM_HEALTH_ENABLED_NAME);
  }
}
