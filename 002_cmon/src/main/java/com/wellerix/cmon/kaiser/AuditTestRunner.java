package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Healthtest for Audit Server.
 * Checks how many bytes of audit data are sent by the audit agent in the
 * configured window, and the current size of the log backlog. If bytes are not
 * being transferred, the health test looks at send failures to determine if the
 * lack of bytes transferred is anticipated or an error.
 */
public class AuditTestRunner extends AbstractTestRunner {
  private static final Logger LOG = LoggerFactory.getLogger(AuditTestRunner.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private static final String AUDIT_ENABLED_PROPERTY = "navigator_audit_enabled";

  @VisibleForTesting
  static final MetricEnum AUDIT_AGENT_BYTES_SENT = MetricSchema.getCurrentSchema().
      getMetricEnumByName("audit_agent_bytes_sent");
  @VisibleForTesting
  static final MetricEnum AUDIT_AGENT_BYTES_LEFT = MetricSchema.getCurrentSchema().
      getMetricEnumByName("audit_agent_bytes_left");
  @VisibleForTesting
  static final MetricEnum AUDIT_AGENT_SEND_FAILURES = MetricSchema.getCurrentSchema().
      getMetricEnumByName("audit_agent_send_failures");

  public AuditTestRunner(HealthTestDescriptor desc) {
    super(desc);
  }

  static class AuditTestResult extends AbstractHealthTestResult {
    private static final Logger LOG = LoggerFactory.getLogger(AuditTestResult.class);
    private Summary resultSummary;
    private final String message;
    /**
     * Constructor.
     *
     * @param roleType   Used to populate the message in the health status page the type of
     *                   service that has a non-zero backlog of audit logs.
     * @param descriptor Health test descriptor corresponding to Audit Server
     * @param thresholds Defines the yellow and red thresholds for how many
     *                   bytes of audit logs that aren't or can't be sent.
     * @param auditAgentBytesSentChange The change in bytes sent by the audit agent
     *                   over the window.
     * @param auditAgentBytesLeft The size of the current backlog of bytes that have not been
     *                   transferred.
     * @param auditAgentSendFailuresChange The change in send failures of the audit agent
     *                   over the window.
     */
    public AuditTestResult(String roleType,
        HealthTestDescriptor descriptor, DualThreshold thresholds,
        double auditAgentBytesSentChange,
        double auditAgentBytesLeft,
        double auditAgentSendFailuresChange) {
      super(descriptor);

      LOG.debug(String.format("Agent bytes sent change: %f, bytes left: %f, failures change: %f",
          auditAgentBytesSentChange, auditAgentBytesLeft, auditAgentSendFailuresChange));
      resultSummary = Summary.GREEN;
      MessageCode code = MessageCode.HEALTH_TEST_AUDIT_SUCCESS;
      // The result only leaves GREEN when nothing was sent in the window, a backlog exists and new
      // send failures occurred; a backlog with zero failures is treated as an expected idle
      // period, not an error.
      if (auditAgentBytesSentChange == 0 && auditAgentBytesLeft > 0 &&
          auditAgentSendFailuresChange > 0) {
        // -2.0 marks a threshold without a limit
        if (thresholds.getCritical() != -2.0 &&
            auditAgentBytesLeft >= thresholds.getCritical()) {
          resultSummary = Summary.RED;
          code = MessageCode.HEALTH_TEST_AUDIT_FAILURE;
        } else if (thresholds.getWarning() != -2.0 &&
            auditAgentBytesLeft >= thresholds.getWarning()) {
          resultSummary = Summary.YELLOW;
          code = MessageCode.HEALTH_TEST_AUDIT_FAILURE;
        }
      }
      // The message reuses the success or failure key with the role type as its only argument, so
      // both translations must accept a single placeholder.
      this.message = MessageFormat.format(Translator.t(code.key), roleType);
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public Summary getTestSummary() {
      return resultSummary;
    }
  }

  /**
   * Get the result of performing the health check.
   * This health test looks at audit agent bytes sent, the current size of the
   * log backlog, and the change in send failures when the agent is
   * failing to send logs. It compares the backlog to the critical&warning thresholds
   * to define how severe the particular value is.
   *
   * @param subject The subject to collect metrics and evaluate
   * @param session The health check session start, end times
   * @param scmConfigDescriptor The scm service config descriptor
   * @return result of the health check
   */
  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    validateGetResultArguments(subject, session, scmConfigDescriptor);

    SubjectType subjectType = subject.getSubjectType();

    String  enabledString = scmConfigDescriptor.getConfigForRole(
        subject.getContextKey(),
        subjectType.getAssociatedServiceType(),
        subjectType.getAssociatedRoleType(),
        subject.getVersion(),
        "mgmt_navigator_status_check_enabled");
    String auditPeriodStr = scmConfigDescriptor.getConfigForRole(
        subject.getContextKey(),
        subjectType.getAssociatedServiceType(),
        subjectType.getAssociatedRoleType(),
        subject.getVersion(),
        "mgmt_navigator_failure_window");
    String thresholdsString = scmConfigDescriptor.getConfigForRole(
        subject.getContextKey(),
        subjectType.getAssociatedServiceType(),
        subjectType.getAssociatedRoleType(),
        subject.getVersion(),
        "mgmt_navigator_failure_thresholds");

    // The parse result may be null or invalid; both cases are reported as an invalid configuration
    // by validateConfigurations rather than here.
    DualThreshold thresholds = DualThreshold.safeFromJsonString(
        thresholdsString,
        MgmtThresholdConstants.AUDIT_FAILURE_RELATION);



    // Configuration is validated before any metrics are fetched, so a disabled or misconfigured
    // test does no time-series lookup.
    HealthTestResult validationResult = validateConfigurations(auditPeriodStr, enabledString, thresholds);
    if(validationResult != null){
      // Means that configuration is not valid, and health test is either disabled, or health test result should be BAD
      return validationResult;
    }

    final Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject, session, scmConfigDescriptor);
    // A non-null result from metric validation takes priority over computing the audit result.
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);

    if (validationFailure != null) {
      return validationFailure;
    }

    double auditAgentBytesSentChange = getChangeInCounter(tsData.get(AUDIT_AGENT_BYTES_SENT));
    Collection<TimeSeriesDataStore.DataPoint> bytesLeftDataPoints = tsData.get(AUDIT_AGENT_BYTES_LEFT);
    TimeSeriesDataStore.DataPoint lastPoint = Iterables.getLast(bytesLeftDataPoints, null);
    // An empty backlog series counts as zero bytes left, which keeps the result GREEN rather than
    // failing on a missing point.
    double auditAgentBytesLeft = (lastPoint == null)?0:RawDataPointResult.getCounterValue(lastPoint);
    double auditAgentSendFailuresChange = getChangeInCounter(tsData.get(AUDIT_AGENT_SEND_FAILURES));

    // A negative change in bytes sent means the counter decreased within the window, so the data
    // cannot be compared and the result is UNAVAILABLE instead of being judged against thresholds.
    if (auditAgentBytesSentChange < 0) {
      // counter went backwards, no usable data
      return new UnavailableHealthTestResult(descriptor);
    } else {
      return new AuditTestResult(
          subject.getSubjectType().getAssociatedRoleType(),
          getDescriptor(),
          thresholds,
          auditAgentBytesSentChange,
          auditAgentBytesLeft,
          auditAgentSendFailuresChange);
    }
  }


  /**
   * Determines if the audit test should be skipped for the subject.
   *
   * @return true if there is no Navigator role, or if auditing isn't configured or is disabled for the subject
   */
  @Override
  public boolean shouldSkip(HealthTestSubject subject, ReadOnlyScmDescriptorPlus scmDescriptor) {

    // Without a Navigator role there is nothing to audit against, so the test is skipped
    // regardless of the audit property.
    ReadOnlyRoleDescriptor navigatorRoleDescriptor = scmDescriptor.findMgmtServiceSingletonRole("NAVIGATOR");
    if (navigatorRoleDescriptor == null) {
      return true;
    }

    SubjectType subjectType = subject.getSubjectType();

    // The service-level setting wins; the role-level setting is consulted only when the service
    // has no value for the property.
    String enabledString = scmDescriptor.getConfigForService(subject.getConfigKey(), subjectType.getAssociatedServiceType(), subject.getVersion(), AUDIT_ENABLED_PROPERTY);
    if (enabledString == null) {
      enabledString = scmDescriptor.getConfigForRole(subject.getContextKey(), subjectType.getAssociatedServiceType(), subjectType.getAssociatedRoleType(), subject.getVersion(), AUDIT_ENABLED_PROPERTY);
      if (enabledString == null) {
        LOG.debug("Skipping audit test runner for subject {} with health test prefix {} as property isn't present.", subjectType, subjectType.getHealthTestPrefix());
        return true;
      }
    }

    // Any value other than "true" (ignoring case) parses as false and skips the test.
    boolean auditEnabled = Boolean.valueOf(enabledString);
    if (auditEnabled) {
      LOG.debug("Running audit test runner for subject {}", subjectType);
    } else {
      LOG.debug("Skipping audit test runner for subject {} as {} is false", subjectType, AUDIT_ENABLED_PROPERTY);
    }
    return !auditEnabled;
  }


  /**
   * Role state and start time are requested alongside the audit counters so role metric validation
   * has what it needs.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.SCM_ROLE_STATE,
      MetricEnum.ROLE_START_TIME,
      AUDIT_AGENT_BYTES_LEFT,
      AUDIT_AGENT_BYTES_SENT,
      AUDIT_AGENT_SEND_FAILURES );

  @Override
  protected ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }



  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    // The window length sets how far back from the session end data is read, so the counter
    // changes cover exactly this window.
    long windowMinutes = getWindowMinutes(subject, configDescriptor);
    return end.minus(Duration.standardMinutes(windowMinutes));
  }


  /**
   * Gets the mgmt_navigator_failure_window configuration and parses the value as long,
   * falling back to 20 minutes if it can't be parsed.
   *
   * @param subject {@link HealthTestSubject} to get the value of the configuration on.
   * @param configDescriptor {@link ReadOnlyConfigDescriptor} to get the value of the configuration from.
   *
   * @return the window minutes.
   */
  private long getWindowMinutes(HealthTestSubject subject, ReadOnlyConfigDescriptor configDescriptor) {
    SubjectType subjectType = subject.getSubjectType();
    // Release.NULL is used here instead of the subject's version, unlike the lookups in getResult.
    String windowMinutes = configDescriptor.getConfigForRole(subject.getContextKey(),
        subjectType.getAssociatedServiceType(),
        subjectType.getAssociatedRoleType(),
        Release.NULL, "mgmt_navigator_failure_window");

    try {
      // A missing or non-numeric value falls back to 20 minutes. A value such as "7.5" parses as a
      // double in validateConfigurations but is rejected here and also falls back to 20.
      return Long.valueOf(windowMinutes);
    } catch (NumberFormatException ex) {
      return 20L;
    }
  }


  /**
   * Validate the configurations for a health test instance. If this test should not result in actual tests,
   * because the configuration is invalid, the test should be disabled, etc, then return a corresponding
   * {@link HealthTestResult}, else return null
   *
   * @param auditPeriodStr The value of the mgmt_navigator_failure_window property
   * @param enabledString The value of the mgmt_navigator_status_check_enabled property
   * @param thresholds the thresholds of the health test
   * @return a {@link HealthTestResult} if the health test should not be executed, else null
   */
  private HealthTestResult validateConfigurations(final String auditPeriodStr, final String enabledString,
      final DualThreshold thresholds) {

    // Null stays as the marker for a missing or unparsable window, because any exception from
    // parsing, including a null input, is caught and only logged.
    Double auditPeriod = null;
    try {
      auditPeriod = Double.valueOf(auditPeriodStr);
    } catch (Exception nfe) {
      String errorMsg = String.format("Failed to parse '%s' config for audit server with value %s",
          "mgmt_navigator_failure_window", auditPeriodStr);
      // The throttled logger keeps a persistently bad setting from logging on every health check
      // run.
      THROTTLED_LOG.error(errorMsg, nfe);
    }

    // If window period is missing, unparsable or zero, disable the health test.
    if (auditPeriod == null || auditPeriod == 0) {
      return new AbstractHealthTestResult(descriptor) {
        @Override
        public Summary getTestSummary() {
          return Summary.DISABLED;
        }

        @Override
        public String getTestResultExplanation() {
          return Translator.t("health.test.audit_health_check_disabled.result");
        }
      };
    }

    // The window check runs first, so a zero or missing window reports DISABLED even when the
    // enabled flag is absent.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    boolean enabled = Boolean.valueOf(enabledString);

    if (!enabled) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Thresholds that failed to parse or are invalid are a configuration error, which is checked
    // before the thresholds' own disabled state.
    if(thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if(thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    return null;
  }

}
