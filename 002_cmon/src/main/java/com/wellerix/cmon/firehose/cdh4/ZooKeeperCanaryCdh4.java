/*
 * Specialises the ZooKeeper canary for CDH4 by supplying per-server clients from the CDH4 factory,
 * while the superclass keeps the timeouts and runs the checks.
 */
package com.wellerix.cmon.firehose.cdh4;

import com.wellerix.cmf.cdhclient.cdh4.CDH4ClientTask;
import com.wellerix.cmf.cdhclient.cdh4.CDH4ObjectFactory;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanary;

import java.io.IOException;
import java.util.Map;

public class ZooKeeperCanaryCdh4 extends ZooKeeperCanary {

  public ZooKeeperCanaryCdh4(TimeSeriesHelper tsHelper, ReadOnlyServiceDescriptor service,
      Map<String, String> serversConfig, String rootPath, long connectionTimeoutMillis,
      long sessionTimeoutMillis, long operationTimeoutMillis) throws IOException {
    super(tsHelper, service, serversConfig, rootPath, connectionTimeoutMillis, sessionTimeoutMillis,
        operationTimeoutMillis);
  }

  /**
   * Each call makes a fresh client for one server address, using the connection and session
   * timeouts stored by the superclass constructor; the operation timeout is not passed here.
   */
  @Override
  public ZooKeeperClient getZooKeeperServerClient(String serverAddr) throws ZooKeeperException {
    CDH4ObjectFactory factory = (CDH4ObjectFactory) CDH4ClientTask.getFactory();
    return factory.getZooKeeperServerClient(serverAddr, this.connectionTimeoutMillis,
        this.sessionTimeoutMillis);
  }

}
