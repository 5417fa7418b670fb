/*
 * Supplies the file-descriptor health test for DataNode roles by naming its descriptor and reading
 * the role's thresholds string from configuration.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class DataNodeFileDescriptorRunner extends FileDescriptorRunner {

  public DataNodeFileDescriptorRunner() {
    super(HdfsTestDescriptors.DATA_NODE_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The lookup is keyed by the subject's config key and version, and the text is returned
    // unparsed.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "DATANODE", subject.getVersion(),
        HdfsThresholdConstants.DATANODE_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
