/*
 * Adapts the common file-descriptor test to Impala daemons by naming which threshold setting to
 * read.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * File Descriptor test for Impala Daemon.
 */
public class ImpaladFileDescriptorRunner extends FileDescriptorRunner {
  public ImpaladFileDescriptorRunner() {
    super(ImpalaTestDescriptors.IMPALAD_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Thresholds come from the role-level IMPALAD config rather than the service config, looked up
    // by the subject's config key and version.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "IMPALAD", subject.getVersion(),
        ImpalaThresholdConstants.IMPALAD_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
