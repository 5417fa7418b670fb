/*
 * Implements each Nozzle query method shown here by throwing an unchecked RuntimeException with
 * the message "BOOM!", so callers can be driven down their query-failure paths. No method reads
 * its arguments, returns a value or keeps state. Calls can therefore come in any order and from
 * any thread, and each one fails the same way. The thrown type is RuntimeException rather than the
 * declared AvroRemoteException, so a caller that catches only AvroRemoteException will not stop
 * it. It propagates until something catches RuntimeException or Exception.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.protocol.firehose.nozzle.AbstractNozzleIPC;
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
import com.wellerix.cmon.firehose.nozzle.KillJobRequest;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesGroupsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;

import java.util.List;

import org.apache.avro.AvroRemoteException;

/**
 * This Nozzle client will throw an exception any time it is called. It can be
 * used to simulate Nozzle query errors.
 *
 */
public class ExceptingNozzleClient extends AbstractNozzleIPC {

  /**
   * Fails before any lookup, so a caller never receives even a partial TimeSeriesGroupsResponse; a
   * null or empty request fails the same way.
   */
  @Override
  public TimeSeriesGroupsResponse findTimeSeriesGroups(FindTimeSeriesGroupsRequest request)
      throws AvroRemoteException {
    // Being unchecked, this compiles even though the throws clause names only AvroRemoteException.
    throw new RuntimeException("BOOM!");
  }

  @Override
  public GetActivitiesResponse getActivities(GetActivitiesRequest request)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroContextSummarization getActivityById(String activityId, boolean debug)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroContextSummarization getAttemptById(GetAttemptByIdRequest request)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  /**
   * None of the paging arguments are checked, so startEntry 0 with limit 0 fails exactly as a
   * large page would.
   */
  @Override
  public AvroContextSummarization getAttempts(List<Filter> filters, Sort sortBy,
      List<Integer> metricFilter, int startEntry, int limit, boolean debug)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  /**
   * The HBase, HDFS, ZooKeeper and MapReduce summary methods all throw regardless of serviceName,
   * the list of role names, serviceVersion or timestampMillis.
   */
  @Override
  public AvroHBaseSummary getHBaseSummary(String serviceName, List<String> masterNames, long serviceVersion,
      long timestampMillis) throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroHdfsSummary getHdfsSummary(String serviceName, List<String> nameNodeNames, long serviceVersion,
      long timestampMillis) throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroZooKeeperSummary getZooKeeperSummary(String serviceName, List<String> zkServerNames, long serviceVersion,
      long timestampMillis) throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }
  
  /**
   * Health report requests fail here too, whether the request carries one subject or many.
   */
  @Override
  public AvroHealthReports getAvroHealthReports(AvroHealthReportsRequest request)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroHeatMapSummarization getHeatMapData(ContextType contextType,
      List<Filter> filters, Sort sortBy, AvroMetricSelector xMetric, int numXAxisBuckets,
      AvroMetricSelector yMetric, int numYAxisBuckets, boolean debug)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroMRUsageSummarization getMRUsageSummary(AvroMRUsageRequest request,
      boolean debug) throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroMapredSummary getMapredSummary(String serviceName, List<String> jobTrackerNames, long serviceVersion,
      long timestampMillis) throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  /**
   * Even this argument-free call throws, so asking for the schema first cannot tell this client
   * apart from a failing live one.
   */
  @Override
  public String getSchema() throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroContextSummarization getSimilarActivities(String activityId, 
    int limit, boolean debug) throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroTaskTrackerRange getTaskTrackerCountPerRange(List<Filter> filters,
      String activityName, AvroMetricRange xmetric, AvroMetricRange ymetric, boolean debug)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  /**
   * The time range is ignored, so startTime greater than endTime fails with the same
   * RuntimeException rather than a validation error.
   */
  @Override
  public AvroTimeSeriesResponse getTimeSeries(ContextType context, String contextKey,
      List<Integer> metricId, long startTime, long endTime, boolean debug)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroTimeSeries2Response getTimeSeries2(
      AvroTimeSeries2Request request) throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  /**
   * Declared to return Void, yet it never reaches a return; the caller sees the exception instead
   * of a completed kill.
   */
  @Override
  public Void killJob(KillJobRequest request) throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public AvroHealthReport getAvroHealthReport(
      AvroHealthReportRequest request)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public TimeSeriesQueryResponse queryTimeSeries(TimeSeriesQueryRequest request)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  @Override
  public TimeSeriesMultiQueryResponse queryMultiTimeSeries(TimeSeriesMultiQueryRequest multiRequest)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }

  /**
   * Throws before reading the request, like every other override here, so density-plot callers see
   * the same RuntimeException.
   */
  @Override
  public TimeSeriesDensityPlotsResponse queryTimeSeriesDensityPlots(TimeSeriesDensityPlotsRequest request)
      throws AvroRemoteException {
    throw new RuntimeException("BOOM!");
  }
}
