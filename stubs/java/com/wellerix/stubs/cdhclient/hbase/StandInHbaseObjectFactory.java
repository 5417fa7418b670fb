/*
 * Stand-in for the HBase client factory of a CDH version's client jars, for local runs only (not
 * part of the product): the HBase clusters are hosts that are not here. Its clients answer from
 * the cluster file that the client configuration's "stubs.hbase.cluster.file" (or the system
 * property of that name) names, by default stubs/cluster/hbase/cluster.json of the folder the
 * process starts in; see StandInHbaseCluster for its form. The build puts this class in
 * target/cdh-client, where CdhExecutorFactory finds it through META-INF/services.
 */
package com.wellerix.stubs.cdhclient.hbase;

import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseFsck;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class StandInHbaseObjectFactory implements CdhHbaseObjectFactory {
  /** The shared connection of each configuration, as the client caches them until closed. */
  private final Map<ImmutableMap<String, String>, StandInHConnection> connections =
      Maps.newHashMap();

  @Override
  public synchronized HConnection getConnection(ImmutableMap<String, String> conf)
      throws IOException {
    StandInHConnection connection = connections.get(conf);
    if (connection == null || connection.isClosed()) {
      connection = new StandInHConnection(conf);
      connections.put(conf, connection);
    }
    return connection;
  }

  @Override
  public HBaseReplicationAdmin createReplicationAdmin(ImmutableMap<String, String> conf)
      throws IOException {
    final Map<String, String> peers = StandInHbaseCluster.of(conf).replicationPeers;
    return new HBaseReplicationAdmin() {
      @Override
      public Map<String, String> listPeers() {
        return peers;
      }

      @Override
      public void close() {
      }
    };
  }

  @Override
  public HTable createTable(ImmutableMap<String, String> conf, byte[] tableName)
      throws IOException {
    return new StandInHConnection(conf).getTable(tableName);
  }

  @Override
  public HBaseAdmin createAdmin(ImmutableMap<String, String> conf) throws IOException {
    return new StandInHConnection(conf).getAdmin();
  }

  @Override
  public synchronized void deleteConnection(ImmutableMap<String, String> conf,
      boolean stopProxy) {
    // stopProxy is ignored in this stub, while the HBase client, given true, also stops its RPC
    // proxies to the cluster.
    StandInHConnection connection = connections.remove(conf);
    if (connection != null) {
      connection.close();
    }
  }

  @Override
  public HBaseFsck getHBaseFsck(ImmutableMap<String, String> conf, ExecutorService executor)
      throws IOException {
    return new StandInHBaseFsck(conf, executor);
  }
}
