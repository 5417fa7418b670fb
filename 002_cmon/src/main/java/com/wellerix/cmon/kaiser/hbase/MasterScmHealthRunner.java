/*
 * Runs the inherited SCM health check for HBase master roles. It is switched on or off by the
 * MASTER role setting master_scm_health_enabled, which is returned as a raw string.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

public class MasterScmHealthRunner extends ScmHealthRunner {

  public MasterScmHealthRunner() {
    super(HbaseTestDescriptors.MASTER_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "MASTER", subject.getVersion(),
        "master_scm_health_enabled");
  }
}
