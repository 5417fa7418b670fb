/*
 * Ties the SCM health test to the Secondary NameNode role. Its descriptor goes to the base runner,
 * and its enabled flag is read from role configuration.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * Implementation of the SCM health test for Secondary NameNode.
 */
public class SecondaryNameNodeScmHealthRunner extends ScmHealthRunner {

  public SecondaryNameNodeScmHealthRunner() {
    super(HdfsTestDescriptors.SECONDARY_NAME_NODE_SCM_HEALTH);
  }

  /**
   * The setting is looked up by the subject's config key and version under role type
   * "SECONDARYNAMENODE" and returned as a raw string.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor
        .getConfigForRole(
            subject.getConfigKey(),
            "SECONDARYNAMENODE",
            subject.getVersion(),
            HdfsThresholdConstants.SECONDARYNAMENODE_SCM_HEALTH_ENABLED_NAME);
  }
}
