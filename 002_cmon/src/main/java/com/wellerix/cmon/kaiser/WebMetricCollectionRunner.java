/*
 * Runs a health test on whether a role's web metric collection works and how long it takes.
 * getResult goes through a fixed order of checks: the enabled flag, the duration thresholds, role
 * status, the required metrics, and whether an HBase Master or JobTracker is active. Any failing
 * check returns its own result. The most recent collection status and duration metrics are then
 * handed to the nested result class, which turns them into a summary color and a translated
 * message. shouldSkip is a separate gate that excludes Hue servers older than CDH 5.3.0.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class WebMetricCollectionRunner extends AbstractTestRunner {

  /**
   * Works out summary and message once, in the constructor. GOOD is colored by the duration
   * thresholds. Communication and parse failures are RED. Any other status reaching the default
   * branch is NOT_AVAIL.
   */
  static class WebMetricCollectionResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public WebMetricCollectionResult(HealthTestDescriptor descriptor,
        WebMetricsCollectionStatus status, DualThreshold durationThresholds,
        long collectionDurationMs) {
      super(descriptor);

      MessageCode code;
      switch (status) {
        case GOOD:
          // With disabled thresholds the duration never affects the color, so a GOOD collection is
          // GREEN however long it took.
          if (durationThresholds.disabled()) {
            this.result = HealthTestResult.Summary.GREEN;
          } else {
            this.result =
                getValidatedTestSummary(collectionDurationMs, durationThresholds);
          }
          code =
              MessageCode.HEALTH_TEST_WEB_METRIC_COLLECTION_WITH_DURATION_RESULT;
          break;
        case COMMUNICATION_FAILURE:
          this.result = HealthTestResult.Summary.RED;
          code =
              MessageCode.HEALTH_TEST_WEB_METRIC_COLLECTION_COMMUNICATION_FAILURE_RESULT;
          break;
        case PARSE_FAILURE:
          this.result = HealthTestResult.Summary.RED;
          code =
              MessageCode.HEALTH_TEST_WEB_METRIC_COLLECTION_PARSE_FAILURE_RESULT;
          break;
        default:
          this.result = HealthTestResult.Summary.NOT_AVAIL;
          code =
              MessageCode.HEALTH_TEST_WEB_METRIC_COLLECTION_UNKNOWN_RESULT;
          break;
      }

      // Only the GOOD message is given the humanized duration. The computed summary is passed to
      // the threshold helper so it can decide whether to append threshold text.
      if (status == WebMetricsCollectionStatus.GOOD) {
        StringBuilder m =
            new StringBuilder().append(
                Translator.t(code.key,
                    MgmtHumanize.prettyDurationMillis(collectionDurationMs)));
        appendThresholdsMessageIfNecessary(result, durationThresholds, m);
        this.message = m.toString();
      } else {
        this.message = Translator.t(code.key);
      }
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    /**
     * The cast truncates toward zero, so a threshold of 2500.9 is shown as the duration for 2500
     * ms.
     */
    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      return MgmtHumanize.prettyDurationMillis((long)thresholdValue);
    }
  };

  /**
   * These are the two metrics that getResult reads. getRequiredSubjectMetrics returns this same
   * set.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.WEB_METRICS_COLLECTION_STATUS,
      MetricEnum.WEB_METRICS_COLLECTION_DURATION);

  public WebMetricCollectionRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    // The config checks come first so that a disabled or misconfigured test never touches role
    // status or metrics.
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    // Make sure the config is good

    // Check if WebMetricCollection is enabled, if the enabled string is null
    // then no webmetric collection is done for this subject.
    String enabledString = getConfig(subject, scmConfigDescriptor,
        subject.getSubjectType().getWebMetricCollectionEnabledName());

    // A missing setting is a configuration error. Any value other than "true" (case ignored), such
    // as "yes", counts as user-disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (!(Boolean.valueOf(enabledString))) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    // Check if the thresholds are valid.
    String thresholdsString = getConfig(subject, scmConfigDescriptor,
        subject.getSubjectType().getWebMetricCollectionDurationThresholdsName());

    DualThreshold thresholds =
        DualThreshold.safeFromJsonString(thresholdsString,
            ThresholdConstants.WEB_METRIC_COLLECTION_DURATION_RELATION);

    // A threshold string that could not be parsed yields null and is treated the same as an
    // invalid threshold pair.
    if (thresholds == null || !(thresholds.valid())) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Validate whether we've received the required info.
    HealthTestResult validationFailure;
    validationFailure = validateRoleStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // There are situations where we don't expect the role to collect web pages:
    // - the HBase Master is in standby
    // - the JobTracker is in standby
    // Check to see if we meet those conditions
    RoleStatus roleStatus = getRoleStatus(subject, session);

    // The earlier role-status failure was null, so for other role types validationFailure stays
    // null and execution falls through.
    if (roleStatus instanceof MasterStatus) {
      validationFailure = checkHbaseMasterActive((MasterStatus)roleStatus);
    } else if (roleStatus instanceof JobTrackerStatus) {
      validationFailure = checkJobTrackerActive((JobTrackerStatus)roleStatus);
    }

    if (validationFailure != null) {
      return validationFailure;
    }

    // The most recent status value is a double and is truncated to an int before it is mapped to a
    // status.
    WebMetricsCollectionStatus status =
        WebMetricsCollectionStatus.safeFromInt(
            (int)getMostRecentMetricValue(tsData, MetricEnum.WEB_METRICS_COLLECTION_STATUS));
    // This returns before the duration is read, because a skipped collection has no meaningful
    // duration.
    if (WebMetricsCollectionStatus.SKIPPED_HA_SECURED_OOZIE_SERVER.equals(status)) {
      return RoleStateDisabledHealthTestResult.oozieHaServerSkipped(descriptor);
    }

    long collectionDurationMs =
        (long)getMostRecentMetricValue(tsData, MetricEnum.WEB_METRICS_COLLECTION_DURATION);

    // Check to see if the start time is within SMON tolerance for start up.
    if (status != WebMetricsCollectionStatus.GOOD &&
        isRoleWithinGenericSMONStartupTolerance(tsData, session)) {
      return RoleStateDisabledHealthTestResult.roleRecentlyStartedResult(descriptor);
    }

    return new WebMetricCollectionResult(descriptor, status, thresholds,
        collectionDurationMs);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  /**
   * Only Hue servers below CDH 5.3.0 are skipped. Every other subject type always runs the test.
   */
  @Override
  public boolean shouldSkip(HealthTestSubject subject, ReadOnlyScmDescriptorPlus scmDescriptor) {
    // The Hue webpage metrics are only available in CDH 5.3 and later,
    // the web page does not exist before that, and hence this test should be skipped.
    if (MonitoringTypes.HUE_SERVER_SUBJECT_TYPE.equals(subject.getSubjectType())) {
      if (subject.getVersion().lessThan(CdhReleases.CDH5_3_0)) {
        return true;
      }
    }
    return false;
  }

}
