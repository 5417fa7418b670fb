/*
 * Turns a Jackson-bound collection map into an immutable tree of collections, shards and replicas,
 * built entirely in the private constructor. Both factories pass their map straight to that
 * constructor, so both sources give the same shape. Shard and replica maps keep their JSON keys,
 * and each ShardStruct repeats its key as its name. getCollectionNames rebuilds a set from the
 * list on every call.
 */
package com.wellerix.cmf.cdhclient.common.solr;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The collections, shards and replicas of a Solr cluster.
 */
public class SolrEntities {
  public static class CollectionStruct {
    private final String name;
    private final ImmutableMap<String, ShardStruct> shards;

    CollectionStruct(String name, ImmutableMap<String, ShardStruct> shards) {
      this.name = name;
      this.shards = shards;
    }

    public String getName() {
      return name;
    }

    public Map<String, ShardStruct> getShards() {
      return shards;
    }
  }

  public static class ShardStruct {
    private final String name;
    private final ImmutableMap<String, ReplicaStruct> replicas;

    ShardStruct(String name, ImmutableMap<String, ReplicaStruct> replicas) {
      this.name = name;
      this.replicas = replicas;
    }

    public String getName() {
      return name;
    }

    public Map<String, ReplicaStruct> getReplicas() {
      return replicas;
    }
  }

  public static class ReplicaStruct {
    private final String core;
    private final String baseUrl;
    private final boolean leader;

    ReplicaStruct(String core, String baseUrl, boolean leader) {
      this.core = core;
      this.baseUrl = baseUrl;
      this.leader = leader;
    }

    public String getCore() {
      return core;
    }

    public String getBaseUrl() {
      return baseUrl;
    }

    public boolean isLeader() {
      return leader;
    }
  }

  private final ImmutableList<CollectionStruct> collections;

  private SolrEntities(Map<String, SolrEntitiesInfo.SolrCollection> collections) {
    ImmutableList.Builder<CollectionStruct> builder = ImmutableList.builder();
    // A null map gives an empty collection list. A null collection or shard value, or a null
    // shards or replicas map, gives an empty map at that level instead of failing.
    if (collections != null) {
      for (Map.Entry<String, SolrEntitiesInfo.SolrCollection> c : collections.entrySet()) {
        ImmutableMap.Builder<String, ShardStruct> shards = ImmutableMap.builder();
        if (c.getValue() != null && c.getValue().shards != null) {
          for (Map.Entry<String, SolrEntitiesInfo.SolrShard> s : c.getValue().shards.entrySet()) {
            ImmutableMap.Builder<String, ReplicaStruct> replicas = ImmutableMap.builder();
            if (s.getValue() != null && s.getValue().replicas != null) {
              for (Map.Entry<String, SolrEntitiesInfo.SolrReplica> r
                  : s.getValue().replicas.entrySet()) {
                SolrEntitiesInfo.SolrReplica replica = r.getValue();
                // leader is a string, and parseBoolean is true only for "true" in any letter case,
                // so a null or missing leader field means not the leader. ImmutableMap keeps the
                // source map's iteration order.
                replicas.put(r.getKey(), new ReplicaStruct(replica.core, replica.baseUrl,
                    Boolean.parseBoolean(replica.leader)));
              }
            }
            shards.put(s.getKey(), new ShardStruct(s.getKey(), replicas.build()));
          }
        }
        // Adds one CollectionStruct per entry, in the map's iteration order, even when the
        // collection has no shards.
        builder.add(new CollectionStruct(c.getKey(), shards.build()));
      }
    }
    this.collections = builder.build();
  }

  /**
   * From the collections of {@code /clusterstate.json}.
   */
  public static SolrEntities fromC5Collections(
      Map<String, SolrEntitiesInfo.SolrCollection> collections) {
    return new SolrEntities(collections);
  }

  /**
   * From the collections of the CLUSTERSTATUS answer.
   */
  public static SolrEntities fromC6Collections(
      Map<String, SolrEntitiesInfo.SolrCollection> collections) {
    return new SolrEntities(collections);
  }

  public List<CollectionStruct> getCollections() {
    return collections;
  }

  public Set<String> getCollectionNames() {
    // ImmutableSet keeps first-seen order. The names come from map keys, so no duplicates reach
    // the set.
    ImmutableSet.Builder<String> names = ImmutableSet.builder();
    for (CollectionStruct c : collections) {
      names.add(c.getName());
    }
    return names.build();
  }
}
