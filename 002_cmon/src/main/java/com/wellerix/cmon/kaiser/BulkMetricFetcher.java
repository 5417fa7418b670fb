package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesTable;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given a set of HealthTestSubject objects, fetches the metric data required to
 * compute the health tests specified for each. Does NOT compute the health tests
 * themselves. The metric data is then available through getMetricsForTSID(...).
 */
public class BulkMetricFetcher {

  private static final Logger LOG =
      LoggerFactory.getLogger(BulkMetricFetcher.class);

  // For some errors, its useful to throttle the log messages.
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(BulkMetricFetcher.LOG,
                           Duration.standardMinutes(30));

  // Raw data, no timeout and no per-stream point limit.
  private static final TimeSeriesDataStore.ReadOptions READ_OPTIONS =
      new TimeSeriesDataStore.ReadOptions(
          LDBTimeSeriesTable.NO_TIMEOUT,
          TimeSeriesDataStore.ReadOptions.NO_POINTS_PER_STREAM_LIMIT,
          LDBTimeSeriesRollup.RAW,
          true, /* detect counter resets */
          false, /* build step index */
          TimeSeriesDataStore.TsDataType.REGULAR);

  // store the data in a map, keyed by query start time to metric ID instance to
  // the metrics of interest. Certain threads will be reading this data (other
  // phases of the pipeline) while the bulk metric retrieval phase pipeline will
  // be writing to it. Since different entries of the map are changed
  // concurrently, access must be synchronized through metricDataLock.
  private final Map<Instant, // query start
                    Map<TimeSeriesMetadataStore.TimeSeriesEntity,
                    Map<MetricEnum,Collection<TimeSeriesDataStore.DataPoint>>>>
      metricData;
  private final ReadWriteLock metricDataLock; // locks "metricData"

  private final Instant testTime;
  private final TimeSeriesStore tstore;
  private final SubjectStatusAccessor subjectStatusAccessor;

  /**
   * A functional interface for retrieving the subject status.
   */
  public interface SubjectStatusAccessor {
    AbstractSubjectStatus getSubjectStatus(HealthTestSubject subject);
  }

  /**
   * Constructor.
   * @param testTime the time at which "now" is for the current process
   * iteration
   * @param tstore the time series store to fetch data from
   * @param subjectStatusAccessor provides access to SubjectStatus objects
   */
  public BulkMetricFetcher(Instant testTime,
                           TimeSeriesStore tstore,
                           SubjectStatusAccessor subjectStatusAccessor) {
    Preconditions.checkNotNull(testTime);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(subjectStatusAccessor);

    this.testTime = testTime;
    this.tstore = tstore;
    this.subjectStatusAccessor = subjectStatusAccessor;
    // Plain HashMaps are used here. Every access goes through metricDataLock, so the maps
    // themselves need no synchronization.
    this.metricData = Maps.newHashMap();
    this.metricDataLock = new ReentrantReadWriteLock();
  }

  /**
   * Returns various metrics related to the fetching of data for a set of
   * subjects. Useful for performance tuning.
   */
  static public class DataFetchReport {
    // the subject population and query construction phase
    public long populationTime = 0; // milliseconds
    public long flatteningTime = 0; // milliseconds

    // identifying the TSIDs to pass to read queries
    // (This is done prior to calling fetch data...so this value will typically
    // be zero. But it should be non-zero if that is not the case.)
    public long idLookupTime = 0; // milliseconds

    // elapsed wallclock time that data is being fetched. If a query thread pool
    // is passed into fetchMetricDataForSubjects(...), then this value will be
    // less than totalParallelQueryTime. If no pool is passed in, it will be
    // approximately equal to totalParallelQueryTime.
    public long wallclockQueryTime = 0; // milliseconds
    // the time that would be required for all data to be fetched if every query
    // were executed in sequence
    public long totalParallelQueryTime = 0; // milliseconds

    public long resultProcessingTime = 0; // milliseconds

    // elapsed wallclock time for the entire invocation
    public long totalSubjectTime = 0; // milliseconds

    public long nonBulkQueryCount = 0; // how many queries would have been sent
                                       // if bulk API not used
    public long rawBulkQueryCount = 0; // how many bulk queries before flattening
    public long splitBulkQueryCount = 0; // how many bulk queries (sent to tstore)

    public long subjects = 0; // number of subjects of the analysis

    public long estimatedBytesOfData = 0; // the number of bytes of data that are
                                          // estimated to be read by the
                                          // queries
  }

  /**
   * Extracts the metric data required to analyze the given set of subjects.
   * The metric data can be obtained subsequently by calling
   * getMetricsForTSID(...).
   * @param scmDescriptor The current config descriptor
   * @param subjects a list of subjects.
   * @param executor used to parallelize metric queries. Can be null, in which
   * case the metric queries are executed serially.
   * @return a DataFetchReport, which is used for performance instrumentation
   * and logging
   * @throws InterruptedException
   * @throws ExecutionException
   */
  public DataFetchReport fetchMetricDataForSubjects(
      ReadOnlyConfigDescriptor scmDescriptor,
      List<HealthTestSubject> subjects,
      ExecutorService executor) throws InterruptedException, ExecutionException {
    Preconditions.checkNotNull(scmDescriptor);
    Preconditions.checkNotNull(subjects);

    DataFetchReport report = new DataFetchReport();
    Instant start = new Instant();

    // Group the metrics required by time and then metric ID. It is not possible
    // to bulk together the data fetch for multiple time intervals as all
    // Instants passed to tstore.read(...) must be the same.
    Map<Instant,
        Map<MetricEnum, Set<TimeSeriesMetadataStore.TimeSeriesEntity>>> map =
            Maps.newHashMap();

    for (HealthTestSubject subject : subjects) {
      populateMetricsForSubject(subject, scmDescriptor, map, report);
      // Every subject is counted, including those whose runners contribute no metrics.
      report.subjects++;
    }
    report.populationTime = new Instant().getMillis() - start.getMillis();

    // map now consists of a set of (metric, metric ID) pairs for which data is
    // to be bulk retrieved
    fetchData(map, executor, report);
    report.totalSubjectTime = new Instant().getMillis() - start.getMillis();

    return report;
  }

  /**
   * Extracts the metric data required to analyze the given subject. The metric
   * data can be obtained subsequently by calling getMetricsForTSID(...).
   * @param subject a single subject
   * @param scmConfigDescriptor The current config descriptor used in
   * conjunction with the subject
   * @param executor used to parallelize metric queries. Can be null, in which
   * case the metric queries are executed serially.
   */
  public void fetchMetricDataForSubject(
      HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor,
      ExecutorService executor) throws InterruptedException, ExecutionException {
    Preconditions.checkNotNull(scmConfigDescriptor);
    Preconditions.checkNotNull(subject);

    // Group the metrics required by time and then metric ID. It is not possible
    // to bulk together the data fetch for multiple time intervals as all
    // Instants passed to tstore.read(...) must be the same.
    Map<Instant, Map<MetricEnum, Set<TimeSeriesMetadataStore.TimeSeriesEntity>>>
        map = Maps.newHashMap();

    // A null report is passed on to the helpers, and each of them skips its instrumentation when
    // report is null.
    populateMetricsForSubject(subject, scmConfigDescriptor, map, null);

    // map now consists of a set of (metric, metric ID) pairs for which data is
    // to be bulk retrieved
    fetchData(map, executor, null);
  }

  /**
   * Stores all the information required to encode a query against TS store.
   */
  private static class MetricQuery {
    // the time range from which metric data is fetched...often this will be the
    // same across time, except when the program is first starting and full
    // history data is required for some metrics, as opposed to just the most
    // recent data
    public final Instant start;
    public final Instant end;

    public final Set<MetricEnum> metrics; // the IDs of the metrics to be read
    public final Set<TimeSeriesMetadataStore.TimeSeriesEntity> ids;

    public MetricQuery(
        Instant start,
        Instant end,
        Set<MetricEnum> metrics,
        Set<TimeSeriesMetadataStore.TimeSeriesEntity> ids) {
      // Start is inclusive fixed point and end is offset, like tstore API.
      Preconditions.checkNotNull(start);
      // end is dereferenced here before its own null check below, so a null end fails with a
      // NullPointerException rather than a precondition error. The range must be non-empty, with
      // end strictly after start.
      Preconditions.checkState(end.isAfter(start));
      Preconditions.checkNotNull(end);
      Preconditions.checkNotNull(metrics);
      // Empty metric or TSID sets are rejected. flatten never builds one, because
      // populateMetricsForSubject skips empty TSID sets and only adds metrics alongside TSIDs.
      Preconditions.checkState(!metrics.isEmpty());
      Preconditions.checkNotNull(ids);
      Preconditions.checkState(!ids.isEmpty());
      this.start = start;
      this.end = end;
      this.metrics = metrics;
      this.ids = ids;
    }
  }

  /**
   * Fetches the data described by the given map and stores it in metricData.
   * @param map a map keyed first by query start time, then by metric ID, with
   * the set of time series IDs as values.
   */
  private void fetchData(
      Map<Instant, Map<MetricEnum, Set<TimeSeriesMetadataStore.TimeSeriesEntity>>> map,
      ExecutorService executor,
      DataFetchReport report) throws InterruptedException, ExecutionException {
    Preconditions.checkNotNull(map);
    Instant start = new Instant();

    // break apart all the (Instant, set<TSID>, set<Metric>) triples into the
    // raw queries to send to tstore.
    List<MetricQuery> queries = Lists.newArrayList();
    for (Map.Entry<Instant, Map<MetricEnum, Set<TimeSeriesMetadataStore.TimeSeriesEntity>>> e :
        map.entrySet()) {
      // Each start time is flattened on its own, because a single tstore read takes one start and
      // one end.
      queries.addAll(flatten(e.getKey(), e.getValue(), report));
    }

    if (null != report) {
      report.splitBulkQueryCount = queries.size();
      report.flatteningTime = new Instant().getMillis() - start.getMillis();
    }

    start = new Instant();

    // At this point, "queries" contains a simple list of query objects that can
    // be executed against the tstore. The invariant is that all queries can be
    // executed in-parallel, though doing so is entirely at the discretion of
    // the caller of this method.

    // Issue queries against tstore.
    // (This operation is a no-op if queries is empty.)
    List<QueryResult> results = issueQueries(queries, executor);

    for (QueryResult result : results) {
      // issueQuery as shown always returns a non-null result. A null is skipped instead of being
      // processed.
      if (null == result) {
        continue;
      }
      if (null != result.data) {
        // process the query results...i.e. sort them into buckets and store
        // the results to the "metricData" data structure
        try {
          // The write lock is taken separately for each result, so readers can interleave between
          // results and may see data for only some of the queries.
          this.metricDataLock.writeLock().lock();
          // Query threads never touch metricData. Only this calling thread writes it, under the
          // lock, once each future has completed.
          this.processQueryResults(result.queryStartTime, result.data, report);
        } finally {
          this.metricDataLock.writeLock().unlock();
        }
      }
      // Query time and estimated bytes are counted even when a result carries no data.
      if (null != report) {
        report.totalParallelQueryTime += result.queryTime;
        report.estimatedBytesOfData += result.estimatedBytesOfData;
      }
    }

    // write the query time
    if (null != report) {
      report.wallclockQueryTime = new Instant().getMillis() - start.getMillis();
    }

    // metricData now contains a mapping of [query start time] -> [time series id]
    // -> [metric id] -> [collection of datapoints]. All data needed to compute
    // the health tests (though perhaps more data than is required)
  }

  /**
   * Converts map into a list of queries for tstore. Metrics that require the
   * same set of TSIDs are combined into a single query.
   * @param requiredMetricsByMetric key is the ID of the metric, value is the set
   * of IDs of the metric instances required.
   */
  private List<MetricQuery> flatten(
      Instant queryStartTime,
      Map<MetricEnum, Set<TimeSeriesMetadataStore.TimeSeriesEntity>> requiredMetricsByMetric,
      DataFetchReport report) {
    Preconditions.checkNotNull(queryStartTime);
    Preconditions.checkNotNull(requiredMetricsByMetric);

    // We can use a single query for any metrics that share identical TSID
    // vectors. Use a map of those vectors->list of metrics belonging to that
    // vector to uniquify the raw metrics map into the query list

    // key is a set of TSIDs, value is a set of metrics reported by those TSIDs
    Map<Set<TimeSeriesMetadataStore.TimeSeriesEntity>, Set<MetricEnum>> flattened =
        Maps.newHashMap();

    for (Map.Entry<MetricEnum, Set<TimeSeriesMetadataStore.TimeSeriesEntity>> e :
        requiredMetricsByMetric.entrySet()) {
      MetricEnum metric = e.getKey();
      Set<TimeSeriesMetadataStore.TimeSeriesEntity> ids = e.getValue();

      Set<MetricEnum> metrics = null;
      // All- pairs to intersect the TSID vectors. Determine if
      // we already have a metric for the current vector, and if so, add it to
      // the metric list for that vector
      for (Set<TimeSeriesMetadataStore.TimeSeriesEntity> existingIDs :
          flattened.keySet()) {
        // Two TSID sets match only when they hold the same members: equal size plus an empty
        // one-way difference proves it. The size test runs first so the costlier set difference is
        // skipped for most pairs. A metric whose TSID set matches an earlier one joins that query
        // instead of starting a new one.
        if (existingIDs.size() == ids.size() // short circuit anti-condition
            && Sets.difference(ids, existingIDs).isEmpty()) {
            metrics = flattened.get(existingIDs);
            break;
        }
      }
      // This TSID set has not been seen before in any of the metric queries
      if (metrics == null) {
        metrics = Sets.newHashSet();
        // The first metric seen with a given TSID set donates its own set object as the key. The
        // set is not mutated after this point in fetchData, so its hash stays stable while it is a
        // key.
        flattened.put(ids, metrics);
      }
      // the TSID set is known, but add this metric to it
      metrics.add(metric);
    }

    List<MetricQuery> queries = Lists.newArrayList();
    for (Map.Entry<Set<TimeSeriesMetadataStore.TimeSeriesEntity>, Set<MetricEnum>> e :
        flattened.entrySet()) {
      Set<TimeSeriesMetadataStore.TimeSeriesEntity> ids = e.getKey();
      Set<MetricEnum> metrics = e.getValue();

      if (null != report) {
        report.rawBulkQueryCount++;
      }

      // Every query ends at testTime, so queries differ only in their start time, their metrics
      // and their TSIDs.
      queries.add(new MetricQuery(queryStartTime,
                                  this.testTime, // end time of query is "now"
                                  metrics,
                                  ids));
    }

    return queries;
  }

  // the results (and other details) of the query
  private class QueryResult {
    public Map<TimeSeriesMetadataStore.TimeSeriesEntity,
               TimeSeriesDataStore.ReadResult<MetricEnum>> data = null;

    public Instant queryStartTime = null;
    public long queryTime = 0; // total time spent fetching data from tstore
    public long estimatedBytesOfData = 0; // estimated bytes of data returned by the query
                                          // This assumes all the data is on disk at the time
                                          // of the query.
  }

  /**
   * Executes "queries" against tstore, returning the results in the order that
   * they appear in the queries collection.
   * TODO: Refactor out the Callable objects to allow unit testing
   * @param queries the queries to execute against the tstore object. Queries
   * can be executed in any order.
   * @param executor the executorService used to parallelize the reads. Can be
   * null. If so, queries are executed sequentially, in the order they appear
   * in queries.
   * @return list of responses from the queries. Will be parallel to "queries".
   * That is, queryResults.get(i) is the result of executing queries.get(i).
   * @throws InterruptedException thrown if this thread is interrupted.
   * @throws ExecutionException
   */
  private List<QueryResult> issueQueries(List<MetricQuery> queries,
                                         ExecutorService executor) throws
          InterruptedException, ExecutionException {

    List<QueryResult> results = Lists.newArrayList();

    if (null == executor) { // execute queries serially
      for (MetricQuery query : queries) {
        // With no executor, each read runs on the calling thread, one after another.
        results.add(issueQuery(this, query));
      }
      return results;
    }

    // used by the callable objects below
    final BulkMetricFetcher fetcher = this;

    List<Future<QueryResult>> resultFutures = Lists.newArrayList();

    for (final MetricQuery query : queries) {
      FutureTask<QueryResult> future = new FutureTask<QueryResult>(
        new Callable<QueryResult>() {
          @Override
          public QueryResult call() throws Exception {
            return issueQuery(fetcher, query);
          }
        }
      );
      // Every task is submitted before any result is awaited, so the reads run concurrently. The
      // results are then collected in submission order, keeping them parallel to queries.
      executor.submit(future);
      resultFutures.add(future);
    }

    // get the results of the queries
    for (Future<QueryResult> future : resultFutures) {
      // get() blocks until its own task finishes. A failure in a read is rethrown here as an
      // ExecutionException, and the remaining futures are not collected.
      results.add(future.get());
    }

    return results;
  }

  /**
   * Executes query against tstore. Does not modify this object in order to
   * ensure threadsafe reading.
   * @param query query to be issued against the tstore.
   * @return the result of the query.
   */
  private static QueryResult issueQuery(BulkMetricFetcher fetcher,
                                        MetricQuery query) {
    Preconditions.checkNotNull(fetcher);
    Preconditions.checkNotNull(query);

    // QueryResult is an inner class, so it needs an enclosing instance. issueQuery is static,
    // which is why the fetcher is passed in explicitly.
    QueryResult result = fetcher.new QueryResult();
    result.queryStartTime = query.start;

    List<TimeSeriesMetadataStore.TimeSeriesEntity> ids = Lists.newArrayList();
    // The TSID set is copied into a list because tstore.read takes a list of ids.
    for (TimeSeriesMetadataStore.TimeSeriesEntity id : query.ids) {
      ids.add(id);
    }
    Instant start = new Instant();
    // The read(...) call is blocking and executes in the calling thread. Thus
    // its latency is measured by the time of this calling thread.
    result.data = fetcher.tstore.read(ids,
                                      query.start,
                                      query.end,
                                      query.metrics,
                                      READ_OPTIONS).getReadResults();
    // sum of the query times
    result.queryTime += new Instant().getMillis() - start.getMillis();

    // TODO: there must be an object from which this value can be obtained.
    long dataPointSizeInBytes = 16; // Long + Double
    // assume one data point per minute
    long expectedNumberOfDataPoints = (query.end.getMillis() - query.start.getMillis())/60000;

    result.estimatedBytesOfData += dataPointSizeInBytes *
                                   expectedNumberOfDataPoints *
                                   query.metrics.size() *
                                   ids.size();

    return result;
  }

  /**
   * Stores tsData (the result of a query to tstore) in metricData. Assumes
   * write lock is held on metricDataLock.
   * @param queryStartTime the time at which the query began, which is the first
   * key of metricData
   * @param tsData The result of the query
   * @param report object used for performance instrumentation and logging
   */
  private void processQueryResults(Instant queryStartTime,
      Map<TimeSeriesMetadataStore.TimeSeriesEntity,
          TimeSeriesDataStore.ReadResult<MetricEnum>> tsData, DataFetchReport report) {
    Preconditions.checkNotNull(queryStartTime);
    Preconditions.checkNotNull(tsData);

    Instant start = new Instant();
    // get the metricData data structure ready to store the query results into
    Map<TimeSeriesMetadataStore.TimeSeriesEntity,
        Map<MetricEnum,Collection<TimeSeriesDataStore.DataPoint>>> subjectData =
            metricData.get(queryStartTime);
    // Results for the same start time from several queries accumulate under one shared entry.
    if (null == subjectData) {
      subjectData = Maps.newHashMap();
      metricData.put(queryStartTime, subjectData);
    }

    for (Map.Entry<TimeSeriesMetadataStore.TimeSeriesEntity,
        TimeSeriesDataStore.ReadResult<MetricEnum>> e : tsData.entrySet()) {
      TimeSeriesMetadataStore.TimeSeriesEntity id = e.getKey();

      // the metrics for the given TSID
      Map<MetricEnum,Collection<TimeSeriesDataStore.DataPoint>> metrics = subjectData.get(id);
      // The same TSID can come back from several queries that cover different metrics. Their
      // metrics are merged into this one map.
      if (null == metrics) {
        metrics = Maps.newHashMap();
        subjectData.put(id, metrics);
      }

      // map metric to datapoints
      Map<MetricEnum,List<TimeSeriesDataStore.DataPoint>> data = e.getValue().getResults();
      for (Map.Entry<MetricEnum,List<TimeSeriesDataStore.DataPoint>> metricEntry :
          data.entrySet()) {
        MetricEnum metric = metricEntry.getKey();
        Collection<TimeSeriesDataStore.DataPoint> datapoints = metricEntry.getValue();

        // Assert that the metrics are unique: no duplicate TSID->metric pairs
        Preconditions.checkState(metrics.get(metric) == null);

        metrics.put(metric, datapoints);
      }
    }
    if (null != report) {
      report.resultProcessingTime += new Instant().getMillis() - start.getMillis();
    }
  }

  /**
   * Adds tstore keys of the metric data required for the given subject to map.
   * Modifies map in place.
   * @param subject a subject whose required metric data is added to map
   * @param scmConfigDescriptor the current SCM config, used in conjunction with
   * retrieving the appropriate TSIDs for the given subject
   * @param map the map to put the timestamps and metrics in
   * @param report object used for performance instrumentation and logging
   */
  private void populateMetricsForSubject(HealthTestSubject subject,
                                         ReadOnlyConfigDescriptor scmConfigDescriptor,
                                         Map<Instant, Map<MetricEnum,Set<TimeSeriesMetadataStore.TimeSeriesEntity>>> map,
                                         DataFetchReport report) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    Preconditions.checkNotNull(map);

    for (HealthTestDescriptor descriptor :
        AllTestDescriptors.getApplicableDescriptors(subject)) {
      HealthTestRunner runner = HealthTestRunnerFactory.getRunner(descriptor);

      // when the health test for this subject should query the tstore
      Instant start =
          runner.getValidStartInstant(this.testTime, subject, scmConfigDescriptor);

      // A runner with no start time contributes nothing for this subject. The warning is throttled
      // to once per 30 minutes, so this can repeat often without flooding the log.
      if (null == start) {
        THROTTLED_LOG.warn(
            "Runner {} returned a null query start time for subject {}.",
            runner, subject);
        continue;
      }

      Map<MetricEnum, Set<TimeSeriesMetadataStore.TimeSeriesEntity>> metric2ids = map.get(start);
      // The start-time entry is created before any TSIDs are known. If none turn out to be
      // required, the entry stays empty and flatten yields no queries for it.
      if (null == metric2ids) {
        metric2ids = Maps.newHashMap();
        map.put(start, metric2ids);
      }

      for (HealthTestRunner.MetricsType metricsType : HealthTestRunner.MetricsType.values()) {
        ImmutableSet<TimeSeriesMetadataStore.TimeSeriesEntity> requiredIDs;
        requiredIDs =
            runner.getTimeSeriesIDs(subject,
                                    this.subjectStatusAccessor.getSubjectStatus(subject),
                                    scmConfigDescriptor,
                                    metricsType,
                                    this.tstore);
        // A runner may return null or an empty set. Either one means there is nothing to read for
        // this metrics type.
        if (null == requiredIDs || requiredIDs.isEmpty()) {
          // no TSIDs required for the current health test
          continue;
        }

        // The metrics that are required for the current metric type, grouped
        // by metric under the query start time of this runner.
        for (MetricEnum metric : runner.getRequiredMetrics(metricsType, subject)) {
          Set<TimeSeriesMetadataStore.TimeSeriesEntity> ids = metric2ids.get(metric);
          if (null == ids) {
            ids = Sets.newHashSet();
            metric2ids.put(metric, ids);
          }
          ids.addAll(requiredIDs);
          if (null != report) {
            report.nonBulkQueryCount += requiredIDs.size();
          }
        }
      }
    }
  }

  /**
   * Returns the metric data for a given TSID. Caller should NOT modify the
   * state of the object returned.
   * @param id the TSID of the entity whose metric values to retrieve
   * @param start the query start time at which the metric was retrieved.
   * @return a map where key is metric ID, and value is a collection of metric
   * values. If no data was queried for the given TSID, then this method returns
   * null.
   */
  public Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> getMetricsForTSID(
      TimeSeriesMetadataStore.TimeSeriesEntity id, Instant start) {
    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(this.metricData);

    try {
      // The read lock lets lookups run while no result is being stored. The returned map itself is
      // handed out without any lock.
      this.metricDataLock.readLock().lock();

      Map<TimeSeriesMetadataStore.TimeSeriesEntity, Map<MetricEnum,
              Collection<TimeSeriesDataStore.DataPoint>>> subjectData =
          this.metricData.get(start);
      // A start time that was never fetched returns null, just as an unknown TSID does.
      if (null == subjectData) {
        return null;
      }
      return subjectData.get(id);
    } finally {
      this.metricDataLock.readLock().unlock();
    }
  }
}
