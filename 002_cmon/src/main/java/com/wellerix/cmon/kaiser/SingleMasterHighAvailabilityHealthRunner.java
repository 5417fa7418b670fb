package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.SingleMasterHighlyAvailableRole;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A health test runner for services that have the notion of a single active
 * master role, possibly with multiple standby masters.
 */
public class SingleMasterHighAvailabilityHealthRunner extends AbstractTestRunner {
  /**
   * Throttled to one message per 30 minutes so a persistently broken status record does not flood
   * the log on every health check run.
   */
  static final Logger LOG = LoggerFactory.getLogger(SingleMasterHighAvailabilityHealthRunner.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /** Result reflecting the active master's health and the state of the standby masters. */
  static class SingleMasterHighAvailabilityHealthResult extends AbstractHealthTestResult {
    /**
     * Final summary after the optional standby downgrade; may be DISABLED, RED, YELLOW or the
     * active master's own summary.
     */
    private final HealthTestResult.Summary result;
    private final String message;

    /**
     * The roles map must hold a list, possibly empty, for every ActiveStatus value; the ACTIVE,
     * STANDBY and per-status lookups below dereference roles.get() without a null check.
     */
    public SingleMasterHighAvailabilityHealthResult(HealthTestDescriptor descriptor,
                                                    String masterRoleType, boolean checkForStandby,
                                                    boolean shortenendMonitoringPeriod, boolean inStartupTolerance,
                                                    int numberOfMasterRoles,
                                                    Map<SingleMasterHighlyAvailableRole.ActiveStatus, List<RoleStatus>> roles,
                                                    HealthCheckSession session) {
      super(descriptor);

      Preconditions.checkNotNull(masterRoleType);
      Preconditions.checkNotNull(roles);
      Preconditions.checkState(numberOfMasterRoles > 0);
      // Fail fast on detected master roles appropriate size
      Preconditions.checkState(roles.get(SingleMasterHighlyAvailableRole.ActiveStatus.ACTIVE).size() <= 1);
      Preconditions.checkNotNull(session);

      // Exactly one of the include flags below is set on any path that needs an extra sentence;
      // the message block later picks the first set one in a fixed priority order.
      HealthTestResult.Summary testResult = null;
      boolean includeShortenedPeriodMessage = false;
      boolean includeStartupToleranceMessage = false;
      boolean includeUnableToDetectActiveMasterMessage = false;
      boolean includeReflectingActiveMasterHealthMessage = false;

      // Grab the active master role and use its health result (if present)
      if (roles.get(SingleMasterHighlyAvailableRole.ActiveStatus.ACTIVE).isEmpty()) {
        // Unable to detect the active master
        if (inStartupTolerance) {
          // Master has been running for less than startup tolerance
          testResult = HealthTestResult.Summary.DISABLED;
          includeStartupToleranceMessage = true;
        } else if (shortenendMonitoringPeriod) {
          // Monitoring hasn't been running for a full monitoring period.
          // We can't make a decision without the full period.
          testResult = HealthTestResult.Summary.DISABLED;
          includeShortenedPeriodMessage = true;
        } else {
          // Everything is seemingly up and running, but the active master is unknown!
          testResult = HealthTestResult.Summary.RED;
          includeUnableToDetectActiveMasterMessage = true;
        }
      } else {
        // getOnlyElement is safe here because ACTIVE was checked non-empty above and the
        // precondition caps it at one.
        RoleStatus masterRole = Iterables.getOnlyElement(roles.get(SingleMasterHighlyAvailableRole.ActiveStatus.ACTIVE));
        testResult = masterRole.getRoleHealthSummary();
        if (testResult != HealthTestResult.Summary.GREEN) {
          // The active master is unhealthy
          includeReflectingActiveMasterHealthMessage = true;
        }
      }

      // Launch a check for healthy standby roles
      int nonHealthyStandbyRoles = 0;
      // DISABLED standbys are counted as fine, so a standby whose own health testing is turned off
      // never triggers a downgrade.
      List<RoleStatus> standbyRoles = roles.get(SingleMasterHighlyAvailableRole.ActiveStatus.STANDBY);
      for (RoleStatus standby : standbyRoles) {
        // Count standby roles which aren't healthy or disabled
        if (standby.getRoleHealthSummary() != HealthTestResult.Summary.GREEN &&
            standby.getRoleHealthSummary() != HealthTestResult.Summary.DISABLED) {
          nonHealthyStandbyRoles += 1;
        }
      }
      String downgradeMessage = null;
      // With a single configured master there can be no standby, so the standby check is skipped
      // to avoid a permanent YELLOW. Example: numberOfMasterRoles 1 leaves a GREEN active master
      // GREEN.
      if (checkForStandby && numberOfMasterRoles > 1) {
        boolean downgrade = false;
        if (standbyRoles.isEmpty()) {
          // No standby roles!
          downgrade = true;
          downgradeMessage = Translator.t("health.haHealthDowngradeNoStandby",
              MgmtHumanize.humanizeRoleType(masterRoleType));
        } else if (nonHealthyStandbyRoles > 0) {
          // <nonHealthyStandbyRoles> standby role(s) have bad or concerning health!
          downgrade = true;
          downgradeMessage = Translator.t("health.haHealthDowngradeUnhealthyStandby",
              MgmtHumanize.humanizeRoleType(masterRoleType));
        }

        // Only GREEN is lowered to YELLOW; RED, YELLOW and DISABLED results are left as they are.
        if (downgrade && testResult == HealthTestResult.Summary.GREEN) {
          // Downgrade the result unless it's already deemed bad
          testResult = HealthTestResult.Summary.YELLOW;
        }
      }

      // We will list all states for each master!
      StringBuilder m = new StringBuilder();
      // Starts as a space so the first summary follows the heading directly; every later summary
      // is comma-separated, across all statuses.
      String separator = " ";
      MessageCode code = MessageCode.HEALTH_TEST_ACTIVE_MASTER_ROLE_SUMMARY_RESULT;
      m.append(Translator.t(code.key, MgmtHumanize.humanizeRoleType(masterRoleType)));

      // Add everything per state
      for (SingleMasterHighlyAvailableRole.ActiveStatus status : ImmutableList.of(
          SingleMasterHighlyAvailableRole.ActiveStatus.ACTIVE,
          SingleMasterHighlyAvailableRole.ActiveStatus.STANDBY,
          SingleMasterHighlyAvailableRole.ActiveStatus.INITIALIZING,
          SingleMasterHighlyAvailableRole.ActiveStatus.UNKNOWN,
          SingleMasterHighlyAvailableRole.ActiveStatus.STOPPED)) {
        // INITIALIZING, UNKNOWN and STOPPED roles appear in the message but never affect the
        // summary.
        List<RoleStatus> roleList = roles.get(status);
        if (roleList.isEmpty()) {
          continue;
        }

        // We will first sort them per hostname
        Map<String, String> hostName2roleSummary = Maps.newTreeMap();
        for (RoleStatus roleStatus : roleList) {
          String hostname = session.humanizeHostId(roleStatus.getHostId());
          String roleSummary = Translator.t("health.haMasterRoleSummary",
              hostname,
              Translator.t(status.getResourceId()),
              Translator.t(roleStatus.getRoleHealthSummary().getResourceId()));
          hostName2roleSummary.put(hostname, roleSummary);
        }
        for (String summary : hostName2roleSummary.values()) {
          m.append(separator).append(summary);
          // Ensure this is later set to ", "
          separator = ", ";
        }
      }

      // Only one trailing sentence is added. A startup or shortened-period notice outranks the
      // downgrade message, so downgradeMessage is dropped whenever another flag is set.
      if (includeStartupToleranceMessage) {
        m.append(". ").append(Translator.t("health.haInStartupTolerance",
            MgmtHumanize.humanizeRoleType(masterRoleType)));
      } else if (includeShortenedPeriodMessage) {
        m.append(". ").append(Translator.t("health.haShortenedDetectionPeriod",
            MgmtHumanize.humanizeRoleType(masterRoleType)));
      } else if (includeUnableToDetectActiveMasterMessage) {
        m.append(". ").append(Translator.t("health.haUnableToDetectActiveMaster",
            MgmtHumanize.humanizeRoleType(masterRoleType)));
      } else if (includeReflectingActiveMasterHealthMessage) {
        m.append(". ").append(Translator.t("health.haReflectingActiveMasterHealth",
            MgmtHumanize.humanizeRoleType(masterRoleType)));
      } else if (downgradeMessage != null) {
        m.append(". ").append(downgradeMessage);
      }

      this.result = testResult;
      this.message = m.toString();
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }
  }

  /** Unhealthy indicator to handle a lack of master configuration */
  static class NoMasterConfiguredResult extends AbstractHealthTestResult {
    private final String masterRoleType;

    public NoMasterConfiguredResult(HealthTestDescriptor descriptor, String masterRoleType) {
      super(descriptor);
      Preconditions.checkNotNull(masterRoleType);
      this.masterRoleType = masterRoleType;
    }

    @Override
    public String getTestResultExplanation() {
      return Translator.t(MessageCode.HEALTH_TEST_NO_MASTER_ROLES_CONFIGURED_RESULT.key,
          MgmtHumanize.humanizeRoleType(masterRoleType));
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return HealthTestResult.Summary.RED;
    }
  }

  /**
   * Configuration parameter names read per subject in getResult; the startup tolerance name may be
   * null, which turns that check off.
   */
  private final String masterRoleType;
  private final String enabledParameterName;
  private final String checkForStandbyParameterName;
  private final String windowParameterName;
  private final String startupToleranceParameterName;

  public SingleMasterHighAvailabilityHealthRunner(HealthTestDescriptor descriptor,
      String masterRoleType, String enabledParameterName, String checkForStandbyParameterName,
      String windowParameterName, String startupToleranceParameterName) {
    super(descriptor);
    Preconditions.checkNotNull(masterRoleType);
    Preconditions.checkNotNull(enabledParameterName);
    Preconditions.checkNotNull(checkForStandbyParameterName);
    Preconditions.checkNotNull(windowParameterName);
    Preconditions.checkState(descriptor.getSubjectScope().getTrackedRoleTypes().contains(
        masterRoleType));

    this.masterRoleType = masterRoleType;
    this.enabledParameterName = enabledParameterName;
    this.checkForStandbyParameterName = checkForStandbyParameterName;
    this.windowParameterName = windowParameterName;
    this.startupToleranceParameterName = startupToleranceParameterName;
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String enabledString = getConfig(subject, scmConfigDescriptor, enabledParameterName);
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    String checkForStandbyString = getConfig(subject, scmConfigDescriptor, checkForStandbyParameterName);
    if (checkForStandbyString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    boolean checkForStandby = Boolean.valueOf(checkForStandbyString);
    String windowString = getConfig(subject, scmConfigDescriptor, windowParameterName);
    if (windowString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // The window parameter is read as minutes, the startup tolerance as seconds. Example: window
    // "5" at 12:10 gives windowStart 12:05. A non-numeric value throws NumberFormatException.
    Instant windowStart = session.getTimestamp().minus(Duration.standardMinutes(Long.parseLong(windowString)));
    Instant startupToleranceInstant = null;
    if (startupToleranceParameterName != null) {
      String startupToleranceString = getConfig(subject, scmConfigDescriptor, startupToleranceParameterName);
      if (startupToleranceString == null) {
        return new InvalidConfigurationHealthTestResult(descriptor);
      }
      startupToleranceInstant = session.getTimestamp().minus(Duration.standardSeconds(Long.parseLong(startupToleranceString)));
    }

    // Check the status of the subject, if it's bad this will generate an appropriate health result
    HealthTestResult validationFailure = validateServiceStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Get all master roles
    List<String> roleNames = getRoleNamesForServiceOrNameService(subject, session, masterRoleType, scmConfigDescriptor);
    if (roleNames.isEmpty()) {
      return new NoMasterConfiguredResult(descriptor, masterRoleType);
    }

    // Locate master roles for all states
    long longestRunningRoleStartTime = -1; // earliest start time among running masters
    Map<SingleMasterHighlyAvailableRole.ActiveStatus, List<RoleStatus>> roles =
        Maps.newEnumMap(SingleMasterHighlyAvailableRole.ActiveStatus.class);
    // Every status gets an empty list up front so the result class can look up any status without
    // null checks.
    for (SingleMasterHighlyAvailableRole.ActiveStatus status : SingleMasterHighlyAvailableRole.ActiveStatus.values()) {
      roles.put(status, Lists.<RoleStatus>newArrayList());
    }
    boolean someMasterIsRunning = false;
    for (String roleName : roleNames) {
      RoleStatus roleStatus = getRoleStatus(roleName, subject.getSubjectType().getAssociatedServiceType(),
          masterRoleType, session);
      if (roleStatus == null) {
        // No status record for the role
        THROTTLED_LOG.warn("No status record for " + roleName);
        // One missing role record makes the whole test unavailable rather than judging on partial
        // data.
        return new UnavailableHealthTestResult(descriptor);
      }

      // At this point it should be a SingleMaster one!
      Preconditions.checkState(roleStatus instanceof SingleMasterHighlyAvailableRole);

      // Store active master status in the result data to be analyzed later
      roles.get(((SingleMasterHighlyAvailableRole) roleStatus).getActiveStatus()).add(roleStatus);

      // Note roles which are up in some kind of healthy fashion
      if (roleStatus.getScmRoleState().generatesMetrics()) {
        // Tracks the earliest start, so startup tolerance and the shortened period end only once
        // the longest-running master has passed them.
        if (longestRunningRoleStartTime == -1 || roleStatus.getRoleStartTimeMillis() < longestRunningRoleStartTime) {
          longestRunningRoleStartTime = roleStatus.getRoleStartTimeMillis();
        }

        someMasterIsRunning = true;
      }
    }

    // Ensure there is at most one active master
    if (roles.get(SingleMasterHighlyAvailableRole.ActiveStatus.ACTIVE).size() > 1) {
      THROTTLED_LOG.warn("Multiple master roles active.");
      return new UnavailableHealthTestResult(descriptor);
    }

    boolean shortenedMonitoringPeriod = false;
    // We signal a shortened monitoring period if the session time is shorter than the window
    if (session.getMonitorStartTime() != null && session.getMonitorStartTime().isAfter(windowStart)) {
      shortenedMonitoringPeriod = true;
    }

    // Also check if the running masters were started within the window
    if (longestRunningRoleStartTime != -1 && new Instant(longestRunningRoleStartTime).isAfter(windowStart)) {
      shortenedMonitoringPeriod = true;
    }

    // Check whether the master is in the startup tolerance period
    boolean inStartupTolerance = false;
    // startupToleranceInstant is non-null whenever startupToleranceParameterName is, because
    // getResult returns early if that config is missing.
    if (startupToleranceParameterName != null && someMasterIsRunning && longestRunningRoleStartTime != -1) {
      if (new Instant(longestRunningRoleStartTime).isAfter(startupToleranceInstant)) {
        // At least one master is up but has not been running for longer than the tolerance period
        inStartupTolerance = true;
      }
    }

    return new SingleMasterHighAvailabilityHealthResult(descriptor, masterRoleType, checkForStandby,
        shortenedMonitoringPeriod, inStartupTolerance, roleNames.size(), roles, session);
  }

  @Override
  public boolean requiresTrackedRoleRecords() {
    return true;
  }
}
