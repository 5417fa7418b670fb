/*
 * Specializes the file descriptor check for the Navigator by fixing its descriptor and naming
 * where its thresholds live.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class NavigatorFileDescriptorRunner extends FileDescriptorRunner {
  public NavigatorFileDescriptorRunner() {
    super(MgmtTestDescriptors.NAVIGATOR_FILE_DESCRIPTOR);
  }

  /**
   * Thresholds come from the NAVIGATOR role's configuration for the subject's config key and
   * version, returned as an unparsed string.
   */
  @Override
  protected String getThresholdsString(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    return configDescriptor.getConfigForRole(subject.getConfigKey(), "NAVIGATOR", subject.getVersion(),
        MgmtThresholdConstants.NAVIGATOR_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
