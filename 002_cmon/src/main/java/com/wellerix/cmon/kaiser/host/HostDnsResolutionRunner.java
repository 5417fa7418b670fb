/*
 * Grades a host's DNS resolution from two time-series metrics, a status code and a resolution
 * duration in milliseconds. getResult reads the enabled flag and the duration thresholds from host
 * config. It returns an invalid-configuration or user-disabled result before any metrics are
 * fetched. It then validates the metrics, maps the latest status value to a DnsResolutionStatus,
 * and requires the duration only for statuses flagged to carry one. HostDnsResolutionResult turns
 * the status, the optional duration and the thresholds into a colored summary and a translated
 * message.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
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
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Health test to ensure DNS resolution on a host is working as expected
 */
public class HostDnsResolutionRunner extends AbstractTestRunner {

  /**
   * The various DnsResolution statuses available.
   */
  public static enum DnsResolutionStatus {
    /**
     * Each constant pairs the integer reported in the status metric with whether a duration metric
     * is expected alongside it; only MISMATCH and MATCH expect one.
     */
    DNS_RESOLUTION_STATUS_ERROR(0, false),
    DNS_RESOLUTION_STATUS_MISMATCH(1, true),
    DNS_RESOLUTION_STATUS_MATCH(2, true),
    DNS_RESOLUTION_STATUS_SUBPROCESS_FAILED(3, false),
    DNS_RESOLUTION_STATUS_UNKNOWN(4, false);

    public final int value;
    public boolean shouldHaveDurationMetric;

    DnsResolutionStatus(int value, boolean shouldHaveDurationMetric) {
      this.value = value;
      this.shouldHaveDurationMetric = shouldHaveDurationMetric;
    }

    /**
     * Reverse lookup from reported integer to constant, filled once by the static block below;
     * ImmutableMap.Builder.build throws if two constants share a value, so values must stay
     * unique.
     */
    private static final ImmutableMap<Integer, DnsResolutionStatus> fromInt;

    static {
      ImmutableMap.Builder<Integer, DnsResolutionStatus> b = ImmutableMap.builder();
      for (DnsResolutionStatus c : values())
        b.put(c.value, c);
      fromInt = b.build();
    }

    /**
     * Returns null for an integer that no constant carries, such as 7.
     */
    public static DnsResolutionStatus fromInt(int value) {
      return fromInt.get(value);
    }

    /**
     * Maps unknown integers to UNKNOWN so callers always get a non-null status; for example 7
     * becomes UNKNOWN, which the result grades yellow.
     */
    public static DnsResolutionStatus safeFromInt(int value) {
      DnsResolutionStatus status = fromInt(value);
      return (status == null) ? DNS_RESOLUTION_STATUS_UNKNOWN : status;
    }
  }

  /**
   * Computes its summary and message once in the constructor; the getters only return the stored
   * values.
   */
  private static class HostDnsResolutionResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public HostDnsResolutionResult(
      HealthTestDescriptor descriptor,
      DnsResolutionStatus dnsResolutionStatus,
      @Nullable Long dnsResolutionDuration,
      DualThreshold durationThresholds) {
      super(descriptor);

      Preconditions.checkNotNull(dnsResolutionStatus);
      Preconditions.checkNotNull(durationThresholds);

      String messageKey;
      // Only MATCH is graded against the duration thresholds; MISMATCH is always red, while
      // subprocess failure, error and unknown are yellow.
      switch (dnsResolutionStatus) {
        case DNS_RESOLUTION_STATUS_MATCH:
          messageKey = "health.test.dns_resolution_collection_with_duration.result";
          // With disabled duration thresholds a match is green whatever the duration, but the
          // message branch below still requires a non-null duration.
          if (durationThresholds.disabled()) {
            result = Summary.GREEN;
          } else {
            Preconditions.checkNotNull(dnsResolutionDuration);
            result = getValidatedTestSummary(dnsResolutionDuration, durationThresholds);
          }
          break;

        case DNS_RESOLUTION_STATUS_MISMATCH:
          messageKey = "health.test.dns_resolution_collection.mismatch.result";
          result = Summary.RED;
          break;

        case DNS_RESOLUTION_STATUS_SUBPROCESS_FAILED:
          messageKey = "health.test.dns_resolution_collection.subprocess_failed.result";
          result = Summary.YELLOW;
          break;

        case DNS_RESOLUTION_STATUS_ERROR:
          messageKey = "health.test.dns_resolution_collection.error.result";
          result = Summary.YELLOW;
          break;

        case DNS_RESOLUTION_STATUS_UNKNOWN:
        default:
          messageKey = "health.test.dns_resolution_collection.unknown.result";
          result = Summary.YELLOW;
          break;
      }

      // Only the match message takes an argument, the humanized duration, and only it passes the
      // summary and thresholds to appendThresholdsMessageIfNecessary; other statuses use a fixed
      // translated text.
      if (DnsResolutionStatus.DNS_RESOLUTION_STATUS_MATCH.equals(dnsResolutionStatus)) {
        Preconditions.checkNotNull(dnsResolutionDuration);
        StringBuilder m = new StringBuilder(
          Translator.t(messageKey, MgmtHumanize.prettyDurationMillis(dnsResolutionDuration)));
        appendThresholdsMessageIfNecessary(result, durationThresholds, m);
        message = m.toString();
      } else {
        message = Translator.t(messageKey);
      }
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
    protected String humanizeThresholdValue(double thresholdValue) {
      // Threshold values are milliseconds; the cast drops any fraction, so 1500.7 is shown as 1500
      // ms.
      return MgmtHumanize.prettyDurationMillis((long) thresholdValue);
    }
  }

  /**
   * Both metrics are fetched for every subject, although validation below skips the duration.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
    MetricEnum.DNS_NAME_RESOLUTION_STATUS,
    MetricEnum.DNS_NAME_RESOLUTION_DURATION);

  public HostDnsResolutionRunner() {
    super(HostTestDescriptors.HOST_DNS_RESOLUTION);
  }

  @Override
  public HealthTestResult getResult(
    HealthTestSubject subject,
    HealthCheckSession session,
    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String enabledString = getEnabledString(subject, scmConfigDescriptor);

    // A missing enabled setting counts as invalid configuration. Boolean.valueOf treats any string
    // other than "true" (in any letter case) as false, which disables the test.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    String thresholdsString =
      scmConfigDescriptor.getConfigForHost(subject.getConfigKey(),
        HostThresholdConstants.HOST_DNS_RESOLUTION_DURATION_THRESHOLDS_NAME);
    DualThreshold durationThresholds =
      DualThreshold.safeFromJsonString(
        thresholdsString,
        HostThresholdConstants.HOST_DNS_RESOLUTION_DURATION_RELATION);
    // Thresholds are checked even though a match may ignore them, because the result consults
    // disabled() to decide how to grade a match.
    if (durationThresholds == null || !durationThresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Retrieve metrics from the TSB
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
      getSubjectMetrics(subject, session, scmConfigDescriptor);

    // The duration metric may legitimately be stale, so it is skipped during
    // validation; its presence is checked below depending on the status.
    MetricValidations validations = new MetricValidations();
    validations.metricsSkipValidation = ImmutableSet.of(MetricEnum.DNS_NAME_RESOLUTION_DURATION);
    HealthTestResult validationFailure = validateMetrics(tsData, session, validations, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The latest status value is truncated to an int before lookup, so 2.0 gives MATCH.
    int dnsResolutionStatusValue =
      (int) getMostRecentMetricValue(tsData, MetricEnum.DNS_NAME_RESOLUTION_STATUS);
    DnsResolutionStatus dnsResolutionStatus =
      DnsResolutionStatus.safeFromInt(dnsResolutionStatusValue);

    // For MISMATCH or MATCH, a missing duration makes the whole test unavailable rather than
    // grading without it.
    if (dnsResolutionStatus.shouldHaveDurationMetric &&
         !metricPresent(MetricEnum.DNS_NAME_RESOLUTION_DURATION, tsData)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    Long dnsResolutionDuration = null;
    if (dnsResolutionStatus.shouldHaveDurationMetric) {
      // Takes the last data point of the collection as the most recent one; its value is truncated
      // to whole milliseconds.
      dnsResolutionDuration =
        (long) Iterables.getLast(tsData.get(MetricEnum.DNS_NAME_RESOLUTION_DURATION)).getValue();
    }

    return new HostDnsResolutionResult(descriptor,
      dnsResolutionStatus,
      dnsResolutionDuration,
      durationThresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  /**
   * Returns the raw config string, which getResult treats as invalid configuration when it is
   * null.
   */
  private String getEnabledString(
    HealthTestSubject subject,
    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForHost(subject.getConfigKey(),
      HostThresholdConstants.HOST_DNS_RESOLUTION_ENABLED_NAME);
  }
}
