/*
 * Binds the node listing answer into a Nodes holder with its list of Node entries. Both holders
 * start initialized, so a missing key leaves an empty list, but an explicit JSON null overwrites
 * them with null.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The ResourceManager's {@code /ws/v1/cluster/nodes} answer: {@code {"nodes":{"node":[...]}}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceManagerMetrics {
  /**
   * One NodeManager.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Node {
    public String id;
    public String nodeHostName;
    public String nodeHTTPAddress;
    /** NEW, RUNNING, UNHEALTHY, DECOMMISSIONED, LOST, REBOOTED, ... */
    public String state;
    public String healthReport;
    public Long lastHealthUpdate;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Nodes {
    public List<Node> node = Lists.newArrayList();
  }

  public Nodes nodes = new Nodes();
}
