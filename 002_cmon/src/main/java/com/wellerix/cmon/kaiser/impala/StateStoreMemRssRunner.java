/*
 * Adapts the common process-memory test to the Impala StateStore by naming the role-level
 * threshold setting.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ProcessMemoryRunner;
import com.wellerix.cmon.kaiser.ThresholdConstants;

/**
 * StateStore memory RSS test.
 */
public class StateStoreMemRssRunner extends ProcessMemoryRunner {

  public StateStoreMemRssRunner() {
    super(ImpalaTestDescriptors.STATESTORE_MEMORY_RSS);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
                                       ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The setting name is the shared MEM_RSS_THRESHOLDS_NAME; only the STATESTORE role type ties
    // it to this role.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "STATESTORE", subject.getVersion(),
        ThresholdConstants.MEM_RSS_THRESHOLDS_NAME);
  }
}
