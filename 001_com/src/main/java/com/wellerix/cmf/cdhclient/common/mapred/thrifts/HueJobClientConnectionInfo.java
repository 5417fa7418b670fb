/*
 * Value object of host, port, timeout and user to impersonate, with equals and hashCode over all
 * four fields. It can key a map of connections, where two infos that differ only in timeout or
 * user are distinct keys.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

import com.google.common.base.Objects;

/**
 * Where and as whom to connect to a job tracker's plug-in. Equal infos name the same connection.
 */
public class HueJobClientConnectionInfo {
  private final String host;
  private final int port;
  private final int timeoutMs;
  private final String userToImpersonate;

  public HueJobClientConnectionInfo(String host, int port, int timeoutMs,
      String userToImpersonate) {
    this.host = host;
    this.port = port;
    this.timeoutMs = timeoutMs;
    this.userToImpersonate = userToImpersonate;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public int getTimeoutMs() {
    return timeoutMs;
  }

  public String getUserToImpersonate() {
    return userToImpersonate;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof HueJobClientConnectionInfo)) {
      return false;
    }
    HueJobClientConnectionInfo other = (HueJobClientConnectionInfo) o;
    // Objects.equal makes two null hosts or two null users compare equal; a null user matches only
    // another null user.
    return port == other.port && timeoutMs == other.timeoutMs
        && Objects.equal(host, other.host)
        && Objects.equal(userToImpersonate, other.userToImpersonate);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, which keeps equal infos in the same hash
    // bucket.
    return Objects.hashCode(host, port, timeoutMs, userToImpersonate);
  }
}
