/*
 * Health test descriptor fixed to the server subject type, for per-server ZooKeeper checks;
 * callers supply only the unique name and version scope.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class ZooKeeperServerHealthTestDescriptor extends HealthTestDescriptor {

  public ZooKeeperServerHealthTestDescriptor(String uniqueName, ImmutableSet<Long> versionScope) {
    super(MonitoringTypes.SERVER_SUBJECT_TYPE, uniqueName, versionScope);
  }
}
