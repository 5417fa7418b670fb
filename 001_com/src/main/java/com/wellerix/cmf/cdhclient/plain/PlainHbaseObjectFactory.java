package com.wellerix.cmf.cdhclient.plain;

import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseFsck;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the HBase client factory of the per-version CDH client jars, which this build
 * does not carry: asking for a connection fails with an IOException, which the HBase pollers
 * handle as an unreachable cluster.
 */
public class PlainHbaseObjectFactory implements CdhHbaseObjectFactory {
  /**
   * One message for every HBase call, since none of them can make a client.
   */
  private static final String NO_CLIENT =
      "No HBase client: no CDH client jars were configured for this CDH version";

  @Override
  public HConnection getConnection(ImmutableMap<String, String> conf) throws IOException {
    // Thrown before conf is read, so the configuration is never checked here.
    throw new IOException(NO_CLIENT);
  }

  @Override
  public HBaseReplicationAdmin createReplicationAdmin(ImmutableMap<String, String> conf)
      throws IOException {
    throw new IOException(NO_CLIENT);
  }

  @Override
  public HTable createTable(ImmutableMap<String, String> conf, byte[] tableName)
      throws IOException {
    throw new IOException(NO_CLIENT);
  }

  @Override
  public HBaseAdmin createAdmin(ImmutableMap<String, String> conf) throws IOException {
    throw new IOException(NO_CLIENT);
  }

  /**
   * Does nothing and never throws, so callers cleaning up after a failed getConnection are not
   * interrupted.
   */
  @Override
  public void deleteConnection(ImmutableMap<String, String> conf, boolean stopProxy) {
    // No connection is ever made, so none is cached.
  }

  @Override
  public HBaseFsck getHBaseFsck(ImmutableMap<String, String> conf, ExecutorService executor)
      throws IOException {
    throw new IOException(NO_CLIENT);
  }
}
