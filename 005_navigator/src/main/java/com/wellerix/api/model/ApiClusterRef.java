/*
 * Holds the name of a service's cluster; Jackson fills it through the no-argument constructor and
 * setter and ignores unknown properties.
 */
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The cluster a service belongs to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiClusterRef {
  private String clusterName;

  /**
   * Jackson needs this constructor.
   */
  public ApiClusterRef() {
  }

  public ApiClusterRef(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }
}
