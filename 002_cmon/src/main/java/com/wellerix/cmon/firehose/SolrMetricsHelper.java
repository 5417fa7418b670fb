/*
 * Turns one Solr replica update into time series write entries. It writes one entry for the
 * replica entity. It writes a second entry for the shard entity, holding only the shard-level
 * metrics, when the update's replica is the cached leader of its shard. The leader mapping lives
 * in a size-bounded cache whose entries expire a fixed time after being written, so a shard whose
 * leader is not refreshed within that window gets no shard writes. getMetricsToPersist only reads
 * the cache; entries are put in through updateShardToLeaderReplicaMap.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.event.SolrUpdate;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * A helper class to calculate the Solr related metrics to store.
 * <p>
 * It also caches the Solr shard => leader replica mapping. Shard level
 * metrics are only taken from updates of the shard's leader replica.
 */
public class SolrMetricsHelper {
  /**
   * These are the only metrics copied into shard entries; any other metric in an update is written
   * to the replica alone.
   */
  static final ImmutableList<MetricEnum> shardMetrics = ImmutableList.of(
      MetricEnum.NUM_DOCS, MetricEnum.DELETED_DOCS, MetricEnum.MAX_DOC);

  private final TimeSeriesStore tstore;

  /**
   * shard entity name -> leader replica
   */
  private final Cache<String, String> shardToLeaderReplicaCache;

  public SolrMetricsHelper(TimeSeriesStore tstore,
                           CMONConfiguration cmonConfig) {
    // Takes the cache bound and the expiry window from the configuration.
    this(tstore, cmonConfig.getMaxExpectedSolrShards(),
         cmonConfig.getSolrShardValidityWindow());
  }

  public SolrMetricsHelper(TimeSeriesStore tstore,
                           int maxExpectedSolrShards,
                           Duration shardValidityWindow) {
    Preconditions.checkNotNull(tstore);
    // The cache bound must be positive; once more shards than that are cached, some can be
    // evicted, which drops their leader until it is put again.
    Preconditions.checkArgument(maxExpectedSolrShards > 0);

    this.tstore = tstore;

    // Expiry is counted from the last put, so writing a shard's leader again restarts its window.
    CacheBuilder b = CacheBuilder.newBuilder()
        .maximumSize(maxExpectedSolrShards)
        .expireAfterWrite(shardValidityWindow.getMillis(),
                          TimeUnit.MILLISECONDS);
    this.shardToLeaderReplicaCache = (Cache<String, String>)b.build();
  }

  @VisibleForTesting
  public void updateShardToLeaderReplicaMap(String shardEntityName,
                                            String leaderReplica) {
    shardToLeaderReplicaCache.put(shardEntityName, leaderReplica);
  }

  public List<TimeSeriesDataStore.WriteEntry<MetricEnum>>
      getMetricsToPersist(String serviceName, SolrUpdate solrUpdate,
                          Instant timestamp) {
    String collectionName = solrUpdate.getCollectionName();
    String shardName = solrUpdate.getShardName();
    String replicaName = solrUpdate.getReplicaName();

    Map<MetricEnum, Double> updateMetrics =
        MetricPipelineUtilities.extractMetricValues(solrUpdate.getMetrics());
    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> metricsToPersist =
        Lists.newArrayList();

    TimeSeriesMetadataStore.TimeSeriesEntity replicaEntity =
        TimeSeriesEntityRetriever.getSolrReplica(tstore, serviceName,
            collectionName, shardName, replicaName);
    TimeSeriesMetadataStore.TimeSeriesEntity shardEntity =
        TimeSeriesEntityRetriever.getSolrShard(tstore, serviceName,
            collectionName, shardName);

    // A replica or shard that the store does not find is skipped, so the returned list holds zero,
    // one or two entries.
    if (replicaEntity != null) {
      metricsToPersist.add(
          new TimeSeriesDataStore.WriteEntry<MetricEnum>(replicaEntity, timestamp,
                                                         updateMetrics));
    }

    if (shardEntity != null) {
      String leaderReplica =
          shardToLeaderReplicaCache.getIfPresent(shardEntity.getName());
      // An absent or expired cache entry yields null, which never equals the replica name, so no
      // shard entry is written.
      if (replicaName.equals(leaderReplica)) {
        Map<MetricEnum, Double> updateShardMetrics = Maps.newHashMap();
        // For example, an update with NUM_DOCS=100 and MAX_DOC=120 but no DELETED_DOCS gives a
        // shard map of those two values; if none of the three is present, the shard entry is still
        // added with an empty map.
        for (MetricEnum shardMetric : shardMetrics) {
          Double metricValue = updateMetrics.get(shardMetric);
          if (metricValue != null) {
            updateShardMetrics.put(shardMetric, metricValue);
          }
        }
        metricsToPersist.add(
          new TimeSeriesDataStore.WriteEntry<MetricEnum>(shardEntity, timestamp,
                                                         updateShardMetrics));
      }
    }

    return metricsToPersist;
  }
}
