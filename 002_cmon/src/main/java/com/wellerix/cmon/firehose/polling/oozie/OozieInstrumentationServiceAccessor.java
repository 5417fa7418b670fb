package com.wellerix.cmon.firehose.polling.oozie;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.polling.oozie.OozieInstrumentationServiceFetcher.OozieInstrumentation;
import com.wellerix.cmon.firehose.polling.oozie.OozieInstrumentationServiceFetcher.OozieMetricsGroup;
import com.wellerix.cmon.firehose.polling.oozie.OozieInstrumentationServiceFetcher.OozieTimer;
import com.wellerix.cmon.firehose.polling.oozie.OozieInstrumentationServiceFetcher.OozieTimersGroup;
import com.wellerix.cmon.firehose.polling.oozie.OozieMetricsFetcher.OozieMetrics;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oozie instrumentation service object wrapper.
 * Provides functions to extract metrics for storage.
 */
public class OozieInstrumentationServiceAccessor {

  private static final Logger LOG =
      LoggerFactory.getLogger(OozieInstrumentationServiceAccessor.class);

  // Throttling logger used to prevent log spam.
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  /*
   * Oozie metric sections to extract, keyed by group name.
   */
  private static final ImmutableMap<String, ImmutableMap<String, MetricEnum>> COUNTERS_TO_EXTRACT;
  private static final ImmutableMap<String, ImmutableMap<String, MetricEnum>> SERVICE_VARIABLES_TO_EXTRACT;
  private static final ImmutableMap<String, ImmutableMap<String, MetricEnum>> SERVER_VARIABLES_TO_EXTRACT;
  private static final ImmutableMap<String, ImmutableMap<String, MetricEnum>> SAMPLERS_TO_EXTRACT;

  /**
   * Static initialization of the COUNTERS_TO_EXTRACT map.
   * The key is the oozie section. The value is the set of metrics being extracted from this section.
   * For a particular metric, the key is a comma separated string of oozie metric names.
   * The values of these oozie metrics will be added up and persisted to tstore.
   */
  private static final String CALLABLEQUEUE = "callablequeue";
  static {
    // Both static blocks resolve names through the schema at class load; getMetricInfoByName
    // results are dereferenced directly, so an unknown name fails class initialization.
    MetricSchema schema = MetricSchema.getCurrentSchema();

    ImmutableMap.Builder<String, MetricEnum> metricBuilder = ImmutableMap.builder();
    ImmutableMap.Builder<String, ImmutableMap<String, MetricEnum>> groupBuilder = ImmutableMap.builder();

    metricBuilder.put("queued", schema.getMetricInfoByName("callablequeue_items_queued").getMetricEnum());
    metricBuilder.put("executed", schema.getMetricInfoByName("callablequeue_items_executed").getMetricEnum());
    metricBuilder.put("failed", schema.getMetricInfoByName("callablequeue_items_failed").getMetricEnum());
    groupBuilder.put(CALLABLEQUEUE, metricBuilder.build());

    metricBuilder = ImmutableMap.builder();
    // Comma separated keys are summed by extractCounters: warn count 2 plus info count 5 is stored
    // as pauses = 7.
    metricBuilder.put("pause.warn-threshold,pause.info-threshold", schema.getMetricInfoByName("pauses").getMetricEnum());
    metricBuilder.put("pause.extraSleepTime", schema.getMetricInfoByName("pause_time").getMetricEnum());
    groupBuilder.put("jvm", metricBuilder.build());

    COUNTERS_TO_EXTRACT = groupBuilder.build();
  }

  /**
   * Static initialization of SERVICE_VARIABLES_TO_EXTRACT, SERVER_VARIABLES_TO_EXTRACT and SAMPLERS_TO_EXTRACT.
   * The key is the oozie section. The value maps oozie metric names in this section to the MetricEnum
   * they are stored as.
   */
  static {
    MetricSchema schema = MetricSchema.getCurrentSchema();

    ImmutableMap.Builder<String, MetricEnum> metricBuilder = ImmutableMap.builder();
    ImmutableMap.Builder<String, ImmutableMap<String, MetricEnum>> groupBuilder = ImmutableMap.builder();

    metricBuilder.put("FAILED", schema.getMetricInfoByName("jobs_failed").getMetricEnum());
    metricBuilder.put("KILLED", schema.getMetricInfoByName("jobs_killed").getMetricEnum());
    metricBuilder.put("PREP", schema.getMetricInfoByName("jobs_preparing").getMetricEnum());
    metricBuilder.put("RUNNING", schema.getMetricInfoByName("jobs_running").getMetricEnum());
    metricBuilder.put("SUCCEEDED", schema.getMetricInfoByName("jobs_succeeded").getMetricEnum());
    metricBuilder.put("SUSPENDED", schema.getMetricInfoByName("jobs_suspended").getMetricEnum());
    groupBuilder.put("jobstatus", metricBuilder.build());

    SERVICE_VARIABLES_TO_EXTRACT = groupBuilder.build();

    metricBuilder = ImmutableMap.builder();
    groupBuilder = ImmutableMap.builder();

    metricBuilder.put("max.memory", schema.getMetricInfoByName("jvm_max_memory").getMetricEnum());
    metricBuilder.put("total.memory", schema.getMetricInfoByName("jvm_total_memory").getMetricEnum());
    groupBuilder.put("jvm", metricBuilder.build());

    SERVER_VARIABLES_TO_EXTRACT = groupBuilder.build();
    metricBuilder = ImmutableMap.builder();
    groupBuilder = ImmutableMap.builder();

    // This one entry uses the enum constant directly rather than a schema lookup by name.
    metricBuilder.put("queue.size", MetricEnum.CALLABLEQUEUE_QUEUE_SIZE_HISTOGRAM_AVG);
    metricBuilder.put("threads.active", schema.getMetricInfoByName("callablequeue_active_threads_histogram_avg")
        .getMetricEnum());
    groupBuilder.put(CALLABLEQUEUE, metricBuilder.build());

    SAMPLERS_TO_EXTRACT = groupBuilder.build();
  }

  /**
   * Map Oozie.callablequeue timer time-in-queue metric to the suffix of its metric name.
   */
  @VisibleForTesting
  static final ImmutableMap<String, String> TIMER_METRIC_TO_SUFFIX =
      ImmutableMap.<String, String>builder()
          .put("ownMinTime", "_min")
          .put("ownMaxTime", "_max")
          .put("ownTimeAvg", "_avg")
          .put("ownTimeStdDev", "_stddev")
          .put("ticks", "_count")
          .build();

  /**
   * Extract metrics from OozieInstrumentation object to OozieMetrics object.
   *
   * @param oozieInstrumentation the OozieInstrumentation object to extract metrics from
   * @param metrics the structure to store extracted metrics in
   */
  public void extractMetrics(OozieInstrumentation oozieInstrumentation, OozieMetrics metrics) {
    Preconditions.checkNotNull(oozieInstrumentation);
    Preconditions.checkNotNull(metrics);

    extractCounters(oozieInstrumentation.counters, metrics);
    // The same variables map feeds two lookups: jobstatus goes to serviceMetrics, jvm to
    // serverMetrics.
    extractVariablesOrSamples(oozieInstrumentation.variables, SERVICE_VARIABLES_TO_EXTRACT, metrics.serviceMetrics);
    extractVariablesOrSamples(oozieInstrumentation.variables, SERVER_VARIABLES_TO_EXTRACT, metrics.serverMetrics);
    extractCallablequeueTimeInQueueTimer(oozieInstrumentation.timers, metrics);
    // Runs after the timer extraction, so a sampler mapped to the same MetricEnum would overwrite
    // the timer value in serverMetrics.
    extractVariablesOrSamples(oozieInstrumentation.samplers, SAMPLERS_TO_EXTRACT, metrics.serverMetrics);
  }

  /**
   * Extract time-in-queue histogram metrics out from Oozie timers metric group for callablequeue
   *
   * @param timers The TimersGroup object to extract metrics from
   * @param metrics the object to store metrics in
   */
  private void extractCallablequeueTimeInQueueTimer(Map<String, OozieTimersGroup> timers, OozieMetrics metrics) {
    Preconditions.checkNotNull(metrics);
    // Every nesting level may be absent in the Oozie response; each missing level just skips
    // extraction instead of failing.
    if (null == timers) {
      return;
    }

    OozieTimersGroup callablequeueTimers = timers.get(CALLABLEQUEUE);
    if (null == callablequeueTimers) {
      THROTTLED_LOG.debug("Oozie metrics do not contain callablequeue timers");
      return;
    }

    if (null == callablequeueTimers.timers) {
      THROTTLED_LOG.debug("Callablequeue timer group is empty");
      return;
    }

    OozieTimer timer = callablequeueTimers.timers.get("time.in.queue");
    if (null == timer) {
      THROTTLED_LOG.debug("Oozie timers do not contain callablequeue time-in-queue timer");
      return;
    }

    if (null == timer.metrics) {
      THROTTLED_LOG.debug("callablequeue time-in-queue timer is empty");
      return;
    }

    String baseName = "callablequeue_time_in_queue_histogram";
    MetricSchema schema = MetricSchema.getCurrentSchema();
    for (Entry<String, String> entry : TIMER_METRIC_TO_SUFFIX.entrySet()) {
      if (!timer.metrics.containsKey(entry.getKey())) {
        THROTTLED_LOG.debug("time-in-queue timer does not contain " + entry.getKey());
        continue;
      }
      String fullMetricName = baseName + entry.getValue();

      // Only timer fields listed in TIMER_METRIC_TO_SUFFIX are copied; other fields in the timer
      // are ignored.
      metrics.serverMetrics.put(schema.getMetricInfoByName(fullMetricName).getMetricEnum(),
          timer.metrics.get(entry.getKey()));
    }
  }

  /**
   * Extract metrics from Variables or Samplers groups to an object's desired metric group.
   *
   * @param oozieMetricsGroup The metric section collection in Oozie instrumentation object.
   * @param whatToExtract Map of section name -> Map of metric name -> MetricEnum for storage.
   * @param extractTo the target MetricEnum -> value map to store metrics in.
   */
  private void extractVariablesOrSamples(Map<String, OozieMetricsGroup> oozieMetricsGroup,
                                         ImmutableMap<String, ImmutableMap<String, MetricEnum>> whatToExtract,
                                         Map<MetricEnum, Double> extractTo) {

    Preconditions.checkNotNull(whatToExtract);
    Preconditions.checkNotNull(extractTo);
    // A null section means Oozie sent no such block; nothing is written to extractTo.
    if (null == oozieMetricsGroup) return;

    for (Entry<String, ImmutableMap<String, MetricEnum>> entry
        : whatToExtract.entrySet()) {
      if (!oozieMetricsGroup.containsKey(entry.getKey())) {
        THROTTLED_LOG.debug("Oozie metrics do not contain group: " + entry.getKey());
        continue;
      }

      OozieMetricsGroup metricsGroup = oozieMetricsGroup.get(entry.getKey());
      if (null == metricsGroup.metrics) {
        THROTTLED_LOG.debug("Metric group " + entry.getKey() + " does not contain any metrics.");
        continue;
      }

      for (Entry<String, MetricEnum> metricToExtract : entry.getValue().entrySet()) {
        if (!metricsGroup.metrics.containsKey(metricToExtract.getKey())) {
          THROTTLED_LOG.debug("Metrics group " + entry.getKey() + " does not contain metric: " + metricToExtract.getKey());
          continue;
        }

        // A present key with a null value is still stored as null.
        extractTo.put(metricToExtract.getValue(), metricsGroup.metrics.get(metricToExtract.getKey()));
      }
    }
  }


  /**
   * Sums the counters listed in COUNTERS_TO_EXTRACT into serverMetrics; a null counters map is
   * skipped.
   */
  private void extractCounters(Map<String, OozieMetricsGroup> counters, OozieMetrics metrics) {
    Preconditions.checkNotNull(metrics);
    if (null == counters) return;

    for (Entry<String, ImmutableMap<String, MetricEnum>> entry
        : COUNTERS_TO_EXTRACT.entrySet()) {
      if (!counters.containsKey(entry.getKey())) {
        THROTTLED_LOG.debug("Oozie metrics do not contain counter group: " + entry.getKey());
        continue;
      }

      OozieMetricsGroup metricsGroup = counters.get(entry.getKey());
      if (null == metricsGroup.metrics) {
        THROTTLED_LOG.debug("Counter group " + entry.getKey() + " does not contain any counters.");
        continue;
      }

      for (Entry<String, MetricEnum> counterToExtract : entry.getValue().entrySet()) {
        String[] metricNames = StringUtils.split(counterToExtract.getKey(), ",");

        // A counter whose names are all missing is still stored as 0 rather than omitted, unlike
        // variables and samplers.
        double value = 0D;
        for (String metricName : metricNames) {
          if (!metricsGroup.metrics.containsKey(metricName)) {
            THROTTLED_LOG.debug("Counter group " + entry.getKey() + " does not contain counter: " + metricName);
            continue;
          }

          // Unboxing a null value for a present key throws NullPointerException here.
          value += metricsGroup.metrics.get(metricName);
        }

        metrics.serverMetrics.put(counterToExtract.getValue(), value);
      }
    }
  }
}
