/*
 * Adapts the common process-memory test to Impala daemons by naming the role-level threshold
 * setting.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ProcessMemoryRunner;
import com.wellerix.cmon.kaiser.ThresholdConstants;

/**
 * Impalad process memory RSS test.
 */
public class ImpaladMemRssRunner extends ProcessMemoryRunner {

  public ImpaladMemRssRunner() {
    super(ImpalaTestDescriptors.IMPALAD_MEMORY_RSS);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The setting name is the shared MEM_RSS_THRESHOLDS_NAME; only the IMPALAD role type ties it
    // to this daemon.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "IMPALAD", subject.getVersion(),
        ThresholdConstants.MEM_RSS_THRESHOLDS_NAME);
  }
}
