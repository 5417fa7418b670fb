/*
 * Stand-in for a connection of the HBase client, for local runs only (not part of the product):
 * the master, region servers, tables and regions are those of the cluster file
 * (StandInHbaseCluster), read on each call, so a changed file is what the next call sees.
 */
package com.wellerix.stubs.cdhclient.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.MasterNotRunningException;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

class StandInHConnection implements HConnection {
  private final ImmutableMap<String, String> conf;
  private volatile boolean closed;

  StandInHConnection(ImmutableMap<String, String> conf) throws IOException {
    this.conf = conf;
    // The cluster is read here only so that a missing or unreadable cluster file fails at once.
    cluster();
  }

  StandInHbaseCluster cluster() throws IOException {
    if (closed) {
      throw new IOException("Connection closed");
    }
    return StandInHbaseCluster.of(conf);
  }

  @Override
  public HBaseAdmin getAdmin() throws IOException {
    cluster();
    return new Admin();
  }

  @Override
  public HTable getTable(byte[] tableName) throws IOException {
    return new StandInHTable(this, cluster().table(new String(tableName, Charsets.UTF_8)).name);
  }

  @Override
  public String safeGetRegionHost(byte[] tableName, String tableNameAsString,
      HRegionInfo region) {
    try {
      for (StandInHbaseCluster.Region r : cluster().table(tableNameAsString).regions) {
        if (r.name.equals(region.getRegionNameStr()) && r.server != null) {
          return r.host();
        }
      }
    } catch (IOException e) {
      // unknown, as below
    }
    // An unknown region, a region with no server and any read failure all give this marker.
    return "__CM_UNKNOWN_HOSTNAME__";
  }

  @Override
  public void close() {
    // After this, calls through this connection, its tables and its admins throw IOException.
    closed = true;
  }

  boolean isClosed() {
    return closed;
  }

  /** The administration calls, answered from the cluster file. */
  class Admin implements HBaseAdmin {
    @Override
    public ClusterStatus getClusterStatus() throws IOException {
      StandInHbaseCluster cluster = master();
      final List<ServerName> servers = Lists.newArrayList();
      for (String server : cluster.liveServers) {
        String[] parts = server.split(",");
        // Each live server must be written as host,port,startcode; otherwise parsing throws an
        // unchecked exception.
        servers.add(new ServerName(server, parts[0], Integer.parseInt(parts[1]),
            Long.parseLong(parts[2])));
      }
      return new ClusterStatus() {
        @Override
        public Collection<ServerName> getServers() {
          return servers;
        }
      };
    }

    @Override
    public String getActiveMasterHostname() throws IOException {
      return master().master;
    }

    private StandInHbaseCluster master() throws IOException {
      StandInHbaseCluster cluster = cluster();
      if (cluster.master == null) {
        throw new MasterNotRunningException("No active master in " + cluster.file);
      }
      return cluster;
    }

    @Override
    public HTableDescriptor[] listTables(boolean includeSystemTables) throws IOException {
      List<HTableDescriptor> tables = Lists.newArrayList();
      for (StandInHbaseCluster.Table table : master().tables.values()) {
        if (includeSystemTables || !table.isSystem()) {
          tables.add(new StandInHTable.Descriptor(table));
        }
      }
      return tables.toArray(new HTableDescriptor[tables.size()]);
    }

    @Override
    public boolean isTableDisabled(byte[] tableName) throws IOException {
      return cluster().table(new String(tableName, Charsets.UTF_8)).disabled;
    }

    @Override
    public void close() {
    }
  }
}
