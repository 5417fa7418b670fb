/*
 * Adapts ZooKeeperCanary to CDH3: the constructor forwards every argument to the base class, and
 * the one override builds each per-server client from the CDH3 client factory.
 */
package com.wellerix.cmon.firehose.cdh3;

import com.wellerix.cmf.cdhclient.cdh3.CDH3ClientTask;
import com.wellerix.cmf.cdhclient.cdh3.CDH3ObjectFactory;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanary;

import java.io.IOException;
import java.util.Map;

public class ZooKeeperCanaryCdh3 extends ZooKeeperCanary {
    public ZooKeeperCanaryCdh3(TimeSeriesHelper tsHelper, ReadOnlyServiceDescriptor service, Map<String, String> serversConfig, String rootPath, long connectionTimeoutMillis, long sessionTimeoutMillis, long operationTimeoutMillis) throws IOException {
        super(tsHelper, service, serversConfig, rootPath, connectionTimeoutMillis, sessionTimeoutMillis, operationTimeoutMillis);
    }

    @Override
    public ZooKeeperClient getZooKeeperServerClient(String serverAddr) throws ZooKeeperException {
        CDH3ObjectFactory factory = CDH3ClientTask.getFactory();
        return factory.getZooKeeperServerClient(serverAddr, connectionTimeoutMillis, sessionTimeoutMillis);
    }
}
