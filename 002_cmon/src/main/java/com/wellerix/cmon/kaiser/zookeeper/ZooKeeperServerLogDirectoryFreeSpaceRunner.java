/*
 * Provides the log directory free-space test for a ZooKeeper server. The base runner asks this
 * class for the directory path, which is read from the role configuration key zk_server_log_dir.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

public class ZooKeeperServerLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {

  public ZooKeeperServerLogDirectoryFreeSpaceRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_LOG_DIRECTORY_FREE_SPACE);
  }
  
  @Override
  protected String getLogDirectory(HealthTestSubject subject, ReadOnlyConfigDescriptor descriptor) {
    // Null arguments fail here with an exception instead of later inside the config lookup.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(descriptor);

    return descriptor.getConfigForRole(subject.getConfigKey(), "SERVER", subject.getVersion(), "zk_server_log_dir");
  }
}
