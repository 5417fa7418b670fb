/*
 * Supplies CDH3 ZooKeeper canaries and the farm that runs them. The constructor creates a CDH3
 * executor with numCanaryThreads threads and a canary farm capped at maxCanaries.
 * newZooKeeperCanary builds ZooKeeperCanaryCdh3 instances for that farm, and stopExecutors shuts
 * the executor down.
 */
package com.wellerix.cmon.firehose.cdh3;

import com.wellerix.cmf.cdhclient.CdhContextExecutor;
import com.wellerix.cmf.cdhclient.cdh3.CDH3ClientTask;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.ZooKeeperProxy;
import com.wellerix.cmon.kaiser.CanaryFarm;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.cdh3.CanaryFarmCdh3;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanary;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ZooKeeperProxyCdh3 implements ZooKeeperProxy {

  private final CdhContextExecutor<CDH3ClientTask> cdh3Executor;
  private final CanaryFarm<String> canaryFarm;

  public ZooKeeperProxyCdh3(int numCanaryThreads, int maxCanaries) {
    // The false sits where NameNodeProxyCdh3 passes pollSecurely, so this executor always runs in
    // non-secure mode, whatever the CMON security setting.
    this.cdh3Executor = new CdhContextExecutor<CDH3ClientTask>(
            CMONConfiguration.getSingleton().getCdh3JarDirectory(), numCanaryThreads, false, new File[0]);
    // The farm is labelled ZooKeeperCDH3, and its capacity is maxCanaries.
    this.canaryFarm = new CanaryFarmCdh3<String>("ZooKeeperCDH3", this.cdh3Executor, maxCanaries);
  }

  @Override
  public CanaryFarm<String> getCanaryFarm() {
    return canaryFarm;
  }

  @Override
  public ZooKeeperCanary newZooKeeperCanary(TimeSeriesHelper tsHelper, ReadOnlyServiceDescriptor service,
      Map<String, String> serversConfig, String rootPath, long connectionTimeoutMillis, long sessionTimeoutMillis,
      long operationTimeoutMillis) throws IOException {
    // Each call builds a new canary; launching it in the farm is left to the caller.
    return new ZooKeeperCanaryCdh3(
        tsHelper, service, serversConfig, rootPath, connectionTimeoutMillis, sessionTimeoutMillis, operationTimeoutMillis);
  }

  @Override
  public void stopExecutors() {
      cdh3Executor.shutdown();
  }
}
