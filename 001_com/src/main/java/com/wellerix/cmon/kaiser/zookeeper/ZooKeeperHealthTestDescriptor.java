/*
 * Health test descriptor fixed to the ZooKeeper service subject type; callers supply only the
 * unique name and the set of versions it applies to.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class ZooKeeperHealthTestDescriptor extends HealthTestDescriptor {

  public ZooKeeperHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE, uniqueName, versionScope);
  }
}
