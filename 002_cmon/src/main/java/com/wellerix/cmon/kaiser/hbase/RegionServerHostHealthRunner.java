/*
 * Runs the inherited host health check for HBase region server roles. It is switched on or off by
 * the REGIONSERVER role setting regionserver_host_health_enabled, which is returned as a raw
 * string.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

public class RegionServerHostHealthRunner extends
    HostHealthRunner {

  public RegionServerHostHealthRunner() {
    super(HbaseTestDescriptors.REGION_SERVER_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "REGIONSERVER", subject.getVersion(),
        "regionserver_host_health_enabled");
  }
}
