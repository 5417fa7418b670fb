/*
 * Measures how much of the region server's allowed memstore space is in use. getResult parses the
 * percent thresholds and stops early if they are invalid or disabled. It then fetches and
 * validates metrics and converts the memstore size from bytes to MB. The limit is computed as the
 * configured upper-limit fraction times the JVM max heap in MB. The nested result class turns size
 * and limit into a percentage, a summary and a message, with separate branches for a zero limit.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A percentage-based health monitor that checks the heap usage by memstores
 * on the regionserver.
 */
public class RegionServerMemstoreSizeRunner extends AbstractTestRunner {

  final static Logger LOG = LoggerFactory.getLogger(RegionServerMemstoreSizeRunner.class);

  /**
   * Result for RegionServerMemstoreSizeRunner, which is a percentage-based health monitor.
   */
  static class RegionServerMemstoreSizeResult extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;

    /**
     * @param memstoreSizeMb memstore size of the regionserver in MB
     * @param memstoreUpperLimitMb upper limit for the memstore in MB
     * @param thresholds thresholds (percentages) to check the memstore usage against
     */
    public RegionServerMemstoreSizeResult(double memstoreSizeMb, double memstoreUpperLimitMb,
      DualPercentThreshold thresholds) {
      super(HbaseTestDescriptors.REGION_SERVER_MEMSTORE_SIZE);

      // A negative limit throws IllegalStateException. A limit of zero is allowed and is handled
      // by the branches below.
      Preconditions.checkState(memstoreUpperLimitMb >= 0.0, "memstore upper limit "
        + memstoreUpperLimitMb + " must be non negative number");

      // "%.0f" rounds to whole megabytes for display only; the percentage uses the unrounded
      // values.
      String memstoreSizeString = String.format("%.0fMB", memstoreSizeMb);
      String memstoreLimitString = String.format("%.0fMB", memstoreUpperLimitMb);

      StringBuilder m = new StringBuilder();

      if (0.0 != memstoreUpperLimitMb) {
        // For example, a 256MB memstore under a 1024MB limit gives 25.0, which is checked against
        // the thresholds and shown with two decimals.
        final double percentage = memstoreSizeMb / memstoreUpperLimitMb * 100.0;
        this.result = getValidatedTestSummary(percentage, thresholds);

        final String percentageString = MgmtHumanize.humanizePercentage(percentage, 2);

        MessageCode code = MessageCode.HEALTH_TEST_MEMSTORE_SIZE_RESULT;
        m.append(Translator.t(code.key, memstoreSizeString, memstoreLimitString,
          percentageString));
      } else if (0.0 == memstoreSizeMb) {
        // The percentage is deemed to be 100% for zero limit, zero usage
        this.result = getValidatedTestSummary(100.0, thresholds);
        // This message takes no arguments, because both size and limit are zero.
        MessageCode code = MessageCode.HEALTH_TEST_MEMSTORE_SIZE_ZERO_LIMIT_RESULT;
        m.append(Translator.t(code.key));
      } else {
        // Arbitrary large percentage for zero limit, non-zero usage
        this.result = getValidatedTestSummary(Double.MAX_VALUE, thresholds);
        // Only the size is passed to the message, since the limit is known to be zero.
        MessageCode code = MessageCode.HEALTH_TEST_MEMSTORE_SIZE_ZERO_LIMIT_NON_ZERO_SIZE_RESULT;
        m.append(Translator.t(code.key, memstoreSizeString));
      }

      // Extra threshold text is added depending on the computed summary, after the main message in
      // every branch.
      appendThresholdsMessageIfNecessary(result, thresholds, m);

      message = m.toString();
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
   * Besides the two values read in getResult, this set includes role state and start time.
   * getResult does not read those two itself.
   */
  private final static ImmutableSet<MetricEnum> requiredMetricsCdh5AndUp = ImmutableSet.of(
    MetricEnum.MEMSTORE_SIZE, MetricEnum.JVM_MAX_MEMORY_MB, MetricEnum.SCM_ROLE_STATE,
    MetricEnum.ROLE_START_TIME);

  public RegionServerMemstoreSizeRunner() {
    super(HbaseTestDescriptors.REGION_SERVER_MEMSTORE_SIZE);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    final String thresholdString = getConfig(subject, scmConfigDescriptor,
      "regionserver_memstore_size_thresholds");
    final DualPercentThreshold thresholds;
    thresholds = DualPercentThreshold.safeFromJsonString(thresholdString,
      HbaseThresholdConstants.REGIONSERVER_MEMSTORE_SIZE_RELATION, false);
    // Invalid thresholds are checked before the disabled flag, so a malformed config is never
    // reported as user-disabled.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    final Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject, session,
      scmConfigDescriptor);

    // Role metric validation runs before any value is read from tsData.
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    // MEMSTORE_SIZE arrives in bytes: 268435456 divided by 1048576 gives 256MB. JVM_MAX_MEMORY_MB
    // is already in MB.
    final double memstoreSizeMb = getMostRecentMetricValue(tsData,
      MetricEnum.MEMSTORE_SIZE) / (1024.0 * 1024.0);
    final double heapSizeMb = getMostRecentMetricValue(tsData, MetricEnum.JVM_MAX_MEMORY_MB);

    final String memstoreUpperLimitString;
    memstoreUpperLimitString = getConfig(subject, scmConfigDescriptor,
      "hbase_regionserver_global_memstore_upperLimit");
    // Without the upper-limit setting no limit can be computed, so the result is invalid
    // configuration.
    if (null == memstoreUpperLimitString) {
      LOG.warn("Could not retrieve memstore size upper limit config value.");
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    final double memstoreUpperLimitPercent;
    try {
      // The setting is parsed as a fraction of the heap, for example "0.4". Text that cannot be
      // parsed falls to the catch below.
      memstoreUpperLimitPercent = Double.valueOf(memstoreUpperLimitString);
      if (0.0 == memstoreUpperLimitPercent) {
        // Let's consider a zero memstore size limit as an invalid configuration
        LOG.warn("Invalid zero memstore upper limit.");
        return new InvalidConfigurationHealthTestResult(descriptor);
      }
    } catch (NumberFormatException ex) {
      LOG.warn("Could not convert memstore upper limit string {} to a double.",
        memstoreUpperLimitString);
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // For example, 0.4 times a 4096MB heap gives a 1638.4MB limit. A heap of 0 gives a limit of 0
    // and selects one of the constructor's zero-limit branches.
    final double maxMemstoreSizeMb = memstoreUpperLimitPercent * heapSizeMb;

    return new RegionServerMemstoreSizeResult(memstoreSizeMb, maxMemstoreSizeMb, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    // A null subject throws NullPointerException, even though the returned set does not depend on
    // the subject.
    Preconditions.checkNotNull(subject);
    return requiredMetricsCdh5AndUp;
  }
}
