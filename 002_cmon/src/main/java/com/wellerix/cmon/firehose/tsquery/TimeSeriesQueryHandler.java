package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.protocol.firehose.nozzle.util.AvroTimeSeriesQueryUtil;
import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmf.tsquery.InvalidRegExFilterValue;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunction;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.NonEntityFilter;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmf.tsquery.TimeSeriesQuery;
import com.wellerix.cmf.tsquery.TooManyNestedParenthesisQueryException;
import com.wellerix.cmf.tsquery.UnknownTsqueryMetricFunction;
import com.wellerix.cmf.tsquery.time.DayPredicate;
import com.wellerix.cmf.tsquery.time.HourPredicate;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilterData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesExpression;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesResponseGeneratorFactory.ResponseGenerator;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.DataGenerator;
import com.wellerix.cmon.firehose.tsquery.filter.StreamFilterNode.StreamFilterResults;
import com.wellerix.cmon.firehose.tsquery.filter.TimeSeriesFilterHandler;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.kaiser.TimeSeriesHelper.LinkMetadata;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesTable;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for translating a time series query into a
 * TimeSeriesSingleQueryResponse.
 */
public class TimeSeriesQueryHandler {
  private static Logger LOG = LoggerFactory.getLogger(TimeSeriesQueryHandler.class);
  private static Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  // The maximum number of tsids that can be displayed in a warning
  private static final int MAX_WARNING_TSIDS = CMONConfiguration.getSingleton().getMaxTsidsInWarningMessage();
  public static final int MAX_QUERY_RECURSION_DEPTH = CMONConfiguration.getSingleton().getMaxTsQueryRecursion();

  private static final Histogram deriveMetricsHistogram =
      Metrics.newHistogram(TimeSeriesQueryHandler.class, "deriveMetricsMs", true);
  private static final Histogram generateStreamsHistogram =
      Metrics.newHistogram(TimeSeriesQueryHandler.class, "generateStreamsMs", true);
  private static final Meter timedOutQueriesMeter =
      Metrics.newMeter(TimeSeriesQueryHandler.class, "timedOutQueries",
          "queries", TimeUnit.MINUTES);
  private static final Meter hitPointLimitQueriesMeter =
      Metrics.newMeter(TimeSeriesQueryHandler.class, "pointLimitedQueries",
          "queries", TimeUnit.MINUTES);

  // Zero decimal places of precision
  public static final int ZERO_PRECISION = 0;

  /**
   * A container class for passing multiple pieces of data around.
   */
  private static class TimeSeriesStreamGenerationResults {
    List<TimeSeriesStream> streams;
    List<TimeSeriesWarning> warnings;
    TimeSeriesRelatedQueries relatedQueries;
    List<MetricStreamFilterData> filtersData;

    public TimeSeriesStreamGenerationResults() {
      streams = Lists.newArrayList();
      warnings = Lists.newArrayList();
      relatedQueries = AvroTimeSeriesQueryUtil.newRelatedQueries();
      filtersData = Lists.newArrayList();
    }
  }

  /**
   *  A container class for passing around results of a single stream gen
   */
  private static class SingleStreamGenerationResult {
    TimeSeriesStream stream;
    List<TimeSeriesWarning> warnings;

    public SingleStreamGenerationResult() {
      warnings = Lists.newArrayList();
    }
  }

  private final TimeSeriesQuery query;
  private final FirehosePipeline.PipelineType pipelineType;
  private final TimeSeriesQueryContext context;
  private final TimeSeriesHelper helper;

  private static final TimeSeriesError SELECT_STAR_ERROR;
  private static final TimeSeriesError SELECT_SCALAR_ERROR;
  static {
    SELECT_STAR_ERROR = new TimeSeriesError();
    SELECT_STAR_ERROR.setType(TimeSeriesErrorType.ILLEGAL_SELECT_STAR_QUERY);

    SELECT_SCALAR_ERROR = new TimeSeriesError();
    SELECT_SCALAR_ERROR.setType(TimeSeriesErrorType.ILLEGAL_SELECT_SCALAR_QUERY);
  }

  /**
   * The constructor for this class.
   *
   * @param pipelineType the pipeline type the query runs against
   * @param context the context of the time series query to make
   */
  public TimeSeriesQueryHandler(FirehosePipeline.PipelineType pipelineType, TimeSeriesQueryContext context) {
    Preconditions.checkNotNull(context);

    this.pipelineType = pipelineType;
    this.context = context;
    this.query = context.getQuery();

    this.helper = context.getTimeSeriesHelper();
  }

  /**
   * Gets the response for this query. NOTE: This is only used for
   * unit testing - calling this directly is really expensive since this
   * will treat this as a single stand-alone query.
   *
   * @return the TimeSeriesSingleQueryResponse object, which contains any
   *         metrics that we are trying to query
   */
  @VisibleForTesting
  public TimeSeriesSingleQueryResponse getTimeSeries() {
    // Reset the query counters so that we can get per query pointCount
    context.getQueryCounters().reset();
    return getTimeSeries(new TimeSeriesFilterHandler(context.getStreamCapacity(),
                                                     context.getMetricStore()));
  }

  /**
   * Gets the response for this query.
   *
   * @return the TimeSeriesSingleQueryResponse object, which contains any
   *         metrics that we are trying to query
   */
  public TimeSeriesSingleQueryResponse getTimeSeries(TimeSeriesFilterHandler filterHandler) {
    Preconditions.checkNotNull(filterHandler);

    // Known query exceptions are turned into a one-error response instead of being thrown. The
    // more specific types are caught before the general QueryException.
    try {
      return doGetTimeSeries(filterHandler);
    } catch (TooManyNestedParenthesisQueryException ex) {
      // return the error
      TimeSeriesError error = new TimeSeriesError();
      error.setMessage(ex.getMessage());
      error.setType(TimeSeriesErrorType.ILLEGAL_TOO_MANY_LEVELS_QUERY);
      return TimeSeriesQueryRequestHandler.getSingleErrorResponse(query, error);
    } catch (UnknownTsqueryMetricFunction ex) {
      // return the error
      TimeSeriesError error = new TimeSeriesError();
      error.setMessage(ex.getMessage());
      error.setType(TimeSeriesErrorType.UNKNOWN_METRIC_FUNCTION_NAME);
      return TimeSeriesQueryRequestHandler.getSingleErrorResponse(query, error);
    } catch (InvalidTsqueryFunctionArgument ex) {
      // return the error
      TimeSeriesError error = new TimeSeriesError();
      error.setMessage(ex.getTranslatedErrorMessage(query.getTsquery()));
      error.setType(TimeSeriesErrorType.ILLEGAL_FUNCTION_ARGUMENT);
      return TimeSeriesQueryRequestHandler.getSingleErrorResponse(query, error);
    } catch (InvalidRegExFilterValue ex) {
      // return the error
      TimeSeriesError error = new TimeSeriesError();
      error.setMessage(ex.getMessage());
      error.setType(TimeSeriesErrorType.INVALID_REGEX_FILTER);
      return TimeSeriesQueryRequestHandler.getSingleErrorResponse(query, error);
    } catch (InvalidTsqueryFunction ex) {
      TimeSeriesError error = new TimeSeriesError();
      error.setMessage(ex.getExpression());
      error.setType(TimeSeriesErrorType.INVALID_TSQUERY_FUNCTION);
      return TimeSeriesQueryRequestHandler.getSingleErrorResponse(query, error);
    } catch (QueryException ex) {
      TimeSeriesError error = new TimeSeriesError();
      error.setMessage(ex.getMessage(query.getTsquery()));
      error.setType(TimeSeriesErrorType.QUERY_EXCEPTION);
      return TimeSeriesQueryRequestHandler.getSingleErrorResponse(query, error);
    }
  }

  /**
   * Think of this as the main. This coordinates all of the logic in this class.
   *
   * @return a TimeSeriesSingleQueryResponse object to be returned to the user
   *         that reflects the results of the passed in query
   */
  private TimeSeriesSingleQueryResponse doGetTimeSeries(TimeSeriesFilterHandler filterHandler) {
    TimeSeriesSingleQueryResponse ret = AvroTimeSeriesQueryUtil.newTimeSeriesSingleQueryResponse(context.getOriginalQuery().getTsquery());

    // Get table handler information
    TimeSeriesTableHandler tableHandler =
        TimeSeriesTableHandlerFactory.createTableHandler(context, context.getMetricStore(), filterHandler);
    ret.setTableReturnsSinglePointStreams(tableHandler.returnsSinglePointPerStream());
    context.getQueryCounters().addTag(TimeSeriesQueryCounters.Tag.TABLE_HANDLER_NAME, tableHandler.getClass().getSimpleName());

    // Create stream filters info
    Set<TimeSeriesTableHandler.MetricStreamFilterInfo> msfInfo =
        tableHandler.generateMetricStreamFilterInfo();
    // Filter data is set from the RAW rollup here, so that the early returns below still carry it.
    // When streams are generated, it is replaced with data built from the rollup actually used.
    ret.setFiltersData(Lists.newArrayList(newFiltersData(msfInfo, LDBTimeSeriesRollup.RAW).values()));

    // This check comes after the filter data is set, so a skipped query still returns it, but it
    // comes before metric resolution. As a result, a skipped query reports no metric errors.
    if (tableHandler.skipQuery()) {
      // quick check - if we're supposed to skip this query, don't do anything
      return ret;
    }

    List<TimeSeriesError> errorResponses = computeQueryMetrics(tableHandler);
    ret.setErrors(errorResponses);

    // See if we can't get any streams from this
    if (context.getStreamCapacity() <= 0) {
      return ret;
    }

    // First, we should see if this query even makes sense.
    if (context.getQueryRootFilter() == null && context.getUserMetrics().isEmpty()) {
      THROTTLING_LOGGER.info("Query " + query + " does not contain filters or metrics");

      // The user is asking for "select *" or "select scalar(x)". Let's determine
      // which one it is so that we don't return confused error messages.
      if (context.getQueryRootMetricExpressions().isEmpty()) {
        ret.getErrors().add(SELECT_STAR_ERROR);
      } else {
        ret.getErrors().add(SELECT_SCALAR_ERROR);
      }
      return ret;
    } else if (!ret.getErrors().isEmpty()) {
      // If we get here, then we have some bad metrics, so we can't continue
      THROTTLING_LOGGER.info("Query " + query + " contains invalid metrics");
      return ret;
    }

    // Now collect the set of entities that match the filters in the query
    TsIdsSearchResults tsIdsResults = tableHandler.getTsidsResults();

    Instant start = new Instant();

    // Derive metrics if necessary
    if(context.getQueryRootMetricExpressions().isEmpty()) {
      context.setSelectMetrics(tableHandler.deriveMetricsFromTsIds(context.getMetricStore(), tsIdsResults));
    }
    Duration deriveMetricsDuration = new Duration(start, null);
    context.getQueryCounters().addDurationMetric(TimeSeriesQueryCounters.DurationMetric.DERIVE_METRIC_DURATION, deriveMetricsDuration);
    deriveMetricsHistogram.update(deriveMetricsDuration.getMillis());

    addUnmatchedFiltersWarningToResponse(ret, tsIdsResults);

    // This start value is reassigned before it is read, so the generate-streams duration covers
    // only the time from stream generation onward.
    start = new Instant();
    if (tsIdsResults.isEmpty() || !context.doesHaveMetricsToReturn()) {
      THROTTLING_LOGGER.debug("Query " + query + " does not result in any entities or metrics to query");
    } else {
      // We have something to query - let's get it and return a TimeSeriesSingleQueryResponse!

      // We were able to find something to get, so retrieve it.
      ImmutableSet<TimeSeriesEntity> tsIdsFound = tsIdsResults.getTsids();

      TimeSeriesDataStore.ReadResults<MetricInfo> results;
      // When there are no metrics to read at all, as in a purely scalar select, no data is read.
      // Empty results are built for the found tsids, and the day and hour filtering is skipped.
      if (!context.getAllMetrics().isEmpty()) {
        results = tableHandler.getTimeSeriesResults(tsIdsFound);

        // Filter time series points based on the filters provided in the query
        filterData(results);
      } else {
        results = TimeSeriesScalarUtilities.getEmptyReadResultsForScalar(tsIdsFound);
      }
      // The rollup must be stored on the context before streams are generated, because
      // createSingleStreamResult reads it from there for each stream's metadata.
      context.setRollupUsed(results.getRollupUsed());
      ret.setRollupUsed(results.getRollupUsed().toString());
      ret.setStartTimeUsed(context.getQueryStartTime().getMillis());
      ret.setEndTimeUsed(context.getQueryEndTime().getMillis());

      start = new Instant();
      TimeSeriesStreamGenerationResults streamsResults = generateTimeSeriesStreams(results,
                                                                                   tsIdsResults.hitStreamLimit(),
                                                                                   tableHandler,
                                                                                   msfInfo);
      ret.setTimeSeries(streamsResults.streams);
      ret.getWarnings().addAll(streamsResults.warnings);
      ret.setRelatedQueries(streamsResults.relatedQueries);
      ret.setFiltersData(streamsResults.filtersData);
      Duration generateStreamsDuration = new Duration(start, null);
      context.getQueryCounters().addDurationMetric(TimeSeriesQueryCounters.DurationMetric.GENERATE_STREAMS_DURATION, generateStreamsDuration);
      generateStreamsHistogram.update(generateStreamsDuration.getMillis());
    }
    return ret;
  }

  private List<TimeSeriesError> computeQueryMetrics(TimeSeriesTableHandler tableHandler) {
    Preconditions.checkNotNull(tableHandler);

    // stamp the metric trees with the correct metric definitions
    updateFromMetricInfoSource(tableHandler.getMetricInfoSource(), context.getQueryRootMetricExpressions());

    // Compute the select metrics
    context.setSelectMetrics(computeSelectMetrics(context.getQueryRootMetricExpressions()));

    // compute any unknown metrics for the select
    List<TimeSeriesError> unknownMetricsErrors = getUnknownSelectMetrics(context.getQueryRootMetricExpressions());

    // We also have to check the metrics used in metric filters such as
    // "select ... where metric > 10".
    Filter rootFilter = context.getQueryRootFilter();
    if (null == rootFilter) {
      // There is no filter, so there are no filter metrics to check. Return
      // any errors we may have, if any.
      return unknownMetricsErrors;
    }

    // If we get here, we may have filters that involve metrics, so let's
    // handle these.
    List<Filter> metricFilters =
      context.getQueryRootFilter().computeLeafFiltersWithType(Filter.FilterType.NON_ENTITY);

    // We have to see what metrics are involved in that filter
    List<Metric.TsquerySchemaMetrics> schemaMetrics = Lists.newArrayList();
    for (Filter f : metricFilters) {
      // computeLeafFiltersWithType(NON_ENTITY) is expected to return only non-entity filters. This
      // check guards the cast on the next line.
      Preconditions.checkState(f.getType().isNonEntityFilterType());
      NonEntityFilter metricFilter = (NonEntityFilter) f;

      Metric rootMetric = metricFilter.getRootMetric();
      rootMetric.updateFromMetricInfoSource(tableHandler.getMetricInfoSource(), MAX_QUERY_RECURSION_DEPTH);
      schemaMetrics.add(rootMetric.calculateSchemaMetrics(MAX_QUERY_RECURSION_DEPTH));

      // One error is added per filter whose metric tree has any unknown metric. The message is the
      // whole expression, not the individual unknown names.
      List<String> unknownMetrics = rootMetric.calculateUnknownMetrics(MAX_QUERY_RECURSION_DEPTH);
      if (unknownMetrics.size() > 0) {
        TimeSeriesError errorResponse = new TimeSeriesError();
        errorResponse.setType(TimeSeriesErrorType.INVALID_METRIC);
        errorResponse.setMessage(rootMetric.getExpression());
        unknownMetricsErrors.add(errorResponse);
      }
    }
    // Filter metrics are stored even when errors were found. The caller decides from the error
    // list whether to continue.
    context.setFilterMetrics(Metric.TsquerySchemaMetrics.combineSchemaMetrics(schemaMetrics));

    // Return any unknown metric error responses to the user
    return unknownMetricsErrors;
  }

  @VisibleForTesting
  static class MetricQueryLimitResult {
    List<RootMetricExpression> metrics = Lists.newArrayList();
    boolean partialResults = false;
  }

  private void addUnmatchedFiltersWarningToResponse(TimeSeriesSingleQueryResponse ret, TsIdsSearchResults tsIdsResults) {
    for (String unmatchedPredicate : tsIdsResults.getUnmatchedPredicates()) {
      TimeSeriesWarning warning = new TimeSeriesWarning();
      warning.setType(TimeSeriesWarningType.UNMATCHED_FILTER);
      warning.setMessage(unmatchedPredicate);
      ret.getWarnings().add(warning);
    }
  }
  /**
   * Generates the time series streams from the read results.
   *
   * @param results the results of our time series query
   * @param hitTsidSearchStreamLimit whether the tsid search hit its limit
   * @return the generated streams, warnings, related queries and filters data
   */

  private TimeSeriesStreamGenerationResults generateTimeSeriesStreams(TimeSeriesDataStore.ReadResults<MetricInfo> results,
                                                                      boolean hitTsidSearchStreamLimit,
                                                                      TimeSeriesTableHandler tableHandler,
                                                                      Set<TimeSeriesTableHandler.MetricStreamFilterInfo> msfInfos) {
    TimeSeriesStreamGenerationResults ret = new TimeSeriesStreamGenerationResults();

    addReadWarningsIfNeeded(results, ret);

    // Create the filter data
    Map<TimeSeriesTableHandler.MetricStreamFilterInfo, MetricStreamFilterData> filtersData =
        newFiltersData(msfInfos, results.getRollupUsed());

    // For streams that don't contain all data points for stream filters that exist, generate
    // a warning saying so
    Set<TimeSeriesEntity> tsidsMissingFilterMetrics = Sets.newHashSet();

    // Prepare for the main loop
    boolean hitStreamLimit = false;

    for (RootMetricExpression rootMetric : context.getUserMetricExpressions()) {
      // This capacity check runs in both the outer and the inner loop. The inner check stops
      // partway through the entities. The outer check stops before the next metric is started.
      // Either one sets hitStreamLimit, so the partial-results warning is added.
      if (ret.streams.size() >= context.getStreamCapacity()) {
        // If we have hit the stream limit, then stop generating streams
        hitStreamLimit = true;
        break;
      }

      for (TimeSeriesEntity tsId : results.getReadResults().keySet()) {
        if (ret.streams.size() >= context.getStreamCapacity()) {
          // If we have hit the stream limit, then stop generating streams
          hitStreamLimit = true;
          break;
        }

        if (!isMetricApplicableToSubject(tableHandler, tsId, rootMetric.getMetric())) {
          continue;
        }

        StreamFilterResults streamFilterResults =
            tableHandler.shouldStreamBeIncluded(tsId, rootMetric, results.getReadResults());

        if (streamFilterResults.emptyData) {
          tsidsMissingFilterMetrics.add(tsId);
        }
        // A stream that fails the filters never counts against stream capacity, even when
        // returnFilteredOutStreams() generates it. In that case it is only recorded in the filter
        // data of each filter it did not meet, and its warnings are discarded.
        if (!streamFilterResults.filterMatched) {
          // The stream failed to meet filters
          if (context.returnFilteredOutStreams()) {
            generateTimeSeriesStream(rootMetric, tsId, results.getStreams(tsId), tableHandler, filtersData,
                                     streamFilterResults.filtersNotMet, results.getRollupUsed());
          }
          continue;
        }

        // The stream met all filters - we can return it now
        SingleStreamGenerationResult singleResult = generateTimeSeriesStream(rootMetric,
                                                                             tsId,
                                                                             results.getStreams(tsId),
                                                                             tableHandler,
                                                                             filtersData,
                                                                             ImmutableSet.<MetricStreamFilter>of(),
                                                                             results.getRollupUsed());
        ret.streams.add(singleResult.stream);
        ret.warnings.addAll(singleResult.warnings);
      }
    }

    // We reached the stream limit, so note that in a warning
    if (hitStreamLimit || hitTsidSearchStreamLimit) {
      int limit;
      // When both limits were hit, the stream capacity is reported instead of the tsid search
      // limit. Only one warning is added either way.
      if (hitStreamLimit) {
        limit = context.getStreamCapacity();
      } else {
        limit = tableHandler.getTsidLimit();
      }

      ret.warnings.add(generateStreamLimitWarning(limit));
    }

    // If we should generate implied streams is an extra gen phase
    if (context.returnImpliedStreams()) {
      // Implied streams are added to the filter data only. They do not appear in ret.streams and
      // are not counted against stream capacity.
      generateImpliedStreams(tableHandler, filtersData, results);
    }

    // Warn about entities missing data for metric filters
    if (!tsidsMissingFilterMetrics.isEmpty()) {
      TimeSeriesWarning warning = new TimeSeriesWarning();
      warning.setType(TimeSeriesWarningType.NO_DATA_POINTS_FOR_METRIC_FILTER);
      warning.setMessage(Translator.t(
          MessageCode.TSQUERY_WARNING_NO_DATA_FOR_METRIC_FILTER.key,
          new Object[] { getEntityDisplayNamesAsCsv(tsidsMissingFilterMetrics, MAX_WARNING_TSIDS) }));
      context.getWarnings().add(warning);
    }

    // The filter data is copied into a list only after the main loop and the implied-stream phase
    // have filled it. Copying it earlier would lose those streams.
    ret.filtersData = Lists.newArrayList(filtersData.values());
    // Context warnings are added last. These include the ones queued by filterData and the
    // missing-filter-data warning above.
    ret.warnings.addAll(context.getWarnings());

    ret.relatedQueries = tableHandler.generatedQueryRelatedQueries();

    return ret;
  }

  private String getEntityDisplayNamesAsCsv(Set<TimeSeriesEntity> entities, int limit) {
    Preconditions.checkNotNull(entities);

    List<String> entityNames = Lists.newArrayList();
    for (TimeSeriesEntity entity : entities) {
      entityNames.add(helper.constructEntityDisplayName(entity));
      if (entityNames.size() >= limit) {
        // Once `limit` names have been added, a single "and N more" entry is added and the loop
        // stops. For example, 12 entities with a limit of 10 give 10 names plus "and 2 more". With
        // a limit of 0 or less, one name is still added before the check runs.
        entityNames.add(Translator.t("common.and_x_more", entities.size() - limit));
        break;
      }
    }

    return Joiner.on(", ").join(entityNames);
  }

  public static TimeSeriesWarning generateStreamLimitWarning(int streamLimit) {
    return TimeSeriesWarning.newBuilder()
        .setMessage(Translator.t("tsquery.warning.stream_limit_hit", MgmtHumanize.humanizeNumber(streamLimit, 0)))
        .setType(TimeSeriesWarningType.PARTIAL_RESULTS)
        .build();
  }

  /**
   * Generates streams for the filter metrics. In an expression like
   * "select A where B", this method asks the TimeSeriesTableHandler to
   * generate streams for the metrics that it used when filtering but it
   * does not provide in it's metric list.
   *
   * This should only be called when implied streams are requested.
   */
  private void generateImpliedStreams(TimeSeriesTableHandler tableHandler,
                                      Map<TimeSeriesTableHandler.MetricStreamFilterInfo, MetricStreamFilterData> filtersData,
                                      ReadResults<MetricInfo> results) {
    Preconditions.checkState(context.returnImpliedStreams());

    // When building the implied streams, we don't want to double build streams.  So we're going to
    // keep a running list of the metrics that have already been generated in streams that should
    // be returned to the user. If we already have the filter metrics in our list, then we don't
    // bother generating it - we'll already have the properly generated data in our return list because
    // of the normal select logic.
    Set<String> selectRootMetricExpressions = Sets.newHashSet();
    for (RootMetricExpression rootMetric : context.getUserMetricExpressions()) {
      selectRootMetricExpressions.add(rootMetric.getMetric().getExpression());
    }

    for (Map.Entry<TimeSeriesTableHandler.MetricStreamFilterInfo, MetricStreamFilterData> entry : filtersData.entrySet()) {
      TimeSeriesTableHandler.MetricStreamFilterInfo info = entry.getKey();
      MetricStreamFilterData data = entry.getValue();

      // Metrics that are compared by their expression text are skipped, because the select already
      // produced their streams. The streams for a metric that is only used in a filter are built
      // here without applying the stream filters.
      if (selectRootMetricExpressions.contains(info.metric.getExpression())) {
        // We already have this metric and have generated the stream, so we can continue
        continue;
      }

      // Same as the main stream generation, but without checking the metric filters.
      RootMetricExpression filterRootMetric = new RootMetricExpression(info.metric, null);
      for (TimeSeriesEntity tsId : results.getReadResults().keySet()) {
        if (!isMetricApplicableToSubject(tableHandler, tsId, filterRootMetric.getMetric())) {
          continue;
        }

        SingleStreamGenerationResult singleResult = generateTimeSeriesStream(filterRootMetric,
                                                                             tsId,
                                                                             results.getStreams(tsId),
                                                                             tableHandler,
                                                                             filtersData,
                                                                             ImmutableSet.<MetricStreamFilter>of(),
                                                                             results.getRollupUsed());
        // We purposefully **DO NOT** increment the return stream count. Neither do we look at the warnings
        // since they might be confusing
        data.getImpliedMetricStreams().add(singleResult.stream);
      }
    }
  }

  private Map<TimeSeriesTableHandler.MetricStreamFilterInfo, MetricStreamFilterData> newFiltersData(Set<TimeSeriesTableHandler.MetricStreamFilterInfo> filters, LDBTimeSeriesRollup rollupToUse) {
    Preconditions.checkNotNull(filters);
    Preconditions.checkNotNull(rollupToUse);

    Map<TimeSeriesTableHandler.MetricStreamFilterInfo, MetricStreamFilterData> ret = Maps.newHashMap();

    for (TimeSeriesTableHandler.MetricStreamFilterInfo info : filters) {
      MetricStreamFilterData data = new MetricStreamFilterData();
      data.setFilteredStreams(Lists.<TimeSeriesStream>newArrayList());
      data.setImpliedMetricStreams(Lists.<TimeSeriesStream>newArrayList());
      data.setScalarStream(TimeSeriesScalarUtilities.generateScalarResponse(info.metricStreamFilter.getValue(),
                                                                            context.getQueryStartTime(),
                                                                            context.getQueryEndTime(),
                                                                            rollupToUse));
      data.setFilter(info.metricStreamFilter);

      ret.put(info, data);
    }

    return ret;
  }

  /**
   * Add read warnings
   */
  private void addReadWarningsIfNeeded(TimeSeriesDataStore.ReadResults<MetricInfo> results, TimeSeriesStreamGenerationResults streamResults) {
    Preconditions.checkNotNull(results);
    Preconditions.checkNotNull(streamResults);

    // Only partial reads add a warning. A timeout takes priority in the message. Otherwise the
    // read is assumed to have hit the point limit, and the matching meter is marked.
    if (!results.isPartialResults()) {
      return;
    }

    TimeSeriesWarning warning = new TimeSeriesWarning();
    THROTTLING_LOGGER.info("Read request for query " + context.getQuery().toString() + " returned partial results. Warning: " + results.getWarning().name());
    warning.setType(TimeSeriesWarningType.PARTIAL_RESULTS);
    if (results.timedOut()) {
      timedOutQueriesMeter.mark();
      warning.setMessage(Translator.t("tsquery.warning.timed_out", MgmtHumanize.prettyDuration(context.getTimeSeriesReadTimeout())));
    } else {
      hitPointLimitQueriesMeter.mark();
      warning.setMessage(Translator.t("tsquery.warning.point_limit_hit", MgmtHumanize.humanizeNumber(LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ, 0)));
    }

    streamResults.warnings.add(warning);
  }


  /**
   * Returns true if the given metric is applicable to the subject of the entity, false otherwise.
   */
  private boolean isMetricApplicableToSubject(TimeSeriesTableHandler tableHandler, TimeSeriesEntity entity, Metric metric) {
    TimeSeriesEntityType entityType = entity.getType();

    // (1) We first have to see if this metric matches in terms of entity type,
    //     if it's available to that entity type when applied to a fact metric
    if (!isApplicableForFactMetrics(metric, entityType)) {
      return false;
    }

    // (2) Check if this metric can be queried for that entity using:
    // (2a) First, getting the required metrics for that entity type
    Set<MetricInfo> requiredMetrics = metric.calculateSchemaMetrics(MAX_QUERY_RECURSION_DEPTH).metrics;
    // A metric that needs no schema metrics, such as a constant expression, applies to every
    // entity that passed the entity-type check above.
    if (requiredMetrics.isEmpty()) {
      // There are no required metrics, so obviously this one works
      return true;
    } else {
      // (2b) Every required metric has to be applicable to the entity.
      for (MetricInfo minfo : requiredMetrics) {
        if (!tableHandler.isMetricApplicableToEntity(pipelineType, minfo, entity, entityType)) {
          return false;
        }
      }

      return true;
    }
  }

  private boolean isApplicableForFactMetrics(Metric metric, TimeSeriesEntityType entityType) {
    // The metric applies only to the entity types computed for its fact metrics.
    ImmutableSet<TimeSeriesEntityType> applicableEntities =
        metric.calculateEntityTypesForFactMetrics(MAX_QUERY_RECURSION_DEPTH);
    // An entity whose type is not in the computed set is never given a stream for this metric,
    // whatever its stored data.
    return applicableEntities.contains(entityType);
  }

  private SingleStreamGenerationResult generateTimeSeriesStream(RootMetricExpression rootMetric,
                                                                TimeSeriesEntity tsId,
                                                                ReadResult<MetricInfo> readResult,
                                                                TimeSeriesTableHandler tableHandler,
                                                                Map<TimeSeriesTableHandler.MetricStreamFilterInfo, MetricStreamFilterData> filtersData,
                                                                Set<MetricStreamFilter> filtersNotMet,
                                                                LDBTimeSeriesRollup rollupToUse) {
    // Generate the actual data first
    SingleStreamGenerationResult ret =
        generateTimeSeriesData(rootMetric, tsId, readResult, tableHandler, rollupToUse);

    // Iterate through all of the filters and add the stream to the data of
    // each filter that it did not meet.
    for (Map.Entry<TimeSeriesTableHandler.MetricStreamFilterInfo, MetricStreamFilterData> entry : filtersData.entrySet()) {
      TimeSeriesTableHandler.MetricStreamFilterInfo info = entry.getKey();
      MetricStreamFilterData data = entry.getValue();

      // Record the stream as filtered out by this filter
      if (filtersNotMet.contains(info.metricStreamFilter)) {
          // The same stream object is shared with every filter it failed, not copied.
          data.getFilteredStreams().add(ret.stream);
      }
    }

    return ret;
  }

  private SingleStreamGenerationResult generateTimeSeriesData(RootMetricExpression rootMetric, TimeSeriesEntity entity, ReadResult<MetricInfo> readResult, TimeSeriesTableHandler tableHandler, LDBTimeSeriesRollup rollupToUse) {
    // Get the appropriate data points for each timestamps
    DataGenerator dataGenerator =
        TimeSeriesDataGeneratorFactory.getDataGeneratorForMetric(rootMetric.getMetric(), context);
    DataGenerator.GenerateDataResults results =
        dataGenerator.generateData(entity, readResult.getResults(), MAX_QUERY_RECURSION_DEPTH);

    TimeSeriesStream singleResult = createSingleStreamResult(rootMetric,
                                                             entity,
                                                             tableHandler,
                                                             results);
    ResponseGenerator generator =
        TimeSeriesResponseGeneratorFactory.getResponseGenerator(results.getResults());
    singleResult.setData(generator.generateResponse(results.getResults(),
                                                    context.getQueryStartTime(),
                                                    context.getQueryEndTime(),
                                                    rollupToUse));

    // Create the ret object
    SingleStreamGenerationResult ret = createSingleStreamGenerationResult(singleResult, results);

    return ret;
  }


  /**
   * NOTE: This is package private because of testing.
   */
  SingleStreamGenerationResult createSingleStreamGenerationResult(TimeSeriesStream singleResult,
                                                                  DataGenerator.GenerateDataResults results) {
    SingleStreamGenerationResult ret= new SingleStreamGenerationResult();
    ret.stream = singleResult;
    // The warning list of the data results is used as is, replacing the empty list created by the
    // constructor.
    ret.warnings = results.getWarnings();

    return ret;
  }

  /**
   * Constructs the TimeSeriesStream result from the given pieces of data
   *
   * NOTE: This is package private because of testing.
   */
  TimeSeriesStream createSingleStreamResult(RootMetricExpression rootMetric,
                                            TimeSeriesEntity entity,
                                            TimeSeriesTableHandler tableHandler,
                                            DataGenerator.GenerateDataResults result) {
    TimeSeriesStream singleResult = new TimeSeriesStream();
    TimeSeriesMetadata metadata = new TimeSeriesMetadata();

    // The day and hour predicates are appended to the stream's expression so that it can be re-run
    // with the same time-of-day filtering.
    String queryExpression = appendDayAndHourPredicates(tableHandler.buildQueryExpression(rootMetric, entity));
    TimeSeriesExpression query  = TimeSeriesExpression.newBuilder().setExpression(queryExpression).build();
    metadata.setRollup(context.getRollupUsed().toString());
    metadata.setExpression(query);
    metadata.setLabel(query.getExpression());

    // Denormalize the attributes and fill-in the metadata
    setEntityAttributes(metadata, entity);

    // Get any other metadata attributes from the tabler handler
    metadata.getAttributes().putAll(tableHandler.getExtraMetadataForStream(entity, rootMetric));

    // Always include the category and entity name attributes
    metadata.getAttributes().put(MonitoringTypes.CATEGORY_ATTRIBUTE.toString(), entity.getType().getCategory());
    metadata.getAttributes().put(MonitoringTypes.ENTITY_NAME_ATTRIBUTE.toString(), entity.getName());

    metadata.setMetricDisplayName(rootMetric.getDisplayName());
    metadata.setMetricExpression(rootMetric.getMetric().getExpression());

    // Tables that return one point per stream always report SCALAR, whatever the metric's own
    // return type.
    if (tableHandler.returnsSinglePointPerStream()) {
      metadata.setReturnType(Metric.DataType.SCALAR.toString());
    } else {
      metadata.setReturnType(rootMetric.getMetric().getReturnType().toString());
    }

    LinkMetadata linkMetadata = helper.getLinkMetadata(entity, context.getScmDescriptor());
    metadata.setLinkCategory(linkMetadata.category);
    metadata.setLinkName(linkMetadata.name);

    metadata.setStartTime(context.getQueryStartTime().getMillis());
    metadata.setEndTime(context.getQueryEndTime().getMillis());

    metadata.setEntityDisplayName(helper.constructEntityDisplayName(entity));

    metadata.setUnits(getTimeSeriesUnits(rootMetric.getMetric()));

    metadata.setMetricCollectionFrequencyMs(result.getCollectionFrequency().getMillis());
    metadata.setAlias(rootMetric.getAlias());

    // Fill out all of these guys on the output object
    singleResult.setMetadata(metadata);
    singleResult.setRelatedQueries(tableHandler.generatedStreamRelatedQueries(rootMetric, entity));

    return singleResult;
  }

  /**
   * A helper method used to append the day of week and hour of day predicates to the provided query
   * expressions.
   *
   * Package private for tests.
   */
  @VisibleForTesting
  String appendDayAndHourPredicates(String expression) {
    Preconditions.checkNotNull(expression);

    StringBuilder sb = new StringBuilder();
    sb.append(expression);

    Set<Integer> days = context.getDaysOfWeek();
    if (!days.isEmpty()) {
      sb.append(" day in (");
      sb.append(Joiner.on(",").join(days));
      sb.append(")");
    }

    // The hour clause is written only when the range differs from the default 0..23, the same test
    // filterData uses. For example, start 9 and end 17 appends " hour in [9:17]". The day clause
    // joins the set's values with commas, e.g. " day in (1,2,3)", and is skipped when the set is
    // empty.
    if (context.getStartHour() != 0 || context.getEndHour() != 23) {
      sb.append(" hour in [");
      sb.append(context.getStartHour());
      sb.append(":");
      sb.append(context.getEndHour());
      sb.append("]");
    }

    return sb.toString();
  }

  private void setEntityAttributes(TimeSeriesMetadata metadata, TimeSeriesEntity entity) {
    Preconditions.checkNotNull(metadata);
    Preconditions.checkNotNull(entity);

    Map<String, String> attributes =
        helper.getTimeSeriesStore().getTimeSeriesEntityStore().getDenormalizedAttributes(entity);

    Map<String, String> metadataAttributes = Maps.newHashMap();
    for (Map.Entry<String, String> entry : attributes.entrySet()) {
      // For long-lived entities, skip unknown and hidden attributes
      TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(entry.getKey());
      // Only long-lived entities drop unknown attributes, hidden attributes and the cluster id.
      // All attributes of other entities are copied as they are.
      if (entity.getType().isLongLived()) {
        if (attribute == null) {
          continue;
        } else if (attribute.isHidden()) {
          continue;
        } else if (attribute.equals(MonitoringTypes.CLUSTER_ID_ATTRIBUTE)) {
          // Don't show clusterId for long-lived entities
          continue;
        }
      }

      metadataAttributes.put(entry.getKey(), entry.getValue());
    }

    metadata.setAttributes(metadataAttributes);
  }

  /**
   * Gets the metric units
   */
  private Units getTimeSeriesUnits(Metric metric) {
    Units ret = new Units();

    List<String> numerators = Lists.newArrayList();
    List<String> denominators = Lists.newArrayList();

    Metric.Units units = metric.calculateUnits(MAX_QUERY_RECURSION_DEPTH);
    // Unknown units are reported as a single "UNKNOWN" numerator with no denominators.
    if (units == Metric.Units.UNKNOWN_UNITS) {
      numerators.add("UNKNOWN");
    } else {
      numerators.addAll(units.getNumerators());
      denominators.addAll(units.getDenominators());
    }

    ret.setNumerators(numerators);
    ret.setDenominators(denominators);

    return ret;
  }

  /**
   * Sets the MetricInfo objects on all of the metric trees.
   */
  private void updateFromMetricInfoSource(MetricInfo.MetricInfoSource metricInfoSource,
                                          List<RootMetricExpression> rootMetrics) {
    for (RootMetricExpression root : rootMetrics) {
      root.getMetric().updateFromMetricInfoSource(metricInfoSource, MAX_QUERY_RECURSION_DEPTH);
    }
  }

  private Metric.TsquerySchemaMetrics computeSelectMetrics(List<RootMetricExpression> rootMetrics) {
    Preconditions.checkNotNull(rootMetrics);

    List<Metric.TsquerySchemaMetrics> schemaMetrics = Lists.newArrayList();
    for (RootMetricExpression root : rootMetrics) {
      schemaMetrics.add(root.getMetric().calculateSchemaMetrics(MAX_QUERY_RECURSION_DEPTH));
    }
    return Metric.TsquerySchemaMetrics.combineSchemaMetrics(schemaMetrics);
  }

  private List<TimeSeriesError> getUnknownSelectMetrics(List<RootMetricExpression> rootMetrics) {
    List<TimeSeriesError> errorResponses = Lists.newArrayList();

    for (RootMetricExpression root : rootMetrics) {
      List<String> unknownMetrics = root.getMetric().calculateUnknownMetrics(MAX_QUERY_RECURSION_DEPTH);
      if (unknownMetrics.size() > 0) {
        TimeSeriesError errorResponse = new TimeSeriesError();
        errorResponse.setType(TimeSeriesErrorType.INVALID_METRIC);
        errorResponse.setMessage(root.getMetric().getExpression());
        errorResponses.add(errorResponse);
      }
    }

    return errorResponses;
  }

  /**
   * Prunes time series data points based on time of day and day of week
   * filters.
   */
  @VisibleForTesting
  void filterData(ReadResults<MetricInfo> results) {
    Set<Integer> daysOfWeek = context.getDaysOfWeek();
    int startHour = context.getStartHour();
    int endHour = context.getEndHour();

    // We apply the filters only if they're different from the defaults (e.g. they keep
    // all of the data anyway). Also, a predicate is skipped with a warning if the
    // rollup used does not support it.
    boolean filterByDay = daysOfWeek.size() > 0 && daysOfWeek.size() < 7;
    // The hour range 0..23 is the default and keeps every hour. Any other pair turns on hour
    // filtering, including a wrapped range such as 22..3.
    boolean filterByHour = !(context.getStartHour() == 0 && context.getEndHour() == 23);
    // When the rollup used cannot honour the predicate, a warning is queued on the context and the
    // predicate is dropped. The points are then returned unfiltered instead of failing the query.
    // These warnings reach the response through context.getWarnings() in
    // generateTimeSeriesStreams.
    if (filterByDay && !DayPredicate.SUPPORTED_ROLLUPS.contains(results.getRollupUsed())) {
      TimeSeriesWarning warning = new TimeSeriesWarning();
      warning.setType(TimeSeriesWarningType.QUERY_WARNING);
      warning.setMessage(Translator.t("tsquery.warning.day_predicate.not_applicable_rollup", results.getRollupUsed().name()));
      context.addWarnings(Lists.newArrayList(warning));

      filterByDay = false;
    }
    if (filterByHour && !HourPredicate.SUPPORTED_ROLLUPS.contains(results.getRollupUsed())) {
      TimeSeriesWarning warning = new TimeSeriesWarning();
      warning.setType(TimeSeriesWarningType.QUERY_WARNING);
      warning.setMessage(Translator.t("tsquery.warning.hour_predicate.not_applicable_rollup", results.getRollupUsed().name()));
      context.addWarnings(Lists.newArrayList(warning));

      filterByHour = false;
    }

    if (!filterByDay && !filterByHour) {
      // We aren't filtering by anything, so we can just return now, since we
      // already know what the results will be
      return;
    }

    // Points are removed in place through the iterator. This changes the point lists held in the
    // ReadResults, so stream generation later sees only the points that survived. A point is
    // removed if it fails either active predicate.
    for (TimeSeriesDataStore.ReadResult<MetricInfo> entry : results.getReadResults().values()) {
      for (List<DataPoint> pts : entry.getResults().values()) {
        Iterator<DataPoint> iter = pts.iterator();
        while (iter.hasNext()) {
          DataPoint pt = iter.next();
          // Hour and day are taken from the point's timestamp converted by Joda's toDateTime().
          // That uses the default time zone, so which points are filtered depends on that zone.
          DateTime dt = pt.getTimestamp().toDateTime();

          int hourOfDay = dt.getHourOfDay();
          int dayOfWeek = dt.getDayOfWeek();

          if ((filterByDay && filterByDay(daysOfWeek, dayOfWeek))
              || (filterByHour && filterByHour(startHour, endHour, hourOfDay))) {
            iter.remove();
          }
        }
      }
    }
  }

  public static boolean filterByDay(Set<Integer> daysOfWeek, int dayOfWeek) {
    Preconditions.checkNotNull(daysOfWeek);
    // Returns true when the point must be dropped. An empty day set means no day filter, so
    // nothing is dropped. Otherwise any day not in the set is dropped. Day numbers are compared to
    // Joda's getDayOfWeek values, where Monday is 1 and Sunday is 7.
    return !daysOfWeek.isEmpty() && !daysOfWeek.contains(dayOfWeek);
  }

  public static boolean filterByHour(int startHour, int endHour, int hourOfDay) {
    // Returns true when the point must be dropped. When start <= end the kept window is [start,
    // end] inclusive, e.g. 9..17 keeps hours 9 through 17 and drops 8 and 18. When start > end the
    // window wraps past midnight, e.g. 22..3 keeps 22, 23, 0, 1, 2 and 3 and drops 4 through 21.
    return (startHour <= endHour && (hourOfDay < startHour || hourOfDay > endHour))
        || (startHour > endHour && !(hourOfDay >= startHour || hourOfDay <= endHour));
  }
}
