/*
 * Produces a namenode RPC latency health result. getResult checks the threshold setting, loads the
 * subject's metric series, pairs each queue-time sample with the processing-time sample at the
 * same position, and averages the sums over a window set in minutes. getValidStartInstant reads
 * the same window setting, so the fetched data reaches back exactly one window from the end
 * instant. A bad or disabled configuration, mismatched series lengths, or a window with no RPCs
 * each returns a dedicated result before any averaging happens.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A test that tests the processing and queue time of remote procedure calls.
 */
public class NameNodeHadoopRpcLatencyRunner extends AbstractTestRunner {
  private final static Logger LOG =
      LoggerFactory.getLogger(NameNodeHadoopRpcLatencyRunner.class);
  private final static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * getResult reads the four RPC series directly; the role state and start time series are
   * requested with them but are not read anywhere in this class.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.RPC_PROCESSING_TIME_AVG_TIME,
          MetricEnum.RPC_PROCESSING_TIME_NUM_OPS, MetricEnum.RPC_QUEUE_TIME_AVG_TIME,
          MetricEnum.RPC_QUEUE_TIME_NUM_OPS, MetricEnum.SCM_ROLE_STATE, MetricEnum.ROLE_START_TIME);
  /**
   * Simple test result object that returns the result based on the RPC latency
   * time.
   */
  static class HadoopRpcLatencyResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    /**
     * Create a new HadoopRpcLatencyResult.
     * @param rpcLatency the average combined queue and processing time of RPC
     *                   calls, in milliseconds.
     * @param testWindow the duration of the test window.
     * @param queueTimeAverage the average queue time for RPC calls, in milliseconds.
     * @param processingTimeAverage the average processing time for RPC calls,
     *                              in milliseconds.
     * @param thresholds the warning and critical thresholds for the test.
     */
    public HadoopRpcLatencyResult(double rpcLatency, Duration testWindow,
                                  double queueTimeAverage, double processingTimeAverage, DualThreshold thresholds) {
      super(HdfsTestDescriptors.NAME_NODE_RPC_LATENCY);
      // Only the combined latency is checked against the thresholds; the separate queue and
      // processing averages appear only in the message text.
      result = getValidatedTestSummary(rpcLatency, thresholds);

      StringBuilder messageBuilder = new StringBuilder();
      MessageCode code = MessageCode.HEALTH_TEST_NAMENODE_RPC_LATENCY_RESULT;
      // The message arguments are the combined latency, the window, the queue average and the
      // processing average, in that order. Casting to long drops the fraction, so a 12.9 ms
      // average is shown as 12 ms.
      String translatedCode = Translator.t(code.key, new Object[]{
          MgmtHumanize.prettyDurationMillis((long) rpcLatency),
          MgmtHumanize.prettyDuration(testWindow.getStandardSeconds()),
          MgmtHumanize.prettyDurationMillis((long) queueTimeAverage),
          MgmtHumanize.prettyDurationMillis((long) processingTimeAverage)});
      messageBuilder.append(translatedCode);

      appendThresholdsMessageIfNecessary(result, thresholds, messageBuilder);

      message = messageBuilder.toString();
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    /**
     * Shows threshold values as millisecond durations, which matches the units used for the
     * latency values in this result's message.
     */
    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      return MgmtHumanize.prettyDurationMillis((long) thresholdValue);
    }
  }

  /**
   * A static class that represents the state where the test cannot run because
   * there have been no RPCs in the test time window.
   */
  static class NoRPCsResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    /**
     * Create a new NoRPCsResult.
     * @param testWindow the time window of the test.
     */
    public NoRPCsResult(Duration testWindow) {
      super(HdfsTestDescriptors.NAME_NODE_RPC_LATENCY);
      // DISABLED marks the test as not evaluated, because the window held no RPC samples to
      // average.
      result = Summary.DISABLED;
      MessageCode code = MessageCode.HEALTH_TEST_DISABLED_NO_RPCS;
      Translator.t(code.key, new Object[]{
          MgmtHumanize.prettyDuration(testWindow.getStandardSeconds())});
      message = Translator.t(code.key, new Object[]{
          MgmtHumanize.prettyDuration(testWindow.getStandardSeconds())});
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  /**
   * Create a new NameNodeHadoopRpcLatencyRunner.
   */
  public NameNodeHadoopRpcLatencyRunner() {
    super(HdfsTestDescriptors.NAME_NODE_RPC_LATENCY);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Check that the threshold configuration is valid and enabled.
    String thresholdsString = getConfig(subject, scmConfigDescriptor,
        HdfsThresholdConstants.NAMENODE_RPC_LATENCY_THRESHOLDS_NAME);
    DualThreshold thresholds =
        DualThreshold.safeFromJsonString(thresholdsString, HdfsThresholdConstants.NAMENODE_RPC_LATENCY_RELATION);
    // A null or invalid threshold setting is handled before the disabled check, so a malformed
    // setting is never reported as a user-disabled test.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // This must match the window computed in getValidStartInstant; otherwise the moving averages
    // would cover a different span than the data that was fetched.
    Duration testWindow =
        Duration.standardMinutes(getLongFromConfig(subject, scmConfigDescriptor,
            HdfsThresholdConstants.NAMENODE_RPC_LATENCY_WINDOW_NAME,
            HdfsThresholdConstants.NAMENODE_RPC_LATENCY_WINDOW_DEFAULT));

    Map<MetricEnum, Collection<DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    // A non-null result from validateRoleMetrics is returned unchanged and skips all latency
    // calculations.
    HealthTestResult result = validateRoleMetrics(tsData, session, subject);
    if (result != null) {
      return result;
    }

    Collection<DataPoint> queueTimes = tsData.get(MetricEnum.RPC_QUEUE_TIME_AVG_TIME);
    Collection<DataPoint> processingTimes = tsData.get(MetricEnum.RPC_PROCESSING_TIME_AVG_TIME);

    // The pairing loop below advances both iterators together. It therefore needs equal lengths: a
    // shorter processing series would run out partway through the loop.
    if (queueTimes.size() != processingTimes.size()) {
      THROTTLED_LOG.info("Mismatched processing and queue time sizes. Queue " +
          "times size: {}. Processing times size: {}.", queueTimes.size(),
          processingTimes.size());
      return new UnavailableHealthTestResult(descriptor);
    }

    // Each value is the counter's change across the fetched data. The cast to long truncates, so a
    // change of 0.6 counts as zero operations.
    double totalQueueOps = getChangeInCounter(tsData.get(MetricEnum.RPC_QUEUE_TIME_NUM_OPS));
    double totalProcessingOps = getChangeInCounter(tsData.get(MetricEnum.RPC_PROCESSING_TIME_NUM_OPS));

    long rpcsQueued = (long) totalQueueOps;
    long rpcsProcessed = (long) totalProcessingOps;

    // The test is skipped only when both counts are zero; if either one is nonzero, latency is
    // still computed.
    if (rpcsQueued == 0 && rpcsProcessed == 0) {
      return new NoRPCsResult(testWindow);
    }

    Iterator<DataPoint> queueTimesIterator = queueTimes.iterator();
    Iterator<DataPoint> processingTimesIterator = processingTimes.iterator();

    List<DataPoint> summed = new ArrayList<DataPoint>(queueTimes.size());

    // Samples are matched by their position in the two series, not by timestamp, and each summed
    // point takes the queue sample's timestamp. For example, a queue time of 3 ms and a processing
    // time of 7 ms give a 10 ms gauge point.
    while (queueTimesIterator.hasNext()) {
      DataPoint queueTime = queueTimesIterator.next();
      DataPoint processingTime = processingTimesIterator.next();
      summed.add(RawDataPointResult.createGauge(queueTime.getTimestamp(),
          queueTime.getValue() + processingTime.getValue()));
    }

    // All three averages use the same window, so the combined figure and its two parts in the
    // message cover the same period.
    double sumAverage = computeMovingAverage(summed, testWindow);
    double queueTimeAverage = computeMovingAverage(queueTimes, testWindow);
    double processingTimeAverage = computeMovingAverage(processingTimes, testWindow);

    return new HadoopRpcLatencyResult(sumAverage, testWindow, queueTimeAverage, processingTimeAverage,
        thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    Duration testWindow =
        Duration.standardMinutes(getLongFromConfig(subject, scmConfigDescriptor,
            HdfsThresholdConstants.NAMENODE_RPC_LATENCY_WINDOW_NAME,
            HdfsThresholdConstants.NAMENODE_RPC_LATENCY_WINDOW_DEFAULT));
    // With the default or a configured window of, for example, 5 minutes, data is requested from 5
    // minutes before end up to end.
    return end.minus(testWindow);
  }
}
