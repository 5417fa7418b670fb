/*
 * Turns the NameNode host health test on or off through one setting. getEnabledString returns the
 * raw enabled string configured for the NAMENODE role type at the subject's config key and
 * version.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

public class NameNodeHostHealthRunner extends HostHealthRunner {
  public NameNodeHostHealthRunner() {
    super(HdfsTestDescriptors.NAME_NODE_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "NAMENODE",
        subject.getVersion(), HdfsThresholdConstants.NAMENODE_HOST_HEALTH_ENABLED_NAME);
  }
}
