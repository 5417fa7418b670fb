package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseFsck;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Makes the HBase clients of one CDH version; configurations are HBase client configurations as
 * string maps.
 */
public interface CdhHbaseObjectFactory {
  /**
   * Connections are cached by configuration; deleteConnection drops the one of an equal
   * configuration.
   */
  HConnection getConnection(ImmutableMap<String, String> conf) throws IOException;

  HBaseReplicationAdmin createReplicationAdmin(ImmutableMap<String, String> conf)
      throws IOException;

  /**
   * The table name is raw bytes, as HBase table names are.
   */
  HTable createTable(ImmutableMap<String, String> conf, byte[] tableName) throws IOException;

  HBaseAdmin createAdmin(ImmutableMap<String, String> conf) throws IOException;

  /**
   * Drops the cached connection of this configuration; with {@code stopProxy}, its RPC proxies
   * are stopped too.
   */
  void deleteConnection(ImmutableMap<String, String> conf, boolean stopProxy);

  /**
   * An hbck run against the cluster of this configuration, its checks run on {@code executor}.
   */
  HBaseFsck getHBaseFsck(ImmutableMap<String, String> conf, ExecutorService executor)
      throws IOException;
}
