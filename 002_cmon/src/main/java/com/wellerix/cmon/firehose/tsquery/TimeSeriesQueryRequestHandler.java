package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.protocol.firehose.nozzle.util.AvroTimeSeriesQueryUtil;
import com.wellerix.cmf.tsquery.InvalidHourPredicateValue;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.tsquery.TimeSeriesQuery;
import com.wellerix.cmf.tsquery.TsqueryUtils;
import com.wellerix.cmf.tsquery.UnknownTsqueryMetricFunction;
import com.wellerix.cmf.tsquery.time.InvalidTimeFormatException;
import com.wellerix.cmf.tsquery.time.StartTimeAfterEndTimeException;
import com.wellerix.cmf.tsquery.time.TimePredicate;
import com.wellerix.cmon.MetricCompatibilityProvider;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.tsquery.filter.TimeSeriesFilterHandler;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.Translator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSeriesQueryRequestHandler {

  private static Logger LOG = LoggerFactory.getLogger(TimeSeriesQueryRequestHandler.class);
  private static Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final TimeSeriesQueryRequest request;
  private final TimeSeriesRequestOptions requestOptions;
  private final TimeSeriesStore timeSeriesStore;
  private final LDBSubjectRecordStore subjectStore;
  private final FirehosePipeline.PipelineType pipelineType;
  private final Instant defaultStartTime;
  private final Instant defaultEndTime;
  private final PollingScmProxy scmProxy;
  private final ImpalaQueryManager impalaQueryManager;
  private final YarnApplicationManager yarnApplicationManager;


  private static final Histogram numOfQueriesPerRequestHistogram = Metrics.newHistogram(
      TimeSeriesQueryRequestHandler.class,  "queriesPerRequestCount", true);

  private static final Histogram parsingDurationHistogram = Metrics.newHistogram(
      TimeSeriesQueryRequestHandler.class,  "parsingMs", true);

  private static final Counter numOfQueriesHittingLimit = Metrics.newCounter(
      TimeSeriesQueryRequestHandler.class,  "queriesHittingLimit");


  /**
   * The one static instance is returned for every empty query, so its lists are shared across
   * requests.
   */
  static final TimeSeriesQueryResponse EMPTY_QUERY_RESPONSE;

  static {
    // The empty query response consists of an empty response and an error, to show an empty query
    // was received
    EMPTY_QUERY_RESPONSE = new TimeSeriesQueryResponse();
    EMPTY_QUERY_RESPONSE.setTsquery("");
    EMPTY_QUERY_RESPONSE.setResponses(Lists.<TimeSeriesSingleQueryResponse>newArrayList());
    TimeSeriesError emptyQueryError = new TimeSeriesError();
    emptyQueryError.setType(TimeSeriesErrorType.ILLEGAL_EMPTY_QUERY);

    // The error is attached only at the end, after both lists are set, so the static response is
    // fully built before any use.
    EMPTY_QUERY_RESPONSE.setWarnings(Lists.<TimeSeriesWarning>newArrayList());
    EMPTY_QUERY_RESPONSE.setErrors(Lists.newArrayList(emptyQueryError));
  }

  /**
   * Construct a TimeSeriesQueryRequestHandler.
   * @param request the TsQuery request
   * @param timeSeriesStore the table store from which to retrieve data
   * @param subjectStore the subject store from which to retrieve subjects
   * @param pipelineType type of pipeline being used
   * @param requestOptions options such as streaming limits
   * @param scmProxy the proxy providing the SCM descriptor
   */
  public TimeSeriesQueryRequestHandler(TimeSeriesQueryRequest request,
                                TimeSeriesStore timeSeriesStore, LDBSubjectRecordStore subjectStore,
                                ImpalaQueryManager impalaQueryManager, YarnApplicationManager yarnApplicationManager,
                                FirehosePipeline.PipelineType pipelineType, TimeSeriesRequestOptions requestOptions,
                                PollingScmProxy scmProxy) {

    // The pipeline type, request options and the Impala and YARN managers are not checked here.
    // Request options are used without a null check in getResponse.
    Preconditions.checkNotNull(request);
    Preconditions.checkNotNull(timeSeriesStore);
    Preconditions.checkNotNull(subjectStore);
    Preconditions.checkNotNull(scmProxy);
    this.request = request;
    this.timeSeriesStore = timeSeriesStore;
    this.subjectStore = subjectStore;
    this.pipelineType = pipelineType;
    this.requestOptions = requestOptions;

    // The default window comes from the request. It applies to any query whose spec has no time
    // predicate.
    defaultStartTime = new Instant(request.getDefaultStartTime());
    defaultEndTime = new Instant(request.getDefaultEndTime());
    this.scmProxy = scmProxy;
    this.impalaQueryManager = impalaQueryManager;
    this.yarnApplicationManager = yarnApplicationManager;
  }

  /**
   * Processes the request and retrieves the TimeSeries that match the request.
   *
   * @return the TimeSeries that match the request
   */
  public TimeSeriesQueryResponse getResponse() {
    // An empty or whitespace-only query gets the shared static response. Callers must not change
    // it, because every such request returns the same instance.
    if ((request.getQuery().trim().length() == 0)) {
      // If query is empty, nothing to be done here
      return EMPTY_QUERY_RESPONSE;
    }

    TimeSeriesQueryResponse response = new TimeSeriesQueryResponse();
    response.setTsquery(request.getQuery());

    // Response responses could still be an empty list if there are parsing errors
    response.setResponses(Lists.<TimeSeriesSingleQueryResponse>newArrayList());
    response.setErrors(Lists.<TimeSeriesError>newArrayList());
    response.setWarnings(Lists.<TimeSeriesWarning>newArrayList());

    TimeSeriesFilterHandler filterHandler = new TimeSeriesFilterHandler(requestOptions.getStreamLimit(), timeSeriesStore);

    Duration parsingDuration = null;
    Map<String, TimeSeriesQueryCounters> queriesCounters = Maps.newHashMap();
    Instant multiQueryStart = new Instant();
    try {
      Instant start = new Instant();
      List<TimeSeriesQuery> queries = TsqueryUtils.getParsedQuery(request.getQuery());
      // A null end instant in a Joda Duration means now, so this measures the parse time alone.
      parsingDuration = new Duration(start, null);
      boolean reachedCapacity = false;
      final Duration slowTsQueryDurationThreshold = CMONConfiguration.getSingleton().getSlowTsQueryDurationThreshold();
      int totalStreams = 0;
      for (TimeSeriesQuery query : queries) {
        // The limit is checked at the top of the next iteration. A warning is added only when at
        // least one query remains, so reaching the limit on the last query produces no warning.
        if (reachedCapacity) {
          // Generate a warning for queries that weren't executed altogether
          TimeSeriesWarning warning = TimeSeriesQueryHandler.generateStreamLimitWarning(requestOptions.getStreamLimit());
          response.getWarnings().add(warning);

          // We won't execute further queries
          break;
        }

        TimeSeriesQueryContext context = null;
        try {
          context = buildQueryContext(request, query, requestOptions, response, filterHandler);
        } catch (TimeSeriesContextException ex) {
          // A query whose context cannot be built gets a per-query error entry, and the remaining
          // queries still run.
          response.getResponses().add(getSingleErrorResponse(query, ex.getTimeSeriesError()));
          continue;
        }
        
        start = new Instant();
        TimeSeriesQueryHandler queryHandler = new TimeSeriesQueryHandler(pipelineType, context);
        try {
          TimeSeriesSingleQueryResponse singleResponse = queryHandler.getTimeSeries(filterHandler);
          response.getResponses().add(singleResponse);

          // Collect metrics
          int resultsSize = singleResponse.getTimeSeries().size();
          if (resultsSize > context.getStreamCapacity()) {
            THROTTLING_LOGGER.warn(
                String.format("Query %s returned too many results (%d/%d)",
                    query.toString(), resultsSize, context.getStreamCapacity()));
          }
          totalStreams += resultsSize;
          // The limit is checked after a query's results are already added, so one query can push
          // the total past the stream limit. Only the queries after it are skipped.
          if (totalStreams >= requestOptions.getStreamLimit()) {
            numOfQueriesHittingLimit.inc();
            reachedCapacity = true;
          }
        } catch (Exception ex) {
          LOG.error("Query {} failed to retrieve time series.", query.toString(), ex);
          // Any failure while fetching data throws away the results of earlier queries. The caller
          // gets a fresh response holding just one internal error.
          return getInternalErrorResponse(request.getQuery(), ex.getMessage());
        }

        // Only add duration metrics if successful
        if (response.getErrors().isEmpty() && response.getResponses().size() > 0
            && response.getResponses().get(0).getErrors().isEmpty()) {
          // Timing covers only execution, from just before the handler is built. Context building
          // is not included.
          Duration singleQueryDuration = new Duration(start, null);
          TimeSeriesQueryCounters singleCounters = context.getQueryCounters();
          Preconditions.checkNotNull(singleCounters);
          singleCounters.addDurationMetric(
              TimeSeriesQueryCounters.DurationMetric.TOTAL_EXECUTION_DURATION, singleQueryDuration);
          singleCounters.finalizeCounters();
          // The map is keyed by the query text, so identical queries in one request keep only the
          // last counters.
          queriesCounters.put(query.toString(), singleCounters);

          if (singleQueryDuration.isLongerThan(slowTsQueryDurationThreshold)) {
            LOG.info("Slow query detected: query {} took {}ms. Query Counters: {}",
                query.toString(), singleQueryDuration.getMillis(), singleCounters.toString());
          }
        }
      }
    } catch (UnknownTsqueryMetricFunction ex) {
      TimeSeriesError error = new TimeSeriesError();
      error.setMessage(ex.getMessage());
      error.setType(TimeSeriesErrorType.UNKNOWN_METRIC_FUNCTION_NAME);
      response.getErrors().add(error);
      return response;

    } catch (QueryException ex) {
      // The exception message is built against the original query string
      TimeSeriesError error = new TimeSeriesError();
      error.setType(TimeSeriesErrorType.QUERY_EXCEPTION);
      error.setMessage(ex.getMessage(request.getQuery()));
      response.getErrors().add(error);
      return response;

    } catch (InvalidHourPredicateValue ex) {
      TimeSeriesError error = new TimeSeriesError();
      error.setMessage(ex.getMessage());
      error.setType(TimeSeriesErrorType.INVALID_HOUR_PREDICATE_VALUE);
      // Unlike the two branches above, this one falls through, so histograms are still updated
      // before the response is returned.
      response.getErrors().add(error);
    }

    updateHistograms(queriesCounters, parsingDuration);
    // The multi-query slow log needs at least two successfully timed queries. It measures from
    // before parsing through the end of the last query.
    if (queriesCounters.size() > 1) {
      Duration totalRequestDuration = new Duration(multiQueryStart, null);
      if (totalRequestDuration.isLongerThan(CMONConfiguration.getSingleton().getSlowMultiTsQueryDurationThreshold())) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, TimeSeriesQueryCounters> entry : queriesCounters.entrySet()) {
          sb.append("Query: " + entry.getKey() + ". Counters: " + entry.getValue().toString() + "\n");
        }
        LOG.info("Slow multi query detected: queries took {}ms. Queries Counters: {}",
            totalRequestDuration.getMillis(), sb.toString());
      }
    }

    return response;
  }

  /**
   * Build a TimeSeriesQueryContext. If the query is not supported, throws TimeSeriesContextException.
   * @param request the TsQuery request
   * @param query the parsed query
   * @param requestOptions options such as streaming limits
   * @param response the response to add compatibility warnings to
   * @param filterHandler the filterHandler to be used in pruning operations
   * @return the context for executing the query
   */
  @VisibleForTesting
  protected TimeSeriesQueryContext buildQueryContext(TimeSeriesQueryRequest request,
      TimeSeriesQuery query, TimeSeriesRequestOptions requestOptions, TimeSeriesQueryResponse response,
      TimeSeriesFilterHandler filterHandler) {
    Preconditions.checkNotNull(request);
    Preconditions.checkNotNull(query);
    Preconditions.checkNotNull(requestOptions);
    Preconditions.checkNotNull(response);
    Preconditions.checkNotNull(filterHandler);

    TimePredicate timePredicate = query.getSpec().getTimePredicate();
    Instant actualStartTime = defaultStartTime;
    Instant actualEndTime = defaultEndTime;
    if (null != timePredicate) {
      try {
        // The time predicate is resolved against the request defaults, so relative predicates are
        // measured from those defaults. The errors it raises become per-query context errors.
        Interval interval = timePredicate.calculateInterval(defaultStartTime, defaultEndTime);
        actualStartTime = new Instant(interval.getStartMillis());
        actualEndTime = new Instant(interval.getEndMillis());
      } catch (StartTimeAfterEndTimeException e) {
        throw new TimeSeriesContextException(TimeSeriesError.newBuilder()
            .setType(TimeSeriesErrorType.START_TIME_AFTER_END_TIME)
            .setMessage(e.getMessage())
            .build());
      } catch (InvalidTimeFormatException e) {
        throw new TimeSeriesContextException(TimeSeriesError.newBuilder()
            .setType(TimeSeriesErrorType.INVALID_TIME_FORMAT)
            .setMessage(e.getMessage())
            .build());
      }
    }

    // In the case of slicing, take the full query start/end time and break it out into slices.
    if (requestOptions.getTotalSlices() > 1) {
      Duration queryDuration = new Duration(actualStartTime, actualEndTime);
      // Integer division truncates each slice, so the last slice can end short of the real end
      // time. For example, 1000ms over 3 slices gives 333ms slices, and slice 2 covers 666 to 999,
      // missing the final millisecond.
      Duration sliceDuration = new Duration(queryDuration.getMillis() / requestOptions.getTotalSlices());
      // A slice starts at the query start plus the slice length times the zero-based slice index.
      // There is no check here that the current slice is below the total slice count.
      Instant sliceStart = actualStartTime.plus(sliceDuration.getMillis() * requestOptions.getCurrentSlice());
      Instant sliceEnd = actualStartTime.plus(sliceDuration.getMillis() * (requestOptions.getCurrentSlice() + 1));
      actualStartTime = sliceStart;
      actualEndTime = sliceEnd;
    }

    TimeSeriesQueryContext context = new TimeSeriesQueryContext(query, actualStartTime, actualEndTime,
        scmProxy.getScmDescriptor(), timeSeriesStore, subjectStore, impalaQueryManager, yarnApplicationManager,
        requestOptions, request.getUser(), request.getIsAdmin());
    // With the compatibility layer off, the query runs exactly as parsed and nothing is added to
    // the response.
    if (!CMONConfiguration.getSingleton().getEnableTsqueryCompatibilityLayer()) {
      return context;
    }

    // If compatibility is enabled, check for any changes needed
    TimeSeriesQuery modifiedQuery;
    try {
      // Exact whole-query replacements take precedence. Per-metric rewriting runs only when no
      // equivalent query is found.
      modifiedQuery = handlePredefinedReplacements(query, response);
      if (null == modifiedQuery) {
        modifiedQuery = handleQueryCompatibility(query, context, filterHandler, response);
      }
    } catch (QueryException ex) {
      throw new TimeSeriesContextException(TimeSeriesError.newBuilder()
          .setType(TimeSeriesErrorType.QUERY_EXCEPTION)
          .setMessage(ex.getMessage(query.getTsquery()))
          .build());
    } catch (Exception ex) {
      THROTTLING_LOGGER.info("Exception encountered while handling compatibility for: "
          + query.getTsquery(), ex);
      throw new TimeSeriesContextException(TimeSeriesError.newBuilder()
          .setType(TimeSeriesErrorType.INTERNAL_ERROR)
          .setMessage(ex.getMessage())
          .build());
    }
    if (null != modifiedQuery) {
      context.setQueryOverride(modifiedQuery);
    }

    return context;
  }

  /**
   * Returns the parsed equivalent query and adds a deprecation warning to the response, or returns
   * null when there is no mapping.
   */
  private TimeSeriesQuery handlePredefinedReplacements(TimeSeriesQuery query,
      TimeSeriesQueryResponse response) {
    Preconditions.checkNotNull(query);
    Preconditions.checkNotNull(response);

    // See if the original query has been deprecated and maps exactly to a new query
    String newTsquery = MetricCompatibilityProvider.getEquivalentQuery(query.getTsquery());
    if (null != newTsquery) {
      // We should always be able to parse the query
      List<TimeSeriesQuery> queries = TsqueryUtils.getParsedQuery(newTsquery);
      // An equivalent query must parse to exactly one query. Otherwise an IllegalStateException is
      // thrown and reported as an internal error.
      Preconditions.checkState(queries.size() == 1);
      TimeSeriesWarning warning = TimeSeriesWarning.newBuilder()
          .setType(TimeSeriesWarningType.DEPRECATED_METRICS)
          .setMessage(Translator.t("tsquery.warning.deprecated_metrics.whole_query",
              query.getTsquery(), newTsquery))
          .build();
      response.getWarnings().add(warning);
      return queries.get(0);
    }
    return null;
  }

  /**
   * Performs lookup on the TimeSeriesTableHandler of the table and rewrites the original query to use
   * a modified query string. If the original query contained no metrics of interest, null is returned.
   * @param query the original query
   * @param context the query context
   * @param filterHandler the filterHandler to be used in pruning operations
   * @param response the response to add a warning to if the TsQuery is modified.
   * @return the modified query, or null if no changes were made
   */
  private TimeSeriesQuery handleQueryCompatibility(TimeSeriesQuery query, TimeSeriesQueryContext context,
      TimeSeriesFilterHandler filterHandler, TimeSeriesQueryResponse response) {
    Preconditions.checkNotNull(query);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(filterHandler);
    Preconditions.checkNotNull(response);

    // See if there are custom metric replacements
    TimeSeriesTableHandler tableHandler = TimeSeriesTableHandlerFactory.createTableHandler(context,
        context.getMetricStore(), filterHandler);
    // Replacements are applied in list order, each one to the output of the one before it. A later
    // pattern can therefore match text an earlier one inserted.
    List<TimeSeriesTableHandler.Replacement> replacements = tableHandler.getDeprecatedMetricReplacements();
    if (replacements.isEmpty()) {
      // No replacements necessary
      return null;
    }

    String originalTsquery = query.getTsquery();
    String newTsquery = originalTsquery;
    List<String> warningMetricStrings = Lists.newArrayList();
    for (TimeSeriesTableHandler.Replacement replacement : replacements) {
      newTsquery = replaceDeprecatedMetric(newTsquery, replacement.regex, replacement.replacement);
      warningMetricStrings.add(Translator.t("tsquery.warning.deprecated_metrics.metric_replacement",
          replacement.originalVal, replacement.replacement));
    }

    try {
      List<TimeSeriesQuery> queries = TsqueryUtils.getParsedQuery(newTsquery);
      // A rewritten string that parses into several queries fails this check.
      Preconditions.checkState(queries.size() == 1);

      TimeSeriesWarning warning = TimeSeriesWarning.newBuilder()
          .setType(TimeSeriesWarningType.DEPRECATED_METRICS)
          .setMessage(Translator.t("tsquery.warning.deprecated_metrics",
              query.getTsquery(), Joiner.on(", ").join(warningMetricStrings)))
          .build();
      response.getWarnings().add(warning);

      return queries.get(0);
    } catch (QueryException ex) {
      THROTTLING_LOGGER.warn("Unable to parse new tsquery to replace: " + originalTsquery +
          ". Tried to parse: " + newTsquery);
      // The parse failure is passed on so the caller reports it as a query error against the query
      // text.
      throw ex;
    }
  }

  /**
   * Replaces the deprecated metric with the new metric from the query.
   * @param query the query
   * @param deprecatedMetric the deprecated metric whose name will be replaced
   * @param replacement the metric's new name
   * @return the query with replaced metric or the original query if no deprecated metric was found.
   */
  private String replaceDeprecatedMetric(String query, String deprecatedMetric, String replacement) {
    Preconditions.checkNotNull(query);
    Preconditions.checkNotNull(deprecatedMetric);
    Preconditions.checkNotNull(replacement);

    String format = CMONConfiguration.getSingleton().getTsqueryCompatibilityRegExFormat();
    // The configured format is expected to wrap the metric in two capture groups for the text
    // around it. The metric name is inserted without quoting, so regex characters in it act as
    // regex syntax.
    Pattern pattern = Pattern.compile(String.format(format, deprecatedMetric));
    Matcher matcher = pattern.matcher(query);

    StringBuffer buf = new StringBuffer();
    // Keep the delimiters captured before and after the metric name around the replacement
    while (matcher.find()) {
      // appendReplacement treats '$' and '\' in the replacement as special, so the captured text
      // and the new name are read as a replacement template.
      matcher.appendReplacement(buf, matcher.group(1) + replacement + matcher.group(2));
    }
    matcher.appendTail(buf);

    return buf.toString();
  }

  /**
   * The query's text is read without a null check, so a null query throws here.
   */
  public static TimeSeriesSingleQueryResponse getSingleErrorResponse(TimeSeriesQuery query, TimeSeriesError error) {
    Preconditions.checkNotNull(error);

    TimeSeriesSingleQueryResponse ret = AvroTimeSeriesQueryUtil.newTimeSeriesSingleQueryResponse(query.getTsquery());
    ret.getErrors().add(error);
    return ret;
  }

  private TimeSeriesQueryResponse getInternalErrorResponse(String tsquery, String error) {
    TimeSeriesQueryResponse response = new TimeSeriesQueryResponse();
    response.setTsquery(tsquery);
    response.setResponses(Lists.<TimeSeriesSingleQueryResponse>newArrayList());
    response.setWarnings(Lists.<TimeSeriesWarning>newArrayList());
    TimeSeriesError internalError = new TimeSeriesError();
    internalError.setType(TimeSeriesErrorType.INTERNAL_ERROR);
    internalError.setMessage(error);
    response.setErrors(Lists.newArrayList(internalError));
    return response;
  }

  /**
   * Used when no query may run because the stream limit is already spent. The response holds only
   * a stream-limit warning, with no errors.
   */
  public static TimeSeriesQueryResponse getEmptyResponse(TimeSeriesQueryRequest request, int streamLimit) {
    Preconditions.checkNotNull(request);

    // Returns no results, only a warning that the stream limit was hit.
    TimeSeriesQueryResponse response = new TimeSeriesQueryResponse();
    response.setTsquery(request.getQuery());
    response.setResponses(Lists.<TimeSeriesSingleQueryResponse>newArrayList());

    TimeSeriesWarning warning = TimeSeriesQueryHandler.generateStreamLimitWarning(streamLimit);
    response.setWarnings(Lists.<TimeSeriesWarning>newArrayList(warning));
    response.setErrors(Lists.<TimeSeriesError>newArrayList());
    return response;
  }

  private void updateHistograms(Map<String, TimeSeriesQueryCounters> queriesCounters, Duration parsingDuration) {
    Preconditions.checkNotNull(queriesCounters);

    // This records the number of successfully timed queries, not the number of parsed queries.
    numOfQueriesPerRequestHistogram.update(queriesCounters.size());
    if (null != parsingDuration) {
      parsingDurationHistogram.update(parsingDuration.getMillis());
    }
    for (TimeSeriesQueryCounters queryCounters : queriesCounters.values()) {
      Duration singleQueryDuration = queryCounters.getDurationMetric(
          TimeSeriesQueryCounters.DurationMetric.TOTAL_EXECUTION_DURATION);
      // The tracker receives the whole map, once for every entry that has a total duration. With
      // several queries the same map is passed several times.
      if (null != singleQueryDuration) {
        TimeSeriesQueryMetricsTracker.getSingleton().updateQueryCounters(queriesCounters);
      }
    }
  }

  /**
   * Adds the contents of one collection to another, up to the given capacity.
   * @param collToAdd The collection to add.
   * @param collToAddTo The collection to accept new values
   * @param capacity the maximum number of elements to add
   * @return the remaining capacity, or -1 if the capacity was exceeded.
   */
  protected static <E> int addToCollectionWithCapacity(Collection<E> collToAdd,
      Collection<E> collToAddTo, int capacity) {
    Preconditions.checkNotNull(collToAdd);
    Preconditions.checkNotNull(collToAddTo);

    // When everything fits, the whole collection is added and the unused capacity is returned. For
    // example, 3 elements with capacity 5 returns 2.
    if (collToAdd.size() <= capacity) {
      collToAddTo.addAll(collToAdd);
      return capacity - collToAdd.size();
    } else {
      // Add up to the max
      Iterator<E> iter = collToAdd.iterator();
      // When there are more elements than capacity, exactly that many are added in iteration
      // order. A capacity of zero or less adds none, and -1 is returned even if nothing was added.
      for (; capacity > 0; capacity--) {
        collToAddTo.add(iter.next());
      }

      return -1;
    }
  }
}
