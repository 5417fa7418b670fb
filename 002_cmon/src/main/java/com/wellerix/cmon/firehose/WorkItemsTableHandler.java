/*
 * Serves work-item streams, one stream per item, to the time-series query path. The constructor
 * fixes which work table is queried, and buildQueryExpression uses that table to build one item's
 * stream query. getTimeSeriesResults turns each found entity's work item into at most one point
 * per metric, read through the shared getter, and records timing, rollup and point counters on the
 * query context. The same instance is also handed out as the metric-info source, resolving names
 * against the work manager's work-stream metrics.
 */
package com.wellerix.cmon.firehose;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.QueryBuilder;
import com.wellerix.cmf.tsquery.QuerySpec;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryCounters;
import com.wellerix.cmon.firehose.tsquery.TsIdsSearchResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.db.SqlReadResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Query handler for work item tables.
 * @param <T> Work type used by the query.
 */
public class WorkItemsTableHandler<T extends Work>
    extends AbstractWorkItemsTableHandler<T>
    implements MetricInfo.MetricInfoSource {

  /**
   * Restricted by the constructor to the IMPALA_QUERIES or YARN_APPLICATIONS table and used only
   * when building per-stream query expressions.
   */
  private final QuerySpec.TsqueryTable table;
  /**
   * Reads each metric's numeric value from a work item in getTimeSeriesResults; the same instance
   * is also given to the superclass.
   */
  protected final AttributeGetter<T> getter;

  /**
   * Constructor.
   *
   * @param workManager WorkManager for the corresponding work items.
   * @param context Time series query context.
   * @param workEntityType Work entity type for the corresponding work items.
   * @param table {@link com.wellerix.cmf.tsquery.QuerySpec.TsqueryTable}
   *     for the work table to be queried.
   * @param getter AttributeGetter for retrieving attributes from the work item.
   */
  public WorkItemsTableHandler(AbstractWorkManager<T, ?> workManager,
      TimeSeriesQueryContext context,
      TimeSeriesEntityType workEntityType,
      QuerySpec.TsqueryTable table,
      AttributeGetter<T> getter) {
    // The superclass receives the per-stream response limit read from the configuration singleton.
    super(workManager, context, workEntityType, getter,
        CMONConfiguration.getSingleton().getWorkItemStreamResponseLimit());

    checkNotNull(table);
    // Any other table fails here with IllegalArgumentException.
    checkArgument(table.equals(QuerySpec.TsqueryTable.IMPALA_QUERIES) ||
        table.equals(QuerySpec.TsqueryTable.YARN_APPLICATIONS));
    checkNotNull(getter);

    this.table = table;
    this.getter = getter;
  }

  @Override
  public TimeSeriesDataStore.ReadResults<MetricInfo> getTimeSeriesResults(
      Set<TimeSeriesMetadataStore.TimeSeriesEntity> tsIdsFound) {

    checkNotNull(tsIdsFound);
    // Start of the read timing; the elapsed time is reported as READ_DATA_DURATION after the loop.
    Instant start = new Instant();
    int numPointsRead = 0;
    Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricInfo>> results =
        Maps.newHashMap();

    for (TimeSeriesMetadataStore.TimeSeriesEntity entity : tsIdsFound) {
      // Every entity in the set must be a WorkItemTsEntity; a single other entity throws
      // IllegalStateException and aborts the whole read.
      checkState(entity instanceof WorkItemTsEntity);
      WorkItemTsEntity workEntity = (WorkItemTsEntity) entity;
      T workItem = (T) workEntity.getWorkItem();

      Map<MetricInfo, List<TimeSeriesDataStore.DataPoint>> dataPoints = Maps.newHashMap();
      for (MetricInfo metric : context.getAllMetrics()) {
        // A null value means the item has no such attribute, so no point is made for that metric.
        Double value = getter.getNumericAttribute(workItem, metric.getName());
        if (value != null) {
          Instant ts = workItem.getEndTime();
          // Points are stamped at the item's end time, clamped to the query end: an item ending at
          // 10:05 in a query ending at 10:00 gets a 10:00 point, and a still-running item with no
          // end time also gets the query end.
          if (ts == null || ts.isAfter(context.getQueryEndTime())) {
            ts = context.getQueryEndTime();
          }
          dataPoints.put(metric, ImmutableList.<TimeSeriesDataStore.DataPoint>of(
              new TimeSeriesDataStore.DataPointImpl(ts, value)));
          // Counts points over all entities, for example 3 items with 2 metrics where one value is
          // missing gives 5.
          numPointsRead++;
        }
      }
      // Entities with no values for any metric are left out of the results instead of being mapped
      // to an empty result.
      if (!dataPoints.isEmpty()) { // can be empty
        results.put(entity, SqlReadResult.from(dataPoints));
      }
    }

    // A null end instant makes Joda measure up to the current time.
    Duration readDuration = new Duration(start, null);
    context.getQueryCounters().addDurationMetric(
        TimeSeriesQueryCounters.DurationMetric.READ_DATA_DURATION, readDuration);
    context.getQueryCounters().addTag(
        TimeSeriesQueryCounters.Tag.ROLLUP_USED, LDBTimeSeriesRollup.RAW.toString());
    context.getQueryCounters().addCounter(
        TimeSeriesQueryCounters.CounterMetric.DATA_POINTS_READ, numPointsRead);

    // Reported as RAW because the values come straight from the work items, not from a stored
    // rollup.
    return new TimeSeriesDataStore.ReadResults<MetricInfo>(results, null, numPointsRead,
        LDBTimeSeriesRollup.RAW);
  }

  @Override
  public String buildQueryExpression(RootMetricExpression rootMetric,
      TimeSeriesMetadataStore.TimeSeriesEntity tsId) {
    // Builds a query naming a single item by the entity's name, combined with the work type's
    // identifier predicate and this handler's table.
    return QueryBuilder.getQueryForWorkItemStream(rootMetric,
        table, workManager.getWorkType().getIdentifierPredicate(), tsId.getName());
  }

  @Override
  public MetricInfo.MetricInfoSource getMetricInfoSource() {
    return this;
  }

  @Override
  public Metric.TsquerySchemaMetrics deriveMetricsFromTsIds(TimeSeriesStore tsStore,
      TsIdsSearchResults tsIdsResults) {
    // Ignores the store and search results and always declares every work-stream metric, needing
    // all data points.
    return new Metric.TsquerySchemaMetrics(
        ImmutableSet.copyOf(workManager.getWorkStreamMetrics().values()),
        Metric.DataPointsNeeded.ALL);
  }

  @Override
  public MetricInfo getMetricInfoByName(String name) {
    checkNotNull(name);

    // Without a work manager no names can be resolved; otherwise an unknown name yields whatever
    // the metrics map gives for a missing key.
    if (workManager == null) {
      return null;
    }
    return workManager.getWorkStreamMetrics().get(name);
  }

  public MetricInfo getMetricInfoByNameForUserFacingReadPath(String name) {
    return getMetricInfoByName(name);
  }

  @Override
  public boolean returnsSinglePointPerStream() {
    // Matches getTimeSeriesResults, which puts at most one point into each metric's list.
    return true;
  }

  @Override
  public TimeSeriesRelatedQueries generatedQueryRelatedQueries() {
    // No related queries are offered; the builder gets an empty map.
    return TimeSeriesRelatedQueries.newBuilder()
        .setTsqueries(Maps.<String, String>newHashMap()).build();
  }

  @Override
  public TimeSeriesRelatedQueries generatedStreamRelatedQueries(
      RootMetricExpression rootMetric, TimeSeriesMetadataStore.TimeSeriesEntity tsId) {
    // Arguments are checked for null even though the result is always an empty set of related
    // queries.
    checkNotNull(rootMetric);
    checkNotNull(tsId);
    return TimeSeriesRelatedQueries.newBuilder()
        .setTsqueries(Maps.<String, String>newHashMap()).build();
  }
}
