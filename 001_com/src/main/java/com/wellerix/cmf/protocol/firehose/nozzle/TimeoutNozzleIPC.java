/*
 * Wraps another NozzleIPC client. Each method first sets the timeout of the HTTP transceiver to
 * one of four values fixed at construction, then passes its arguments unchanged to the same method
 * of the client and returns its result or lets its exception through. The timeout is set on every
 * call and never restored, so it stays at whatever the last call chose, and any use of the
 * transceiver outside this class gets that leftover value. Nothing here checks that the client
 * sends through this transceiver; if it does not, the timeouts set here do not apply to its calls.
 */
package com.wellerix.cmf.protocol.firehose.nozzle;

import com.wellerix.cmon.firehose.nozzle.AvroContextSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroHBaseSummary;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsSummary;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReportsRequest;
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
import com.wellerix.cmon.firehose.nozzle.KillJobRequest;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusRequest;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesGroupsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;

import java.util.List;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.HttpTransceiver;

/**
 * A nozzle client that sets the timeout of its HTTP transceiver before each call: time-series
 * queries get the time-series timeout, health reports, summaries and subject status the reports
 * timeout, schema, kill and metadata calls the short timeout, and every other call the default.
 * Calls are serialized, since they share the transceiver.
 */
public class TimeoutNozzleIPC implements NozzleIPC {
  /**
   * Held only to set its timeout; this class never sends through it or closes it.
   */
  private final HttpTransceiver transceiver;
  /**
   * Every call ends here once the timeout is set; its results and exceptions come back unchanged.
   */
  private final NozzleIPC client;
  /**
   * The four timeouts, in milliseconds, are stored as given and handed to setTimeout without any
   * check.
   */
  private final int defaultTimeoutMs;
  private final int tsTimeoutMs;
  private final int reportsTimeoutMs;
  private final int shortTimeoutMs;

  /**
   * Parameters come in the same order as NozzleType's getters (default, time-series, reports,
   * short); all four are ints, so swapping two still compiles and silently gives calls the wrong
   * timeout. With ACTIVITY_MONITORING's values that order is 60000, 60000, 30000 and 10000 ms.
   */
  public TimeoutNozzleIPC(HttpTransceiver transceiver, NozzleIPC client, int defaultTimeoutMs,
      int tsTimeoutMs, int reportsTimeoutMs, int shortTimeoutMs) {
    this.transceiver = transceiver;
    this.client = client;
    this.defaultTimeoutMs = defaultTimeoutMs;
    this.tsTimeoutMs = tsTimeoutMs;
    this.reportsTimeoutMs = reportsTimeoutMs;
    this.shortTimeoutMs = shortTimeoutMs;
  }

  /**
   * The lock on this object keeps one thread's setTimeout from landing between another thread's
   * setTimeout and its call; without it, with ACTIVITY_MONITORING's values, a health report could
   * run with the 10000 ms a concurrent killJob had just set instead of its own 30000 ms.
   */
  @Override
  public synchronized AvroHealthReport getAvroHealthReport(AvroHealthReportRequest request) throws AvroRemoteException {
    // The lock is held for the whole remote call, so every other caller of this object waits until
    // it returns or fails.
    transceiver.setTimeout(reportsTimeoutMs);
    return client.getAvroHealthReport(request);
  }

  @Override
  public synchronized AvroHealthReports getAvroHealthReports(AvroHealthReportsRequest request) throws AvroRemoteException {
    transceiver.setTimeout(reportsTimeoutMs);
    return client.getAvroHealthReports(request);
  }

  /**
   * The four service summaries all get the reports timeout however many role names are passed; a
   * long list gets no more time.
   */
  @Override
  public synchronized AvroHdfsSummary getHdfsSummary(String serviceName, List<String> nameNodeNames, long serviceVersion, long timestampMillis) throws AvroRemoteException {
    transceiver.setTimeout(reportsTimeoutMs);
    return client.getHdfsSummary(serviceName, nameNodeNames, serviceVersion, timestampMillis);
  }

  @Override
  public synchronized AvroHBaseSummary getHBaseSummary(String serviceName, List<String> masterNames, long serviceVersion, long timestampMillis) throws AvroRemoteException {
    transceiver.setTimeout(reportsTimeoutMs);
    return client.getHBaseSummary(serviceName, masterNames, serviceVersion, timestampMillis);
  }

  @Override
  public synchronized AvroMapredSummary getMapredSummary(String serviceName, List<String> jobTrackerNames, long serviceVersion, long timestampMillis) throws AvroRemoteException {
    transceiver.setTimeout(reportsTimeoutMs);
    return client.getMapredSummary(serviceName, jobTrackerNames, serviceVersion, timestampMillis);
  }

  @Override
  public synchronized AvroZooKeeperSummary getZooKeeperSummary(String serviceName, List<String> zooKeeperServerNames, long serviceVersion, long timestampMillis) throws AvroRemoteException {
    transceiver.setTimeout(reportsTimeoutMs);
    return client.getZooKeeperSummary(serviceName, zooKeeperServerNames, serviceVersion, timestampMillis);
  }

  /**
   * Impala query profiles get the default timeout, unlike the stored-info and filter-metadata
   * Impala calls below, which get the short one.
   */
  @Override
  public synchronized GetImpalaQueryProfilesResponse getImpalaQueryProfiles(GetImpalaQueryProfilesRequest request) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getImpalaQueryProfiles(request);
  }

  @Override
  public synchronized GetStoredWorkInfoResponse getImpalaStoredQueryInfo() throws AvroRemoteException {
    transceiver.setTimeout(shortTimeoutMs);
    return client.getImpalaStoredQueryInfo();
  }

  @Override
  public synchronized GetStoredWorkInfoResponse getYarnStoredApplicationInfo() throws AvroRemoteException {
    transceiver.setTimeout(shortTimeoutMs);
    return client.getYarnStoredApplicationInfo();
  }

  /**
   * Filter metadata, like the stored-info calls above, gets the short timeout for both Impala and
   * YARN.
   */
  @Override
  public synchronized GetFilterMetadataResponse getImpalaFilterMetadata(GetFilterMetadataRequest request) throws AvroRemoteException {
    transceiver.setTimeout(shortTimeoutMs);
    return client.getImpalaFilterMetadata(request);
  }

  @Override
  public synchronized GetFilterMetadataResponse getYarnFilterMetadata(GetFilterMetadataRequest request) throws AvroRemoteException {
    transceiver.setTimeout(shortTimeoutMs);
    return client.getYarnFilterMetadata(request);
  }

  /**
   * YARN application details get the default timeout, unlike the YARN stored-info and
   * filter-metadata calls.
   */
  @Override
  public synchronized GetYarnApplicationDetailsResponse getYarnApplicationDetails(GetYarnApplicationDetailsRequest request) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getYarnApplicationDetails(request);
  }

  @Override
  public synchronized GetWorkResponse getExecutingWork(GetWorkRequest request) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getExecutingWork(request);
  }

  @Override
  public synchronized GetWorkResponse getCompletedWork(GetWorkRequest request) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getCompletedWork(request);
  }

  /**
   * With ACTIVITY_MONITORING's values the schema call is given 10000 ms, where an activity query
   * below is given 60000 ms.
   */
  @Override
  public synchronized String getSchema() throws AvroRemoteException {
    transceiver.setTimeout(shortTimeoutMs);
    return client.getSchema();
  }

  /**
   * The activity and attempt calls from here down to getHeatMapData all get the default timeout.
   */
  @Override
  public synchronized GetActivitiesResponse getActivities(GetActivitiesRequest request) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getActivities(request);
  }

  @Override
  public synchronized AvroContextSummarization getActivityById(String activityId, boolean debug) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getActivityById(activityId, debug);
  }

  @Override
  public synchronized AvroContextSummarization getSimilarActivities(String activityId, int limit, boolean debug) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getSimilarActivities(activityId, limit, debug);
  }

  @Override
  public synchronized AvroContextSummarization getAttemptById(GetAttemptByIdRequest request) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getAttemptById(request);
  }

  @Override
  public synchronized AvroTaskTrackerRange getTaskTrackerCountPerRange(List<Filter> filters, String activityName, AvroMetricRange xmetric, AvroMetricRange ymetric, boolean debug) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getTaskTrackerCountPerRange(filters, activityName, xmetric, ymetric, debug);
  }

  @Override
  public synchronized AvroContextSummarization getAttempts(List<Filter> filters, Sort sortBy, List<Integer> metricFilter, int startEntry, int limit, boolean debug) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getAttempts(filters, sortBy, metricFilter, startEntry, limit, debug);
  }

  /**
   * Although it returns a usage summary, this call gets the default timeout, not the reports one
   * the service summaries get.
   */
  @Override
  public synchronized AvroMRUsageSummarization getMRUsageSummary(AvroMRUsageRequest request, boolean debug) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getMRUsageSummary(request, debug);
  }

  /**
   * Heat map data gets the default timeout however many buckets are asked for.
   */
  @Override
  public synchronized AvroHeatMapSummarization getHeatMapData(ContextType contextType, List<Filter> filters, Sort sortBy, AvroMetricSelector xMetric, int numXAxisBuckets, AvroMetricSelector yMetric, int numYAxisBuckets, boolean debug) throws AvroRemoteException {
    transceiver.setTimeout(defaultTimeoutMs);
    return client.getHeatMapData(contextType, filters, sortBy, xMetric, numXAxisBuckets, yMetric, numYAxisBuckets, debug);
  }

  /**
   * The older time-series calls, getTimeSeries, getTimeSeries2 and findTimeSeriesGroups, get the
   * time-series timeout like the query calls below.
   */
  @Override
  public synchronized AvroTimeSeriesResponse getTimeSeries(ContextType context, String contextKey, List<Integer> metricId, long startTime, long endTime, boolean debug) throws AvroRemoteException {
    transceiver.setTimeout(tsTimeoutMs);
    return client.getTimeSeries(context, contextKey, metricId, startTime, endTime, debug);
  }

  @Override
  public synchronized AvroTimeSeries2Response getTimeSeries2(AvroTimeSeries2Request request) throws AvroRemoteException {
    transceiver.setTimeout(tsTimeoutMs);
    return client.getTimeSeries2(request);
  }

  @Override
  public synchronized TimeSeriesGroupsResponse findTimeSeriesGroups(FindTimeSeriesGroupsRequest request) throws AvroRemoteException {
    transceiver.setTimeout(tsTimeoutMs);
    return client.findTimeSeriesGroups(request);
  }

  /**
   * Returns whatever the client returns, which for Void can only be null.
   */
  @Override
  public synchronized Void killJob(KillJobRequest request) throws AvroRemoteException {
    transceiver.setTimeout(shortTimeoutMs);
    return client.killJob(request);
  }

  /**
   * While a time-series call holds the lock, a killJob from another thread waits for it to finish;
   * the kill's own short timeout only starts once it runs.
   */
  @Override
  public synchronized TimeSeriesQueryResponse queryTimeSeries(TimeSeriesQueryRequest request) throws AvroRemoteException {
    transceiver.setTimeout(tsTimeoutMs);
    return client.queryTimeSeries(request);
  }

  @Override
  public synchronized TimeSeriesHistogramsResponse queryTimeSeriesHistograms(TimeSeriesHistogramsRequest request) throws AvroRemoteException {
    transceiver.setTimeout(tsTimeoutMs);
    return client.queryTimeSeriesHistograms(request);
  }

  @Override
  public synchronized TimeSeriesDensityPlotsResponse queryTimeSeriesDensityPlots(TimeSeriesDensityPlotsRequest request) throws AvroRemoteException {
    transceiver.setTimeout(tsTimeoutMs);
    return client.queryTimeSeriesDensityPlots(request);
  }

  /**
   * A multi query gets a single time-series timeout for the whole request, however many queries it
   * holds.
   */
  @Override
  public synchronized TimeSeriesMultiQueryResponse queryMultiTimeSeries(TimeSeriesMultiQueryRequest multiRequest) throws AvroRemoteException {
    transceiver.setTimeout(tsTimeoutMs);
    return client.queryMultiTimeSeries(multiRequest);
  }

  /**
   * Subject status gets the reports timeout, the same as the health reports at the top.
   */
  @Override
  public synchronized SubjectStatusResponse getSubjectStatus(SubjectStatusRequest request) throws AvroRemoteException {
    // If the client throws, the timeout stays at this value until the next call sets its own.
    transceiver.setTimeout(reportsTimeoutMs);
    return client.getSubjectStatus(request);
  }
}
