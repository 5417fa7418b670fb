/*
 * Supplies the inherited file-descriptor health check with its thresholds, read as a raw, unparsed
 * string from the MASTER role setting master_fd_thresholds for this subject's config key and
 * version.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class MasterFileDescriptorRunner extends
    FileDescriptorRunner {

  public MasterFileDescriptorRunner() {
    super(HbaseTestDescriptors.MASTER_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "MASTER", subject.getVersion(),
        "master_fd_thresholds");
  }
}
