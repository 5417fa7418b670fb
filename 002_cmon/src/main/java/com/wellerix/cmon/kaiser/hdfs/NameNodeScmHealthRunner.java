/*
 * Supplies the enabled flag for the NameNode SCM health test. The constructor binds its
 * descriptor, and getEnabledString returns the raw setting read for the NAMENODE role type at the
 * subject's config key and version.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * The SCM health test for NameNode.
 */
public class NameNodeScmHealthRunner extends ScmHealthRunner {

  public NameNodeScmHealthRunner() {
    super(HdfsTestDescriptors.NAME_NODE_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "NAMENODE", subject.getVersion(),
        HdfsThresholdConstants.NAMENODE_SCM_HEALTH_ENABLED_NAME);
  }
}
