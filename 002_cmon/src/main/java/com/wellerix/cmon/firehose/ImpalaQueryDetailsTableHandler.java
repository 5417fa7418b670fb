/*
 * Answers time-series queries about individual Impala queries by reading their stored runtime
 * profiles. getTimeSeriesResults maps each requested entity name to its entity and fetches the
 * profiles for those names through the context's Impala query manager. It turns each profile into
 * a tree, extracts one raw series per requested metric, and records timing and point counts on the
 * context's query counters. The remaining overrides supply the query expression, metric
 * applicability and empty related queries.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.tsquery.QueryBuilder;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryCounters;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryRequestHandler;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.db.SqlReadResult;
import com.wellerix.ipe.TimedDataPoint;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.util.TimeseriesDataUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class ImpalaQueryDetailsTableHandler extends AbstractWorkItemsTableHandler<ImpalaQuery> {
  /**
   * Updated once per getTimeSeriesResults call with the milliseconds spent reading profiles. It is
   * registered under the TimeSeriesQueryRequestHandler class, not this one.
   */
  private static final Histogram fetchDataHistogram = Metrics.newHistogram(TimeSeriesQueryRequestHandler.class, "impalaFetchDataMs", true);


  public ImpalaQueryDetailsTableHandler(AbstractWorkManager<ImpalaQuery, ?> impalaQueryManager,
                                        TimeSeriesQueryContext context,
                                        AttributeGetter<ImpalaQuery> impalaQueryAttributeGetter)
  {
    // The entity type is fixed to IMPALA_QUERY_ENTITY_TYPE, and the response limit is read from
    // the CMON configuration each time a handler is built.
    super(impalaQueryManager, context,
          MonitoringTypes.IMPALA_QUERY_ENTITY_TYPE,
          impalaQueryAttributeGetter,
          CMONConfiguration.getSingleton().getImpalaTsqueryDetailsResponseLimit());
  }

  /** Maps metric ids to the names of the matching runtime profile counters. */
  private static ImmutableMap<Integer, String> metricIdToCounterMap = ImmutableMap.of(MetricEnum.MEMORY_USAGE.getUniqueMetricId(), "MemoryUsage",
                                                                                      MetricEnum.THREAD_USAGE.getUniqueMetricId(),"ThreadUsage");

  @Override
  public TimeSeriesDataStore.ReadResults<MetricInfo> getTimeSeriesResults(
      Set<TimeSeriesMetadataStore.TimeSeriesEntity> tsIdsFound) {
    Preconditions.checkNotNull(tsIdsFound);
    Instant start = new Instant();
    Map<String, TimeSeriesMetadataStore.TimeSeriesEntity> mapEntityNameToEntity = Maps.newHashMap();
    for (TimeSeriesMetadataStore.TimeSeriesEntity entity : tsIdsFound) {
      // Any entity that is not a WorkItemTsEntity makes this throw IllegalStateException. Because
      // the map is keyed by name, entities sharing a name collapse to the last one.
      Preconditions.checkState(entity instanceof WorkItemTsEntity);
      mapEntityNameToEntity.put(entity.getName(), entity);
    }
    // Profiles are requested by entity name, with the caller's user and admin flag. An entity
    // whose name has no profile in the returned map gets no entry in the result.
    Map<String, AvroImpalaRuntimeProfile> profiles = context.getImpalaQueryManager().getRuntimeProfiles(mapEntityNameToEntity.keySet(), context.getUser(), context.isAdminUser());
    Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricInfo>> ret = Maps.newHashMap();
    int numPointsRead = 0;
    for(Map.Entry<String, AvroImpalaRuntimeProfile> entry: profiles.entrySet()) {
      ImpalaRuntimeProfileTree tree = ImpalaQueryUtils.toTree(entry.getValue(), context.getImpalaQueryManager().getTimeFormatters());
      Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> profileData = Maps.newHashMap();
      for (MetricInfo metricInfo: context.getAllMetrics()) {
        // Only MEMORY_USAGE and THREAD_USAGE have counter names. Any other metric looks up null
        // here, and that null is passed on as the counter name.
        String impalaMetricName = metricIdToCounterMap.get(metricInfo.getUniqueMetricId());
        List<TimedDataPoint> dpList = TimeseriesDataUtil.getTimeSeriesData(tree, impalaMetricName, context.dataWindowStartTime(), context.dataWindowEndTime());
        List<TimeSeriesDataStore.DataPoint> dpListConv = convertToDataPoint(dpList);
        profileData.put(metricInfo, dpListConv);
        // Points are counted across all metrics, so a profile with two metrics of 10 points each
        // adds 20.
        numPointsRead += dpList.size();
      }
      ret.put(mapEntityNameToEntity.get(entry.getKey()), SqlReadResult.from(profileData));
    }

    // Joda treats a null end instant as now, so this is the time elapsed since start.
    Duration readDuration = new Duration(start, null);
    fetchDataHistogram.update(readDuration.getMillis());
    context.getQueryCounters().addDurationMetric(TimeSeriesQueryCounters.DurationMetric.READ_DATA_DURATION, readDuration);
    // Data comes straight from profiles, so the rollup is always reported as RAW.
    context.getQueryCounters().addTag(TimeSeriesQueryCounters.Tag.ROLLUP_USED, LDBTimeSeriesRollup.RAW.toString());
    context.getQueryCounters().addCounter(TimeSeriesQueryCounters.CounterMetric.DATA_POINTS_READ, numPointsRead);
    return new TimeSeriesDataStore.ReadResults<MetricInfo>(ret, null, numPointsRead, LDBTimeSeriesRollup.RAW);
  }

  private List<TimeSeriesDataStore.DataPoint> convertToDataPoint(List<TimedDataPoint> dpList) {
    // A null list passes through as null, not as an empty list. Otherwise, each point's timestamp
    // and value are copied into a new DataPointImpl.
    if (dpList == null) {
      return null;
    }
    List<TimeSeriesDataStore.DataPoint> list = new ArrayList<>();
    for (TimedDataPoint dp: dpList) {
      TimeSeriesDataStore.DataPoint e = new TimeSeriesDataStore.DataPointImpl(dp.getTimestamp(), dp.getValue());
      list.add(e);
    }
    return list;
  }

  @Override
  public String buildQueryExpression(RootMetricExpression rootMetric, TimeSeriesMetadataStore.TimeSeriesEntity tsId) {
    return QueryBuilder.getQueryForImpalaQueryDetails(rootMetric, tsId.getName());
  }

  @Override
  public boolean isMetricApplicableToEntity(
      FirehosePipeline.PipelineType pipelineType,
      MetricInfo metric,
      TimeSeriesMetadataStore.TimeSeriesEntity tsId,
      TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(pipelineType);
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(tsId);
    Preconditions.checkNotNull(entityType);
    // pipelineType and tsId are only null-checked. Applicability depends solely on whether the
    // metric applies to any version of the entity type named by entityType.
    return metric.isApplicableToAnyVersionOfEntity(entityType.toString());
  }

  @Override
  public boolean returnsSinglePointPerStream() {
    // Each profile counter gives a series of points over the data window, not a single value per
    // stream.
    return false;
  }

  @Override
  public TimeSeriesRelatedQueries generatedQueryRelatedQueries() {
    // Query-level related queries are always an empty tsqueries map.
    return TimeSeriesRelatedQueries.newBuilder()
        .setTsqueries(Maps.newHashMap())
        .build();
  }

  @Override
  public TimeSeriesRelatedQueries generatedStreamRelatedQueries(
      RootMetricExpression rootMetric, TimeSeriesMetadataStore.TimeSeriesEntity tsId) {
    Preconditions.checkNotNull(rootMetric);
    Preconditions.checkNotNull(tsId);
    // Per-stream related queries are also empty, whatever the metric or entity.
    return TimeSeriesRelatedQueries.newBuilder()
        .setTsqueries(Maps.newHashMap())
        .build();
  }
}
