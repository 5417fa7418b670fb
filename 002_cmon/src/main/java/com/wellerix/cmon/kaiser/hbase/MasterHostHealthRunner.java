/*
 * Runs the inherited host health check for HBase master roles. It is switched on or off by the
 * MASTER role setting master_host_health_enabled, which is returned as a raw string.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

public class MasterHostHealthRunner extends HostHealthRunner {

  public MasterHostHealthRunner() {
    super(HbaseTestDescriptors.MASTER_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "MASTER",
        subject.getVersion(), "master_host_health_enabled");
  }
}
