/*
 * Holds a service's name, type and cluster reference as mutable fields bound from JSON; undeclared
 * properties are ignored.
 */
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A service of a cluster, as the management server's REST API describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiService {
  private String name;
  private String type;
  /**
   * May be missing from a response; the client that lists services then sets it to the queried
   * cluster.
   */
  private ApiClusterRef clusterRef;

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

  public ApiClusterRef getClusterRef() {
    return clusterRef;
  }

  public void setClusterRef(ApiClusterRef clusterRef) {
    this.clusterRef = clusterRef;
  }
}
