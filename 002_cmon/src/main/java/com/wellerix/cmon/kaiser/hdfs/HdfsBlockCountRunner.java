package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.NoRunningMasterRoleHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract extension of {@link AbstractTestRunner} providing common logic
 * for evaluating health based upon an HDFS block count. See
 * {@link #getResult} for
 * details.
 */
public abstract class HdfsBlockCountRunner extends AbstractTestRunner {

  /**
   * One logger serves every block-count subclass, so log lines all carry this class name.
   */
  static final Logger LOG = LoggerFactory.getLogger(HdfsBlockCountRunner.class);

  /**
   * Repeated bad-value warnings for the same runner are written at most once per 30 minutes.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));

  /**
   * This field is built while the constructor runs, so getBlockCountMetric is called on the
   * subclass before the subclass's own fields are set; an override must therefore return a
   * constant and must not read instance state.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.BLOCKS_TOTAL, getBlockCountMetric());

  /**
   * Encapsulates the results of block count test results for HDFS.
   */
  static class HdfsBlockCountResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public HdfsBlockCountResult(HealthTestDescriptor descriptor, long count,
        long total, DualPercentThreshold thresholds,
        String blockDescription) {
      super(descriptor);

      // With a total of zero the percentage is 0 rather than a division by zero; for example 5 of
      // 200 blocks gives 2.5%.
      double percentage = (total == 0L) ? 0.0 : (100.0 * count / total);
      result = getValidatedTestSummary(percentage, thresholds);

      // Create a summary message
      MessageCode code = MessageCode.HEALTH_TEST_BLOCK_COUNT_RESULT;

      String percentString = MgmtHumanize.humanizePercentage(percentage, 2);
      StringBuilder m = new StringBuilder();
      // MessageFormat fills in the translated pattern in this order: count, description, total,
      // percentage.
      m.append(MessageFormat.format(Translator.t(code.key), count, blockDescription,
          total, percentString));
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

  public HdfsBlockCountRunner(HealthTestDescriptor descriptor) {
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
    DualPercentThreshold thresholds = getThresholds(subject, scmConfigDescriptor);
    // A subclass may return null from getThresholds when the configuration cannot be parsed, and
    // that is reported as invalid configuration.
    if ((thresholds == null) || (!thresholds.valid())) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Only the NN can give us this info, so if it's not up there's no point
    // trying to continue
    HealthTestResult validationFailure = validateServiceStatus(subject,
        session);
    if (validationFailure != null) {
      return validationFailure;
    }
    // This is called only after validateServiceStatus has passed, so a service status is expected
    // to be available here.
    ServiceStatus serviceStatus = getServiceStatus(subject, session);
    // The block totals come from the NameNode, so the test cannot give a result until one is
    // running.
    if (!serviceStatus.isRunningRoleOfType("NAMENODE")) {
      return NoRunningMasterRoleHealthTestResult.failure(
          descriptor, MgmtHumanize.humanizeRoleType("NAMENODE"));
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
      getSubjectMetrics(subject, session, scmConfigDescriptor);

    // Both the total and the per-kind block metric must be present, or the test reports
    // unavailable.
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // All metrics are present; grab the most recently reported values
    long total = (long) getMostRecentMetricValue(tsData, MetricEnum.BLOCKS_TOTAL);
    long count = (long) getMostRecentMetricValue(tsData,
        getBlockCountMetric());

    // Sanity checks for the raw values
    if ((total < 0L) || (count < 0L) || (total < count)) {
      // The description and subject are joined into the format string, so a brace in either could
      // upset the placeholders.
      THROTTLED_LOG.warn("Invalid values for total ({}) and " +
          getBlockDescription() + " blocks ({}) for " + subject.toString() + ".",
          total, count);
      return new UnavailableHealthTestResult(descriptor);
    }

    return new HdfsBlockCountResult(descriptor, count, total, thresholds,
        getBlockDescription());
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  // ----------------------------------------------
  // *** Abstract methods

  protected abstract DualPercentThreshold getThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor);

  /**
   * Get the {@link MetricEnum} for the blocks.
   */
  protected abstract MetricEnum getBlockCountMetric();

  /**
   * Get a descriptive string for the blocks that are being reported.
   */
  protected abstract String getBlockDescription();
}
