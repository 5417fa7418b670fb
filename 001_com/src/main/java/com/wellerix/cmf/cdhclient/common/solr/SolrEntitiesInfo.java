package com.wellerix.cmf.cdhclient.common.solr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The answer of Solr's ZooKeeper view for {@code /clusterstate.json} (older releases): the
 * znode's data is the JSON text of the collections.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrEntitiesInfo {
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Znode {
    public String path;
    /**
     * The collections arrive as JSON text here and need a second parse into SolrCollection values.
     */
    public String data;
  }

  /**
   * A collection of the cluster state: its shards by name.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SolrCollection {
    public Map<String, SolrShard> shards;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SolrShard {
    public String state;
    public Map<String, SolrReplica> replicas;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SolrReplica {
    public String state;
    public String core;
    @JsonProperty("base_url")
    public String baseUrl;
    /**
     * Read from "node_name", as baseUrl is read from "base_url".
     */
    @JsonProperty("node_name")
    public String nodeName;
    /** "true" on the shard's leader. */
    public String leader;
  }

  /**
   * Stays null when the answer has no znode.
   */
  public Znode znode;
}
