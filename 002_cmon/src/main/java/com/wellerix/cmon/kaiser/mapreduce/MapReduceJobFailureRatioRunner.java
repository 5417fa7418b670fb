/*
 * Grades the share of MapReduce jobs that failed within a recent time window against configured
 * percent thresholds. getResult reads the thresholds, the window length and a minimum failed-job
 * count from the service config. It then fetches the JOBS_FAILED, JOBS_COMPLETED and JOBS_KILLED
 * series and reduces each to the change between its first and last point, using TwoDataPoints. The
 * summed changes become the finished count, which goes with the failed change into
 * MapReduceJobFailureRatioResult; its constructor fixes the summary, the translated message and
 * the message codes once. getValidStartInstant reads the same window setting to place the start of
 * the window.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapReduceJobFailureRatioRunner extends AbstractTestRunner {

  /**
   * HealthTestResult for job failure ratio test. The ratio is specified as a
   * percentage. If the number of failed jobs is less than the minimumJobs in
   * the test window, then the summary will always be GREEN.
   */
  static class MapReduceJobFailureRatioResult extends AbstractHealthTestResult {
      /**
       * Set once in the constructor. It holds the threshold grade when failed is at least
       * minimumJobs, and GREEN otherwise, whatever the percentage.
       */
      private final HealthTestResult.Summary result;
      private final String message;
      private final ImmutableList<MessageCode> messageCodes;

      /** Fail ratio thresholds are interpreted as percentages (0 - 100). */
      public MapReduceJobFailureRatioResult(long finished, long failed,
              long timeWindowMinutes, long minimumJobs, DualPercentThreshold thresholds) {
          super(MapReduceTestDescriptors.MAPREDUCE_JOB_FAILURE_RATIO);

          // Never divide by zero
          double failPercentage = finished == 0 ? 0.0 : (100.0 * failed / finished);
          // failPercentage is 0.0 when finished is 0, so a window with no finished jobs counts as
          // 0%. For example, 3 failed of 12 finished gives 100.0 * 3 / 12 = 25.0. The value is
          // validated against the thresholds before grading.
          validateValueAndThreshold(failPercentage, thresholds);

          // If failed < minimumJobs, we always go GREEN
          if (failed >= minimumJobs) {
              // The gate compares the failed count, not the finished count, with minimumJobs. With
              // minimumJobs 5, 4 failures out of 4 jobs (100%) still go GREEN, while 5 failures
              // out of 500 (1%) are graded.
              result = getTestSummary(failPercentage, thresholds);
          } else {
              result = Summary.GREEN;
          }

          // Message
          ImmutableList.Builder<MessageCode> b = ImmutableList.builder();
          MessageCode code = MessageCode.HEALTH_TEST_JOB_FAILURES_RESULT;
          b.add(code);
          String failPercentageString = MgmtHumanize.humanizePercentage(failPercentage, 2);
          // The window is converted from minutes to seconds (times 60) for prettyDuration. The
          // arguments are failed, finished, the window, then the percentage text.
          StringBuilder m = new StringBuilder().append(
                  Translator.t(code.key, new Object[] { failed, finished,
                          MgmtHumanize.prettyDuration(timeWindowMinutes * 60), failPercentageString }));

          // If we are constrained by minimumJobs, then we append a message
          if (failed > 0 && failed < minimumJobs) {
              // The below-minimum note is added only when some jobs failed. With zero failures no
              // note is added, even when the gate forced GREEN.
              code = MessageCode.HEALTH_TEST_JOB_FAILURES_BELOW_MINIMUM;
              b.add(code);
              m.append(" ").append(Translator.t(code.key, new Object[] { minimumJobs }));
          }
          // Threshold text is appended last and into the same builder, so the order of
          // messageCodes follows the order of sentences in message.
          appendThresholdsMessageIfNecessary(result, thresholds, m, b);
          message = m.toString();
          messageCodes = b.build();
      }

      @Override
      public Summary getTestSummary() {
          return result;
      }

      @Override
      public String getTestResultExplanation() {
          return message;
      }

      @Override
      public ImmutableList<MessageCode> getTestResultMessageCodes() {
          return messageCodes;
      }
  }

  final static Logger LOG = LoggerFactory.getLogger(MapReduceJobFailureRatioRunner.class);

  /**
   * The three job counters feed the deltas in getResult. SCM_SERVICE_STATE is required as well,
   * and the whole set is handed out by getRequiredSubjectMetrics.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
          MetricEnum.JOBS_COMPLETED, MetricEnum.JOBS_FAILED,
          MetricEnum.JOBS_KILLED, MetricEnum.SCM_SERVICE_STATE);

  public MapReduceJobFailureRatioRunner() {
    super(MapReduceTestDescriptors.MAPREDUCE_JOB_FAILURE_RATIO);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
          HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmDD) {
      // Check invalid arguments
      validateGetResultArguments(subject, session, scmDD);

      // Get the criteria for this test. Make sure they are valid.
      String thresholdsString = scmDD.getConfigForService(subject.getConfigKey(),
              "MAPREDUCE", subject.getVersion(),
              MapReduceThresholdConstants.MAPREDUCE_JOB_FAILURE_RATIO_THRESHOLDS_NAME);
      // A null or invalid threshold object reports invalid configuration. Only valid thresholds
      // are then checked for being disabled.
      DualPercentThreshold thresholds = DualPercentThreshold.
              safeFromJsonString(thresholdsString,
                      MapReduceThresholdConstants.MAPREDUCE_JOB_FAILURE_RATIO_RELATION);
      if (thresholds == null || !thresholds.valid()) {
          return new InvalidConfigurationHealthTestResult(descriptor);
      }
      if (thresholds.disabled()) return new UserDisabledHealthTestResult(descriptor);
      // Window length and minimum failed jobs are each read with their own default. Here the
      // window only feeds the message text; getValidStartInstant reads the same setting.
      Long timeWindowMinutes = getLongFromConfig(subject, scmDD, "MAPREDUCE",
              MapReduceThresholdConstants.MAPREDUCE_JOB_FAILURE_RATIO_WINDOW_NAME,
              MapReduceThresholdConstants.MAPREDUCE_JOB_FAILURE_RATIO_WINDOW_DEFAULT);
      Long minimumJobs = getLongFromConfig(subject, scmDD, "MAPREDUCE",
              MapReduceThresholdConstants.MAPREDUCE_JOB_FAILURE_RATIO_MINIMUM_JOBS_NAME,
              MapReduceThresholdConstants.MAPREDUCE_JOB_FAILURE_RATIO_MINIMUM_JOBS_DEFAULT);

      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
              getSubjectMetrics(subject, session, scmDD);
      // A non-null result from metric validation ends the test and is returned as is.
      HealthTestResult validationFailure = validateServiceMetrics(tsData, session);
      if (validationFailure != null) return validationFailure;

      // Each counter becomes the change between its first and last point. An empty series gives
      // null, which makes the whole test unavailable.
      TwoDataPoints failedData = getFirstAndLastPoints(tsData.get(MetricEnum.JOBS_FAILED));
      TwoDataPoints completedData = getFirstAndLastPoints(tsData.get(MetricEnum.JOBS_COMPLETED));
      TwoDataPoints killedData = getFirstAndLastPoints(tsData.get(MetricEnum.JOBS_KILLED));

      if (failedData == null || completedData == null || killedData == null) {
          return new UnavailableHealthTestResult(descriptor);
      }

      // Finished jobs are failed plus completed plus killed, and the double sum is cast to long.
      // Example: deltas 2, 7 and 1 give finished 10 and failed 2, which is 20%.
      long finished = (long) (failedData.getDelta() + completedData.getDelta() + killedData.getDelta());
      return new MapReduceJobFailureRatioResult(finished, (long)failedData.getDelta(),
              timeWindowMinutes, minimumJobs, thresholds);
  }

  /**
   * Return the first & last datapoints in the collection, even if its size() is one.
   * @return null in the case of empty collection.
   */
  private TwoDataPoints getFirstAndLastPoints(Collection<TimeSeriesDataStore.DataPoint> series) {
      // A single point is used as both first and last, giving a delta of 0.
      if (series.isEmpty()) return null;
      return new TwoDataPoints(
              Iterables.getFirst(series, null),
              Iterables.getLast(series));
  }

  /** Utility class to calculate the delta between two DataPoints */
  private static class TwoDataPoints {
      TimeSeriesDataStore.DataPoint first;
      TimeSeriesDataStore.DataPoint last;

      /**
       * Both points must be non-null. The getFirst default of null is never reached, because the
       * series was checked as non-empty.
       */
      TwoDataPoints(TimeSeriesDataStore.DataPoint first, TimeSeriesDataStore.DataPoint last) {
          Preconditions.checkNotNull(first);
          Preconditions.checkNotNull(last);
          this.first = first;
          this.last = last;
      }

      /**
       * Calculate the delta of the two data points. If there was a counter
       * reset in the middle, we will end up underestimating the delta. But
       * in general, this function gives a pretty good estimate.
       */
      double getDelta() {
          double lastVal = last.getValue();
          double firstVal = first.getValue();
          // Example: first 40 and last 55 give 15. If last is smaller, as after a counter reset,
          // first 40 and last 6 give 6, counting only what accrued since the reset.
          return (lastVal >= firstVal) ? (lastVal - firstVal) : lastVal;
      }
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
      return requiredMetrics;
  }

  @Override
  public boolean isWindowTest() {
      // Marks this as a windowed test, whose start instant comes from getValidStartInstant.
      return true;
  }

  @Override
  public Instant getValidStartInstant(Instant end,
          HealthTestSubject subject, ReadOnlyConfigDescriptor scmDD) {
      // The window runs back from end by the configured minutes; with a setting of 15, the start
      // is 15 minutes before end.
      Duration testWindow = Duration.standardMinutes(
              getLongFromConfig(subject, scmDD, "MAPREDUCE",
                      MapReduceThresholdConstants.MAPREDUCE_JOB_FAILURE_RATIO_WINDOW_NAME,
                      MapReduceThresholdConstants.MAPREDUCE_JOB_FAILURE_RATIO_WINDOW_DEFAULT));
      return end.minus(testWindow);
  }
}
