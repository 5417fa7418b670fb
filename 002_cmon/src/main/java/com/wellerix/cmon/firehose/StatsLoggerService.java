/*
 * Periodically logs, at INFO, the total number of time series entities in the pipeline's store,
 * followed by one line per entity type with its count.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.enterprise.PeriodicEnterpriseService;

import java.util.List;

import org.apache.commons.lang.mutable.MutableInt;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that periodically dumps time series entity statistics to the
 * INFO log.
 */
public class StatsLoggerService extends PeriodicEnterpriseService {

  private static final Logger LOG = LoggerFactory.getLogger(
      StatsLoggerService.class);

  private FirehosePipeline pipeline;

  public StatsLoggerService(FirehosePipeline pipeline,
      Duration runInterval) {
    super(runInterval, StatsLoggerService.class.getSimpleName());
    this.pipeline = pipeline;
  }

  @Override
  public void run() {
    TimeSeriesEntityStore entityStore =
        pipeline.getTimeSeriesStore().getTimeSeriesEntityStore();

    // Passed to the helper as an out-parameter; its value after the call is logged as the total.
    MutableInt totalEntities = new MutableInt();
    List<FirehoseDebugUtils.EntityTypeCount> counts =
        FirehoseDebugUtils.calculateEntityTypeCounts(entityStore,
            totalEntities);

    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append("Time Series Entity Summary:\n");
    stringBuilder.append(totalEntities + " Total Entities\n");

    for (FirehoseDebugUtils.EntityTypeCount count : counts) {
      stringBuilder.append(count.entities + " " + count.entityType + "\n");
    }

    // The whole summary goes out as one log message, so its lines stay together in the log.
    LOG.info(stringBuilder.toString());
  }
}
