package com.wellerix.enterprise.config;

import com.google.common.base.Preconditions;

/**
 * What an HDFS client needs to know of one NameNode: its role name (its id within a
 * nameservice), host and RPC port.
 */
public class NameNodeConfigs {
  private final String roleName;
  private final String hostname;
  private final int rpcPort;

  public NameNodeConfigs(String roleName, String hostname, int rpcPort) {
    this.roleName = Preconditions.checkNotNull(roleName);
    this.hostname = Preconditions.checkNotNull(hostname);
    this.rpcPort = rpcPort;
  }

  public String getRoleName() {
    return roleName;
  }

  public String getHostname() {
    return hostname;
  }

  public int getRpcPort() {
    return rpcPort;
  }

  String getRpcAddress() {
    return hostname + ":" + rpcPort;
  }
}
