/*
 * Jackson binding of the CLUSTERSTATUS response. cluster.collections maps collection names to the
 * same SolrCollection type that the clusterstate.json path uses, and unknown keys are ignored at
 * both levels.
 */
package com.wellerix.cmf.cdhclient.common.solr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The answer of Solr's collections API {@code action=CLUSTERSTATUS}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrClusterStatus {
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Cluster {
    public Map<String, SolrEntitiesInfo.SolrCollection> collections;
  }

  public Cluster cluster;
}
