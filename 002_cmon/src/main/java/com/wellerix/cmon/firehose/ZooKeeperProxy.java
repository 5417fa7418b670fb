package com.wellerix.cmon.firehose;

import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.kaiser.CanaryFarm;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanary;

import java.io.IOException;
import java.util.Map;

/**
 * An interface for a proxy which generates ZooKeeper canaries on-demand.
 */
public interface ZooKeeperProxy {
  /**
   * Creates a ZooKeeper canary with the configuration provided.
   *
   * @param tsHelper
   * @param serviceDesc
   * @param configs
   * @param servicePath
   * @param timeoutMs
   * @param nextHoursLeft
   * @param nextExpectedStartTimeMs
   * @return the new ZooKeeperCanary
   * @throws IOException
   */
  ZooKeeperCanary newZooKeeperCanary(TimeSeriesHelper tsHelper,
      ReadOnlyServiceDescriptor serviceDesc, Map<String, String> configs,
      String servicePath, long timeoutMs, long nextHoursLeft,
      long nextExpectedStartTimeMs)
      throws IOException ;

  /**
   * Returns the canary farm used by this proxy.
   *
   * @return the canary farm
   */
  CanaryFarm<String> getCanaryFarm();

  /**
   * Stops all executors used by this proxy.
   */
  void stopExecutors();
}
