/*
 * Answers time-series queries over per-entity data of one data type: it works out which series
 * match the query, reads their data, and helps the query pipeline pick streams and rewrite
 * metrics. getTsidsResults merges the root filter with a filter derived from the user metrics and
 * adds a default active-entity condition. It then stores a stream filter on the shared context and
 * returns the matching series ids, which getTimeSeriesResults reads with rollup options taken from
 * the context and the global configuration. shouldStreamBeIncluded reads the stream filter stored
 * by getTsidsResults, so that call must come first. Unknown metrics get replacements from the
 * current schema, a compatibility provider or a rename lookup, and each cross-entity aggregate
 * stream gets a related query over its base entities. Timings go both to static histograms and to
 * the context's query counters.
 */
package com.wellerix.cmon.tstore;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmf.tsquery.FilterOperator;
import com.wellerix.cmf.tsquery.FunctionMetric;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.NonEntityFilter;
import com.wellerix.cmf.tsquery.QueryBuilder;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmon.CrossEntityAggregateMetricBuilder;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricCompatibilityProvider;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.filter.MetricStreamFilterUtil;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.tsquery.AbstractTimeSeriesTableHandler;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryCounters;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryHandler;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryRequestHandler;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesTableHandler;
import com.wellerix.cmon.firehose.tsquery.TsIdsSearchResults;
import com.wellerix.cmon.firehose.tsquery.filter.StreamFilterNode;
import com.wellerix.cmon.firehose.tsquery.filter.TimeSeriesFilterHandler;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.leveldb.LDBReadCounters;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles queries on EntityDataTable.
 */
public class EntityDataTableHandler extends AbstractTimeSeriesTableHandler {

  private static Logger LOG = LoggerFactory.getLogger(EntityDataTableHandler.class);
  /**
   * Wraps LOG with a 15-minute duration and is used only by the two missing-MetricInfo messages in
   * the replacement lookups below.
   */
  private static Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * These histograms are static, so all handler instances share them, and they are registered
   * under TimeSeriesQueryRequestHandler rather than this class; the true argument asks Yammer for
   * a biased sample.
   */
  private static final Histogram fetchDataHistogram =
      Metrics.newHistogram(TimeSeriesQueryRequestHandler.class, "fetchDataMs", true);
  private static final Histogram deriveEntitiesHistogram = Metrics.newHistogram(
      TimeSeriesQueryRequestHandler.class, "deriveEntitiesMs", true);
  private static final Histogram filteringHistogram =
      Metrics.newHistogram(TimeSeriesQueryRequestHandler.class, "filteringMs", true);
  private final TimeSeriesFilterHandler filterHandler;
  private final TimeSeriesStore timeSeriesStore;
  private final TimeSeriesQueryContext context;
  /**
   * Built once in the constructor from the query's root filter; generateMetricStreamFilterInfo and
   * getDeprecatedMetricReplacements both iterate it.
   */
  private final List<NonEntityFilter> nonEntityFilters;

  /**
   * REPORTS forces a RAW rollup in getTimeSeriesResults and selects the reports query builder in
   * buildQueryExpression; every other value takes the ordinary entity path.
   */
  public final TimeSeriesDataStore.TsDataType tsDataType;

  public EntityDataTableHandler(TimeSeriesStore timeSeriesStore, TimeSeriesDataStore.TsDataType tsDataType,
                                TimeSeriesFilterHandler filterHandler, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(timeSeriesStore);
    Preconditions.checkNotNull(filterHandler);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(tsDataType);

    this.timeSeriesStore = timeSeriesStore;
    this.tsDataType = tsDataType;
    this.filterHandler = filterHandler;
    this.context = context;
    this.nonEntityFilters = computeNonEntityFilters(context);
  }

  /**
   * With no root filter the result is an empty immutable list; otherwise it holds every NON_ENTITY
   * leaf of the filter tree, and checkState throws IllegalStateException if such a leaf is not a
   * NonEntityFilter.
   */
  private List<NonEntityFilter> computeNonEntityFilters(TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(context);

    Filter filter = context.getQueryRootFilter();
    if (filter == null) {
      return ImmutableList.of();
    }

    List<Filter> filtersOfType = filter.computeLeafFiltersWithType(Filter.FilterType.NON_ENTITY);
    List<NonEntityFilter> ret = Lists.newArrayList();
    for (Filter aFilter : filtersOfType) {
      Preconditions.checkState(aFilter instanceof NonEntityFilter);
      ret.add((NonEntityFilter) aFilter);
    }
    return ret;
  }

  /**
   * Runs in two timed phases: first merging the filters, then adding the active default, storing
   * the stream filter and searching for ids. Each phase updates a histogram and a query-counter
   * duration.
   */
  @Override
  public TsIdsSearchResults getTsidsResults() {
    Instant start = new Instant();
    Filter baseFilter = context.getQueryRootFilter();
    Filter derivedFilter = deriveFiltersFromSchemaMetrics(context.getUserMetrics());

    // Merge baseFilter and derivedFilter
    Filter filterToUse = baseFilter;
    // Three cases: with no root filter the derived OR is used alone; if the derived OR has no
    // children the root filter is used unchanged; otherwise both are joined under an AND whose
    // expression text is "(root) AND (derived)".
    if (baseFilter == null) {
      filterToUse = derivedFilter;
    } else if (!derivedFilter.getFilters().isEmpty()) {
      filterToUse = new FilterOperator(
          ImmutableList.of(baseFilter, derivedFilter),
          Filter.FilterType.AND,
          "(" + baseFilter.getFilterExpression() + ") AND (" + derivedFilter.getFilterExpression() + ")");
    }
    // A Joda Duration with a null end instant runs up to the current time, so this measures the
    // elapsed time since start.
    Duration deriveFiltersDuration = new Duration(start, null);
    deriveEntitiesHistogram.update(deriveFiltersDuration.getMillis());
    context.getQueryCounters().addDurationMetric(
        TimeSeriesQueryCounters.DurationMetric.DERIVE_ENTITIES_FROM_METRICS_DURATION,
        deriveFiltersDuration);

    start = new Instant();
    // Set default isActive filter if none exists
    boolean activeFilterPresent = filterToUse.computeFiltersWithPredicate(
        MonitoringTypes.ACTIVE_ATTRIBUTE.toString()).size() > 0;
    // A predicate on the active attribute anywhere in the filter, such as active = false, leaves
    // the filter alone; only when none exists is "active = true" ANDed in, so inactive entities
    // are left out by default.
    if (!activeFilterPresent) {
      filterToUse = TimeSeriesFilterHandler.addStringEntityFilter(
          filterToUse, Filter.FilterType.AND,
          MonitoringTypes.ACTIVE_ATTRIBUTE.toString(), Comparator.EQUAL, Boolean.TRUE.toString());
    }
    // Update stream filter
    context.setRootStreamFilter(TimeSeriesFilterHandler.getStreamFilterHandler(filterToUse, timeSeriesStore, context, 0));
    // The stream filter has been stored on the context just above, before the id search, because
    // shouldStreamBeIncluded later reads it from the context and fails its null check without it.
    TsIdsSearchResults tsIdsResults = filterHandler.getTsidResultSet(filterToUse, context);
    Duration filtersDuration = new Duration(start, null);
    filteringHistogram.update(filtersDuration.getMillis());

    context.getQueryCounters().addDurationMetric(TimeSeriesQueryCounters.DurationMetric.TOTAL_FILTERING_DURATION,
        filtersDuration);
    return tsIdsResults;
  }

  /**
   * Adds one equality predicate per applicable entity type of each metric, across all versions,
   * with no de-duplication: two metrics that both apply to one type add that predicate twice. An
   * empty metric set yields an OR with no children, which getTsidsResults ignores when a root
   * filter exists.
   */
  private Filter deriveFiltersFromSchemaMetrics(Set<MetricInfo> schemaMetrics) {
    Filter parentFilter = new FilterOperator(
        Lists.<Filter>newArrayList(), Filter.FilterType.OR, "");
    for (MetricInfo minfo : schemaMetrics) {
      for (TimeSeriesEntityType entityType : minfo.getApplicableEntitiesForAllVersions()) {
        parentFilter.getFilters().add(TimeSeriesFilterHandler.getEqualsPredicateForEntityType(entityType));
      }
    }
    return parentFilter;
  }

  /**
   * Builds the read options, reads every metric the query needs for the found ids over the
   * context's data window, and records timing, the rollup reported by the store and the points
   * read.
   */
  @Override
  public TimeSeriesDataStore.ReadResults<MetricInfo> getTimeSeriesResults(
      Set<TimeSeriesMetadataStore.TimeSeriesEntity> tsIdsFound) {
    Preconditions.checkNotNull(tsIdsFound);

    CMONConfiguration cmonConf = CMONConfiguration.getSingleton();
    // RAW is chosen for report data or when rollups are turned off in the configuration; otherwise
    // the context's requested rollup is passed on, for example a non-report query with rollups
    // enabled keeps whatever rollup the request asked for.
    LDBTimeSeriesRollup rollupHint = tsDataType.equals(TimeSeriesDataStore.TsDataType.REPORTS) ||
        cmonConf.isTimeSeriesRollupDisabled() ?
        LDBTimeSeriesRollup.RAW : context.getRequestedRollup();
    // The boolean after the rollup hint is true when rollups are disabled globally or when the
    // context says the requested rollup must be used.
    TimeSeriesDataStore.ReadOptions options = new TimeSeriesDataStore.ReadOptions(
      context.getTimeSeriesReadTimeout(),
      context.getMaxPoints(), rollupHint,
      cmonConf.isTimeSeriesRollupDisabled() || context.getMustUseRequestedRollup(),
      context.onlyNeedLastValue(),
      tsDataType
    );

    LDBReadCounters readCounters = new LDBReadCounters();
    // The counters object is handed to the static setter before the read so the store's read path
    // can reach it, and the same object is attached to the query counters once the read finishes.
    LDBReadCounters.setReadCounters(readCounters);
    Instant start = new Instant();
    // The set of ids is copied into a list for the store, and getAllMetrics is passed rather than
    // only the user metrics, so filter metrics are read too.
    TimeSeriesDataStore.ReadResults<MetricInfo> results = timeSeriesStore.read(
        Lists.newArrayList(tsIdsFound),
        context.dataWindowStartTime(),
        context.dataWindowEndTime(),
        context.getAllMetrics(),
        options);
    Duration fetchDataDuration = new Duration(start, null);
    fetchDataHistogram.update(fetchDataDuration.getMillis());

    context.getQueryCounters().addDurationMetric(
        TimeSeriesQueryCounters.DurationMetric.READ_DATA_DURATION, fetchDataDuration);

    context.getQueryCounters().addTag(TimeSeriesQueryCounters.Tag.ROLLUP_USED,
        results.getRollupUsed().toString());

    context.getQueryCounters().addCounter(TimeSeriesQueryCounters.CounterMetric.DATA_POINTS_READ,
        results.getDataPointsRead());

    context.getQueryCounters().setLdbReadCounters(readCounters);
    return results;
  }

  /**
   * Both branches key the expression on the entity's name and the category of its type; only
   * REPORTS uses the reports-details form.
   */
  @Override
  public String buildQueryExpression(RootMetricExpression rootMetric,
                                     TimeSeriesMetadataStore.TimeSeriesEntity entity) {
    if (TimeSeriesDataStore.TsDataType.REPORTS.equals(tsDataType)) {
      return QueryBuilder.getQueryForReportsQueryDetails(rootMetric, entity.getName(), entity.getType().getCategory());
    } else {
      return QueryBuilder.getQueryForEntityAndMetric(rootMetric, entity.getName(), entity.getType().getCategory());
    }
  }

  /**
   * The result always has a single entry, the active attribute mapped to "true" or "false" as
   * judged against the context's SCM descriptor; the expression argument is ignored.
   */
  @Override
  public Map<String, String> getExtraMetadataForStream(TimeSeriesMetadataStore.TimeSeriesEntity entity,
                                                       RootMetricExpression unused) {
    return ImmutableMap.of(MonitoringTypes.ACTIVE_ATTRIBUTE.toString(),
        Boolean.toString(TimeSeriesHelper.isActiveEntity(entity,  context.getScmDescriptor())));
  }

  /**
   * Delegates to the stream filter that getTsidsResults stored on the context; calling this first
   * makes checkNotNull throw NullPointerException.
   */
  @Override
  public StreamFilterNode.StreamFilterResults shouldStreamBeIncluded(
      TimeSeriesMetadataStore.TimeSeriesEntity tsId,
      RootMetricExpression rootMetric,
      Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<MetricInfo>> results) {
    StreamFilterNode filterToUse = context.getRootStreamFilter();
    Preconditions.checkNotNull(filterToUse);
    return filterToUse.shouldStreamBeIncluded(tsId, rootMetric, results);
  }

  /**
   * Each non-entity filter yields one entry that pairs its converted stream filter with its
   * non-scalar root metric where one is available; the hash set merges equal entries.
   */
  @Override
  public Set<TimeSeriesTableHandler.MetricStreamFilterInfo> generateMetricStreamFilterInfo() {
    Set<TimeSeriesTableHandler.MetricStreamFilterInfo> ret = Sets.newHashSet();
    for (NonEntityFilter nonEntityFilter : nonEntityFilters) {
      MetricStreamFilter filter = MetricStreamFilterUtil.fromNonEntityFilter(nonEntityFilter);
      Metric filterRootMetric = nonEntityFilter.getNonScalarMetricIfPossible();
      ret.add(new TimeSeriesTableHandler.MetricStreamFilterInfo(filter, filterRootMetric));
    }
    return ret;
  }

  /**
   * The id limit is simply the context's stream capacity.
   */
  @Override
  public int getTsidLimit() {
    return context.getStreamCapacity();
  }

  /**
   * A metric that applies to no version of the entity type is rejected outright. For types spread
   * across host and service monitoring, the host pipeline also needs the enterprise version to
   * apply and the service pipeline needs the platform version; other pipelines and other types
   * accept it.
   */
  @Override
  public boolean isMetricApplicableToEntity(FirehosePipeline.PipelineType pipelineType, MetricInfo metric,
                                            TimeSeriesMetadataStore.TimeSeriesEntity tsId,
                                            TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(pipelineType);
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(tsId);
    Preconditions.checkNotNull(entityType);

    if (!metric.isApplicableToAnyVersionOfEntity(entityType.toString())) {
      return false;
    }

    if (entityType.isSpreadAcrossHMONAndSMON()) {
      if (pipelineType == FirehosePipeline.PipelineType.HOST_MONITORING &&
          !metric.appliesToEnterpriseVersion(entityType)) {
        return false;
      }
      if (pipelineType == FirehosePipeline.PipelineType.SERVICE_MONITORING &&
          !metric.appliesToPlatformVersion(entityType)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Streams from this table can carry many points over the data window, not just one.
   */
  @Override
  public boolean returnsSinglePointPerStream() {
    return false;
  }

  /**
   * Collects replacements first for every root metric expression of the query and then for every
   * non-entity filter's root metric; the list is not de-duplicated, so a metric used in both
   * places can add two entries.
   */
  @Override
  public List<TimeSeriesTableHandler.Replacement> getDeprecatedMetricReplacements() {
    List<TimeSeriesTableHandler.Replacement> ret = Lists.newArrayList();
    for (RootMetricExpression rootMetric : context.getQueryRootMetricExpressions()) {
      handleMetric(rootMetric.getMetric(), ret);
    }
    for (NonEntityFilter streamFilter : nonEntityFilters) {
      handleMetric(streamFilter.getRootMetric(), ret);
    }

    return ret;
  }

  /**
   * The metric is first updated from the metric info source and then asked for its unknown names,
   * both limited to the same recursion depth; names for which no replacement is found are silently
   * dropped.
   */
  private void handleMetric(Metric metric, List<TimeSeriesTableHandler.Replacement> replacements) {
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(replacements);

    // Get the list of MetricInfos and determine which ones are unknown
    metric.updateFromMetricInfoSource(
        getMetricInfoSource(), TimeSeriesQueryHandler.MAX_QUERY_RECURSION_DEPTH);
    ImmutableList<String> unknownMetrics =
        metric.calculateUnknownMetrics(TimeSeriesQueryHandler.MAX_QUERY_RECURSION_DEPTH);

    for (String unknownMetric : unknownMetrics) {
      TimeSeriesTableHandler.Replacement replacement = findReplacement(unknownMetric);
      if (null != replacement) {
        replacements.add(replacement);
      }
    }
  }

  /**
   * Finds a replacement for an unknown metric. If the metric does not have a replacement, this
   * method returns {@code null}.
   */
  private TimeSeriesTableHandler.Replacement findReplacement(String unknownMetric) {
    // The lookups run in a fixed order: current schema, then legacy aggregate conversion, then
    // rename. A name that is in the current schema still gets a Replacement, and its third field
    // is null when the metric info source lacks that name.
    Preconditions.checkNotNull(unknownMetric);

    // The metric is known to the current schema, so we can use that.
    MetricSchema schema = MetricSchema.getCurrentSchema();
    if (null != schema.getMetricInfoByName(unknownMetric)) {
      return new TimeSeriesTableHandler.Replacement(unknownMetric, unknownMetric,
          getReplacementForRenamedMetric(unknownMetric));
    }

    // There's no hard and fast pattern we can use to go from a schema name to a metric, so
    // we use a compatibility provider here.
    MetricCompatibilityProvider provider = new MetricCompatibilityProvider();
    // Aggregate conversion is tried before renaming, so a name the provider knows in both ways is
    // treated as a legacy aggregate.
    MetricCompatibilityProvider.AggregateConversionInfo aggInfo =
        provider.getAggregateConversionInfo(unknownMetric, schema);

    if (null != aggInfo) {
      return getReplacementForLegacyAggregate(unknownMetric, aggInfo);
    }

    // The metric may have been renamed; look up its new name.
    String metricName = provider.getRenamedMetric(unknownMetric);
    // The first two fields keep the old name, and only the third is built from the new name.
    if (null != metricName) {
      return new TimeSeriesTableHandler.Replacement(unknownMetric, unknownMetric,
          getReplacementForRenamedMetric(metricName));
    }

    return null;
  }

  /**
   * Looks up the converted metric, builds the cross-entity aggregate name for the given entity
   * type and sum flag, and shapes the third field of the Replacement by aggregation type; a
   * missing MetricInfo gives null after a throttled warning.
   */
  private TimeSeriesTableHandler.Replacement getReplacementForLegacyAggregate(String unknownMetric,
      MetricCompatibilityProvider.AggregateConversionInfo aggInfo) {
    Preconditions.checkNotNull(unknownMetric);
    Preconditions.checkNotNull(aggInfo);

    MetricInfo mInfo = getMetricInfoSource().getMetricInfoByName(aggInfo.currentSchemaMetricName);
    if (null == mInfo) {
      THROTTLING_LOGGER.warn(
          "Converted metric name " + aggInfo.currentSchemaMetricName +
          " does not have a corresponding MetricInfo");
      return null;
    }

    boolean isSum = aggInfo.aggType.equals(MetricCompatibilityProvider.LegacyAggregationType.SUM);
    String aggMetricName = CrossEntityAggregateMetricBuilder.generateMetricName(mInfo, aggInfo.entityType, isSum);
    /*
     * Sums of non-counter metrics are replaced by the aggregate metric name directly. Sums of
     * counter metrics also rewrite the original expression using the configured dt0 replacement
     * format. Other aggregations use the matching stats expression on the aggregate metric.
     */
    if (isSum) {
      if (!mInfo.isCounter()) {
        return new TimeSeriesTableHandler.Replacement(unknownMetric, unknownMetric, aggMetricName);
      } else {
        // The configured format receives the old name as its only argument, and the formatted text
        // becomes the second field of the Replacement in place of the plain name.
        String dt0ReplacementFormat =
            CMONConfiguration.getSingleton().getTsqueryCompatibilityDt0ReplacementFormat();
        return new TimeSeriesTableHandler.Replacement(unknownMetric,
            String.format(dt0ReplacementFormat, unknownMetric), aggMetricName);
      }
    } else {
      // AVG, MAX, MIN and STD_DEV become a stats expression over the aggregate metric; getStat
      // maps the type and throws for any other type.
      return new TimeSeriesTableHandler.Replacement(unknownMetric, unknownMetric,
          QueryBuilder.getStatsMetricExpression(aggMetricName, getStat(aggInfo.aggType)));
    }
  }

  /**
   * Maps the {@link MetricCompatibilityProvider.LegacyAggregationType} to the
   * {@link FunctionMetric.MetricFunction.TsqueryStat} which represents that aggregation.
   * {@link MetricCompatibilityProvider.LegacyAggregationType#SUM} is explicitly not allowed here
   * since the {@code STATS} operator is not used for sum queries.
   */
  private FunctionMetric.MetricFunction.TsqueryStat getStat(
      MetricCompatibilityProvider.LegacyAggregationType aggType) {
    // SUM fails the checkArgument with IllegalArgumentException, and any type other than the four
    // listed reaches the default and throws UnsupportedOperationException.
    Preconditions.checkNotNull(aggType);
    Preconditions.checkArgument(!aggType.equals(MetricCompatibilityProvider.LegacyAggregationType.SUM));

    switch(aggType) {
      case AVG:
        return FunctionMetric.MetricFunction.TsqueryStat.AVG;
      case MAX:
        return FunctionMetric.MetricFunction.TsqueryStat.MAX;
      case MIN:
        return FunctionMetric.MetricFunction.TsqueryStat.MIN;
      case STD_DEV:
        return FunctionMetric.MetricFunction.TsqueryStat.STD_DEV;
      default:
        throw new UnsupportedOperationException("Unsupported previous aggregation type: " + aggType.name());
    }
  }

  /**
   * Returns null, after a throttled info message, when the info source lacks the name; a
   * non-counter metric maps to its own name, and a counter maps to a counter stats expression
   * built on its user-facing read-path name.
   */
  private String getReplacementForRenamedMetric(String metricName) {
    MetricInfo mInfo = getMetricInfoSource().getMetricInfoByName(metricName);
    if (null == mInfo) {
      THROTTLING_LOGGER.info(
        "Converted metric name " + metricName +
            " does not have a corresponding MetricInfo");
      return null;
    }

    if (!mInfo.isCounter()) {
      return metricName;
    } else {
      return QueryBuilder.getStatsMetricExpressionForCounterMetric(mInfo.getNameForUserFacingReadPath());
    }
  }

  /**
   * Related queries to be attached to the entire query. No such queries are generated here.
   */
  @Override
  public TimeSeriesRelatedQueries generatedQueryRelatedQueries() {
    // A fresh empty map is built on each call, so whole-query related queries are always empty.
    return TimeSeriesRelatedQueries.newBuilder().setTsqueries(Maps.<String, String>newHashMap()).build();
  }


  /**
   * Related queries that can be attached to each per-entity stream. This includes:
   * 1) An aggregated cross-entity distribution for cross entity aggregate metrics.
   */
  @Override
  public TimeSeriesRelatedQueries generatedStreamRelatedQueries(
      RootMetricExpression expression, TimeSeriesMetadataStore.TimeSeriesEntity tsId) {
    Preconditions.checkNotNull(expression);
    Preconditions.checkNotNull(tsId);
    // A new mutable map is built for each stream so the aggregate query can be added without
    // affecting other streams.
    TimeSeriesRelatedQueries relatedQueries = TimeSeriesRelatedQueries.newBuilder()
        .setTsqueries(Maps.<String, String>newHashMap()).build();

    String query = generateCrossEntityAggregateDistributionQuery(expression, tsId);
    if (query != null) {
      relatedQueries.getTsqueries().put("RELATED_QUERY_AGGREGATE_DISTRIBUTION", query);
    }
    return relatedQueries;
  }


  /**
   * Generates related query for cross entity aggregate metrics by replacing the cross entity metric with
   * the base metric and restricting it to the base source within the given container entity.
   */
  private String generateCrossEntityAggregateDistributionQuery(
      RootMetricExpression expression,
      TimeSeriesMetadataStore.TimeSeriesEntity entity) {
    // Returns null unless the expression returns a stream, resolves to exactly one schema metric,
    // and that metric is a cross-entity aggregate. Its base metric and base source must then
    // resolve, or checkNotNull throws NullPointerException.
    Preconditions.checkNotNull(expression);
    Preconditions.checkNotNull(entity);

    if (expression.getMetric().getReturnType() != Metric.DataType.STREAM) return null;

    Set<MetricInfo> metrics = expression.getMetric().
        calculateSchemaMetrics(TimeSeriesQueryHandler.MAX_QUERY_RECURSION_DEPTH).metrics;

    if (metrics.size() != 1) return null;

    MetricInfo metric = Iterables.getOnlyElement(metrics);
    if (!metric.isCrossEntityAggregate()) return null;

    MetricInfo baseMetric = this.getMetricInfoSource().getMetricInfoByName(metric.getBaseMetric());
    Preconditions.checkNotNull(baseMetric);
    TimeSeriesEntityType baseSource = TimeSeriesEntityType.fromString(metric.getBaseSource());
    Preconditions.checkNotNull(baseSource);

    // Every occurrence of the aggregate's user-facing name in the expression text is replaced with
    // the base metric's user-facing name, so the related query reads the per-entity metric
    // instead.
    String newMetricExpression = expression.toString().replaceAll(
        metric.getNameForUserFacingReadPath(),
        baseMetric.getNameForUserFacingReadPath()
    );

    // Role types are tested before service types. A role source filters on both its service type
    // and role type, a service source on its service type, the disk type leaves out logical
    // partitions, and any other source filters on its own type name as the category.
    String newWhereClause;
    if (baseSource.isRoleType()) {
      newWhereClause = String.format(
          "category = role and serviceType = %s and roleType = %s",
          baseSource.getAssociatedServiceType(),
          baseSource.getAssociatedRoleType());
    } else if (baseSource.isServiceType()) {
      newWhereClause = String.format(
          "category = service and serviceType = %s ",
          baseSource.getAssociatedServiceType());
    } else if (MonitoringTypes.DISK_ENTITY_TYPE.equals(baseSource)) {
      newWhereClause = "category = DISK and logicalPartition = false";
    } else {
      newWhereClause = String.format("category = %s", baseSource.toString());
    }

    // A container entity missing a required name attribute gets no related query at all.
    String containerClause = constructContainerTsqueryClause(entity);
    if (containerClause == null) return null;

    // For a disk base source and a container whose only present attribute is A with value v, the
    // result reads: select last(expr) where category = DISK and logicalPartition = false and A =
    // "v".
    return String.format("select last(%s) where %s and %s", newMetricExpression, newWhereClause, containerClause);
  }

  /**
   * Constructs the tsquery "and" clause that specifies the attributes of the container entity's
   * name format that exist in its tsid. Returns {@code null} if a required attribute is missing.
   */
  private String constructContainerTsqueryClause(TimeSeriesMetadataStore.TimeSeriesEntity entity) {
    // Walks the container type's name format in order and emits key = "value" for each attribute
    // the entity has. For example, with a required component A and an optional one B and only A=v
    // present, the clause is A = "v"; if A were absent the result would be null.
    Preconditions.checkNotNull(entity);

    List<String> clauses = Lists.newArrayList();
    for (TimeSeriesEntityType.NameComponent component : entity.getType().getNameFormat()) {
      String key = component.getAttribute().toString();
      String value = entity.getAttributes().get(key);

      // A missing optional attribute just drops out of the clause, while a missing required one
      // makes the whole result null.
      if (value == null) {
        if (component.isRequired()) {
          // A required name component is missing.
          return null;
        }
        // Otherwise skip updating the query with the particular key/value pair.
        continue;
      }

      // Do some preprocessing.
      if (MonitoringTypes.SERVICE_NAME_ATTRIBUTE.equals(component.getAttribute()) &&
          ReadOnlyScmDescriptorPlus.isServiceNameHDFSNameServiceFormat(value)) {
        // For hdfs, replace the name with the pretty version.
        value = ReadOnlyScmDescriptorPlus.getServiceNameForNameServiceTSIDName(value);
      }
      // Values go inside double quotes; any HDFS name-service value has already been swapped for
      // its display name.
      clauses.add(String.format("%s = \"%s\"", key, value));
    }

    // Clauses are joined with " and " in name-format order, ready to be appended after the where
    // clause.
    return Joiner.on(" and ").join(clauses);
  }
}
