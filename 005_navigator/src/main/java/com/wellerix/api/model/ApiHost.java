package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A host, as the management server's REST API describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiHost {
  /**
   * Roles refer to a host by this ID (ApiHostRef), not by hostname.
   */
  private String hostId;
  private String hostname;

  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }
}
