/*
 * Supplies the inherited file-descriptor health check with its thresholds, read as a raw, unparsed
 * string from the REGIONSERVER role setting regionserver_fd_thresholds for this subject's config
 * key and version.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class RegionServerFileDescriptorRunner extends
    FileDescriptorRunner {

  public RegionServerFileDescriptorRunner() {
    super(HbaseTestDescriptors.REGION_SERVER_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "REGIONSERVER", subject.getVersion(),
        "regionserver_fd_thresholds");
  }
}
