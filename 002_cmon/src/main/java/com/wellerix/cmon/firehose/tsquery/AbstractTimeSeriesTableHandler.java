/*
 * Supplies default behavior for time series table handlers: no extra stream metadata, every stream
 * included with no filters, the current metric schema as the info source, and queries never
 * skipped. The one computed method, deriveMetricsFromTsIds, walks the entity IDs from a search
 * result and asks a helper over the given store for each entity's release. It then collects the
 * schema's metric infos for that entity type and release into one set, so metrics shared by
 * several entities appear once, and asks for all data points.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.tsquery.Metric.DataPointsNeeded;
import com.wellerix.cmf.tsquery.Metric.TsquerySchemaMetrics;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.tsquery.filter.StreamFilterNode.StreamFilterResults;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of the table handler.  These methods are no-op or set to default by different methods.
 */
public abstract class AbstractTimeSeriesTableHandler implements TimeSeriesTableHandler {

  /**
   * Named booleans that make the StreamFilterResults constructor arguments readable.
   */
  public static final boolean FILTER_NOT_MATCHED = false;
  public static final boolean FILTER_MATCHED = true;

  public static final boolean NO_EMPTY_DATA = false;
  public static final boolean EMPTY_DATA = true;

  @Override
  public Map<String, String> getExtraMetadataForStream(TimeSeriesEntity tsId, RootMetricExpression rootMetric) {
    return ImmutableMap.of();
  }

  @Override
  public StreamFilterResults shouldStreamBeIncluded(TimeSeriesEntity tsId, RootMetricExpression rootMetric,
      Map<TimeSeriesEntity, ReadResult<MetricInfo>> tsTypeMap) {
    // Every stream matches, none is flagged as empty data, and no stream filters are attached.
    return new StreamFilterResults(FILTER_MATCHED, NO_EMPTY_DATA, ImmutableSet.<MetricStreamFilter>of());
  }

  @Override
  public MetricInfo.MetricInfoSource getMetricInfoSource() {
    return MetricSchema.getCurrentSchema();
  }

  @Override
  public boolean skipQuery() {
    return false;
  }

  @Override
  public Set<MetricStreamFilterInfo> generateMetricStreamFilterInfo() {
    return ImmutableSet.of();
  }

  @Override
  public TsquerySchemaMetrics deriveMetricsFromTsIds(TimeSeriesStore tsStore, TsIdsSearchResults tsIdsResults) {
    // A hash set merges duplicate metric infos across entities of the same type and release.
    Set<MetricInfo> metrics = Sets.newHashSet();
    for (Iterator<TimeSeriesEntity> iter = tsIdsResults.getTsids().iterator(); iter.hasNext(); ) {
      TimeSeriesEntity entity = iter.next();
      TimeSeriesEntityType type = entity.getType();

      // A new helper is built for each entity, all over the same store.
      TimeSeriesHelper helper = new TimeSeriesHelper(tsStore);
      Release version = helper.getVersion(entity);
      // When no release is found for the entity, the lookup falls back to the entity type alone.
      if (version != null) {
        metrics.addAll(MetricSchema.getCurrentSchema().getMetricInfoForSource(type.toString(), version));
      } else {
        metrics.addAll(MetricSchema.getCurrentSchema().getMetricInfoForSource(type.toString()));
      }

    }

    // Return all data points when computing derived metrics.
    return new TsquerySchemaMetrics(metrics, DataPointsNeeded.ALL);
  }

}
