package com.wellerix.cmon.domain;

/**
 * Cluster holds configuration information about the cluster we are 
 * monitoring. Right now, it just holds the name.
 */
public class Cluster {
  
  /**
   * Name used for the monitored cluster when no other name is given.
   */
  public static final String DEFAULT_CLUSTER_NAME = "cluster";
  
}
