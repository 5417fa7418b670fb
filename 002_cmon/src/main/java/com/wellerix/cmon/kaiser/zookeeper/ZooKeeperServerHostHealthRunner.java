/*
 * Provides the host health test for a ZooKeeper server. The base runner gets its enabled setting
 * from here, read as a raw string from configuration for role type SERVER.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

public class ZooKeeperServerHostHealthRunner
  extends HostHealthRunner
{

  public ZooKeeperServerHostHealthRunner()
  {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor descriptor)
  {
    // Returns the setting unparsed, and the role type is the fixed literal rather than the
    // subject's type.
    return descriptor.getConfigForRole(subject.getConfigKey(),
                                       "SERVER",
                                       subject.getVersion(),
                                       ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_HOST_HEALTH_ENABLED_NAME);
  }
}
