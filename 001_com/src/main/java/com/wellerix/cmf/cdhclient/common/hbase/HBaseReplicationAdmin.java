package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * The replication administration calls of an HBase cluster.
 */
public interface HBaseReplicationAdmin extends Closeable {
  /**
   * The replication peers: id to cluster key ({@code zk-quorum:port:/znode}).
   */
  Map<String, String> listPeers() throws IOException;
}
