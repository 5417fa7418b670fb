/*
 * Builds a firehose time-series service whose constructor sets up, and passes to addDependency, a
 * partition service for fine and hourly long-lived points, a partition expiration service, a tsid
 * expiration service and, when the store returns one, a summarization service. The configuration
 * supplies the rollups for the given pipeline type, the expiration hours and the sleep intervals.
 * Only the partition expiration and summarization services are kept in fields, for the getters.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TsidExpirationService;
import com.wellerix.enterprise.dbpartition.PartitionExpirationService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.PrintWriter;

/**
 * Composes {@link TsSummarizationService} and {@link PartitionExpirationService}.
 */
public class SummarizingExpiringTSService extends FirehoseTimeSeriesService {
  /**
   * Assigned once in the constructor and returned by getExpirationService.
   */
  private final PartitionExpirationService expirationService;
  /**
   * Can hold null, since createSummarizationService may return null; callers of the getter must
   * allow for that.
   */
  private final TsSummarizationService<DbLongLivedPoint, DbLongLivedPointHourly> summarizationService;

  public SummarizingExpiringTSService(String name,
                                      CMONConfiguration config,
                                      DbTimeSeriesStore timeSeriesStore,
                                      CachingTimeSeriesStore timeSeriesStoreAsCachingStore,
                                      FirehosePipeline.PipelineType pipelineType) {
    super(name, config, timeSeriesStore, timeSeriesStoreAsCachingStore);

    // Each string is one index column list: the first is the composite of series id, metric id and
    // timestamp, the second the timestamp alone; both partition kinds share it.
    ImmutableList<String> indexCols =
      ImmutableList.of("SERIES_ID, METRIC_ID, TS", "TS");

    // Instantiate and register the partition service with the appropriate settings for the fine
    // and hourly time series data.
    DbTimeSeriesStore.PartitionsCreateInfo info = new DbTimeSeriesStore.PartitionsCreateInfo();
    // Only the partition rollups depend on pipelineType; fine points use the fine rollup and
    // hourly points the hourly rollup.
    info.addPartitionInfo(DbLongLivedPoint.class,
                          config.getTsPartitionRollup(pipelineType),
                          indexCols);
    info.addPartitionInfo(DbLongLivedPointHourly.class,
                          config.getTsHourlyPartitionRollup(pipelineType),
                          indexCols);
    // The info is filled with both entries before it is passed, so the partition service is
    // created knowing both point kinds.
    addDependency(this.timeSeriesStore.createPartitionService(info));

    // Instantiate and register the partition expiration service with appropriate settings for the
    // time series data.
    expirationService = this.timeSeriesStore.createPartitionExpirationService(
        ImmutableMap.of(
                        DbLongLivedPoint.class, config.getTsExpirationHours(),
                        DbLongLivedPointHourly.class, config.getTsExpirationHours()
        ),
        config.getTsPartitionExpirationSleepInterval()
    );
    // Both point kinds get the same getTsExpirationHours value, so fine and hourly data are kept
    // for the same number of hours.
    addDependency(expirationService);

    // Uses the same expiration hours as the partitions, and works against the caching view of the
    // store.
    TsidExpirationService tsidExpirationService =
        new TsidExpirationService(config.getTsidExpirationSleepInterval(),
                                  config.getTsExpirationHours(),
                                  config.getTsidExpirationInitialSleep(),
                                  timeSeriesStoreAsCachingStore);
    // The store gets a reference to the tsid service as well as its registration as a dependency.
    timeSeriesStore.setTsidExpirationService(tsidExpirationService);
    addDependency(tsidExpirationService);

    // initialize the summarization service if the configuration wants
    // time series data summarized.
    summarizationService = this.timeSeriesStore.createSummarizationService(DbLongLivedPoint.class,
                                                                           DbLongLivedPointHourly.class,
                                                                           config.useJavaMelody(),
                                                                           config.getSummarizationIntervalMs(),
                                                                           timeSeriesStoreAsCachingStore);

    // A null service is skipped rather than registered.
    if (summarizationService != null) {
      addDependency(summarizationService);
    }
  }

  /**
   * Returns null when the store created no summarization service.
   */
  public TsSummarizationService<DbLongLivedPoint, DbLongLivedPointHourly> getSummarizationService() {
    return summarizationService;
  }

  public PartitionExpirationService getExpirationService() {
    return expirationService;
  }

  /**
   * Only delegates to the superclass and adds nothing to the report.
   */
  @Override
  public void reportState(PrintWriter writer) {
    super.reportState(writer);
  }
}
