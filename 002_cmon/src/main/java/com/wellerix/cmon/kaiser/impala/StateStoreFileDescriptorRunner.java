/*
 * Adapts the common file-descriptor test to the Impala StateStore by naming which threshold
 * setting to read.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * File Descriptor test for Impala StateStore.
 */
public class StateStoreFileDescriptorRunner extends FileDescriptorRunner {
  public StateStoreFileDescriptorRunner() {
    super(ImpalaTestDescriptors.STATESTORE_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
                                       ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Thresholds come from the role-level STATESTORE config, not the IMPALA service config, looked
    // up by the subject's config key and version.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                                                "STATESTORE",
                                                subject.getVersion(),
                                                ImpalaThresholdConstants.STATESTORE_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
