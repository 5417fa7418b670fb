/*
 * A ZooKeeper canary whose per-server clients come from the CDH3u4x object factory, while the
 * constructor forwards every argument unchanged to ZooKeeperCanary.
 */
package com.wellerix.cmon.firehose.cdh3u4x;

import com.wellerix.cmf.cdhclient.cdh3u4x.CDH3U4xClientTask;
import com.wellerix.cmf.cdhclient.cdh3u4x.CDH3U4xObjectFactory;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanary;

import java.io.IOException;
import java.util.Map;

public class ZooKeeperCanaryCdh3u4x extends ZooKeeperCanary {

 public ZooKeeperCanaryCdh3u4x(TimeSeriesHelper tsHelper,
     ReadOnlyServiceDescriptor service,
     Map<String, String> serversConfig, String rootPath,
     long connectionTimeoutMillis, long sessionTimeoutMillis,
     long operationTimeoutMillis) throws IOException {
    super(tsHelper, service, serversConfig, rootPath, connectionTimeoutMillis,
        sessionTimeoutMillis, operationTimeoutMillis);
  }

  @Override
  public ZooKeeperClient getZooKeeperServerClient(String serverAddr)
      throws ZooKeeperException {
    // The factory is fetched on every call rather than cached, and only the connection and session
    // timeouts reach the client; the operation timeout is not passed here.
    CDH3U4xObjectFactory factory = CDH3U4xClientTask.getFactory();
    return factory.getZooKeeperServerClient(serverAddr, connectionTimeoutMillis,
        sessionTimeoutMillis);
  }

}
