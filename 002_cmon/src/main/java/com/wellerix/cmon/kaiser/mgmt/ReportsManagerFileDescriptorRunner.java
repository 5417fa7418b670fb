package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * Runner class for Reports Manager File Descriptor check. Details are in the
 * FileDescriptorRunner class that this class extends.
 */
public class ReportsManagerFileDescriptorRunner extends FileDescriptorRunner {

  public ReportsManagerFileDescriptorRunner() {
    super(MgmtTestDescriptors.REPORTS_MANAGER_FILE_DESCRIPTOR);
  }

  /**
   * Thresholds come back as an unparsed string from the REPORTSMANAGER role config. Parsing, and
   * handling of a null or malformed value, happen in the base class.
   */
  @Override
  protected String getThresholdsString(HealthTestSubject subject,
                                       ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "REPORTSMANAGER",
        subject.getVersion(),
        MgmtThresholdConstants.REPORTSMANAGER_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }

}
