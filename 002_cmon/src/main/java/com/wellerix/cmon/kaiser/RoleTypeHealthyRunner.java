/*
 * Rates one role type in a service by the share of its instances that are healthy, compared
 * against a pair of percentage thresholds read from configuration. getResult reads and parses the
 * thresholds, then returns an invalid-configuration, user-disabled, service-status or unavailable
 * result when the matching check fails. Otherwise it builds a RoleTypeHealthyResult from the
 * service status's summary for the role type. That result counts instances by health, derives
 * percent green and percent green-plus-yellow, and picks a summary from both. shouldSkip lets the
 * test be skipped when the service has no roles of this type.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleTypeSummary;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleTypeHealthyRunner extends AbstractTestRunner {

  static final Logger LOG = LoggerFactory.getLogger(RoleTypeHealthyRunner.class);
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Role type whose summary is read from the service status and whose roles decide shouldSkip.
   */
  private final String roleType;
  /**
   * Config key whose value holds the JSON for the dual percent thresholds.
   */
  private final String thresholdsName;

  static class RoleTypeHealthyResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public RoleTypeHealthyResult(HealthTestDescriptor descriptor,
        DualPercentThreshold thresholds, AvroRoleTypeSummary summary, String humanizedRoleType) {
      super(descriptor);

      Preconditions.checkNotNull(thresholds);
      Preconditions.checkNotNull(summary);
      Preconditions.checkNotNull(humanizedRoleType);

      // Health states other than green and yellow add only to total, so they lower both
      // percentages.
      int total = 0, green = 0, yellow = 0;

      // Keys are health ordinals held as strings; Integer.parseInt throws NumberFormatException on
      // a key that is not a number.
      for (String summaryOrdinal : summary.getCountByHealth().keySet()) {
        int count = summary.getCountByHealth().get(summaryOrdinal);
        total += count;

        Summary health = Summary.safeFromInt(Integer.parseInt(summaryOrdinal));
        if (health == Summary.GREEN) {
          green = count;
        } else if (health == Summary.YELLOW) {
          yellow = count;
        }
      }

      // An empty summary gives 0 for both values instead of dividing by zero. Example: 6 green, 2
      // yellow and 2 other give total 10, pGreen 60.0 and pYellowGreen 80.0.
      double pGreen = total == 0 ? 0 : (100.0 * green) / total;
      double pYellowGreen = total == 0 ? 0 : (100.0 * (green + yellow)) / total;

      double percentGreen = Math.min(pGreen, 100.0);
      double percentYellowGreen = Math.min(pYellowGreen, 100.0);

      validateValueAndThreshold(percentGreen, thresholds);
      validateValueAndThreshold(percentYellowGreen, thresholds);

      this.result = computeTestResult(thresholds, percentGreen, percentYellowGreen);

      MessageCode code = MessageCode.HEALTH_TEST_ROLE_TYPE_HEALTHY_HEALTHY_RESULT;
      String greenPercentageString = MgmtHumanize.humanizePercentage(percentGreen, 2);
      String yellowGreenPercentageString = MgmtHumanize.humanizePercentage(percentYellowGreen, 2);
      StringBuilder m =
          new StringBuilder(Translator.t(code.key, humanizedRoleType, green, yellow, total,
              greenPercentageString, yellowGreenPercentageString));
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      this.message = m.toString();
    }

    /**
     * A threshold value of -2.0 turns off that part of the test. If the warning value is not -2.0,
     * percent green is checked first, and a green outcome is returned at once. A critical value of
     * -2.0 also ends the test with the green-only outcome. Otherwise percent green-plus-yellow is
     * checked against the same thresholds. A red outcome there wins. If green was tested and
     * failed, the result is capped at yellow; if green was not tested, the green-plus-yellow
     * outcome stands.
     */
    protected Summary computeTestResult(DualPercentThreshold thresholds,
        double percentGreen, double percentYellowGreen) {
      // Handle the case where only the % green matters: a warning threshold is
      // set but the critical threshold is -2.0.
      boolean failToBeGreen = (thresholds.getWarning() != -2.0);
      if (failToBeGreen) {
        Summary greenResults = getValidatedTestSummary(percentGreen, thresholds);
        if (greenResults == Summary.GREEN || thresholds.getCritical() == -2.0) {
          // no matter what else happens, this is our result
          // OR no further test for yellow needed
          return greenResults;
        }
      }

      // check to see if we need to go RED based on Yellow + Green
      Summary yellowGreenResults = getValidatedTestSummary(percentYellowGreen, thresholds);
      if (yellowGreenResults == Summary.RED) {
        return Summary.RED;
      }

      // otherwise, if we failed to be green (and therefore here) then a
      // status of yellow, else, the status based on yellow & green
      return failToBeGreen ? Summary.YELLOW : yellowGreenResults;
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

  public RoleTypeHealthyRunner(HealthTestDescriptor descriptor, String thresholdsName, String roleType) {
    super(descriptor);
    Preconditions.checkNotNull(thresholdsName);
    Preconditions.checkNotNull(roleType);

    this.roleType = roleType;
    this.thresholdsName = thresholdsName;
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString = getConfig(subject, scmConfigDescriptor, thresholdsName);

    DualPercentThreshold thresholds =
        DualPercentThreshold.safeFromJsonString(thresholdsString,
            ThresholdConstants.ROLE_TYPE_HEALTHY_RELATION);
    // A missing or unparsable value gives null, which is reported the same way as invalid
    // thresholds.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // The threshold checks run first, so a bad or disabled configuration is reported even when the
    // service status cannot be used.
    HealthTestResult validationFailure = validateServiceStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }
    ServiceStatus serviceStatus = getServiceStatus(subject, session);
    AvroRoleTypeSummary summary = serviceStatus.getRoleTypeSummary(roleType);
    // Having no summary for this role type is reported as unavailable, not as a failed test.
    if (summary == null) {
      return new UnavailableHealthTestResult(descriptor);
    }
    return new RoleTypeHealthyResult(descriptor, thresholds, summary,
        MgmtHumanize.humanizeRoleType(roleType));
  }

  /**
   * An unknown service is logged and not skipped, so the test still runs. A known service is
   * skipped only when it has no roles of this type.
   */
  @Override
  public boolean shouldSkip(HealthTestSubject subject, ReadOnlyScmDescriptorPlus scmDescriptor) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmDescriptor);

    ReadOnlyServiceDescriptor service =
        scmDescriptor.getServices().get(subject.getConfigKey());

    if (service == null) {
      THROTTLED_LOG.info("Not skipping health test for unknown service: " + subject.getConfigKey());
      return false;
    }

    return ReadOnlyScmDescriptorPlus.getRolesByType(service, roleType).isEmpty();
  }
}
