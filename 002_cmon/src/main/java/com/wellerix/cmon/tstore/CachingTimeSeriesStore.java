/*
 * A time series store that also reports cache hit, miss, partial-hit and eviction counts and gives
 * write summaries whose period callers advance explicitly.
 */
package com.wellerix.cmon.tstore;

import com.wellerix.enterprise.MetricDescription;

import java.util.List;

import org.joda.time.Instant;

public interface CachingTimeSeriesStore extends TimeSeriesStore {

  long getHitCount();

  long getMissCount();

  long getPartialHitCount();

  long getEvictionCount();

  String getRecentlyEvictedElement();

  <U extends MetricDescription> List<TimeSeriesDataStore.SummarizedWriteEntry> getSummaries();

  //Control the reset of partial data summary
  void advanceSummarizationPeriod();

  Instant getCurrentSummaryStartMs();
}
