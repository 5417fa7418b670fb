/*
 * Holds a region server's identity: its full name string plus its host, port and start code. The
 * parts are supplied separately and nothing checks that they match the name.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * A region server: {@code host,port,startcode}.
 */
public class ServerName {
  private final String serverName;
  private final String hostname;
  private final int port;
  private final long startcode;

  public ServerName(String serverName, String hostname, int port, long startcode) {
    this.serverName = serverName;
    this.hostname = hostname;
    this.port = port;
    this.startcode = startcode;
  }

  public String getHostname() {
    return hostname;
  }

  public int getPort() {
    return port;
  }

  public long getStartcode() {
    return startcode;
  }

  /**
   * Returns the full name as it was given, not one rebuilt from its parts.
   */
  @Override
  public String toString() {
    return serverName;
  }
}
