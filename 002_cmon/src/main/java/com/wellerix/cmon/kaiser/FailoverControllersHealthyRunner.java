/*
 * Health test that rates a service's failover controller roles. getResult reads the enable flag
 * and checks the service status. It then gathers one RoleStatus per configured controller role and
 * passes them to FailoverControllersHealthyResult. That constructor sorts the statuses into health
 * buckets and builds the summary and explanation once. shouldSkip lets the caller drop the test
 * for services that have no controller roles, and any missing setting or role status ends
 * getResult early with a fixed result.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A HealthTestRunner that checks to make sure the failover controllers are healthy
 */
public class FailoverControllersHealthyRunner extends AbstractTestRunner {

    protected static final Logger LOG =
            LoggerFactory.getLogger(FailoverControllersHealthyRunner.class);

    /**
     * Passes messages through a ThrottlingLogger with a thirty-minute window; it is used for
     * warnings that can recur on every run.
     */
    protected static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

    /**
     * The summary and message are fixed in the constructor, so both getters only return stored
     * values.
     */
    private static class FailoverControllersHealthyResult extends AbstractHealthTestResult {

        private final Summary summary;
        private final String message;

        public FailoverControllersHealthyResult(HealthTestDescriptor descriptor,
                HealthCheckSession session,
                ServiceStatus serviceStatus,
                List<RoleStatus> fcStatuses,
                SubjectType fcSubjectType) {

            super(descriptor);
            Preconditions.checkNotNull(session);
            Preconditions.checkNotNull(fcStatuses);
            Preconditions.checkNotNull(fcSubjectType);

            MessageCode code = null;
            final StringBuilder m = new StringBuilder();

            final List<RoleStatus> redStatuses = Lists.newArrayList();
            final List<RoleStatus> yellowStatuses = Lists.newArrayList();
            final List<RoleStatus> greenStatuses = Lists.newArrayList();
            final List<RoleStatus> unknownStatuses = Lists.newArrayList();
            final List<RoleStatus> nonRunningStatuses = Lists.newArrayList();

            // Each controller lands in exactly one bucket. RED, YELLOW and NOT_AVAIL are sorted by
            // health alone. Any other summary counts as green only when the role's state generates
            // metrics and the summary is GREEN; otherwise the controller is treated as not
            // running.
            for (RoleStatus fcStatus : fcStatuses) {
                switch (fcStatus.getRoleHealthSummary()) {
                case RED:
                    redStatuses.add(fcStatus);
                    break;
                case YELLOW:
                    yellowStatuses.add(fcStatus);
                    break;
                case NOT_AVAIL:
                    unknownStatuses.add(fcStatus);
                    break;
                default:
                    boolean fcRoleRunning = fcStatus.getScmRoleState().generatesMetrics();
                    if (fcRoleRunning &&
                            HealthTestResult.Summary.GREEN == fcStatus.getRoleHealthSummary()) {
                        greenStatuses.add(fcStatus);
                    } else {
                        nonRunningStatuses.add(fcStatus);
                    }
                }
            }

            // Buckets are checked worst first, so one red controller decides the result even when
            // others are fine. Example: red, yellow and green controllers give RED, with the
            // bad-result message naming only the red host.
            if (redStatuses.size() > 0) {
                summary = HealthTestResult.Summary.RED;
                code = MessageCode.HEALTH_TEST_FAILOVER_CONTROLLERS_HEALTHY_BAD_RESULT;
                m.append(Translator.t(code.key, getHumanizedHostIds(session, redStatuses)));
            }
            else if (nonRunningStatuses.size() > 0) {
                summary = HealthTestResult.Summary.RED;
                code = MessageCode.HEALTH_TEST_FAILOVER_CONTROLLERS_HEALTHY_NOT_RUNNING_RESULT;
                m.append(Translator.t(code.key, getHumanizedHostIds(session, nonRunningStatuses)));
            }
            else if (yellowStatuses.size() > 0) {
                summary = HealthTestResult.Summary.YELLOW;
                code = MessageCode.HEALTH_TEST_FAILOVER_CONTROLLERS_HEALTHY_CONCERNING_RESULT;
                m.append(Translator.t(code.key, getHumanizedHostIds(session, yellowStatuses)));
            }
            else if (unknownStatuses.size() == fcStatuses.size()) {
                summary = HealthTestResult.Summary.NOT_AVAIL;
                code = MessageCode.HEALTH_TEST_FAILOVER_CONTROLLERS_HEALTHY_UNKNOWN_RESULT;
                m.append(Translator.t(code.key, getHumanizedHostIds(session, unknownStatuses)));
            }
            else {
                 summary = HealthTestResult.Summary.GREEN;
                 code = MessageCode.HEALTH_TEST_FAILOVER_CONTROLLERS_HEALTHY_GOOD_RESULT;
                 m.append(Translator.t(code.key, getHumanizedHostIds(session, greenStatuses)));
            }

            // Only RED and YELLOW results carry per-role detail. A RED result appends checks for
            // the red, yellow and unknown controllers, with the unknown ones at YELLOW level;
            // non-running controllers get no detail lines.
            if (HealthTestResult.Summary.RED == summary) {
                for (RoleStatus status : redStatuses) {
                    appendHealthCheckResults(fcSubjectType, status,
                            MessageCode.HEALTH_CHECKS_BAD.key, HealthTestResult.Summary.RED, m);
                }
                for (RoleStatus status : yellowStatuses) {
                    appendHealthCheckResults(fcSubjectType, status,
                            MessageCode.HEALTH_CHECKS_CONCERNING.key, HealthTestResult.Summary.YELLOW, m);
                }
                for (RoleStatus status : unknownStatuses) {
                    appendHealthCheckResults(fcSubjectType, status,
                            MessageCode.HEALTH_CHECKS_NOT_AVAILABLE.key, HealthTestResult.Summary.YELLOW, m);
                }
            }
            else if (HealthTestResult.Summary.YELLOW == summary) {
                for (RoleStatus status : yellowStatuses) {
                    appendHealthCheckResults(fcSubjectType, status,
                            MessageCode.HEALTH_CHECKS_CONCERNING.key, HealthTestResult.Summary.YELLOW, m);
                }
            }

            message = m.toString();
        }

        @Override
        public Summary getTestSummary() {
            return summary;
        }

        @Override
        public String getTestResultExplanation() {
            return message;
        }

        /**
         * Converts each host id to the session's display form and joins them with ", ", in bucket
         * order.
         */
        private String getHumanizedHostIds(HealthCheckSession session, List<RoleStatus> roleStatuses) {
            List<String> hostIds = Lists.newArrayList();
            for (RoleStatus status : roleStatuses) {
                hostIds.add(session.humanizeHostId(status.getHostId()));
            }

            return StringUtils.join(hostIds.toArray(), ", ");
        }
    }

    public FailoverControllersHealthyRunner(HealthTestDescriptor desc) {
        super(desc);
    }

    @Override
    public HealthTestResult getResult(HealthTestSubject subject,
                                      HealthCheckSession session,
                                      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

        validateGetResultArguments(subject, session, scmConfigDescriptor);

        // A missing setting makes the configuration invalid. Boolean.valueOf treats anything other
        // than "true" (in any case) as false, so an odd value disables the test instead of failing
        // it.
        final String enabledString = getConfig(subject, scmConfigDescriptor,
                                               "failover_controllers_healthy_enabled");
        if (enabledString == null) {
            return new InvalidConfigurationHealthTestResult(getDescriptor());
        }

        final boolean bEnabled = Boolean.valueOf(enabledString);
        if (!bEnabled) {
            return new UserDisabledHealthTestResult(getDescriptor());
        }

        // Check service statuses.
        HealthTestResult validationFailure = validateServiceStatus(subject, session);
        if (validationFailure != null) {
            return(validationFailure);
        }

        final ServiceStatus serviceStatus = getServiceStatus(subject, session);

        final String serviceType = subject.getSubjectType().getAssociatedServiceType();
        final String roleType = "FAILOVERCONTROLLER";
        // The fixed role type and the subject's service type together give the subject type used
        // to label the per-role check detail.
        final SubjectType roleSubjectType = SubjectType.fromRoleType(serviceType, roleType);
        final List<String> roleNames = serviceStatus.getRoleNamesForRoleType(roleType);

        if (roleNames.size() == 0) {
            return(new DisabledHealthTestResult(descriptor, MessageCode.HEALTH_TEST_DISABLED_NO_FAILOVER_CONTROLLER_ROLES_CONFIGURED));
        }

        final List<RoleStatus> roleStatuses = Lists.newArrayList();
        // A single missing role status makes the whole result unavailable, so the result never
        // rates a partial set of controllers.
        for (String roleName : roleNames) {
            final RoleStatus roleStatus = getRoleStatus(roleName, serviceType, roleType, session);
            if (roleStatus == null) {
                THROTTLED_LOG.warn("Role status not found for " + roleName);
                return new UnavailableHealthTestResult(descriptor);
            }
            roleStatuses.add(roleStatus);
        }

        return new FailoverControllersHealthyResult(
                descriptor, session, serviceStatus, roleStatuses, roleSubjectType);
    }

    @Override
    public boolean requiresTrackedRoleRecords() {
        return true;
    }

    @Override
    public boolean shouldSkip(HealthTestSubject subject, ReadOnlyScmDescriptorPlus scmDescriptor) {
        Preconditions.checkNotNull(subject);
        Preconditions.checkNotNull(scmDescriptor);

        // A service missing from the descriptor is not skipped, and getResult's own checks then
        // apply. Otherwise the test is skipped exactly when the service has no FAILOVERCONTROLLER
        // roles, which matches the no-roles case in getResult.
        final ReadOnlyServiceDescriptor service = scmDescriptor.getServices().get(subject.getConfigKey());
        if (service == null) {
            THROTTLED_LOG.info(
                    "Not skipping health test for unknown service: " + subject.getConfigKey());
            return(false);
        }
        return ReadOnlyScmDescriptorPlus.getRolesByType(
                service, "FAILOVERCONTROLLER").isEmpty();
    }
}
