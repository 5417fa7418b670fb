/*
 * Checks a region server's filesystem latency against configured dual thresholds, as one of two
 * variants chosen by the descriptor. The constructor maps the read or sync latency descriptor to
 * its metric, message code, threshold config name and comparison relation, and rejects any other
 * descriptor. getResult first parses and validates the thresholds, then fetches and validates the
 * role metrics, and finally builds a result from the most recent latency value. The result object
 * computes its summary and message once, at construction.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * All fields are fixed by the descriptor passed to the constructor.
 */
public class RegionServerFsLatencyRunner extends AbstractTestRunner {
  private final MetricEnum metric;
  private final MessageCode code;
  private final String thresholdsConfigName;
  private final ImmutableSet<MetricEnum> requiredMetrics;
  private final DualThreshold.Relation relation;

  /**
   * Only the two latency descriptors are accepted, and each brings its own metric, message, config
   * name and relation.
   */
  public RegionServerFsLatencyRunner(HealthTestDescriptor desc) {
    super(desc);
    if (desc.equals(HbaseTestDescriptors.REGION_SERVER_READ_LATENCY)) {
      metric = MetricEnum.RS_FS_READ_LATENCY;
      code = MessageCode.HEALTH_TEST_REGIONSERVER_READ_LATENCY_RESULT;
      thresholdsConfigName = "regionserver_read_latency_thresholds";
      relation = HbaseThresholdConstants.REGIONSERVER_READ_LATENCY_RELATION;
    } else if (desc.equals(HbaseTestDescriptors.REGION_SERVER_SYNC_LATENCY)) {
      metric = MetricEnum.RS_FS_SYNC_LATENCY;
      code = MessageCode.HEALTH_TEST_REGIONSERVER_SYNC_LATENCY_RESULT;
      thresholdsConfigName = "regionserver_sync_latency_thresholds";
      relation = HbaseThresholdConstants.REGIONSERVER_SYNC_LATENCY_RELATION;
    } else {
      // checkState(false, ...) throws IllegalStateException, so constructing the runner with any
      // other descriptor fails.
      Preconditions.checkState(false, "Unsupported descriptor " + desc);
      thresholdsConfigName = null;
      relation = null;
      metric = null;
      code = null;
      throw new IllegalStateException("Unsupported descriptor " + descriptor);
    }
    // The latency metric is required together with role state and start time, which
    // validateRoleMetrics needs.
    requiredMetrics =
        ImmutableSet.of(metric, MetricEnum.SCM_ROLE_STATE, MetricEnum.ROLE_START_TIME);
  }

  /**
   * Immutable result that classifies one latency value against the thresholds.
   */
  static class RegionServerFsLatencyResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public RegionServerFsLatencyResult(HealthTestDescriptor descriptor, MessageCode code,
        long latency, DualThreshold thresholds) {
      super(descriptor);

      // The value and thresholds are validated before the summary is computed from them.
      validateValueAndThreshold(latency, thresholds);
      result = getTestSummary(latency, thresholds);
      ImmutableList.Builder<MessageCode> b = ImmutableList.builder();
      b.add(code);
      // The message starts with the latency text, and threshold text is appended only when the
      // summary calls for it, which also adds its message codes.
      StringBuilder m =
          new StringBuilder().append(Translator.t(code.key, latency));
      appendThresholdsMessageIfNecessary(result, thresholds, m, b);
      message = m.toString();
      messageCodes = b.build();
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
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

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      // Threshold values are treated as milliseconds; the cast drops any fraction before
      // formatting.
      return MgmtHumanize.prettyDurationMillis((long) thresholdValue);
    }
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Make sure thresholds are ok to start with.
    String thresholdString = scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        "REGIONSERVER", subject.getVersion(), thresholdsConfigName);
    // Parsing uses the variant's relation, and a null result means the stored string could not be
    // parsed.
    DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdString, relation);
    // Configuration is checked before any metric data is fetched, so an unparsable or invalid
    // threshold never reaches the metric lookup.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // Disabled thresholds turn the test off without reading metrics.
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    // A non-null result from the role-metric checks is returned as is, in place of a latency
    // result.
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }
    // The cast truncates, so a latency of 12.9 is reported as 12.
    long latency = (long) getMostRecentMetricValue(tsData, metric);
    return new RegionServerFsLatencyResult(descriptor, code, latency, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }
}
