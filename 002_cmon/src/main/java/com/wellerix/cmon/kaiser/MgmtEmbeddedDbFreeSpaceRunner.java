/*
 * Health test runner that checks free space of the embedded database against configured byte
 * thresholds. getResult reads the absolute threshold setting, parses it with relation
 * CRITICAL_LESS, and stops early with an invalid-configuration or user-disabled result. When the
 * embedded database metric is absent it returns a disabled result with
 * DISABLED_NO_EMBEDDED_METRICS rather than an unavailable one; otherwise the most recent value
 * becomes a result whose summary and translated message are fixed at construction. Only the
 * CMSERVER metrics type declares a required metric.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

public class MgmtEmbeddedDbFreeSpaceRunner extends AbstractTestRunner {

  public MgmtEmbeddedDbFreeSpaceRunner() {
    super(MgmtTestDescriptors.MGMT_EMBEDDED_DB_FREE_SPACE);
  }

  /**
   * Shared by getRequiredMetrics and the presence check in getResult, keeping the requested and
   * the checked metric identical.
   */
  private static final ImmutableSet<MetricEnum> requiredCmserverMetrics = //
  ImmutableSet.of(MetricEnum.CM_EMBEDDED_DATABASE_FREE_SPACE);

  static class MgmtEmbeddedDbFreeSpaceResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public MgmtEmbeddedDbFreeSpaceResult(HealthTestDescriptor desc, long freeSpace,
        DualThreshold thresholds) {
      super(desc);
      // The summary uses the raw byte count; humanized text is used only for display.
      result = getValidatedTestSummary(freeSpace, thresholds);
      MessageCode code = MessageCode.HEALTH_TEST_EMBEDDED_DATABASE_FREE_SPACE_RESULT;
      // The pattern comes from this message code's key and is filled with the humanized free
      // space.
      StringBuilder m = new StringBuilder().append(//
          MessageFormat.format(//
              Translator.t(code.key),
              MgmtHumanize.humanizeBytes(freeSpace)));
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      message = m.toString();
    }

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      // Threshold doubles are truncated to whole bytes so they print in the same units as the
      // measured value.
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
        "mgmt_embedded_database_free_space_absolute_thresholds");
    final DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdsString,
        DualThreshold.Relation.CRITICAL_LESS);

    // Null from parsing and a parsed but invalid pair both end as a configuration problem, checked
    // before the disabled flag.
    if ((null == thresholds) || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getCmServerMetrics(session);
    // Absence of this metric is treated as the test not applying, so the result is disabled with a
    // dedicated code instead of unavailable.
    if (!requiredCmserverMetricsPresent(tsData, requiredCmserverMetrics)) {
      // Short-circuit if no data.
      return new DisabledHealthTestResult(descriptor, MessageCode.DISABLED_NO_EMBEDDED_METRICS);
    }
    // The most recent value is truncated to whole bytes before it is compared with the thresholds.
    long freeSpace = (long) getMostRecentMetricValue(tsData,
        MetricEnum.CM_EMBEDDED_DATABASE_FREE_SPACE);
    return new MgmtEmbeddedDbFreeSpaceResult(descriptor, freeSpace, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredMetrics(HealthTestRunner.MetricsType type, HealthTestSubject entity) {
    // Only CMSERVER metrics are required; every other type falls through to the empty set.
    switch (type) {
      case CMSERVER:
        return requiredCmserverMetrics;
      default: // fall through
    }
    return NO_METRICS;
  }
}
