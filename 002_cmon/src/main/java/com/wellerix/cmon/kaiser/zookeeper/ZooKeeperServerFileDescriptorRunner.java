/*
 * Provides the file descriptor health test for a ZooKeeper server by giving the base runner its
 * raw thresholds string, read from configuration for role type SERVER.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

public class ZooKeeperServerFileDescriptorRunner extends FileDescriptorRunner {
  public ZooKeeperServerFileDescriptorRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject, ReadOnlyConfigDescriptor descriptor) {
    // The config value is returned as an unparsed string, and the role type is fixed to SERVER
    // rather than taken from the subject.
    return descriptor.getConfigForRole(subject.getConfigKey(), "SERVER", subject.getVersion(), ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
