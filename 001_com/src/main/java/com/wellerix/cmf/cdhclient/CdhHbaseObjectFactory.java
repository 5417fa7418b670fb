package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

/**
 * Makes the HBase clients of one CDH version; configurations are HBase client configurations as
 * string maps.
 */
public interface CdhHbaseObjectFactory {
  HConnection getConnection(ImmutableMap<String, String> conf) throws IOException;

  HBaseReplicationAdmin createReplicationAdmin(ImmutableMap<String, String> conf)
      throws IOException;

  HTable createTable(ImmutableMap<String, String> conf, byte[] tableName) throws IOException;
}
