/*
 * Provides the SCM health test for a ZooKeeper server. The base runner reads its enabled flag from
 * here, as a raw string from configuration for role type SERVER.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

public class ZooKeeperServerScmHealthRunner extends ScmHealthRunner {

  public ZooKeeperServerScmHealthRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor descriptor) {
    // The setting is returned unparsed, keyed by the ZooKeeper-specific enabled setting name.
    return descriptor.getConfigForRole(subject.getConfigKey(), "SERVER", subject.getVersion(),
        ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_SCM_HEALTH_ENABLED_NAME);
  }
}
