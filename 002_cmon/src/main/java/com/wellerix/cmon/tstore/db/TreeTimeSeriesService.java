/*
 * Sets up a firehose time-series service for the activity monitoring tree pipeline: its
 * constructor passes to addDependency a partition service for fine, hourly and activity points, a
 * summarization service when one is created, and a partition expiration service. Unlike the
 * summarizing expiring service it creates no tsid expiration service and keeps no service in a
 * field.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Provide summarization and expiration for Activity Monitoring
 * task information.
 */
public class TreeTimeSeriesService extends FirehoseTimeSeriesService {

  public TreeTimeSeriesService(String name,
                               CMONConfiguration config,
                               DbTimeSeriesStore timeSeriesStore,
                               CachingTimeSeriesStore timeSeriesStoreAsCachingStore) {
    super(name, config, timeSeriesStore, timeSeriesStoreAsCachingStore);

    // One shared list, applied to all three partition kinds.
    ImmutableList<String> tsIndexCols =
      ImmutableList.of("SERIES_ID, METRIC_ID, TS", "TS");

    // The pipeline type is fixed here, so the rollups come from configuration alone rather than a
    // constructor argument.
    PartitionDesignator.PartitionRollup tsRollUp =
      config.getTsPartitionRollup(FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE);
    PartitionDesignator.PartitionRollup tsHourlyRollup =
      config.getTsHourlyPartitionRollup(FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE);

    // Instantiate and register the partition service with the appropriate settings for the fine
    // and hourly time series data as well as the activity points.
    DbTimeSeriesStore.PartitionsCreateInfo info = new DbTimeSeriesStore.PartitionsCreateInfo();
    info.addPartitionInfo(DbLongLivedPoint.class, tsRollUp,tsIndexCols);
    info.addPartitionInfo(DbLongLivedPointHourly.class, tsHourlyRollup, tsIndexCols);
    // Activity points reuse the fine rollup, not the hourly one.
    info.addPartitionInfo(DbActivityPoint.class, tsRollUp, tsIndexCols);
    addDependency(this.timeSeriesStore.createPartitionService(info));

    // initialize the summarization service if the configuration wants
    // time series data summarized.
    TsSummarizationService<DbLongLivedPoint, DbLongLivedPointHourly> summarizationService =
      timeSeriesStore.createSummarizationService(DbLongLivedPoint.class,
                                                 DbLongLivedPointHourly.class,
                                                 config.useJavaMelody(),
                                                 config.getSummarizationIntervalMs(),
                                                 timeSeriesStoreAsCachingStore);
    // Registered only when non-null, and before the expiration service.
    if (summarizationService != null) {
      addDependency(summarizationService);
    }

    // Activity points expire by getActivityPurgeDuration, while both long-lived kinds use
    // getTsExpirationHours; the service goes straight to addDependency with no reference kept.
    addDependency(this.timeSeriesStore.createPartitionExpirationService(
        ImmutableMap.of(
                        DbLongLivedPoint.class, config.getTsExpirationHours(),
                        DbLongLivedPointHourly.class, config.getTsExpirationHours(),
                        DbActivityPoint.class, config.getActivityPurgeDuration()
        ),
        config.getTsPartitionExpirationSleepInterval()
    ));
  }

}
