/*
 * Health test runner that checks free space in the command storage directory against configured
 * byte thresholds. getResult reads the absolute threshold setting, parses it with relation
 * CRITICAL_LESS, and returns an invalid-configuration, user-disabled or unavailable result in that
 * order when the setting is bad, disabled or the metric is missing. Otherwise the most recent
 * CM_COMMAND_STORAGE_DIR_FREE_SPACE value becomes a result whose summary and message are fixed at
 * construction. Only the CMSERVER metrics type declares a required metric.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

public class MgmtCommandStorageDirectoryFreeSpaceRunner extends AbstractTestRunner {

  public MgmtCommandStorageDirectoryFreeSpaceRunner() {
    super(MgmtTestDescriptors.MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE);
  }

  /**
   * Shared by getRequiredMetrics and by the presence check in getResult, so both always agree on
   * the metric needed.
   */
  private static final ImmutableSet<MetricEnum> requiredCmServerMetrics = //
  ImmutableSet.of(MetricEnum.CM_COMMAND_STORAGE_DIR_FREE_SPACE);

  static class MgmtCommandStorageDirectoryFreeSpaceResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public MgmtCommandStorageDirectoryFreeSpaceResult(HealthTestDescriptor desc, long freeSpace,
        DualThreshold thresholds) {
      super(desc);
      // The raw byte count is evaluated against the thresholds; humanizing happens only for the
      // message text.
      result = getValidatedTestSummary(freeSpace, thresholds);
      // The message pattern is looked up by a literal translation key and gets the humanized byte
      // count as its single argument.
      StringBuilder m = new StringBuilder().append(//
          MessageFormat.format(//
              Translator.t("health.test.mgmt_command_storage_directory_free_space.result"),
              MgmtHumanize.humanizeBytes(freeSpace)));
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      message = m.toString();
    }

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      // Thresholds arrive as doubles and are truncated to whole bytes before formatting.
      return MgmtHumanize.humanizeBytes((long) thresholdValue);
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

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    final String thresholdsString = getConfig(subject, scmConfigDescriptor,
        "mgmt_command_storage_directory_free_space_absolute_thresholds");
    final DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdsString,
        DualThreshold.Relation.CRITICAL_LESS);

    // A null from parsing means the setting could not be read; it is reported like an invalid
    // threshold pair.
    if ((null == thresholds) || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getCmServerMetrics(session);
    // Without a data point for the metric the test reports unavailable instead of evaluating.
    if (!requiredCmserverMetricsPresent(tsData, requiredCmServerMetrics)) {
      // Short-circuit if no data.
      return new UnavailableHealthTestResult(descriptor);
    }
    // The metric value is truncated to whole bytes before evaluation.
    long freeSpace = (long) getMostRecentMetricValue(tsData,
        MetricEnum.CM_COMMAND_STORAGE_DIR_FREE_SPACE);
    return new MgmtCommandStorageDirectoryFreeSpaceResult(descriptor, freeSpace, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredMetrics(HealthTestRunner.MetricsType type, HealthTestSubject entity) {
    // Any type other than CMSERVER leaves the switch through the empty default and gets
    // NO_METRICS.
    switch (type) {
      case CMSERVER:
        return requiredCmServerMetrics;
      default: // fall through
    }
    return NO_METRICS;
  }
}
