package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A cluster, as the management server's REST API describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiCluster {
  /**
   * Fields of the API's JSON other than the name are ignored.
   */
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
