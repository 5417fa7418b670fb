/*
 * Holds the ID of a role's host, bound from JSON with unknown properties ignored.
 */
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The host a role runs on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiHostRef {
  private String hostId;

  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }
}
