/*
 * Binds the cluster info answer. clusterInfo stays null when the answer lacks it, and unknown
 * fields are skipped at both levels.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The ResourceManager's {@code /ws/v1/cluster/info} answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceManagerClusterInfoResponse {
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ClusterInfo {
    public Long id;
    public String state;
    /** ACTIVE, STANDBY, ... */
    public String haState;
  }

  public ClusterInfo clusterInfo;
}
