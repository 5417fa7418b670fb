/*
 * Adapts the generic host health test to the Secondary NameNode role by supplying its descriptor
 * and the role-level setting that says whether the test is enabled.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * Implementation of the host health test for a Secondary NameNode.
 */
public class SecondaryNameNodeHostHealthRunner extends HostHealthRunner {

  public SecondaryNameNodeHostHealthRunner() {
    super(HdfsTestDescriptors.SECONDARY_NAME_NODE_HOST_HEALTH);
  }

  /**
   * Returns the raw enabled setting, found by the subject's config key and version under role type
   * "SECONDARYNAMENODE".
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "SECONDARYNAMENODE",
        subject.getVersion(),
        HdfsThresholdConstants.SECONDARYNAMENODE_HOST_HEALTH_ENABLED_NAME);
  }
}
