/*
 * Binds the NameNode file descriptor test descriptor and supplies its thresholds as the raw
 * configuration string read for the NAMENODE role type at the subject's config key and version.
 * The parent runner receives the string unparsed.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class NameNodeFileDescriptorRunner extends FileDescriptorRunner {
  public NameNodeFileDescriptorRunner() {
    super(HdfsTestDescriptors.NAME_NODE_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "NAMENODE",
        subject.getVersion(), HdfsThresholdConstants.NAMENODE_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
