package com.wellerix.cmf.cdhclient.common.hbase;

import java.util.Collection;

/**
 * The state of an HBase cluster as its active master reports it.
 */
public interface ClusterStatus {
  /**
   * The live region servers.
   */
  Collection<ServerName> getServers();
}
