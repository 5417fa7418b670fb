package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.MetricAtom;
import com.wellerix.cmf.tsquery.QuerySpec;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmf.tsquery.TimeSeriesQuery;
import com.wellerix.cmf.tsquery.time.DayPredicate;
import com.wellerix.cmf.tsquery.time.HourPredicate;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.tsquery.filter.StreamFilterNode;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Class that encapsulates all information received from a time series
 * query. This is passed down through the various layers of the query
 * processing (i.e. through Nozzle).
 *
 * Unless otherwise mentioned, this class is not designed to be thread safe;
 * that is being handled at a higher level in the code.  This class primarily
 * hangs onto input objects.
 *
 */
public class TimeSeriesQueryContext {
  /**
   * Max query recursion depth and the amount of time (in ms) to extend the
   * query range on both ends when padding is required, both read from the
   * configuration.
   */
  private static final int MAX_QUERY_RECURSION_DEPTH =
      CMONConfiguration.getSingleton().getMaxTsQueryRecursion();
  /**
   * These values are read once when the class loads, so configuration changes made later are not
   * seen by this class.
   */
  private static final int QUERY_LOGICAL_EXTENTION_MS =
      CMONConfiguration.getSingleton().getTsQueryLogicalExtension();
  private static final Duration TIME_SERIES_QUERY_READ_TIMEOUT =
      CMONConfiguration.getSingleton().getTimeSeriesReadTimeoutMillis();
  private static final boolean INTEGRAL_COMPATIBILITY_MODE_ENABLED =
      CMONConfiguration.getSingleton().getIntegralCompatibilityModeEnabled();

  /** Default start hour for filtering */
  public static final int DEFAULT_START_HOUR_OF_DAY = 0;
  /** Default end hour for filtering */
  public static final int DEFAULT_END_HOUR_OF_DAY = 23;

  /** The main query that is being processed. */
  private TimeSeriesQuery query;

  /**
   * The original query as requested by the user. The reason this remains is so
   * that any metadata query methods that operate on the query can operate on
   * the original query; it's replaced in the "query" attribute.
   */
  private final TimeSeriesQuery originalQuery;

  /** Query start time. Expected in milliseconds. */
  private final Instant queryStartTime;

  /** Query end time. Expected in milliseconds. */
  private final Instant queryEndTime;

  /** SCM descriptor. */
  private final ReadOnlyScmDescriptorPlus scmDescriptor;

  /** Query manager. */
  private final ImpalaQueryManager queryManager;

  /** Application manager. */
  private final YarnApplicationManager applicationManager;

  /**
   * Metrics that are used to select data points.
   */
  private final Set<MetricInfo> selectMetrics;

  /**
   * Metrics that are used to filter out metric data that was not asked for.
   * Namely, if any metrics are part of a filter (where predicate would
   * otherwise not filter out the metric), it is added to this set.
   */
  private final Set<MetricInfo> filterMetrics;

  /**
   * The main stream filter. Null until it is set.
   */
  private StreamFilterNode rootStreamFilter;

  /** The request options. */
  private final TimeSeriesRequestOptions requestOptions;

  /** Max number of time series that this query can return. */
  private final int streamCapacity;

  /**
   * The next unique work-stream metric ID. Unique across all work streams
   * in this query (but not unique across queries). Counts down from the
   * smallest of Long.MAX_VALUE and the managers' maximum work-stream metric
   * IDs.
   */
  private long nextWorkStreamMetricId;

  /** Metric store. */
  private final TimeSeriesStore metricStore;

  /** Subject store. */
  private final LDBSubjectRecordStore subjectStore;

  /** Rollup that was used to answer this query. */
  private LDBTimeSeriesRollup rollupUsed = null;

  /** Query counters. */
  private final TimeSeriesQueryCounters queryCounters;

  /** Query warnings. */
  private final List<TimeSeriesWarning> warnings = Lists.newArrayList();

  /** Instance of helper class. */
  private final TimeSeriesHelper helper;

  /**
   * We can only get last value, if every metric selector and filtered metrics
   * says that's the only value they need.
   */
  private boolean onlyNeedLastValue = true;

  /** This is the user that is making the request of this time series query. */
  private final String user;

  /** True if the user is CM admin; otherwise false.*/
  private final boolean isAdmin;

  /**
   * When filtering by day, this contains the days of the week to keep. By
   * default this is empty, indicating all days should be kept.
   */
  private final Set<Integer> daysOfWeek = Sets.newHashSet();

  /** When filtering by hour, this is the hour to start keeping data. */
  private final int startHour;

  /** When filtering by hour, this is the hour to end keeping data. */
  private final int endHour;

  /**
   * Creates a new context.
   *
   * @param query TS query (underlying query object).
   * @param scmDescriptor SCM descriptor.
   * @param metricStore Metric store.
   * @param subjectStore Subject store.
   */
  @VisibleForTesting
  TimeSeriesQueryContext(TimeSeriesQuery query, Instant queryStartTime, Instant queryEndTime, ReadOnlyScmDescriptorPlus scmDescriptor, TimeSeriesStore metricStore, LDBSubjectRecordStore subjectStore) {
    // Test-only path. Both managers are null, so work-stream IDs start at Long.MAX_VALUE. Points
    // and streams are unlimited, and the rollup is raw.
    this(query, queryStartTime, queryEndTime, scmDescriptor, metricStore, subjectStore, null, null,
        new TimeSeriesRequestOptions(Integer.MAX_VALUE,
            LDBTimeSeriesRollup.RAW.name(), Integer.MAX_VALUE), "user", true);
  }

  /**
   * Main constructor.
   *
   * @param query TS query (underlying query object).
   * @param queryStartTime query start time.
   * @param queryEndTime query end time.
   * @param scmDescriptor SCM descriptor.
   * @param metricStore Metric store.
   * @param subjectStore Subject store.
   * @param queryManager Query manager or null.
   * @param applicationManager Application manager or null.
   * @param requestOptions Request options.
   * @param user The user making the query.
   * @param isAdmin True if the user is CM admin; otherwise false.
   */
  public TimeSeriesQueryContext(
      TimeSeriesQuery query,
      Instant queryStartTime,
      Instant queryEndTime,
      ReadOnlyScmDescriptorPlus scmDescriptor,
      TimeSeriesStore metricStore,
      LDBSubjectRecordStore subjectStore,
      ImpalaQueryManager queryManager,
      YarnApplicationManager applicationManager,
      TimeSeriesRequestOptions requestOptions,
      String user,
      boolean isAdmin) {
    // The descriptor, managers and user are not checked here and may be null. The getters pass
    // that null through.
    Preconditions.checkNotNull(query);
    Preconditions.checkNotNull(queryStartTime);
    Preconditions.checkNotNull(queryEndTime);
    Preconditions.checkNotNull(requestOptions);
    Preconditions.checkNotNull(metricStore);
    Preconditions.checkNotNull(subjectStore);

    this.query = query;
    this.originalQuery = query;
    this.queryStartTime = queryStartTime;
    this.queryEndTime = queryEndTime;
    this.scmDescriptor = scmDescriptor;
    this.metricStore = metricStore;
    this.subjectStore = subjectStore;
    this.queryManager = queryManager;
    this.applicationManager = applicationManager;
    this.selectMetrics = Sets.newHashSet();
    this.filterMetrics = Sets.newHashSet();
    this.requestOptions = requestOptions;
    // Read once, so the capacity stays fixed for the life of this context.
    this.streamCapacity = requestOptions.getStreamLimit();
    this.user = user;
    this.isAdmin = isAdmin;

    helper = new TimeSeriesHelper(metricStore);

    // IDs count down from here, so every ID handed out stays at or below each present manager's
    // maximum work-stream metric ID. A null manager adds no limit, and with both null the first ID
    // is Long.MAX_VALUE.
    this.nextWorkStreamMetricId = Long.MAX_VALUE;
    // The manager's maximum can be lower than Long.MAX_VALUE, and taking the minimum keeps the
    // first ID within that bound.
    if (queryManager != null) {
      nextWorkStreamMetricId = Math.min(nextWorkStreamMetricId,
          queryManager.getMaxWorkStreamMetricId());
    }
    if (applicationManager != null) {
      nextWorkStreamMetricId = Math.min(nextWorkStreamMetricId,
          applicationManager.getMaxWorkStreamMetricId());
    }

    QuerySpec querySpec = query.getSpec();

    DayPredicate dayPredicate = querySpec.getDayPredicate();
    if (dayPredicate != null) {
      // An empty set keeps every day, so a predicate with no days acts as no filter.
      daysOfWeek.addAll(dayPredicate.getDaysOfWeek());
    }

    // With no hour predicate the whole day is kept, from hour 0 through hour 23 inclusive.
    int startHour = DEFAULT_START_HOUR_OF_DAY;
    int endHour = DEFAULT_END_HOUR_OF_DAY;
    HourPredicate hourPredicate = querySpec.getHourPredicate();
    if(hourPredicate != null) {
      startHour = hourPredicate.getStartHour();
      endHour = hourPredicate.getEndHour();
    }
    this.startHour = startHour;
    this.endHour = endHour;

    // Built last because the data window reads the query spec through the current query, so the
    // query must be assigned first. For example, a one-hour query with a padding expression and an
    // extension of 60000 ms records a 62-minute window. This is fixed at construction and does not
    // follow a later setQueryOverride.
    queryCounters = new TimeSeriesQueryCounters(query.toString(),
        getDataDurationWindow(), getQueryStartTime(), getQueryEndTime());
  }

  /**
   * Returns a unique work stream metric ID (positive or negative). This is
   * guaranteed to be unique across all work streams generated for this
   * particular query. There is a possibility of overlapping with a different
   * query (unless there is one query at a time running). However, this is
   * considered "OK" because this ID is only good for keeping track of the
   * work done for unioning and resolving collisions -- furthermore, metric
   * IDs are strictly used internally and never returned to the user.
   *
   * @return a unique work stream metric ID.
   */
  public synchronized long getNextWorkStreamMetricId() {
    // This is hack; assumes there won't ever be Long.MAX_VALUE number of work
    // streams for a single query.
    return (nextWorkStreamMetricId--);
  }

  /**
   * Gets the main query.
   *
   * @return query.
   */
  public TimeSeriesQuery getQuery() {
    // May differ from the original query once an override has been set.
    return query;
  }

  /**
   * Returns the original query as requested by the user.
   *
   * @return query.
   */
  public TimeSeriesQuery getOriginalQuery() {
    // This always returns the query given at construction, whatever override is set later.
    return originalQuery;
  }

  /**
   * Returns the root filter.
   *
   * @return root filter.
   */
  public Filter getQueryRootFilter() {
    // This follows the current query, so the filter changes after setQueryOverride.
    return query.getSpec().getRootFilter();
  }

  /**
   * Returns root metric expressions.
   *
   * @return root metric expressions.
   */
  public List<RootMetricExpression> getQueryRootMetricExpressions() {
    // A read-only view of the current query's root metrics. Callers cannot change the spec through
    // it.
    return Collections.unmodifiableList(query.getSpec().getRootMetrics());
  }

  /**
   * Gets query start time. Expected in milliseconds.
   *
   * @return query start time.
   */
  public Instant getQueryStartTime() {
    return queryStartTime;
  }

  /**
   * Gets query end time. Expected in milliseconds.
   *
   * @return query end time.
   */
  public Instant getQueryEndTime() {
    return queryEndTime;
  }

  /**
   * Gets the data window -- the time range of data that the TSQuery logically
   * considers when answering the query.  This is often different from the user
   * query because data is logically extended when a metric expression
   * requires padding.
   *
   * @return the time range of data to consider for the TS query.
   */
  public Instant dataWindowStartTime() {
    // Padding is worked out again from the current query on every call, so after setQueryOverride
    // this window can differ from the one the counters recorded.
    boolean requiresPadding = hasMetricExpressionThatRequirePadding();
    // With padding the start moves back by the configured extension. For example, a query starting
    // at 10:00 with an extension of 60000 ms starts its data window at 09:59.
    Instant ret = requiresPadding ?
        queryStartTime.minus(QUERY_LOGICAL_EXTENTION_MS) :
          queryStartTime;
        return ret;
  }

  /**
   * Returns same as {@link #dataWindowStartTime()} but for the end range.
   *
   * @return time range data to consider.
   * @see #dataWindowStartTime()
   */
  public Instant dataWindowEndTime() {
    boolean requiresPadding = hasMetricExpressionThatRequirePadding();
    // The end moves forward by the same extension, so a padded window is two extensions longer
    // than the query range.
    Instant ret = requiresPadding ? queryEndTime.plus(QUERY_LOGICAL_EXTENTION_MS) :
      queryEndTime;
    return ret;
  }

  /**
   * Gets the logical query window duration.  This is often different
   * from the query, because data time range is expanded when padding is
   * required.
   *
   * @return duration of the data window to consider.
   * @see #dataWindowStartTime() for details.
   */
  public Duration getDataDurationWindow() {
    // Covers the padded window, so it can be longer than the query range.
    return new Duration(dataWindowStartTime(), dataWindowEndTime());
  }

  /**
   * Gets SCM descriptor.
   *
   * @return SCM descriptor or null if none was specified.
   */
  public ReadOnlyScmDescriptorPlus getScmDescriptor() {
    return scmDescriptor;
  }

  /**
   * Indicates whether a given time falls between the query's time range.
   * Note that the query time range and the data window may be different.
   *
   * @param whenMs time when the precise event occurred in this time
   *               series.
   * @return true if query start time <= whenMs <= end time; otherwise
   * false.
   */
  public boolean isInQueryTimeRange(long whenMs) {
    // Both ends are inclusive, and the check uses the query range, not the padded data window.
    return (whenMs >= queryStartTime.getMillis() &&
        whenMs <= queryEndTime.getMillis());
  }

  /**
   * Returns the query manager or null if none is available.
   *
   * @return query manager or null.
   */
  public ImpalaQueryManager getImpalaQueryManager() {
    return queryManager;
  }

  /**
   * Returns the application manager or null if none is available.
   *
   * @return application manager or null.
   */
  public YarnApplicationManager getYarnApplicationManager() {
    return applicationManager;
  }

  /**
   * Sets the metrics used to select data points.
   *
   * @param explicitUserRequestedMetrics explicit user requested metrics.
   */
  public void setSelectMetrics(Metric.TsquerySchemaMetrics explicitUserRequestedMetrics) {
    Preconditions.checkNotNull(explicitUserRequestedMetrics);
    // Each call replaces the earlier select metrics rather than adding to them.
    selectMetrics.clear();
    selectMetrics.addAll(explicitUserRequestedMetrics.metrics);

    // This flag only ever goes from true to false. Once one metric set needs more than the last
    // value, a later call can never set it back to true.
    if (!explicitUserRequestedMetrics.onlyNeedLastValue()) {
      onlyNeedLastValue = false;
    }
  }

  /**
   * Gets the user metrics (i.e. metrics requested by user to fetch).
   *
   * Note: this does not include metrics that are used for filtering and
   * other internal operations.
   *
   * @return user metrics.
   */
  public Set<MetricInfo> getUserMetrics() {
    return Collections.unmodifiableSet(selectMetrics);
  }

  /**
   * Gets the metric expressions requested by the user that we should be
   * attempting to satisfy. If the user specified a root list of metric
   * expressions, that will be returned. If not, expressions are generated
   * from the select metrics.
   *
   * @return the user's metric expressions to satisfy.
   */
  public List<RootMetricExpression> getUserMetricExpressions() {
    ImmutableList.Builder<RootMetricExpression> b = ImmutableList.builder();
    // This reads the current query, which may be an override. Metrics are wrapped only when the
    // query has no root expressions.
    if (getQueryRootMetricExpressions().isEmpty()) {
      b.addAll(generateMetricExpression(selectMetrics));
    } else {
      // Root expressions take precedence, and the select metrics are ignored whenever any root
      // expression is present.
      b.addAll(query.getSpec().getRootMetrics());
    }
    return b.build();
  }

  /** Wraps each metric in a root metric expression of a single metric atom. */
  private List<RootMetricExpression> generateMetricExpression(Set<MetricInfo> metrics) {
    Preconditions.checkNotNull(metrics);
    ImmutableList.Builder<RootMetricExpression> b = ImmutableList.builder();
    for (MetricInfo userMetric : metrics) {
      Metric metric = new MetricAtom(userMetric);
      // Each generated expression holds a single atom and passes null as its second argument.
      b.add(new RootMetricExpression(metric, null));
    }
    return b.build();
  }

  /**
   * Gets the all metrics that were requested by client as well as ones
   * that were requested for internal reasons (for implementing filters for
   * example).
   *
   * @return all metrics provided thus far.
   */
  public Set<MetricInfo> getAllMetrics() {
    // This returns a union copy, so metrics set after this call are not reflected in the returned
    // set.
    Set<MetricInfo> ret = Sets.newHashSet(selectMetrics);
    ret.addAll(filterMetrics);

    return Collections.unmodifiableSet(ret);
  }

  /**
   * Sets the metrics that are used to filter out metric data that
   * is returned but shouldn't be (because it wasn't metrics used for
   * selection).
   *
   * @param filterMetrics filter metrics.
   */
  public void setFilterMetrics(Metric.TsquerySchemaMetrics filterMetrics) {
    Preconditions.checkNotNull(filterMetrics);
    // Each call replaces the earlier filter metrics rather than adding to them.
    this.filterMetrics.clear();
    this.filterMetrics.addAll(filterMetrics.metrics);

    // Same one-way rule as for the select metrics. Either set can clear the flag for the whole
    // query.
    if (!filterMetrics.onlyNeedLastValue()) {
      onlyNeedLastValue = false;
    }
  }

  /**
   * Gets the metrics to include when deciding to filter a work stream.
   *
   * @return metrics to include.
   */
  public Set<MetricInfo> getFilterMetrics() {
    return Collections.unmodifiableSet(filterMetrics);
  }

  /**
   * Returns true if there is something to return in response to this query.
   * False otherwise.
   *
   * This method will be false if the user didn't request anything
   * (i.e. no expressions or metrics in the old format). This does not
   * includes filtering.
   */
  public boolean doesHaveMetricsToReturn() {
    // False only when both the root expressions and the select metrics are empty. Filter metrics
    // do not count toward this.
    return !(getQueryRootMetricExpressions().isEmpty() && selectMetrics.isEmpty());
  }

  /**
   * Returns true if the query contains one or more query expressions that
   * require padding, otherwise returns false.
   *
   * @return true if one or more root metric expressions require padding.
   */
  public boolean hasMetricExpressionThatRequirePadding() {
    for (RootMetricExpression root : getQueryRootMetricExpressions()) {
      // The depth limit caps how far the padding check recurses into nested expressions.
      if (root.getMetric().calculateRequiresPadding(MAX_QUERY_RECURSION_DEPTH)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the filter that dictates what is included. Null until it has
   * been set.
   *
   * @return root filter.
   */
  public StreamFilterNode getRootStreamFilter() {
    // Null until setRootStreamFilter is called.
    return rootStreamFilter;
  }

  /**
   * Sets the filter.
   *
   * @param rootStreamFilter filter.
   */
  public void setRootStreamFilter(StreamFilterNode rootStreamFilter) {
    Preconditions.checkNotNull(rootStreamFilter);
    // Null is rejected, so once set the filter can be replaced but never cleared.
    this.rootStreamFilter = rootStreamFilter;
  }

  /**
   * Gets requested rollup (reflecting the TSQuery alignment options).
   * This rollup refers to the desired output rollup, which
   * may match the internal rollup used to answer the query.
   *
   * @return requested rollup.
   */
  public LDBTimeSeriesRollup getRequestedRollup() {
    return requestOptions.getDesiredRollup();
  }

  /**
   * Returns whether or not the desired rollup must be used.
   *
   * @return true if the desired rollup must be used; otherwise false.
   */
  public boolean getMustUseRequestedRollup() {
    return requestOptions.getMustUseDesiredRollup();
  }

  /**
   * Max number of data points to return in the result set.
   *
   * @return max number of data points.
   */
  public int getMaxPoints() {
    return requestOptions.getMaxNumberOfPoints();
  }

  /**
   * Returns stream capacity.
   *
   * @return stream capacity.
   */
  public int getStreamCapacity() {
    return streamCapacity;
  }

  /**
   * Gets metric store.
   *
   * @return metric store.
   */
  public TimeSeriesStore getMetricStore() {
    return metricStore;
  }

  /**
   * Gets max amount of time to wait for time-series data.
   *
   * @return max amount of time to wait for time-series data.
   */
  public Duration getTimeSeriesReadTimeout() {
    // A shared value from configuration, the same for every query.
    return TIME_SERIES_QUERY_READ_TIMEOUT;
  }

  /**
   * Returns whether or not integral compatibility mode is enabled.
   *
   * @return integral compatibility mode enabled setting.
   */
  public boolean getIntegralCompatibilityModeEnabled() {
    return INTEGRAL_COMPATIBILITY_MODE_ENABLED;
  }

  /**
   * Gets rollup used to answer the query (for the current stream).
   *
   * @return rollup used internally. May be different than requested rollup.
   */
  public LDBTimeSeriesRollup getRollupUsed() {
    // Null until setRollupUsed has been called.
    return rollupUsed;
  }

  /**
   * Sets rollup used internally. This is set whenever the underlying
   * implementation is reading from an internal table.
   *
   * @param rollupUsed rollup used internally.
   *
   * @see #getRollupUsed()
   */
  public void setRollupUsed(LDBTimeSeriesRollup rollupUsed) {
    // Null is rejected, so this stays null only until the first rollup is recorded.
    Preconditions.checkNotNull(rollupUsed);
    this.rollupUsed = rollupUsed;
  }

  /**
   * Gets subject store.
   *
   * @return subject store.
   */
  public LDBSubjectRecordStore getSubjectStore() {
    return subjectStore;
  }

  /**
   * True if filtered out streams should be returned; otherwise false.
   *
   * @return whether or not we should return information about streams that
   *         would otherwise be filtered out.
   */
  public boolean returnFilteredOutStreams() {
    return requestOptions.returnFilteredOutStreams();
  }

  /**
   * True if the compute time series should be returned; otherwise false.
   *
   * @return whether or not we should return the implied streams (i.e. time
   * series that are created by the series post-processing -- for example
   * a running average).
   */
  public boolean returnImpliedStreams() {
    return requestOptions.returnImpliedStreams();
  }

  /**
   * Returns the query counters.
   *
   * @return query counters.
   */
  public TimeSeriesQueryCounters getQueryCounters() {
    return queryCounters;
  }

  /** Adds warnings.
   *
   * @param input Input warnings.
   */
  public void addWarnings(List<TimeSeriesWarning> input) {
    // Warnings accumulate across calls and are never cleared here. A null list throws.
    warnings.addAll(input);
  }

  /**
   * Returns warnings.
   *
   * @return warnings.
   */
  public List<TimeSeriesWarning> getWarnings() {
    // This returns the live list, so changes made by callers are seen by this context.
    return warnings;
  }

  /**
   * Gets time series helper.
   *
   * @return time series helper.
   */
  public TimeSeriesHelper getTimeSeriesHelper() {
    return helper;
  }

  /**
   * Returns true if we only need the last value query.
   *
   * @return true if query only needs last value (i.e. doesn't need points
   * in time range); otherwise false.
   */
  public boolean onlyNeedLastValue() {
    return onlyNeedLastValue;
  }

  /**
   * Returns the user.
   *
   * @return user
   */
  public String getUser() {
    return user;
  }

  /**
   * Returns true if user is admin; otherwise false.
   * @return true if user is admin; otherwise false.
   */
  public boolean isAdminUser() {
    return isAdmin;
  }

  /**
   * Sets an override query. Generally, this query is derived from the original
   * query in some way or another.
   *
   * @param query override query.
   */
  public void setQueryOverride(TimeSeriesQuery query) {
    // The original query is kept apart, and only the working query is replaced.
    Preconditions.checkNotNull(query);
    this.query = query;
  }

  /**
   * Returns the set of days of the week to keep. If it's empty, then the
   * filter should be ignored.
   * @return the set of days of the week to keep.
   */
  public Set<Integer> getDaysOfWeek() {
    // This returns the live set, so callers can change the days this context keeps.
    return daysOfWeek;
  }

  /**
   * Gets the start hour to output data points.
   *
   * @return start hour.
   */
  public int getStartHour() {
    return startHour;
  }

  /**
   * Gets the end hour to output data points.
   *
   * @return end hour.
   */
  public int getEndHour() {
    return endHour;
  }

}
