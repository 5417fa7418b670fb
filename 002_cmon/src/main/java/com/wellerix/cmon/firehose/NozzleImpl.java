/*
 * Serves the NozzleIPC remote interface by checking each Avro request and handing it to the right
 * component: the health report provider, per-service summary builders, an inner
 * TimeSeriesNozzleImpl, the Impala query and YARN application managers, or the subject record
 * store. The inner time-series nozzle is built in the constructor from the same store and manager
 * references, so both read the same data. Request size limits are static values read once from the
 * CMONConfiguration singleton. Handlers that change the Translator's thread locale restore the
 * earlier one in a finally block, so the next request on that thread starts from it. Several
 * interface methods are not served and throw UnsupportedOperationException.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.firehose.nozzle.AvroContextSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroHBaseSummary;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsSummary;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthSubject;
import com.wellerix.cmon.firehose.nozzle.AvroHeatMapSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRequest;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;
import com.wellerix.cmon.firehose.nozzle.AvroMetricRange;
import com.wellerix.cmon.firehose.nozzle.AvroMetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerRange;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesResponse;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperSummary;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.FindTimeSeriesGroupsRequest;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesRequest;
import com.wellerix.cmon.firehose.nozzle.GetActivitiesResponse;
import com.wellerix.cmon.firehose.nozzle.GetAttemptByIdRequest;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataRequest;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.cmon.firehose.nozzle.GetWorkRequest;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsRequest;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsResponse;
import com.wellerix.cmon.firehose.nozzle.HistogramRequestBinsPolicy;
import com.wellerix.cmon.firehose.nozzle.KillJobRequest;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.Subject;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusRequest;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResponse;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResult;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesGroupsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesHistogramsGenerator;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryRequestHandler;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesRequestOptions;
import com.wellerix.cmon.kaiser.HBaseSummaryBuilder;
import com.wellerix.cmon.kaiser.HdfsSummaryBuilder;
import com.wellerix.cmon.kaiser.HealthReportProvider;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.MapredSummaryBuilder;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.ZooKeeperSummaryBuilder;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;

/**
 * The Impala query manager, YARN application manager and subject record store may be null.
 * Handlers that need one of them throw UnsupportedOperationException when it is missing, and
 * reportState skips it.
 */
public class NozzleImpl implements NozzleIPC {

  /**
   * Shares the server's main and performance loggers, so messages from this class land in the same
   * logs as the server's own.
   */
  private static final Logger LOG = NozzleServer.LOG;
  /**
   * Warnings about rejected client requests go through this wrapper of LOG, which is built with a
   * thirty-minute duration.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private static final Logger PERF_LOG = NozzleServer.PERF_LOG;

  /**
   * These limits are static and are read from the configuration singleton once, when the class
   * initializes, so a configuration change after that does not reach them.
   */
  private static int TIME_SERIES_QUERY_STREAM_LIMIT = CMONConfiguration.getSingleton().getTimeSeriesQueryStreamLimit();
  private static int IMPALA_QUERIES_QUERY_MAXIMUM_LIMIT = CMONConfiguration.getSingleton().getImpalaQueriesQueryMaximumLimit();
  private static int YARN_APPLICATIONS_QUERY_MAXIMUM_LIMIT = CMONConfiguration.getSingleton().getYarnApplicationsQueryMaximumLimit();
  private static int IMPALA_QUERY_DETAILS_BATCH_LIMIT = CMONConfiguration.getSingleton().getImpalaQueriesDetailsBatchLimit();
  private static int YARN_APPLICATIONS_DETAILS_BATCH_LIMIT = CMONConfiguration.getSingleton().getYarnApplicationsDetailsBatchLimit();
  private static int SUBJECT_RECORD_QUERY_LIMIT = CMONConfiguration.getSingleton().getSubjectRecordQueryLimit();
  /**
   * Default age window for subject record reads. Every summary builder gets it, and
   * getSubjectStatus uses it when the request gives no window of its own.
   */
  private static Duration SUBJECT_RECORD_VALIDITY_WINDOW
      = CMONConfiguration.getSingleton().getSubjectRecordValidityWindow();


  private final HealthReportProvider healthProvider;
  private final ImpalaQueryManager impalaQueryManager;
  private final LDBSubjectRecordStore subjectRecordStore;
  private final YarnApplicationManager yarnApplicationManager;
  private final TimeSeriesStore timeSeriesStore;
  private final TimeSeriesNozzleImpl timeSeriesNozzle;
  private final PollingScmProxy scmProxy;
  private final FirehosePipeline.PipelineType pipelineType;

  private final AtomicInteger currentRunningTsQueries = new AtomicInteger();

  /**
   * maxGetTs2Duration caps the time span a getTimeSeries2 request may cover. slowGetTs2Latency is
   * the latency above which getTimeSeries2, queryTimeSeriesHelper and queryMultiTimeSeries write a
   * debug line to PERF_LOG.
   */
  private final Duration maxGetTs2Duration;
  private final Duration slowGetTs2Latency;

  /**
   * Takes the two durations directly, while the public constructor reads them from configuration.
   */
  protected NozzleImpl(TimeSeriesStore timeSeriesStore,
      FirehosePipeline.PipelineType pipelineType,
      HealthReportProvider healthProvider, ImpalaQueryManager impalaQueryManager,
      YarnApplicationManager yarnApplicationManager,
      LDBSubjectRecordStore subjectRecordStore, PollingScmProxy scmProxy,
      Duration maxGetTs2Duration, Duration slowGetTs2Latency) {

    this.maxGetTs2Duration = maxGetTs2Duration;
    this.slowGetTs2Latency = slowGetTs2Latency;

    this.scmProxy = scmProxy;
    this.healthProvider = healthProvider;
    this.impalaQueryManager = impalaQueryManager;
    this.yarnApplicationManager = yarnApplicationManager;
    this.subjectRecordStore = subjectRecordStore;
    this.timeSeriesStore = timeSeriesStore;
    this.pipelineType = pipelineType;

    // This runs after the field assignments above, so the inner nozzle gets the real store and
    // manager references. Moving it earlier would hand it nulls.
    this.timeSeriesNozzle = new TimeSeriesNozzleImpl(this.timeSeriesStore,
        this.subjectRecordStore,
        this.pipelineType,
        this.impalaQueryManager,
        this.yarnApplicationManager);
  }

  /**
   * Delegates to the protected constructor and fills the span cap and the slow-request threshold
   * from the configuration singleton.
   */
  public NozzleImpl(TimeSeriesStore timeSeriesStore,
      FirehosePipeline.PipelineType pipelineType,
      HealthReportProvider healthProvider,
      ImpalaQueryManager impalaQueryManager,
      YarnApplicationManager yarnApplicationManager,
      LDBSubjectRecordStore subjectRecordStore,
      PollingScmProxy scmProxy) {

    this(timeSeriesStore,
        pipelineType,
        healthProvider,
        impalaQueryManager,
        yarnApplicationManager,
        subjectRecordStore,
        scmProxy,
        CMONConfiguration.getSingleton().getNozzleMaxTimeSeries2LookupDuration(),
        CMONConfiguration.getSingleton().getNozzleSlowGetTimeSeries2RequestThreshold());
  }

  /**
   * Writes stats only for the managers that are present, and brackets each block with "<br>" lines
   * so it renders in an HTML status page.
   */
  public void reportState(PrintWriter writer) {
    if (impalaQueryManager != null) {
      writer.println("<br>");
      writer.println("Impala Query Manager stats");
      impalaQueryManager.reportState(writer);
      writer.println("<br>");
    }
    if (yarnApplicationManager != null) {
      writer.println("<br>");
      writer.println("Yarn Application Manager stats");
      yarnApplicationManager.reportState(writer);
      writer.println("<br>");
    }
  }

  @Override
  public AvroMRUsageSummarization getMRUsageSummary(AvroMRUsageRequest request, boolean debug) {
    return null;
  }

  /**
   * Sets the requested locale and current-mode flag on the Translator, then asks the provider for
   * one subject's report at the request's timestamp.
   */
  @Override
  public AvroHealthReport getAvroHealthReport(AvroHealthReportRequest request) {
    // Translate descriptions, etc. using the requested locale and re-set our
    // thread's locale after we're done.
    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setLocale(request.getLocale());

      // The current mode may be left null by the Avro decoder; default it.
      Boolean currentMode = request.getCurrentMode();
      // Both the translator and the provider get TRUE when the flag is null.
      currentMode = null == currentMode ? Boolean.TRUE : currentMode;
      Translator.setCurrentMode(currentMode);

      // The subject is rebuilt from the request's subject-type string, context and config keys,
      // and the parsed subject version. The epoch-millis timestamp becomes a Joda Instant.
      return healthProvider.getHealthReport(
          new HealthTestSubject(
              SubjectType.fromString(request.getSubjectType()),
              request.getContextKey(),
              request.getConfigKey(),
              Release.parse(request.getSubjectVersion())),
          new Instant(request.getTimestampMillis()),
              currentMode);
    } finally {
      // The locale is restored to what the thread had before, but the current mode is reset to
      // TRUE whatever it was. A later request on this thread therefore starts in current mode.
      Translator.setThreadLocale(oldLocale);
      Translator.setCurrentMode(Boolean.TRUE);
    }
  }

  /**
   * Converts each Avro subject to a HealthTestSubject, keeping request order. A null current-mode
   * flag counts as true. Unlike getAvroHealthReport, the locale is passed to the provider as an
   * argument and no thread state is changed.
   */
  @Override
  public AvroHealthReports getAvroHealthReports(AvroHealthReportsRequest request) throws AvroRemoteException {
    List<HealthTestSubject> subjects = Lists.newArrayList();
    for (AvroHealthSubject avroSubject : request.getSubjects()) {
      subjects.add(new HealthTestSubject(
          SubjectType.fromString(avroSubject.getSubjectType()),
          avroSubject.getContextKey(),
          avroSubject.getConfigKey(),
          Release.parse(avroSubject.getSubjectVersion()))
      );
    }

    boolean currentMode = true;
    if (request.getCurrentMode() != null) {
      currentMode = request.getCurrentMode();
    }

    return healthProvider.getHealthReports(subjects,
        new Instant(request.getTimestampMillis()),
        request.getLocale(), currentMode);
  }

  /**
   * Builds a fresh HdfsSummaryBuilder per call from the time-series store and the subject records
   * inside the default validity window, then summarizes the given NameNodes at the timestamp.
   */
  @Override
  public AvroHdfsSummary getHdfsSummary(String serviceName, List<String> nameNodeNames,
      long serviceVersion, long timestampMillis) throws AvroRemoteException {

    HdfsSummaryBuilder builder = new HdfsSummaryBuilder(timeSeriesStore, subjectRecordStore,
        SUBJECT_RECORD_VALIDITY_WINDOW);

    return builder.createSummary(serviceName, nameNodeNames,
        new Instant(timestampMillis));
  }

  @Override
  public AvroHBaseSummary getHBaseSummary(String serviceName, List<String> masterNames,
      long serviceVersion, long timestampMillis) throws AvroRemoteException {

    // This builder is given only the subject record store and the master names, not the
    // time-series store or the service name.
    HBaseSummaryBuilder builder = new HBaseSummaryBuilder(subjectRecordStore,
        SUBJECT_RECORD_VALIDITY_WINDOW);

    return builder.createSummary(masterNames,
        new Instant(timestampMillis));
  }

  /**
   * Same pattern as the HDFS summary: a new builder per call over both stores, using the default
   * validity window.
   */
  @Override
  public AvroMapredSummary getMapredSummary(String serviceName,
      List<String> jobTrackerNames, long serviceVersion, long timestampMillis)
      throws AvroRemoteException {

    MapredSummaryBuilder builder = new MapredSummaryBuilder(timeSeriesStore,
        subjectRecordStore, SUBJECT_RECORD_VALIDITY_WINDOW);

    return builder.createSummary(serviceName, jobTrackerNames,
        new Instant(timestampMillis));
  }

  /**
   * Same pattern again, for the ZooKeeper servers listed.
   */
  @Override
  public AvroZooKeeperSummary getZooKeeperSummary(String serviceName,
      List<String> zkServerNames, long serviceVersion, long timestampMillis)
      throws AvroRemoteException {

    ZooKeeperSummaryBuilder builder = new ZooKeeperSummaryBuilder(timeSeriesStore,
        subjectRecordStore, SUBJECT_RECORD_VALIDITY_WINDOW);

    return builder.createSummary(serviceName, zkServerNames,
        new Instant(timestampMillis));
  }

  /**
   * Rejects a request whose span is longer than maxGetTs2Duration before doing any lookup, then
   * delegates and times the lookup.
   */
  @Override
  public AvroTimeSeries2Response getTimeSeries2(AvroTimeSeries2Request request) throws AvroRemoteException {
    // Joda builds the span as end minus start. For example, with a 30-day cap, a 31-day request is
    // refused with a message giving both spans. An end before the start gives a negative span,
    // which this check does not reject.
    Duration requestDuration = new Duration(request.getStartTimeMillis(), request.getEndTimeMillis());
    if (requestDuration.isLongerThan(maxGetTs2Duration)) {
      String invalidRequestMessage = String.format(
          "Invalid getTimeSeries2 request for %s (%d ms), maximum duration %s (%d ms).",
          MgmtHumanize.prettyDuration(requestDuration.getStandardSeconds()), requestDuration.getMillis(),
          MgmtHumanize.prettyDuration(maxGetTs2Duration.getStandardSeconds()), maxGetTs2Duration.getMillis());
      LOG.error(invalidRequestMessage);
      // The same message is logged as an error and returned to the caller inside the remote
      // exception.
      throw new AvroRemoteException(invalidRequestMessage);
    }

    Instant startTime = Instant.now();
    AvroTimeSeries2Response response = timeSeriesNozzle.getTimeSeries2(request);
    // Joda treats a null end instant as now, so this is the time elapsed since startTime.
    Duration getTimeSeries2Latency = new Duration(startTime, null);

    // The slow-request comparison and the request formatting happen only when PERF_LOG has debug
    // enabled.
    if (PERF_LOG.isDebugEnabled()) {
      if (getTimeSeries2Latency.isLongerThan(slowGetTs2Latency)) {
        PERF_LOG.debug("Slow getTimeSeries2 request, duration=" +
            getTimeSeries2Latency.getMillis() + " ms, request=" +
            CmonAvroUtil.toString(request));
      }
    }
    return response;

  }

  @Override
  public TimeSeriesGroupsResponse findTimeSeriesGroups(FindTimeSeriesGroupsRequest request)
      throws AvroRemoteException {
    return timeSeriesNozzle.findTimeSeriesGroups(request);
  }

  /**
   * This handler and the ones after it, through killJob, are not served here; each throws
   * UnsupportedOperationException.
   */
  @Override
  public String getSchema() throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public GetActivitiesResponse getActivities(GetActivitiesRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public AvroContextSummarization getActivityById(String activityId, boolean debug) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public AvroContextSummarization getSimilarActivities(String activityId, int limit, boolean debug) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public AvroContextSummarization getAttemptById(GetAttemptByIdRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public AvroTaskTrackerRange getTaskTrackerCountPerRange(List<Filter> filters, String activityName,
      AvroMetricRange xmetric,
      AvroMetricRange ymetric, boolean debug) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public AvroContextSummarization getAttempts(List<Filter> filters, Sort sortBy, List<Integer> metricFilter,
      int startEntry, int limit, boolean debug) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public AvroHeatMapSummarization getHeatMapData(ContextType contextType, List<Filter> filters, Sort sortBy,
      AvroMetricSelector xMetric,
      int numXAxisBuckets, AvroMetricSelector yMetric, int numYAxisBuckets, boolean debug)
          throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public AvroTimeSeriesResponse getTimeSeries(ContextType context, String contextKey, List<Integer> metricId,
      long startTime, long endTime, boolean debug) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Void killJob(KillJobRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  /**
   * Ignores any request locale and forces English for the duration of the query, then restores the
   * thread's earlier locale. The number of series is capped at the configured stream limit.
   */
  @Override
  public TimeSeriesQueryResponse queryTimeSeries(TimeSeriesQueryRequest request)
      throws AvroRemoteException {

    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setThreadLocale(SupportedLocale.ENGLISH);

      return queryTimeSeriesHelper(request, TIME_SERIES_QUERY_STREAM_LIMIT);
    } finally {
      Translator.setThreadLocale(oldLocale);
    }
  }

  /**
   * Queries the whole request as a single slice: one slice in total, index 0.
   */
  private TimeSeriesQueryResponse queryTimeSeriesHelper(
      TimeSeriesQueryRequest request, int limit)
      throws AvroRemoteException {

    return queryTimeSeriesHelper(request, limit, 1, 0);
  }

  /**
   * Packs the limit and the slice choice into TimeSeriesRequestOptions, runs the query through the
   * inner nozzle with the SCM proxy, and times it against the slow threshold.
   */
  private TimeSeriesQueryResponse queryTimeSeriesHelper(
      TimeSeriesQueryRequest request, int limit,
      int totalNumberOfSlices, int sliceToProcess)
      throws AvroRemoteException {

    Instant startTime = Instant.now();
    TimeSeriesRequestOptions requestLimits =
        new TimeSeriesRequestOptions(request, limit,
            totalNumberOfSlices, sliceToProcess);
    TimeSeriesQueryResponse response;
    try {
      // Any exception here, checked or unchecked, and including an AvroRemoteException, is wrapped
      // in a new AvroRemoteException, so every failure reaches the caller as a remote error.
      response = timeSeriesNozzle.queryTimeSeries(request, requestLimits, scmProxy);
    } catch (Exception e) {
      throw new AvroRemoteException(e);
    }

    Duration queryTimeSeriesLatency = new Duration(startTime, null);

    if (PERF_LOG.isDebugEnabled()) {
      if (queryTimeSeriesLatency.isLongerThan(slowGetTs2Latency)) {
        PERF_LOG.debug("Slow queryTimeSeries request, duration=" +
            queryTimeSeriesLatency.getMillis() + " ms, request=" +
            CmonAvroUtil.toString(request));
      }
    }

    return response;
  }

  /**
   * Runs each sub-request in order against one shared series budget. Each sub-request may return
   * at most what is left, and once the budget is used up the remaining sub-requests get empty
   * responses. The response list holds one entry per sub-request, in request order.
   */
  @Override
  public TimeSeriesMultiQueryResponse queryMultiTimeSeries(
      TimeSeriesMultiQueryRequest multiRequest)
      throws AvroRemoteException {

    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setLocale(multiRequest.getLocale());

      Instant startTime = Instant.now();

      TimeSeriesMultiQueryResponse multiResponse = new TimeSeriesMultiQueryResponse();

      // Calculate limits
      int initialLimit = TIME_SERIES_QUERY_STREAM_LIMIT;
    
      // A client limit is used only when it lies between 1 and the stream limit. A null limit
      // silently falls back to the stream limit. A zero, negative or too-large limit is logged and
      // also falls back. For example, with a stream limit of 1000, a request for 5000 is warned
      // about and served with 1000.
      if ((null != multiRequest.getLimit()) &&
          (multiRequest.getLimit() <= TIME_SERIES_QUERY_STREAM_LIMIT) &&
          (multiRequest.getLimit() > 0)) {
        initialLimit = multiRequest.getLimit();
      } else if (null != multiRequest.getLimit()) {
        THROTTLED_LOG.warn("Invalid time series query limit " + multiRequest.getLimit());
      }

      int limit = initialLimit;

      // Presized to the number of sub-requests, since exactly one response is added for each.
      multiResponse.setResponses(
          Lists.<TimeSeriesQueryResponse> newArrayListWithCapacity(multiRequest
              .getRequests().size()));

      for (TimeSeriesQueryRequest request : multiRequest.getRequests()) {
        TimeSeriesQueryResponse response;

        // Worked example: with a budget of 100, a first sub-request returning series lists of 40
        // and 25 leaves 35. The second is queried with a limit of 35, and if it returns 35 the
        // budget reaches 0. Every later sub-request then gets an empty response built with the
        // initial limit.
        if (limit > 0) {
          response = queryTimeSeriesHelper(request, limit);
        } else {
          response = TimeSeriesQueryRequestHandler.getEmptyResponse(request, initialLimit);
        }

        multiResponse.getResponses().add(response);

        // Check how many time series we actually returned.
        for (TimeSeriesSingleQueryResponse singleResponse : response.getResponses()) {
          // The budget is reduced by the series actually returned, not by the limit that was asked
          // for.
          limit -= singleResponse.getTimeSeries().size();
        }
      }

      // This latency covers all sub-queries together, measured from before the first one.
      Duration multiQueryTimeSeriesLatency = new Duration(startTime, null);

      if (PERF_LOG.isDebugEnabled()) {
        if (multiQueryTimeSeriesLatency.isLongerThan(slowGetTs2Latency)) {
          PERF_LOG.debug("Slow queryMultiTimeSeries request, duration=" +
              multiQueryTimeSeriesLatency.getMillis() + " ms, request=" +
              CmonAvroUtil.toString(multiRequest));
        }
      }

      currentRunningTsQueries.decrementAndGet();
      return multiResponse;
    } finally {
      Translator.setThreadLocale(oldLocale);
    }
  }

  /**
   * Routes to the Impala or the YARN executing-work handler. Exactly one kind of service must be
   * named, and its list may hold at most one entry. More than one entry, both kinds, or neither
   * kind leads to a throttled warning and UnsupportedOperationException.
   */
  @Override
  public GetWorkResponse getExecutingWork(GetWorkRequest request) throws AvroRemoteException {
    Preconditions.checkNotNull(request);

    String yarnService = null;
    if (request.getYarnServices() != null) {
      if (request.getYarnServices().size() > 1) {
        THROTTLED_LOG.warn("More than one yarn service in executing work request.");
        throw new UnsupportedOperationException();
      }
      yarnService = request.getYarnServices().get(0);
    }

    String impalaService = null;
    if (request.getImpalaServices() != null) {
      if (request.getImpalaServices().size() > 1) {
        THROTTLED_LOG.warn("More than one impala service in executing work request.");
        throw new UnsupportedOperationException();
      }
      impalaService = request.getImpalaServices().get(0);
    }

    if (yarnService != null && impalaService != null) {
      THROTTLED_LOG.warn("Both an impala service and a yarn service in executing work request.");
      throw new UnsupportedOperationException();
    } else if (impalaService != null) {
      return getExecutingImpalaQueries(request);
    } else if (yarnService != null) {
      return getExecutingYarnApplications(request);
    }

    THROTTLED_LOG.warn("No service specificied in executing work request.");
    throw new UnsupportedOperationException();
  }

  /**
   * Applies the same routing rules as getExecutingWork, but hands off to the completed-work
   * handlers.
   */
  @Override
  public GetWorkResponse getCompletedWork(GetWorkRequest request) throws AvroRemoteException {
    Preconditions.checkNotNull(request);

    String yarnService = null;
    if (request.getYarnServices() != null) {
      if (request.getYarnServices().size() > 1) {
        THROTTLED_LOG.warn("More than one yarn service in completed work request.");
        throw new UnsupportedOperationException();
      }
      yarnService = request.getYarnServices().get(0);
    }

    String impalaService = null;
    if (request.getImpalaServices() != null) {
      if (request.getImpalaServices().size() > 1) {
        THROTTLED_LOG.warn("More than one impala service in completed work request.");
        throw new UnsupportedOperationException();
      }
      impalaService = request.getImpalaServices().get(0);
    }

    if (yarnService != null && impalaService != null) {
      THROTTLED_LOG.warn("Both an impala service and a yarn service in completed work request.");
      throw new UnsupportedOperationException();
    } else if (impalaService != null) {
      return getCompletedImpalaQueries(request);
    } else if (yarnService != null) {
      return getCompletedYarnApplications(request);
    }

    THROTTLED_LOG.warn("No service specificied in completed work request.");
    throw new UnsupportedOperationException();
  }

  /**
   * Needs the Impala manager and a limit no larger than the configured maximum. The query then
   * runs under the request's locale.
   */
  private GetWorkResponse getExecutingImpalaQueries(GetWorkRequest request) throws AvroRemoteException {
    Preconditions.checkNotNull(request);

    if (impalaQueryManager == null) {
      THROTTLED_LOG.warn("Invalid executing queries query: no query manager set.");
      throw new UnsupportedOperationException();
    }

    // Only a limit strictly greater than the maximum is rejected. For example, with a maximum of
    // 1000, a limit of 1000 is accepted and 1001 is not.
    if (request.getLimit() > IMPALA_QUERIES_QUERY_MAXIMUM_LIMIT) {
      THROTTLED_LOG.warn("Invalid executing queries query: requested limit value is too large: requested: {}, limit {}",
          request.getLimit(), IMPALA_QUERIES_QUERY_MAXIMUM_LIMIT);
      throw new UnsupportedOperationException("Requested limit value is too large.");
    }

    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setLocale(request.getLocale());
      return ImpalaQueryUtils.getExecutingImpalaQueries(impalaQueryManager,  request);
    } finally {
      Translator.setThreadLocale(oldLocale);
    }
  }

  /**
   * Same checks and locale handling as the executing-queries handler, but returns completed
   * queries.
   */
  private GetWorkResponse getCompletedImpalaQueries(GetWorkRequest request) throws AvroRemoteException {
    Preconditions.checkNotNull(request);

    if (impalaQueryManager == null) {
      THROTTLED_LOG.warn("Invalid completed queries query: no query manager set.");
      throw new UnsupportedOperationException();
    }

    if (request.getLimit() > IMPALA_QUERIES_QUERY_MAXIMUM_LIMIT) {
      THROTTLED_LOG.warn("Invalid completed queries query: requested limit value is too large: requested: {}, limit {}",
          request.getLimit(), IMPALA_QUERIES_QUERY_MAXIMUM_LIMIT);
      throw new UnsupportedOperationException("Requested limit value is too large.");
    }

    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setLocale(request.getLocale());
      return ImpalaQueryUtils.getCompletedImpalaQueries(impalaQueryManager,  request);
    } finally {
      Translator.setThreadLocale(oldLocale);
    }
  }

  /**
   * Refuses a batch with more query IDs than the configured batch limit; a batch exactly at the
   * limit passes. The thread locale is not changed for this call.
   */
  @Override
  public GetImpalaQueryProfilesResponse getImpalaQueryProfiles(
      GetImpalaQueryProfilesRequest request) throws AvroRemoteException {
    Preconditions.checkNotNull(request);

    if (impalaQueryManager == null) {
      THROTTLED_LOG.warn("Invalid query details request: no query manager set.");
      throw new UnsupportedOperationException();
    }

    if (request.getQueryIds().size() > IMPALA_QUERY_DETAILS_BATCH_LIMIT) {
      THROTTLED_LOG.warn("Invalid query details request: request contains too many query IDs: requested: {}, limit {}",
          request.getQueryIds().size(), IMPALA_QUERY_DETAILS_BATCH_LIMIT);
      throw new UnsupportedOperationException("Too many query IDs requested.");
    }

    return impalaQueryManager.getRuntimeProfilesWithQueries(request);
  }

  /**
   * The request serves only to set the locale. The manager's metadata call takes no arguments.
   */
  @Override
  public GetFilterMetadataResponse getImpalaFilterMetadata(GetFilterMetadataRequest request) throws AvroRemoteException {
    if (impalaQueryManager == null) {
      throw new UnsupportedOperationException();
    }

    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setLocale(request.getLocale());
      return impalaQueryManager.getMetadata();
    } finally {
      Translator.setThreadLocale(oldLocale);
    }

  }

  /**
   * Returns the manager's stored-query info as is, without changing the locale.
   */
  @Override
  public GetStoredWorkInfoResponse getImpalaStoredQueryInfo() {
    if (impalaQueryManager == null) {
      throw new UnsupportedOperationException();
    }

    return impalaQueryManager.getStoredQueryInfo();
  }

  /**
   * Same locale handling as the Impala metadata call, but for the YARN manager.
   */
  @Override
  public GetFilterMetadataResponse getYarnFilterMetadata(GetFilterMetadataRequest request)
      throws AvroRemoteException {
    Preconditions.checkNotNull(request);
    if (yarnApplicationManager == null) {
      throw new UnsupportedOperationException();
    }

    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setLocale(request.getLocale());
      return yarnApplicationManager.getMetadata();
    } finally {
      Translator.setThreadLocale(oldLocale);
    }
  }

  /**
   * Mirrors the Impala executing-queries checks: the YARN manager must exist and the limit may not
   * exceed the YARN maximum. The lookup runs under the request's locale.
   */
  private GetWorkResponse getExecutingYarnApplications(GetWorkRequest request) throws AvroRemoteException {
    Preconditions.checkNotNull(request);

    if (yarnApplicationManager == null) {
      throw new UnsupportedOperationException();
    }

    if (request.getLimit() > YARN_APPLICATIONS_QUERY_MAXIMUM_LIMIT) {
      THROTTLED_LOG.warn("Invalid executing yarn apps request: requested limit value is too large: requested: {}, limit {}",
          request.getLimit(), YARN_APPLICATIONS_QUERY_MAXIMUM_LIMIT);
      throw new UnsupportedOperationException("Requested limit value is too large.");
    }

    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setLocale(request.getLocale());
      return YarnApplicationUtils.getExecutingApplications(yarnApplicationManager, request);
    } finally {
      Translator.setThreadLocale(oldLocale);
    }
  }

  /**
   * Same checks as the executing-applications handler, but returns completed applications.
   */
  private GetWorkResponse getCompletedYarnApplications(GetWorkRequest request)
      throws AvroRemoteException {
    Preconditions.checkNotNull(request);

    if (yarnApplicationManager == null) {
      throw new UnsupportedOperationException();
    }

    if (request.getLimit() > YARN_APPLICATIONS_QUERY_MAXIMUM_LIMIT) {
      THROTTLED_LOG.warn("Invalid completed yarn apps request: requested limit value is too large: requested: {}, limit {}",
          request.getLimit(), YARN_APPLICATIONS_QUERY_MAXIMUM_LIMIT);
      throw new UnsupportedOperationException("Requested limit value is too large.");
    }

    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setLocale(request.getLocale());
      return YarnApplicationUtils.getCompletedApplications(yarnApplicationManager, request);
    } finally {
      Translator.setThreadLocale(oldLocale);
    }
  }

  /**
   * Returns the YARN manager's stored-application info as is.
   */
  @Override
  public GetStoredWorkInfoResponse getYarnStoredApplicationInfo() throws AvroRemoteException {
    if (yarnApplicationManager == null) {
      throw new UnsupportedOperationException();
    }

    return yarnApplicationManager.getStoredApplicationInfo();
  }

  /**
   * Refuses batches larger than the configured details limit, then fetches details for the user,
   * passing the admin flag along.
   */
  @Override
  public GetYarnApplicationDetailsResponse getYarnApplicationDetails(
      GetYarnApplicationDetailsRequest request) throws AvroRemoteException {
    Preconditions.checkNotNull(request);

    if (yarnApplicationManager == null) {
      throw new UnsupportedOperationException();
    }

    if (request.getApplicationIds().size() > YARN_APPLICATIONS_DETAILS_BATCH_LIMIT) {
      THROTTLED_LOG.warn("Invalid application details request: request contains too many application IDs: requested: {}, limit {}",
          request.getApplicationIds().size(), YARN_APPLICATIONS_DETAILS_BATCH_LIMIT);
      throw new UnsupportedOperationException("Too many application IDs requested.");
    }

    Map<String, AvroYarnApplicationDetails> details =
        yarnApplicationManager.getApplicationDetails(request.getApplicationIds(),
            request.getUser(), request.getIsAdmin());

    // The applications map is derived from the details map: same keys, each value taken from that
    // entry's details. The two maps in the response therefore always have matching key sets.
    Map<String, AvroYarnApplication> apps = Maps.newHashMap();
    for (Map.Entry<String, AvroYarnApplicationDetails> entry : details.entrySet()) {
      apps.put(entry.getKey(), entry.getValue().getApplication());
    }

    return GetYarnApplicationDetailsResponse.newBuilder()
        .setApplications(apps)
        .setDetails(details)
        .build();
  }

  /**
   * Reads the stored status records for up to the configured number of subjects at the requested
   * time, and returns each record's raw bytes with its version and timestamp.
   */
  @Override
  public SubjectStatusResponse getSubjectStatus(SubjectStatusRequest request)
      throws AvroRemoteException {
    Preconditions.checkNotNull(request);

    if (subjectRecordStore == null) {
      THROTTLED_LOG.warn("Invalid subject status query: no record store set.");
      throw new UnsupportedOperationException();
    }

    if (request.getSubjects().size() > SUBJECT_RECORD_QUERY_LIMIT) {
      THROTTLED_LOG.warn("Invalid subject status query: too many subjects requested: requested: {}, limit {}",
          request.getSubjects().size(), SUBJECT_RECORD_QUERY_LIMIT);
      throw new UnsupportedOperationException("Too many subjects requested.");
    }

    // Subject IDs are collected into a set, so duplicate subjects in the request lead to a single
    // store lookup and a single result.
    Set<String> subjects = Sets.newHashSet();
    for (Subject subject : request.getSubjects()) {
      subjects.add(subject.getId());
    }

    Duration validityWindow = SUBJECT_RECORD_VALIDITY_WINDOW;
    // A client-given window replaces the default. For example, 60000 ms reads only records within
    // one minute of the requested time.
    if (request.getValidityWindowMs() != null) {
      validityWindow = new Duration(request.getValidityWindowMs());
    }

    Map<String, LDBSubjectRecordStore.SubjectRecord> subjectRecords =
        subjectRecordStore.read(subjects, new Instant(request.getWhen()), validityWindow);

    Map<String, SubjectStatusResult> results = Maps.newHashMap();
    for (Map.Entry<String, LDBSubjectRecordStore.SubjectRecord> entry : subjectRecords.entrySet()) {
      LDBSubjectRecordStore.SubjectRecord record = entry.getValue();
      SubjectStatusResult result = SubjectStatusResult.newBuilder()
          .setStatus(ByteBuffer.wrap(record.record))
          .setVersion(record.version)
          .setWhen(record.timestamp.getMillis())
          .build();
      results.put(entry.getKey(), result);
    }

    // The results map is keyed by the store's keys, and the schema version sent is a fixed
    // constant.
    return SubjectStatusResponse.newBuilder()
        .setSubjectsStatus(results)
        .setSubjectRecordSchemaVersion(9L)
        .build();
  }

  /**
   * Queries each sub-request with no series cap and turns each result into histograms under that
   * sub-request's bins policy. One generator is shared across all sub-requests, and responses stay
   * in request order.
   */
  @Override
  public TimeSeriesHistogramsResponse queryTimeSeriesHistograms(TimeSeriesHistogramsRequest bulkRequest) throws AvroRemoteException {
    Preconditions.checkNotNull(bulkRequest);

    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setLocale(bulkRequest.getLocale());

      TimeSeriesHistogramsGenerator generator = new TimeSeriesHistogramsGenerator(pipelineType);
      List<TimeSeriesBulkQueryHistogramsResponse> responses = Lists.newArrayList();

      for (TimeSeriesHistogramRequest request : bulkRequest.getRequests()) {
        // A null user on any sub-request aborts the whole bulk call with a NullPointerException.
        Preconditions.checkNotNull(request.getRequest().getUser());
        TimeSeriesQueryResponse response = queryTimeSeriesHelper(request.getRequest(), Integer.MAX_VALUE);
        responses.add(generator.convertToBulkQueryHistogramsResponse(response, request.getBinsPolicy()));
      }

      return TimeSeriesHistogramsResponse.newBuilder().setBulkQueryResponses(responses).build();
    } finally {
      Translator.setThreadLocale(oldLocale);
    }
  }

  /**
   * Handles exactly one slice per sub-request per call and reports which slice it handled. Each
   * sub-request needs a user and a positive slice count. When it asks to continue from a slice,
   * that index must lie in 0 to slices-1 and a bins policy must be given.
   */
  @Override
  public TimeSeriesDensityPlotsResponse queryTimeSeriesDensityPlots(TimeSeriesDensityPlotsRequest bulkRequest) throws AvroRemoteException {
    Preconditions.checkNotNull(bulkRequest);

    SupportedLocale oldLocale = Translator.getThreadLocale();
    try {
      Translator.setLocale(bulkRequest.getLocale());

      List<TimeSeriesBulkQueryDensityPlotsResponse> responses = Lists.newArrayList();

      for (TimeSeriesDensityPlotRequest singleRequest : bulkRequest.getRequests()) {
        TimeSeriesBulkQueryDensityPlotsResponse singleRequestResponse =
            new TimeSeriesBulkQueryDensityPlotsResponse();
        // The response object is added to the list before it is filled. Since it is mutable, the
        // later filling by processSlice still shows in the returned list.
        responses.add(singleRequestResponse);

        Preconditions.checkNotNull(singleRequest.getRequest().getUser());
        Preconditions.checkArgument(singleRequest.getSlices() > 0);

        if (null != singleRequest.getSliceIndexToContinueFrom()) {
          int continueFrom = singleRequest.getSliceIndexToContinueFrom();
          Preconditions.checkArgument(continueFrom < singleRequest.getSlices());
          Preconditions.checkArgument(continueFrom >= 0);
          Preconditions.checkNotNull(singleRequest.getBinsPolicy());
        }

        Map<String, HistogramRequestBinsPolicy> tsquery2BinPolicy =
            Maps.newHashMap();

        // Without a slice to continue from, start at the last slice.
        int slice = null == singleRequest.getSliceIndexToContinueFrom()
            ? (singleRequest.getSlices() - 1)
                : singleRequest.getSliceIndexToContinueFrom();

        // Worked example: with 4 slices and no continue index, slice 3 is processed. With a
        // continue index of 1, slice 1 is processed. A fresh, empty bin-policy map is used each
        // time.
        processSlice(singleRequest, slice, tsquery2BinPolicy, singleRequestResponse, true);
        // Records the slice index actually processed in this call.
        singleRequestResponse.setLastSliceIndexReturned(slice);
      }
      return TimeSeriesDensityPlotsResponse.newBuilder().setBulkQueryResponses(responses).build();
    } finally {
      Translator.setThreadLocale(oldLocale);
    }
  }

  /**
   * Queries one slice of the request with no series cap. For the first slice, it builds histograms
   * with the request's bins policy, saves the per-query bin policies into the map, and fills the
   * response. For any other slice, it bins with the saved policies, so results line up, and merges
   * them into the response. The only caller in this class passes true.
   */
  private void processSlice(TimeSeriesDensityPlotRequest singleRequest,
      int slice,
      Map<String, HistogramRequestBinsPolicy> tsquery2BinPolicy,
      TimeSeriesBulkQueryDensityPlotsResponse bulkDensityPlotsResponse,
      boolean isFirst)
          throws AvroRemoteException {
    TimeSeriesHistogramsGenerator generator =
        new TimeSeriesHistogramsGenerator(pipelineType);

    TimeSeriesQueryResponse tsqueryResponse = queryTimeSeriesHelper(singleRequest.getRequest(),
        Integer.MAX_VALUE,
        singleRequest.getSlices(),
        slice);

    if (isFirst) {
      TimeSeriesBulkQueryHistogramsResponse bulkHistogramsResponse =
          generator.convertToBulkQueryHistogramsResponse(tsqueryResponse,
              singleRequest.getBinsPolicy());

      tsquery2BinPolicy.putAll(generator.extractBinPolicies(bulkHistogramsResponse));

      generator.populateBulkDensityPlotsRepsonse(bulkDensityPlotsResponse,
          bulkHistogramsResponse);
    } else {
      TimeSeriesBulkQueryHistogramsResponse bulkHistogramsResponse =
          generator.convertToBulkQueryHistogramsResponse(tsqueryResponse,
              tsquery2BinPolicy);

      generator.mergeBulkDensityPlotsRepsonse(bulkDensityPlotsResponse,
          bulkHistogramsResponse);
    }
  }
}
