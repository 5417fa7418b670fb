/*
 * Adapts the SCM health test to DataNode roles: the constructor picks the descriptor, and
 * getEnabledString reads the DATANODE enabled setting for the subject's config key and version,
 * returning the raw string.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

public class DataNodeScmHealthRunner extends ScmHealthRunner {

  public DataNodeScmHealthRunner() {
    super(HdfsTestDescriptors.DATA_NODE_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "DATANODE", subject.getVersion(),
        HdfsThresholdConstants.DATANODE_SCM_HEALTH_ENABLED_NAME);
  }
}
