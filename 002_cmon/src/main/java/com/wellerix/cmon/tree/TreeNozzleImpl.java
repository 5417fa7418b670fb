/*
 * Answers nozzle queries about activities, attempts, heat maps, task tracker counts and MapReduce
 * usage by reading the tree's database. Time series requests go to an internal
 * TimeSeriesNozzleImpl, and job kills go to a JobTrackerExecutor. Each database query runs in its
 * own short-lived TreeEntityManager, so no state is kept between calls apart from the
 * collaborators fixed at construction.
 */
package com.wellerix.cmon.tree;

import com.wellerix.cmf.protocol.firehose.nozzle.AbstractNozzleIPC;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.JobTrackerExecutor;
import com.wellerix.cmon.firehose.TimeSeriesNozzleImpl;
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
import com.wellerix.cmon.firehose.nozzle.AvroQueryTraceInfo;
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
import com.wellerix.cmon.firehose.nozzle.TimeSeriesGroupsResponse;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.cmon.tree.db.TreeEntityManager;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.LogStreamCapture;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.AvroRemoteException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AbstractNozzleIPC implementation for the Activity Monitoring Tree. Queries are answered from the tree's
 * database through read-only transactions; time series requests are delegated to a TimeSeriesNozzleImpl.
 */
public class TreeNozzleImpl extends AbstractNozzleIPC {
  Logger LOG = LoggerFactory.getLogger(TreeNozzleImpl.class);

  /**
   * Shared factory. Each query method builds its own TreeEntityManager from it plus the store's
   * designator, so no entity manager outlives a call.
   */
  private final EntityManagerFactory emf;
  /**
   * Handles getTimeSeries2 and findTimeSeriesGroups; it is built in the constructor over the given
   * TimeSeriesStore.
   */
  private final TimeSeriesNozzleImpl timeSeriesNozzle;
  /**
   * Used only by killJob.
   */
  private final JobTrackerExecutor jobTrackerExecutor;
  private final ActivityAndAttemptStore activityAndAttemptStore;

  public TreeNozzleImpl(ActivityMonitoringTree tree, EntityManagerFactory emf, TimeSeriesStore timeSeriesStore,
                 JobTrackerExecutor jobTrackerExecutor, ActivityAndAttemptStore activityAndAttemptStore) {
    this.emf = emf;
    this.jobTrackerExecutor = jobTrackerExecutor;
    // The delegate is bound to the ACTIVITY_MONITORING_TREE pipeline type, and the other three
    // arguments are passed as null.
    this.timeSeriesNozzle = new TimeSeriesNozzleImpl(timeSeriesStore, null, FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE, null, null);
    this.activityAndAttemptStore = activityAndAttemptStore;
  }

  /**
   * Unpacks the request into the private overload and wraps the resulting summary in a response.
   * getServiceName() must be non-null, since toString() is called on it.
   */
  public GetActivitiesResponse getActivities(GetActivitiesRequest request) throws AvroRemoteException {
    GetActivitiesResponse ret = new GetActivitiesResponse();
    ret.setSummary(getActivities(request.getFilters(), request.getSortBy(), request.getStartEntry(),
                                 request.getLimit(), request.getServiceName().toString(), request.getDebug()));
    return ret;
  }

  /**
   * Runs one paged, sorted, filtered activity query. With debug set, Hibernate SQL logging is
   * captured while the query runs and is attached to the summary as a trace entry.
   */
  private AvroContextSummarization getActivities(List<Filter> filters, Sort sortBy, int startEntry, int limit,
                                                 String serviceName, boolean debug) throws AvroRemoteException {
    LogStreamCapture capture = null;
    // The capture starts before the entity manager is created, so statements issued by the query
    // are recorded. It stays null when debug is off, which is why each later use is guarded by the
    // same flag.
    if (debug) {
      capture = LogStreamCapture.createHibernateSql();
    }
    TreeEntityManager tem = new TreeEntityManager(emf, activityAndAttemptStore.getDesignator());
    try {
      // Every database-backed method here repeats this order: begin a read-only transaction, make
      // one DAO call, then close the manager in finally.
      tem.beginForRollbackAndReadonly();
      AvroContextSummarization ret = tem.getTreeNozzleDao().queryActivities(filters, startEntry, limit, sortBy, String.valueOf(serviceName));
      if (debug) {
        // The trace carries only the captured SQL text, with an empty parameter list and a runtime
        // fixed at 0. Its toString() form is appended to the summary's trace list, and the SQL is
        // also logged at info level.
        AvroQueryTraceInfo aqti = new AvroQueryTraceInfo();
        aqti.setParameters(Lists.newArrayList());
        aqti.setQueryRuntime(0L);
        aqti.setQueryString(capture.read());
        ret.getQueryTraceInfo().add(aqti.toString());
        LOG.info(aqti.getQueryString().toString());
      }
      return ret;
    } finally {
      // The manager is closed before the capture, and both are closed even when the query throws.
      tem.close();
      if (debug) {
        capture.close();
      }
    }
  }

  /**
   * Looks up one activity by id in its own read-only transaction.
   */
  public AvroContextSummarization getActivityById(String activityId, boolean debug) throws AvroRemoteException {
    TreeEntityManager tem = new TreeEntityManager(emf, activityAndAttemptStore.getDesignator());
    try {
      tem.beginForRollbackAndReadonly();
      return tem.getTreeNozzleDao().querySingleActivity(activityId.toString());
    } finally {
      tem.close();
    }
  }

  /**
   * Looks up a single attempt by both the attempt id and the job id taken from the request.
   */
  public AvroContextSummarization getAttemptById(GetAttemptByIdRequest request) throws AvroRemoteException {
    TreeEntityManager tem = new TreeEntityManager(emf, activityAndAttemptStore.getDesignator());
    try {
      tem.beginForRollbackAndReadonly();
      return tem.getTreeNozzleDao().querySingleAttempt(request.getAttemptId(), request.getJobId());
    } finally {
      tem.close();
    }
  }

  /**
   * Passes filters, sort, the list of metric ids and the paging window straight to the DAO.
   */
  public AvroContextSummarization getAttempts(List<Filter> filters, Sort sortBy, List<Integer> metricFilter,
                                              int startEntry, int limit, boolean debug) throws AvroRemoteException {
    TreeEntityManager tem = new TreeEntityManager(emf, activityAndAttemptStore.getDesignator());
    try {
      tem.beginForRollbackAndReadonly();
      return tem.getTreeNozzleDao().queryAttempts(filters, sortBy, metricFilter, startEntry, limit);
    } finally {
      tem.close();
    }
  }

  /**
   * Asks the DAO for a heat map of the given context type, with the x and y metric selectors split
   * into the requested bucket counts per axis.
   */
  public AvroHeatMapSummarization getHeatMapData(ContextType contextType, List<Filter> filters, Sort sortBy,
                                                 AvroMetricSelector xMetric, int numXAxisBuckets,
                                                 AvroMetricSelector yMetric, int numYAxisBuckets, boolean debug)
    throws AvroRemoteException {
    TreeEntityManager tem = new TreeEntityManager(emf, activityAndAttemptStore.getDesignator());
    try {
      tem.beginForRollbackAndReadonly();
      return tem.getTreeNozzleDao().heatMap(contextType, filters, sortBy, xMetric, numXAxisBuckets, yMetric, numYAxisBuckets);
    } finally {
      tem.close();
    }
  }

  /**
   * Returns up to limit activities that the DAO finds similar to the given one.
   */
  public AvroContextSummarization getSimilarActivities(String activityId, int limit, boolean debug)
    throws AvroRemoteException {
    TreeEntityManager tem = new TreeEntityManager(emf, activityAndAttemptStore.getDesignator());
    try {
      tem.beginForRollbackAndReadonly();
      return tem.getTreeNozzleDao().getSimilarActivities(String.valueOf(activityId), limit);
    } finally {
      tem.close();
    }
  }

  /**
   * Counts task trackers, optionally restricted to x and y metric ranges. The x metric must be
   * DURATION, or checkArgument throws IllegalArgumentException; since the transaction has already
   * begun, finally still closes the manager.
   */
  public AvroTaskTrackerRange getTaskTrackerCountPerRange(List<Filter> filters, String activityName, AvroMetricRange xmetric,
                                                          AvroMetricRange ymetric, boolean debug)
    throws AvroRemoteException {
    TreeEntityManager tem = new TreeEntityManager(emf, activityAndAttemptStore.getDesignator());
    try {
      tem.beginForRollbackAndReadonly();
      // all task trackers assumes that the x is on duration

      Preconditions
        .checkArgument(xmetric.getMetric() == MetricEnum.DURATION.getUniqueMetricId(), "We only support duration as an x.getMetric()");

      // Because x is known to be DURATION here, equal metric ids mean y is DURATION too, and the
      // plain overload is used without any range bounds. Different ids are each mapped to a
      // MetricEnum through the current schema, and both ranges are passed.
      if (Objects.equal(xmetric.getMetric(), ymetric.getMetric())) {
        return tem.getTreeNozzleDao().getTaskTrackerCounts(filters, activityName.toString());
      } else {
        return tem.getTreeNozzleDao().getTaskTrackerCounts(filters, activityName.toString(),
                                                           MetricSchema.getCurrentSchema()
                                                             .getMetricInfo(xmetric.getMetric())
                                                             .getMetricEnum(), xmetric.getStart(), xmetric.getEnd(),
                                                           MetricSchema.getCurrentSchema()
                                                             .getMetricInfo(ymetric.getMetric())
                                                             .getMetricEnum(), ymetric.getStart(), ymetric.getEnd());
      }
    } finally {
      tem.close();
    }
  }

  /**
   * Time series requests skip the tree database and go straight to the delegate.
   */
  public AvroTimeSeries2Response getTimeSeries2(AvroTimeSeries2Request request) throws AvroRemoteException {
    return timeSeriesNozzle.getTimeSeries2(request);
  }

  public TimeSeriesGroupsResponse findTimeSeriesGroups(FindTimeSeriesGroupsRequest request) throws AvroRemoteException {
    return timeSeriesNozzle.findTimeSeriesGroups(request);
  }

  /**
   * Hands the whole usage request to the DAO inside a read-only transaction.
   */
  @Override
  public AvroMRUsageSummarization getMRUsageSummary(AvroMRUsageRequest request, boolean debug) throws AvroRemoteException {
    TreeEntityManager tem = new TreeEntityManager(emf, activityAndAttemptStore.getDesignator());
    try {
      tem.beginForRollbackAndReadonly();
      return tem.getTreeNozzleDao().getMRUsageSummary(request);
    } finally {
      tem.close();
    }
  }

  /**
   * This call and the following health, HDFS, HBase, MapReduce, ZooKeeper, schema and single time
   * series calls each throw UnsupportedOperationException.
   */
  public AvroHealthReports getAvroHealthReports(AvroHealthReportsRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  public AvroHealthReport getAvroHealthReport(AvroHealthReportRequest request) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  public AvroHdfsSummary getHdfsSummary(String serviceName, List<String> masterNames, long serviceVersion,
                                        long timestampMillis) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  public String getSchema() throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  public AvroTimeSeriesResponse getTimeSeries(ContextType context, String contextKey, List<Integer> metricId,
                                              long startTime, long endTime, boolean debug) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  public AvroHBaseSummary getHBaseSummary(String serviceName, List<String> nameNodeNames, long serviceVersion,
                                          long timestampMillis) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  public AvroMapredSummary getMapredSummary(String serviceName, List<String> jobTrackerNames, long serviceVersion,
                                            long timestampMillis) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  public AvroZooKeeperSummary getZooKeeperSummary(String serviceName, List<String> zkServerNames, long serviceVersion,
                                                  long timestampMillis) throws AvroRemoteException {
    throw new UnsupportedOperationException();
  }

  /**
   * Forwards the job id and MapReduce service name as strings to the executor, so both must be
   * non-null. Any exception, checked or not, is rethrown wrapped in a RuntimeException, so no
   * AvroRemoteException comes from here; the Void result is always null.
   */
  @Override
  public Void killJob(KillJobRequest request) throws AvroRemoteException {
    try {
      String jobName = request.getJobId().toString();
      String mrServiceName = request.getMrServiceName().toString();
      jobTrackerExecutor.killJob(jobName, mrServiceName);
      return null;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
