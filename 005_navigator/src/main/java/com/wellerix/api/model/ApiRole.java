package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A role (a service's process on a host), as the management server's REST API describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiRole {
  private String name;
  private String type;
  /**
   * Null when the JSON has no hostRef.
   */
  private ApiHostRef hostRef;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public ApiHostRef getHostRef() {
    return hostRef;
  }

  public void setHostRef(ApiHostRef hostRef) {
    this.hostRef = hostRef;
  }
}
