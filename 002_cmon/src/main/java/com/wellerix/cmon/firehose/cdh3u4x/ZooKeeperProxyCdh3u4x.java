/*
 * Wires ZooKeeper canaries to the CDH3u4x client. The constructor builds one CdhContextExecutor
 * that loads jars from the configured CDH3u4x directory with the given thread count. It also
 * builds a canary farm named ZooKeeperCDH3u4x that uses that executor and is capped at
 * maxCanaries. New canaries are ZooKeeperCanaryCdh3u4x instances, and stopExecutors shuts the
 * shared executor down.
 */
package com.wellerix.cmon.firehose.cdh3u4x;

import com.wellerix.cmf.cdhclient.CdhContextExecutor;
import com.wellerix.cmf.cdhclient.cdh3u4x.CDH3U4xClientTask;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.ZooKeeperProxy;
import com.wellerix.cmon.kaiser.CanaryFarm;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.cdh3u4x.CanaryFarmCdh3u4x;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanary;

import java.io.IOException;
import java.util.Map;

public class ZooKeeperProxyCdh3u4x implements ZooKeeperProxy {
  /**
   * Shared with canaryFarm, so shutting it down in stopExecutors affects every canary the farm was
   * given.
   */
  private final CdhContextExecutor<CDH3U4xClientTask> cdh3u4xExecutor;
  private final CanaryFarm<String> canaryFarm;

  public ZooKeeperProxyCdh3u4x(int numCanaryThreads, int maxCanaries) {
    cdh3u4xExecutor = new CdhContextExecutor<CDH3U4xClientTask>(
        CMONConfiguration.getSingleton().getCdh3u4xJarDirectory(),
        numCanaryThreads, false);
    canaryFarm = new CanaryFarmCdh3u4x<String>("ZooKeeperCDH3u4x",
                                               cdh3u4xExecutor, maxCanaries);
  }

  @Override
  public CanaryFarm<String> getCanaryFarm() {
    return canaryFarm;
  }

  @Override
  public ZooKeeperCanary newZooKeeperCanary(TimeSeriesHelper tsHelper,
  	      ReadOnlyServiceDescriptor service,
  	      Map<String, String> serversConfig, String rootPath,
  	      long connectionTimeoutMillis, long sessionTimeoutMillis,
  	      long operationTimeoutMillis)
  	      throws IOException {
    return new ZooKeeperCanaryCdh3u4x(tsHelper, service, serversConfig,
        rootPath, connectionTimeoutMillis,sessionTimeoutMillis,
        operationTimeoutMillis);
  }

  @Override
  public void stopExecutors() {
    cdh3u4xExecutor.shutdown();
  }

}
