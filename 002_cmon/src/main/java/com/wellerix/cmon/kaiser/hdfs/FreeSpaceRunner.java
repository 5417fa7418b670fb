package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract runner for free storage space.
 */
public abstract class FreeSpaceRunner extends AbstractTestRunner {
  /**
   * Shared by all free-space subclasses; the throttled wrapper writes the same warning at most
   * once per 30 minutes.
   */
  static final Logger LOG = LoggerFactory.getLogger(FreeSpaceRunner.class);
  static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Encapsulates the results of storage space test results for HDFS.
   */
  static class FreeSpaceResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public FreeSpaceResult(HealthTestDescriptor descriptor, long used,
        long capacity, DualPercentThreshold thresholds, boolean forService) {
      super(descriptor);

      // A capacity of zero counts as 0% free instead of dividing by zero; for example used 30 and
      // capacity 120 gives 100 * (1 - 0.25) = 75% free.
      double freePercentage = (capacity == 0L)
          ? 0.0
          : 100.0 * (1.0 - ((double) used / capacity));
      // The summary must be set before appendThresholdsMessageIfNecessary reads it.
      result = getValidatedTestSummary(freePercentage, thresholds);
      // Create a summary message
      MessageCode code = forService
          ? MessageCode.HEALTH_TEST_SERVICE_SPACE_RESULT
          : MessageCode.HEALTH_TEST_DATA_NODE_SPACE_RESULT;
      String freePercentageString = MgmtHumanize.humanizePercentage(freePercentage, 2);
      StringBuilder m = new StringBuilder();
      // Free bytes are shown as capacity minus used, which getResult has already checked is not
      // negative.
      m.append(Translator.t(code.key, MgmtHumanize.humanizeBytes(capacity - used),
          MgmtHumanize.humanizeBytes(capacity), freePercentageString));
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      message = m.toString();
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  public FreeSpaceRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    // Validate the method arguments
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Process the thresholds. If the thresholds are invalid or disabled,
    // we still validate them and return early with the appropriate
    // status.
    DualPercentThreshold thresholds = DualPercentThreshold.safeFromJsonString(
        getThresholdsString(subject, scmConfigDescriptor),
        HdfsThresholdConstants.FREE_SPACE_RELATION);
    // An invalid configuration wins over a disabled one because validity is checked first.
    if ((thresholds == null) || (!thresholds.valid())) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
      getSubjectMetrics(subject, session, scmConfigDescriptor);
    // The subclass decides what counts as a usable set of data points; a non-null result ends the
    // test early.
    HealthTestResult validationFailure = validateMetrics(subject, tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }
    // All metrics are present; grab the most recently reported values
    long capacity = (long) getMostRecentMetricValue(tsData, MetricEnum.DFS_CAPACITY);
    long usedHdfs = (long) getMostRecentMetricValue(tsData, MetricEnum.DFS_CAPACITY_USED);
    long usedNonHdfs = (long) getMostRecentMetricValue(
        tsData, MetricEnum.DFS_CAPACITY_USED_NON_HDFS);
    // Non-HDFS use counts against the same capacity, so free space is capacity minus both kinds of
    // use.
    long totalUsed = usedHdfs + usedNonHdfs;

    // Multiple sanity checks for the raw values
    if ((capacity < 0L) || (usedHdfs < 0L) || (usedNonHdfs < 0L)
        || (totalUsed > capacity)) {
      // Logs both the humanized and the raw byte values
      THROTTLED_LOG.warn("Invalid values capacity values for "
          + subject.getContextKey()
          + ". Capacity: ({}/{}), used HDFS space: ({}/{}), used non-HDFS space: ({}/{}).",
          new Object[]{MgmtHumanize.humanizeBytes(capacity), capacity,
              MgmtHumanize.humanizeBytes(usedHdfs), usedHdfs,
              MgmtHumanize.humanizeBytes(usedNonHdfs), usedNonHdfs});
      return new UnavailableHealthTestResult(descriptor);
    }
    // The service or role flag only chooses the message wording; the percentage is worked out the
    // same way for both.
    return new FreeSpaceResult(descriptor, totalUsed, capacity, thresholds,
        subject.getSubjectType().isServiceSubjectType());
  }

  // ----------------------------------------------
  // *** Abstract methods and helpers

  /**
   * Gets the configuration string for the free space thresholds.
   *
   * @param subject current subject
   * @param scmConfigDescriptor Configurations
   * @return Thresholds as a JSON string
   */
  protected abstract String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor);

  /**
   * Validates the metrics for the subject.
   *
   * @param subject current subject
   * @param dataPointMap current data points in the test window
   * @param session health check session
   * @return {@code null} for success, {@link HealthTestResult} for failures
   */
  protected abstract HealthTestResult validateMetrics(HealthTestSubject subject,
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> dataPointMap,
      HealthCheckSession session);
}
