/*
 * Binds the generic file descriptor health test to the Secondary NameNode role. The constructor
 * passes in that role's test descriptor, and the override supplies the role's threshold setting
 * from configuration.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * Implementation of the file descriptor test for Secondary NameNodes.
 */
public class SecondaryNameNodeFileDescriptorRunner
    extends FileDescriptorRunner {

  public SecondaryNameNodeFileDescriptorRunner() {
    super(HdfsTestDescriptors.SECONDARY_NAME_NODE_FILE_DESCRIPTOR);
  }

  /**
   * Looks up the raw thresholds string under role type "SECONDARYNAMENODE" for the subject's
   * config key and version, and returns it unparsed.
   */
  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor
        .getConfigForRole(
            subject.getConfigKey(),
            "SECONDARYNAMENODE", subject
                .getVersion(),
            HdfsThresholdConstants.SECONDARYNAMENODE_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
