/*
 * Supplies the file-descriptor health test for failover controller roles by naming its descriptor
 * and reading the FAILOVERCONTROLLER thresholds setting for the subject's config key and version.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class FailoverControllerFileDescriptorRunner extends FileDescriptorRunner {

  public FailoverControllerFileDescriptorRunner() {
    super(HdfsTestDescriptors.FAILOVERCONTROLLER_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The thresholds text is handed back unparsed.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "FAILOVERCONTROLLER", subject.getVersion(),
        HdfsThresholdConstants.FAILOVERCONTROLLER_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }

}
