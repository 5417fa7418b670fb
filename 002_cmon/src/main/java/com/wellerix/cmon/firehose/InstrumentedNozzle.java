/*
 * Wraps each NozzleIPC RPC call so that it runs against a single NozzleImpl through reflection,
 * while recording per-method latency and error counts. When the class loads, a static block scans
 * the public methods that NozzleImpl declares. Keyed by method name, it builds the Method handles,
 * a latency histogram, an error counter, and the metric definitions that getMetricsToPublish
 * returns. Each interface method builds an InstrumentedCallable from its name and arguments and
 * calls it at once on the caller's thread. The callable looks up the Method by name, invokes it,
 * times it, and turns failures into AvroRemoteException or unchecked exceptions. The metric
 * collections are static and shared by every instance, while the trace call-id counter belongs to
 * each instance.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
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
import com.wellerix.cmon.kaiser.HealthReportProvider;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.csd.tools.codahale.CodahaleMetric;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.MetricName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instrument the nozzle calls by wrapping all NozzleImpl calls with a callable and collecting
 * method invocation statistics.
 */
public class InstrumentedNozzle implements NozzleIPC {
  /**
   * Used only for trace-level logging of call parameters and results; nothing here logs above
   * trace.
   */
  private static final Logger LOG = LoggerFactory.getLogger(InstrumentedNozzle.class);

  // The collection of NozzleIPC and NozzleImpl methods that we collect metrics for.
  final static ImmutableMap<String, Method> INTERFACE_METHODS;
  /**
   * Holds two definitions per public NozzleImpl method, the histogram first and then its error
   * counter, in the order getDeclaredMethods returned the methods.
   */
  final static ImmutableList<CodahaleMetric> PUBLISHED_METRICS;

  // Each public method have a latency histogram and an error counter associated with it.
  @VisibleForTesting
  static final ImmutableMap<String, Histogram> INTERFACE_HISTOGRAMS;
  /**
   * Keyed by the plain method name, even though each counter is registered under that name plus an
   * "_error" suffix; InstrumentedCallable.call increments it once per failed invocation.
   */
  static final ImmutableMap<String, Counter> INTERFACE_ERRORS;

  static {
    // getDeclaredMethods returns only methods NozzleImpl declares itself, not inherited ones, and
    // in no particular order, so the order of PUBLISHED_METRICS is not fixed by method name.
    final Method[] allMethods = NozzleImpl.class.getDeclaredMethods();
    ImmutableMap.Builder<String, Histogram> histogramsBuilder = ImmutableMap.builder();
    ImmutableMap.Builder<String, Method> methodsBuilder = ImmutableMap.builder();
    ImmutableMap.Builder<String, Counter> countersBuilder = ImmutableMap.builder();
    ImmutableList.Builder<CodahaleMetric> metricDefinitionsBuilder =
      ImmutableList.builder();

    // All public NozzleImpl methods are callable via RPC.
    for (Method method : allMethods) {
      // Non-public methods get no entry in any of the four collections, so naming one in an
      // InstrumentedCallable fails its constructor checks.
      if (Modifier.isPublic(method.getModifiers())) {
        methodsBuilder.put(method.getName(), method);
        // Passing true asks for a biased, exponentially decaying sample that weights recent calls
        // more heavily. The matching definition below is named after the lowercased method, so
        // getSchema yields "getschema_rpc_duration". Its context is the MBean name built from the
        // same class and name the histogram is registered with.
        histogramsBuilder.put(method.getName(),
          Metrics.newHistogram(NozzleImpl.class, method.getName(), true));

        // Histogram entry.
        metricDefinitionsBuilder.add(new CodahaleMetric.Builder()
          .setName(String.format("%s_rpc_duration", method.getName().toLowerCase()))
          .setLabel(String.format("%s RPC Processing Duration Histogram", method.getName()))
          .setDescription(String.format("%s RPC call processing duration histogram", method.getName()))
          .setNumerator("ms")
          .setNumeratorForCounterMetric("calls")
          .setCodahaleMetricType(CodahaleMetricTypes.CodahaleMetricType.HISTOGRAM)
          .setContext(new MetricName(NozzleImpl.class, method.getName()).getMBeanName())
          .build());

        // Error counter.
        final String errorMetricKey = method.getName() + "_error";
        // For getSchema the counter is registered as getSchema_error, but it is stored under
        // getSchema so that call() can find it with the plain method name.
        countersBuilder.put(method.getName(),
          Metrics.newCounter(NozzleImpl.class, errorMetricKey));

        // The name lowercases the already suffixed key and then appends another suffix, so
        // getSchema yields "getschema_error_rpc_error". The context again matches the class and
        // name the counter was registered under.
        metricDefinitionsBuilder.add(new CodahaleMetric.Builder()
          .setName(String.format("%s_rpc_error", errorMetricKey.toLowerCase()))
          .setLabel(String.format("%s RPC Processing Errors", method.getName()))
          .setDescription(String.format("%s RPC processing errors", method.getName()))
          .setNumerator("calls")
          .setCodahaleMetricType(CodahaleMetricTypes.CodahaleMetricType.COUNTER)
          .setContext(new MetricName(NozzleImpl.class, errorMetricKey).getMBeanName())
          .build());
      }
    }

    // ImmutableMap.Builder.build throws IllegalArgumentException on a repeated key, so two public
    // NozzleImpl overloads sharing one name would stop this class from initializing. After this
    // point all four collections are immutable and can be read by concurrent calls without
    // locking.
    INTERFACE_HISTOGRAMS = histogramsBuilder.build();
    INTERFACE_METHODS = methodsBuilder.build();
    INTERFACE_ERRORS = countersBuilder.build();
    PUBLISHED_METRICS = metricDefinitionsBuilder.build();
  }

  /**
   * Returns the list built once at class load; every caller and instance sees the same contents.
   */
  public static ImmutableList<CodahaleMetric> getMetricsToPublish() {
    return PUBLISHED_METRICS;
  }

  /**
   * Non-static so that the invocation can reach the enclosing instance's nozzle and loggingCallId.
   * Each interface method creates a fresh instance for a single call.
   */
  private class InstrumentedCallable<T> implements Callable<T> {
    /**
     * Performs the reflective invocation and timing; the outer call() adds error counting and
     * exception translation around it.
     */
    private final Callable<T> callable;
    final private String methodName;

    /**
     * params must match the NozzleImpl method of that name in number, order and type, because
     * Method.invoke passes them positionally. Primitive arguments arrive boxed, and invoke unboxes
     * them.
     */
    public InstrumentedCallable(final String methodName, final Object... params) {
      Preconditions.checkNotNull(methodName);
      // An unknown or non-public name fails here with IllegalArgumentException, before any
      // invocation. Since this happens in the constructor rather than in call(), the failure is
      // not counted in any error counter.
      Preconditions.checkArgument(INTERFACE_HISTOGRAMS.containsKey((methodName)));
      Preconditions.checkArgument(INTERFACE_METHODS.containsKey((methodName)));

      // Generate the actual code to invoke the method executed.
      this.callable = new Callable<T>() {
        @Override
        public T call() throws Exception {
          // An id is drawn only when trace is enabled, so otherwise the counter never moves and 0
          // means "not tracing". The first traced call gets id 1, which pairs its parameter and
          // return trace lines.
          final long callId = LOG.isTraceEnabled() ? loggingCallId.incrementAndGet() : 0;
          if (callId > 0) {
            LOG.trace("Method {}(call id: {}), params:{}", methodName, callId,
              Arrays.asList(params).toString());
          }
          // Timing starts after the parameter trace line, so converting params to a string is not
          // part of the measured latency.
          final Instant start = Instant.now();

          final Method method = INTERFACE_METHODS.get(methodName);
          // invoke wraps anything NozzleImpl throws in InvocationTargetException. Reflective
          // problems, such as a wrong argument count or type, surface as IllegalArgumentException
          // and reach the generic catch in call().
          final Object ret = method.invoke(nozzle, params);
          // If this check fails, IllegalStateException is thrown after the method has already run,
          // so the call counts as an error and its latency is not recorded. A null result skips
          // the check.
          Preconditions.checkState(ret == null || ret.getClass().isAssignableFrom(method.getReturnType()));

          // Updating the histogram for the RPC call.
          INTERFACE_HISTOGRAMS.get(methodName).update(
              new Duration(start, null).getMillis());

          // The level is re-checked instead of testing callId, so if trace is switched on mid-call
          // the return line is logged with call id 0.
          if (LOG.isTraceEnabled()) {
            LOG.trace("Method {}(call id: {}) returned: {}", methodName, callId,
              (ret != null ? ret.toString() : "null"));
          }
          // The cast is unchecked, so a mismatch between T and the real return type appears only
          // as a ClassCastException where the caller uses the value.
          return (T)ret;
        }
      };
      // The callable above reads the constructor parameter, not this field; call() uses this field
      // for the error-counter lookup.
      this.methodName = methodName;
    }

    /**
     * Each failure path increments this method's error counter once and rethrows; only successful
     * invocations update the histogram.
     */
    @Override
    public T call() throws AvroRemoteException {
      try {
        return this.callable.call();
      } catch (InvocationTargetException ex) {
        INTERFACE_ERRORS.get(methodName).inc();
        final Throwable cause = ex.getCause();
        // An AvroRemoteException thrown by NozzleImpl is passed through unchanged, so the RPC
        // client receives it as a remote error.
        if (cause instanceof AvroRemoteException) {
          // Allowed exception type.
          throw ((AvroRemoteException)cause);
        } else {
          // Throwables.propagate rethrows RuntimeException and Error causes as they are and wraps
          // any other checked cause in a RuntimeException. It never returns normally, so the throw
          // only makes that explicit.
          throw Throwables.propagate(ex.getCause());
        }
      } catch (Throwable ex) {
        // Catches reflective failures such as IllegalAccessException or IllegalArgumentException,
        // the IllegalStateException from the return-type check, and anything else raised inside
        // the callable. Each is counted and rethrown unchecked.
        INTERFACE_ERRORS.get(methodName).inc();
        throw Throwables.propagate(ex);
      }
    }
  }

  /**
   * The one delegate that every interface method reaches through reflection; all calls on this
   * instance share it.
   */
  private final NozzleImpl nozzle;
  /**
   * Atomic, so concurrent calls on the same instance each draw a distinct trace id.
   */
  private final AtomicLong loggingCallId;

  /**
   * Builds its own NozzleImpl from the given stores and managers. The static metrics are untouched
   * here because they were registered when the class loaded.
   */
  public InstrumentedNozzle(TimeSeriesStore timeSeriesStore,
                            FirehosePipeline.PipelineType pipelineType,
                            HealthReportProvider healthProvider,
                            ImpalaQueryManager impalaQueryManager,
                            YarnApplicationManager yarnApplicationManager,
                            LDBSubjectRecordStore subjectRecordStore,
                            PollingScmProxy scmProxy) {
    nozzle = new NozzleImpl(timeSeriesStore, pipelineType, healthProvider, impalaQueryManager,
      yarnApplicationManager, subjectRecordStore, scmProxy);
    // Starts at 0, so the first traced call gets id 1.
    this.loggingCallId = new AtomicLong(0);
  }

  /**
   * Use for tests.
   */
  @VisibleForTesting
  InstrumentedNozzle(NozzleImpl nozzle) {
    // Lets tests supply a prepared NozzleImpl; its calls still feed the static, shared histograms
    // and counters.
    this.nozzle = nozzle;
    this.loggingCallId = new AtomicLong(0);
  }

  @Override
  public AvroHealthReport getAvroHealthReport(AvroHealthReportRequest request) throws AvroRemoteException {
    // The string literal is the lookup key for the Method, the histogram and the counter, so it
    // must equal the NozzleImpl method name exactly. A typo fails only when the method is called.
    return new InstrumentedCallable<AvroHealthReport>("getAvroHealthReport", request).call();
  }

  @Override
  public AvroHealthReports getAvroHealthReports(AvroHealthReportsRequest request) throws AvroRemoteException {
    // Same pattern with the plural request; its metrics are kept separately under
    // getAvroHealthReports.
    return new InstrumentedCallable<AvroHealthReports>("getAvroHealthReports",request).call();
  }

  @Override
  public AvroHdfsSummary getHdfsSummary(String serviceName,
                                        List<String> nameNodeNames,
                                        long serviceVersion,
                                        long timestampMillis) throws AvroRemoteException {
    // The two long arguments are boxed into the params array and unboxed by invoke, so NozzleImpl
    // must declare these four parameters in this order.
    return new InstrumentedCallable<AvroHdfsSummary>("getHdfsSummary",
      serviceName, nameNodeNames, serviceVersion, timestampMillis).call();
  }

  @Override
  public AvroHBaseSummary getHBaseSummary(String serviceName,
                                          List<String> masterNames,
                                          long serviceVersion,
                                          long timestampMillis) throws AvroRemoteException {
    // Same four-argument shape as getHdfsSummary, with master names in place of NameNode names.
    return new InstrumentedCallable<AvroHBaseSummary>("getHBaseSummary",
      serviceName, masterNames, serviceVersion, timestampMillis).call();
  }

  @Override
  public AvroMapredSummary getMapredSummary(String serviceName,
                                              List<String> jobTrackerNames,
                                              long serviceVersion,
                                              long timestampMillis) throws AvroRemoteException {
    // The job tracker names go in second position, matching the NozzleImpl signature positionally.
    return new InstrumentedCallable<AvroMapredSummary>("getMapredSummary",
      serviceName, jobTrackerNames, serviceVersion, timestampMillis).call();
  }

  @Override
  public AvroZooKeeperSummary getZooKeeperSummary(String serviceName,
                                                  List<String> zooKeeperServerNames,
                                                  long serviceVersion,
                                                  long timestampMillis) throws AvroRemoteException {
    // Follows the same name, list, version, timestamp argument order as the other summaries.
    return new InstrumentedCallable<AvroZooKeeperSummary>("getZooKeeperSummary",
      serviceName, zooKeeperServerNames, serviceVersion, timestampMillis).call();
  }

  @Override
  public GetImpalaQueryProfilesResponse getImpalaQueryProfiles(GetImpalaQueryProfilesRequest request) throws AvroRemoteException {
    return new InstrumentedCallable<GetImpalaQueryProfilesResponse>("getImpalaQueryProfiles",
      request).call();
  }

  @Override
  public GetStoredWorkInfoResponse getImpalaStoredQueryInfo() throws AvroRemoteException {
    // With no arguments, params is an empty array, which invoke accepts for a zero-parameter
    // method and which the trace line prints as [].
    return new InstrumentedCallable<GetStoredWorkInfoResponse>("getImpalaStoredQueryInfo").call();
  }

  @Override
  public GetStoredWorkInfoResponse getYarnStoredApplicationInfo() throws AvroRemoteException {
    // Returns the same response type as getImpalaStoredQueryInfo, but is timed and counted under
    // its own name.
    return new InstrumentedCallable<GetStoredWorkInfoResponse>("getYarnStoredApplicationInfo").call();
  }

  @Override
  public GetFilterMetadataResponse getImpalaFilterMetadata(GetFilterMetadataRequest request) throws AvroRemoteException {
    return new InstrumentedCallable<GetFilterMetadataResponse>("getImpalaFilterMetadata", request).call();
  }

  @Override
  public GetFilterMetadataResponse getYarnFilterMetadata(GetFilterMetadataRequest request) throws AvroRemoteException {
    // Shares its request and response types with getImpalaFilterMetadata; only the name string
    // decides which NozzleImpl method runs.
    return new InstrumentedCallable<GetFilterMetadataResponse>("getYarnFilterMetadata", request).call();
  }

  @Override
  public GetYarnApplicationDetailsResponse getYarnApplicationDetails(GetYarnApplicationDetailsRequest request) throws AvroRemoteException {
    return new InstrumentedCallable<GetYarnApplicationDetailsResponse>("getYarnApplicationDetails", request).call();
  }

  @Override
  public GetWorkResponse getExecutingWork(GetWorkRequest request) throws AvroRemoteException {
    return new InstrumentedCallable<GetWorkResponse>("getExecutingWork", request).call();
  }

  @Override
  public GetWorkResponse getCompletedWork(GetWorkRequest request) throws AvroRemoteException {
    // Shares GetWorkRequest with getExecutingWork, and again the name alone selects the target
    // method.
    return new InstrumentedCallable<GetWorkResponse>("getCompletedWork", request).call();
  }

  @Override
  public String getSchema() throws AvroRemoteException {
    // Published in the metric list as getschema_rpc_duration and getschema_error_rpc_error.
    return new InstrumentedCallable<String>("getSchema").call();
  }


  @Override
  public GetActivitiesResponse getActivities(GetActivitiesRequest request) throws AvroRemoteException {
    return new InstrumentedCallable<GetActivitiesResponse>("getActivities",  request).call();
  }

  @Override
  public AvroContextSummarization getActivityById(String activityId, boolean debug) throws AvroRemoteException {
    // The boolean debug flag is boxed to Boolean in params and unboxed again by invoke.
    return new InstrumentedCallable<AvroContextSummarization>("getActivityById",  activityId, debug).call();
  }

  @Override
  public AvroContextSummarization getSimilarActivities(String activityId,
                                                       int limit,
                                                       boolean debug) throws AvroRemoteException {
    // The argument order activityId, limit, debug must follow the NozzleImpl signature; the int
    // limit is boxed to Integer.
    return new InstrumentedCallable<AvroContextSummarization>("getSimilarActivities",  activityId, limit,
      debug).call();
  }

  @Override
  public AvroContextSummarization getAttemptById(GetAttemptByIdRequest request) throws AvroRemoteException {
    return new InstrumentedCallable<AvroContextSummarization>("getAttemptById",  request).call();
  }

  @Override
  public AvroTaskTrackerRange getTaskTrackerCountPerRange(List<Filter> filters,
                                                          String activityName,
                                                          AvroMetricRange xmetric,
                                                          AvroMetricRange ymetric,
                                                          boolean debug) throws AvroRemoteException {
    // Five arguments are passed positionally; swapping xmetric and ymetric would not be caught
    // because both have the same type.
    return new InstrumentedCallable<AvroTaskTrackerRange>("getTaskTrackerCountPerRange",  filters, activityName,
      xmetric, ymetric, debug).call();
  }

  @Override
  public AvroContextSummarization getAttempts(List<Filter> filters, Sort sortBy,
                                              List<Integer> metricFilter,
                                              int startEntry, int limit,
                                              boolean debug) throws AvroRemoteException {
    // startEntry and limit are both ints, so reversing them would invoke successfully with the
    // values exchanged.
    return new InstrumentedCallable<AvroContextSummarization>("getAttempts",
      filters, sortBy, metricFilter, startEntry, limit, debug).call();
  }

  @Override
  public AvroMRUsageSummarization getMRUsageSummary(AvroMRUsageRequest request, boolean debug) throws AvroRemoteException {
    return new InstrumentedCallable<AvroMRUsageSummarization>("getMRUsageSummary",  request, debug).call();
  }

  @Override
  public AvroHeatMapSummarization getHeatMapData(ContextType contextType,
                                                 List<Filter> filters,
                                                 Sort sortBy,
                                                 AvroMetricSelector xMetric,
                                                 int numXAxisBuckets,
                                                 AvroMetricSelector yMetric,
                                                 int numYAxisBuckets,
                                                 boolean debug) throws AvroRemoteException {
    // The eight arguments are positional, and the two bucket counts share a type, so each must
    // stay beside its own metric selector as in NozzleImpl's signature.
    return new InstrumentedCallable<AvroHeatMapSummarization>("getHeatMapData",  contextType, filters,
      sortBy, xMetric, numXAxisBuckets,yMetric,numYAxisBuckets,debug).call();
  }

  @Override
  public AvroTimeSeriesResponse getTimeSeries(ContextType context,
                                              String contextKey,
                                              List<Integer> metricId,
                                              long startTime,
                                              long endTime,
                                              boolean debug) throws AvroRemoteException {
    // startTime and endTime are both longs and pass through unchanged, so their order must match
    // NozzleImpl.
    return new InstrumentedCallable<AvroTimeSeriesResponse>("getTimeSeries",  context, contextKey, metricId, startTime, endTime,
      debug).call();
  }

  @Override
  public AvroTimeSeries2Response getTimeSeries2(AvroTimeSeries2Request request) throws AvroRemoteException {
    return new InstrumentedCallable<AvroTimeSeries2Response>("getTimeSeries2",  request).call();
  }

  @Override
  public TimeSeriesGroupsResponse findTimeSeriesGroups(FindTimeSeriesGroupsRequest request) throws AvroRemoteException {
    return new InstrumentedCallable<TimeSeriesGroupsResponse>("findTimeSeriesGroups",  request).call();
  }

  @Override
  public Void killJob(KillJobRequest request) throws AvroRemoteException {
    // A Void result can only be null, so the return-type check is skipped and the caller receives
    // null.
    return new InstrumentedCallable<Void>("killJob", request).call();
  }

  @Override
  public TimeSeriesQueryResponse queryTimeSeries(TimeSeriesQueryRequest request) throws AvroRemoteException {
    return new InstrumentedCallable<TimeSeriesQueryResponse>("queryTimeSeries",  request).call();
  }

  @Override
  public TimeSeriesHistogramsResponse queryTimeSeriesHistograms(TimeSeriesHistogramsRequest request) throws AvroRemoteException {
    return new InstrumentedCallable<TimeSeriesHistogramsResponse>("queryTimeSeriesHistograms", request).call();
  }

  @Override
  public TimeSeriesDensityPlotsResponse queryTimeSeriesDensityPlots(TimeSeriesDensityPlotsRequest request) throws AvroRemoteException {
    return new InstrumentedCallable<TimeSeriesDensityPlotsResponse>("queryTimeSeriesDensityPlots", request).call();
  }

  @Override
  public TimeSeriesMultiQueryResponse queryMultiTimeSeries(TimeSeriesMultiQueryRequest multiRequest) throws AvroRemoteException {
    // The whole multi-request is one invocation, so it adds a single sample to the
    // queryMultiTimeSeries histogram, however many queries it holds.
    return new InstrumentedCallable<TimeSeriesMultiQueryResponse>("queryMultiTimeSeries", multiRequest).call();
  }

  @Override
  public SubjectStatusResponse getSubjectStatus(SubjectStatusRequest request) throws AvroRemoteException {
    // A new NozzleIPC method also needs a public NozzleImpl method of the same name; otherwise its
    // InstrumentedCallable fails the constructor checks.
    return new InstrumentedCallable<SubjectStatusResponse>("getSubjectStatus", request).call();
  }
}
