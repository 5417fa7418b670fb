/*
 * Reports the health of the one role of a given type that a service should have, taking that
 * role's own health summary as the result. getResult checks the enable parameter and the service
 * status, then requires exactly one role name of the type, fetches its status record and hands
 * both statuses to SingletonRoleHealthResult, which picks the summary and builds the translated
 * message. getAdditionalRequiredSubjects names the role records of that type for the subject
 * service. shouldSkip drops the test when a required feature is absent or, if configured, when the
 * service has no role of the type.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health test runner for writing a statement referring to the health of a
 * singleton role. This essentially defers its health result to a different
 * entity, meaning that if the other entity is unhealthy or concerning, so is
 * this.
 *
 */
public class SingletonRoleHealthRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(SingletonRoleHealthRunner.class);
  /**
   * Wraps LOG with a 30 minute throttle duration; the configuration and subject-type messages
   * below are logged through it.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  static class SingletonRoleHealthResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    /**
     * Computes the summary and the message once, at construction; every argument must be non-null
     * or a NullPointerException is thrown.
     */
    public SingletonRoleHealthResult(HealthTestDescriptor descriptor, ServiceStatus serviceStatus,
        RoleStatus roleStatus, String humanizedRoleType, SubjectType roleSubjectType) {
      super(descriptor);
      Preconditions.checkNotNull(serviceStatus);
      Preconditions.checkNotNull(roleStatus);
      Preconditions.checkNotNull(humanizedRoleType);
      Preconditions.checkNotNull(roleSubjectType);

      StringBuilder m = new StringBuilder();

      // A role whose SCM state does not generate metrics is treated as not running, both for the
      // mismatch check and for the GREEN wording.
      boolean considerRoleRunning = roleStatus.getScmRoleState().generatesMetrics();

      // DETECT SERVICE vs. ROLE STATE MISMATCH
      if (serviceStatus.getScmServiceState() == ServiceState.RUNNING && !considerRoleRunning) {
        // The service is running, but the role is not.
        this.result = HealthTestResult.Summary.RED;
        // A running service with a non-running role is RED whatever the role's own summary says;
        // the early return leaves both final fields assigned.
        MessageCode code = MessageCode.HEALTH_TEST_ROLE_NOT_RUNNING_RESULT;
        m.append(Translator.t(code.key, humanizedRoleType));
        this.message = m.toString();
        return;
      }

      // GENERAL

      // Otherwise the result is the role's own health summary.
      this.result = roleStatus.getRoleHealthSummary();
      // For example, a YELLOW role gives the concerning wording followed by its YELLOW checks,
      // while a RED role lists its RED checks and then its YELLOW ones.
      switch(result) {
        case DISABLED: {
          MessageCode code = MessageCode.HEALTH_TEST_ROLE_HEALTH_DISABLED_RESULT;
          m.append(Translator.t(code.key, humanizedRoleType));
          break;
        }
        case GREEN: {
          MessageCode code;
          // GREEN with a role that is not running can only reach here when the service is not
          // RUNNING, so it gets the stopped wording.
          if (considerRoleRunning) {
            code = MessageCode.HEALTH_TEST_ROLE_HEALTH_GOOD_RUNNING_RESULT;
          } else {
            code = MessageCode.HEALTH_TEST_ROLE_HEALTH_GOOD_STOPPED_RESULT;
          }
          m.append(Translator.t(code.key, humanizedRoleType));
          break;
        }
        case RED: {
          MessageCode code = MessageCode.HEALTH_TEST_ROLE_HEALTH_BAD_RESULT;
          m.append(Translator.t(code.key, humanizedRoleType));
          // Bad checks are appended before concerning ones, so the most serious problems come
          // first in the message.
          appendHealthCheckResults(roleSubjectType, roleStatus,
              MessageCode.HEALTH_CHECKS_BAD.key, HealthTestResult.Summary.RED, m);
          appendHealthCheckResults(roleSubjectType, roleStatus,
              MessageCode.HEALTH_CHECKS_CONCERNING.key, HealthTestResult.Summary.YELLOW, m);
          break;
        }
        case YELLOW: {
          MessageCode code = MessageCode.HEALTH_TEST_ROLE_HEALTH_CONCERNING_RESULT;
          m.append(Translator.t(code.key, humanizedRoleType));
          appendHealthCheckResults(roleSubjectType, roleStatus,
              MessageCode.HEALTH_CHECKS_CONCERNING.key, HealthTestResult.Summary.YELLOW, m);
          break;
        }
        // Any summary not handled above gets the unknown wording, with no check details.
        default:
          MessageCode code = MessageCode.HEALTH_TEST_ROLE_HEALTH_UNKNOWN_RESULT;
          m.append(Translator.t(code.key, humanizedRoleType));
          break;
      }

      this.message = m.toString();
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return this.result;
    }

    @Override
    public String getTestResultExplanation() {
      return this.message;
    }
  }

  private final String roleType;
  private final String enabledParameterName;
  // If non-null, required feature.
  private final ProductState.Feature requiredFeature;
  /**
   * When true, shouldSkip skips the test for a service that has no role of roleType configured.
   */
  private final boolean skipIfRoleNotPresent;

  public SingletonRoleHealthRunner(HealthTestDescriptor descriptor, String enabledParameterName,
      String roleType) {
    // Uses no required feature and never skips for a missing role.
    this(descriptor, enabledParameterName, roleType, null, false);
  }

  public SingletonRoleHealthRunner(HealthTestDescriptor descriptor, String enabledParameterName,
      String roleType, ProductState.Feature requiredFeature, boolean skipIfRoleNotPresent) {
    super(descriptor);
    Preconditions.checkNotNull(enabledParameterName);
    Preconditions.checkNotNull(roleType);
    // The role type must be one the descriptor tracks, otherwise construction fails with
    // IllegalStateException.
    Preconditions.checkState(descriptor.getSubjectScope().getTrackedRoleTypes().contains(
        roleType));
    this.roleType = roleType;
    this.enabledParameterName = enabledParameterName;
    this.requiredFeature = requiredFeature;
    this.skipIfRoleNotPresent = skipIfRoleNotPresent;
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Verify we're enabled in the first place.
    String enabledString = getConfig(subject, scmConfigDescriptor, enabledParameterName);
    // A missing enable parameter is an invalid configuration; any value other than "true"
    // (case-insensitive, per Boolean.valueOf) disables the test.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Check the status of the subject, if it's bad this will generate an
    // appropriate health result
    HealthTestResult validationFailure =
      validateServiceStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // We know there should be exactly one.
    ServiceStatus serviceStatus = getServiceStatus(subject, session);
    // Zero roles of the type makes the result unavailable, and two or more makes it an invalid
    // configuration, so only a single role is ever reported on.
    List<String> roleNames = serviceStatus.getRoleNamesForRoleType(roleType);
    if (roleNames.isEmpty()) {
      THROTTLED_LOG.info("No " + roleType + "s configured.");
      return new UnavailableHealthTestResult(descriptor);
    } else if (roleNames.size() != 1) {
      THROTTLED_LOG.info("More than one " + roleType + "s configured.");
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // The size check above guarantees exactly one name, which getOnlyElement returns.
    RoleStatus roleStatus = getRoleStatus(
        Iterables.getOnlyElement(roleNames),
        subject.getSubjectType().getAssociatedServiceType(),
        roleType,
        session);
    // A null status means the session holds no record for the role.
    if (roleStatus == null) {
      // No status record for the role
      return new UnavailableHealthTestResult(descriptor);
    }

    // Now defer to the solo role's own summary health result
    return new SingletonRoleHealthResult(descriptor, serviceStatus, roleStatus,
        MgmtHumanize.humanizeRoleType(roleType),
        SubjectType.fromRoleType(subject.getSubjectType().getAssociatedServiceType(), roleType));
  }

  /**
   * Returns one record id per role of roleType in the service; the set is empty when the service
   * and role type do not form a valid subject type.
   */
  @Override
  public ImmutableSet<SubjectRecordId> getAdditionalRequiredSubjects(HealthTestSubject subject,
                                                                        AbstractSubjectStatus subjectRecord) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(subjectRecord);

    // The subject record passed in must be the service's status, since role names are read from
    // it.
    Preconditions.checkState(subjectRecord instanceof ServiceStatus);
    ServiceStatus serviceStatus = (ServiceStatus) subjectRecord;

    ImmutableSet.Builder<SubjectRecordId> b = ImmutableSet.builder();
    String serviceType = subject.getSubjectType().getAssociatedServiceType();

    SubjectType roleSubjectType = SubjectType.fromRoleType(serviceType, roleType);
    if (roleSubjectType == null) {
      THROTTLED_LOG.info(serviceType + " " + roleType + " is not a valid subject type.");
    } else {
      // Unlike getResult this does not restrict the count, so every role of the type gets an id,
      // even if there are several.
      for (String roleName : serviceStatus.getRoleNamesForRoleType(roleType)) {
        b.add(SubjectRecordId.createForSubjectType(roleName, roleSubjectType));
      }
    }

    return b.build();
  }

  @Override
  public boolean shouldSkip(HealthTestSubject subject, ReadOnlyScmDescriptorPlus scmDescriptor) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmDescriptor);
    // A missing required feature skips the test before any role check is made.
    if (requiredFeature != null && !scmDescriptor.hasFeature(requiredFeature)) {
      return true;
    }

    if (skipIfRoleNotPresent) {
      ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get(subject.getConfigKey());
      // An unknown service is not skipped, so the test still runs and getResult reports on it.
      if (service == null) {
        // service is not configured or unknown, do nothing
        THROTTLED_LOG.info("Not skipping health test for unknown service: " + subject.getConfigKey());
        return false;
      }

      // Skips only when the service has no role of roleType.
      return ReadOnlyScmDescriptorPlus.getRolesByType(service, roleType).isEmpty();
    }

    return false;
  }
}
