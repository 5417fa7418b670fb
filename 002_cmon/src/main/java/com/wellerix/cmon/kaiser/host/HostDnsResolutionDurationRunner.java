/*
 * Health test that judges a host's DNS name lookup from the latest values of two metrics,
 * resolution duration and resolution status. getResult reads a thresholds JSON from host
 * configuration and stops early with an invalid-configuration or user-disabled result. Only after
 * that does it fetch and validate the subject's metrics. The nested result class then picks the
 * summary and builds the translated message and message codes, all once, in its constructor.
 */
package com.wellerix.cmon.kaiser.host;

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
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determine a DNS query was successful and not slower than a given threshold.
 */
public class HostDnsResolutionDurationRunner extends AbstractTestRunner {
  static final Logger LOG =
    LoggerFactory.getLogger(HostDnsResolutionDurationRunner.class);
  /**
   * Wraps LOG so that its output is throttled to a 30-minute interval.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Immutable result: summary, explanation and message codes are all fixed in the constructor, and
   * the getters only return the stored fields.
   */
  private static class HostDnsResolutionDurationResult
      extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;
    /**
     * Status value that marks a failed lookup. Any other status counts as success, and the
     * duration is then judged against the thresholds.
     */
    private static final long DNS_RESOLUTION_STATUS_ERROR = 0;

    public HostDnsResolutionDurationResult(HealthTestDescriptor descriptor,
        long dnsResolutionDuration, DualThreshold thresholds,
        long dnsResolutionStatus) {
      super(descriptor);
      MessageCode healthCode;
      // Example: status 0 gives YELLOW with the unknown-result code, whatever the duration. Status
      // 1 with a duration of 120 goes on to the threshold check.
      if (dnsResolutionStatus == DNS_RESOLUTION_STATUS_ERROR) {
        // The resolution status reports an error, so the duration cannot be judged.
        healthCode = MessageCode.HEALTH_TEST_HOST_DNS_RESOLUTION_UNKNOWN_RESULT;
        this.result = Summary.YELLOW;
      } else {
        // The value and threshold check runs only on the success branch, so a failed lookup never
        // reaches it.
        validateValueAndThreshold(dnsResolutionDuration, thresholds);

        healthCode =
            MessageCode.HEALTH_TEST_HOST_DNS_RESOLUTION_DURATION_RESULT;
        this.result = getTestSummary(dnsResolutionDuration, thresholds);
      }

      ImmutableList.Builder<MessageCode> b = ImmutableList.builder();
      b.add(healthCode);

      // On both branches the translated message includes the duration, formatted as milliseconds.
      StringBuilder m = new StringBuilder().append(Translator.t(healthCode
          .key, MgmtHumanize.prettyDurationMillis(dnsResolutionDuration)));
      // Threshold text and codes are added depending on the chosen summary. healthCode was added
      // first, so it stays first in the list.
      appendThresholdsMessageIfNecessary(this.result, thresholds, m, b);
      this.message = m.toString();
      this.messageCodes = b.build();
    }

    @Override
    public Summary getTestSummary() {
      return this.result;
    }

    @Override
    public String getTestResultExplanation() {
      return this.message;
    }

    @Override
    public ImmutableList<MessageCode> getTestResultMessageCodes() {
      return this.messageCodes;
    }
  }

  public HostDnsResolutionDurationRunner() {
    super(HostTestDescriptors.HOST_DNS_RESOLUTION_DURATION);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Thresholds come from host-level configuration, not role configuration, keyed by the
    // subject's config key.
    String thresholdsString =
        scmConfigDescriptor.getConfigForHost(subject.getConfigKey(),
            HostThresholdConstants.HOST_DNS_RESOLUTION_DURATION_THRESHOLDS_NAME);

    DualThreshold thresholds =
        DualThreshold.safeFromJsonString(thresholdsString,
            HostThresholdConstants.HOST_DNS_RESOLUTION_DURATION_RELATION);

    // Validity is checked before the disabled flag, so a broken or unparseable setting is reported
    // as invalid, never as disabled, and no metrics are read.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Metrics are fetched only after both configuration checks pass.
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    // A non-null result from validateMetrics becomes the test result, and no metric values are
    // read.
    HealthTestResult validationFailure = validateMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Both values are cast to long, dropping any fraction. A status of exactly 0 selects the error
    // branch in the result.
    long dnsResolutionDuration =
        (long) getMostRecentMetricValue(tsData,
            MetricEnum.DNS_NAME_RESOLUTION_DURATION);
    long dnsResolutionStatus =
        (long) getMostRecentMetricValue(tsData,
            MetricEnum.DNS_NAME_RESOLUTION_STATUS);
    

    return new HostDnsResolutionDurationResult(descriptor,
        dnsResolutionDuration, thresholds, dnsResolutionStatus);
  }
  
  
  /**
   * The two metrics getResult reads; they are exposed through getRequiredSubjectMetrics.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.DNS_NAME_RESOLUTION_DURATION, MetricEnum.DNS_NAME_RESOLUTION_STATUS);


  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }

}
