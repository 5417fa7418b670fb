/*
 * Sets up the CDH4 runtime for ZooKeeper canaries: the constructor creates one executor from the
 * configured CDH4 jar directory and a canary farm that runs on that executor. Callers create
 * canaries through newZooKeeperCanary, submit them via getCanaryFarm, and call stopExecutors when
 * finished.
 */
package com.wellerix.cmon.firehose.cdh4;

import com.wellerix.cmf.cdhclient.CdhContextExecutor;
import com.wellerix.cmf.cdhclient.cdh4.CDH4ClientTask;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.ZooKeeperProxy;
import com.wellerix.cmon.kaiser.CanaryFarm;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.cdh4.CanaryFarmCdh4;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanary;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ZooKeeperProxyCdh4 implements ZooKeeperProxy {
  /**
   * Created once in the constructor and shared with the canary farm, so shutting it down affects
   * the farm too.
   */
  private final CdhContextExecutor<CDH4ClientTask> cdh4Executor;
  private final CanaryFarm<String> canaryFarm;

  /**
   * Constructor which instantiates and captures references to the CDH4 executors and instantiates
   * the CanaryFarm.
   *
   * @param numCanaryThreads the number of threads to assign to the executor.
   * @param maxCanaries the max number of canaries, passed to the CanaryFarm.
   */
  public ZooKeeperProxyCdh4(int numCanaryThreads, int maxCanaries) {
    // Polling is always non-secure here, and the empty File array adds no extra jars.
    cdh4Executor =
        new CdhContextExecutor<CDH4ClientTask>(CMONConfiguration.getSingleton()
            .getCdh4JarDirectory(), numCanaryThreads, false, new File[] {});
    // The "ZooKeeperCDH4" label names this farm, and maxCanaries bounds how many canaries it
    // accepts.
    canaryFarm = new CanaryFarmCdh4<String>("ZooKeeperCDH4", cdh4Executor, maxCanaries);
  }

  @Override
  public CanaryFarm<String> getCanaryFarm() {
    return this.canaryFarm;
  }

  /**
   * Each call builds a new canary and does not register it with the farm.
   */
  @Override
  public ZooKeeperCanary newZooKeeperCanary(TimeSeriesHelper tsHelper,
      ReadOnlyServiceDescriptor service, Map<String, String> serversConfig, String rootPath,
      long connectionTimeoutMillis, long sessionTimeoutMillis, long operationTimeoutMillis)
      throws IOException {
    return new ZooKeeperCanaryCdh4(tsHelper, service, serversConfig, rootPath,
        connectionTimeoutMillis, sessionTimeoutMillis, operationTimeoutMillis);
  }

  /**
   * This is the same executor the farm was built on.
   */
  @Override
  public void stopExecutors() {
    this.cdh4Executor.shutdown();
  }
}
