/*
 * Health test for an Oozie server that compares the shared lib version installed on the server
 * with the expected build version. When those agree, it also compares the installed MapReduce
 * service with the effective one. getResult first reads an enable flag from configuration and
 * checks that an Oozie-type role status exists. It then rejects status records where exactly one
 * of the two MapReduce service values is empty. Only after that does it build
 * SharedLibCheckResult, whose constructor picks the summary and translated message from the
 * reported fetch status and the compared strings.
 */
package com.wellerix.cmon.kaiser.oozie;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.OozieServerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroOozieServerStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The health test to check Oozie server's shared lib related stuff:
 * 1. The installed Oozie version in the shared lib directory agrees with the build version
 * 2. The Oozie Map-reduce service if the shared lib version is available.
 */
public class SharedLibCheckRunner extends AbstractTestRunner {
    private static Logger LOG = LoggerFactory.getLogger(SharedLibCheckRunner.class);

    // We don't want to spam the log.
    private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

    public SharedLibCheckRunner() {
        super(OozieTestDescriptors.OOZIE_SERVER_SHARED_LIB_CHECK);
    }

    /**
     * Holds a summary and explanation that are fixed once in the constructor; the getters just
     * return the stored pair.
     */
    static class SharedLibCheckResult extends AbstractHealthTestResult {
        private final ResultAndMessage resultAndMessage;

        public SharedLibCheckResult(AvroOozieServerStatus avroOozieStatus) {
            super(OozieTestDescriptors.OOZIE_SERVER_SHARED_LIB_CHECK);

            String buildVersion = avroOozieStatus.getSharedLibExpectedVersion();
            String installedVersion = avroOozieStatus.getSharedLibInstalledVersion();
            OozieSharedLibFetchStatus status = OozieSharedLibFetchStatus.safeFromInt(
                    avroOozieStatus.getSharedLibFetchStatus());

            String effectiveMapReduceService = avroOozieStatus.getEffectiveMapReduceService();
            String installedMrService = avroOozieStatus.getSharedLibInstalledMapReduceService();
            // SUCCESS and FAIL are handled explicitly; every other status value goes to the
            // default branch and yields NOT_AVAIL.
            switch (status) {
                case SUCCESS:
                    // An empty or null installed version yields YELLOW with the missing shared lib
                    // message and skips the comparison, which also keeps equalsIgnoreCase from
                    // being called on null.
                    if (StringUtils.isEmpty(installedVersion)) {
                        this.resultAndMessage = new ResultAndMessage(Summary.YELLOW,
                                Translator.t("health.test.oozie_server.shared_lib_version.missing_shared_lib.result"));
                        break;
                    }

                    // Versions compare case-insensitively, and the MapReduce service is checked
                    // only when they match, so a version mismatch is RED whatever the service
                    // values are.
                    if (installedVersion.equalsIgnoreCase(buildVersion)) {
                        this.resultAndMessage = calculateResultForMRService(effectiveMapReduceService,
                            installedMrService);
                    } else {
                        // The message gets both versions, expected build version first, then
                        // installed.
                        this.resultAndMessage = new ResultAndMessage(Summary.RED,
                                Translator.t("health.test.oozie_server.shared_lib_version.mismatch.result",
                                        buildVersion, installedVersion));
                    }
                    break;

                case FAIL:
                    this.resultAndMessage = new ResultAndMessage(Summary.RED,
                            Translator.t("health.test.oozie_server.shared_lib.error_fetching_information.result"));
                    break;

                default:
                    this.resultAndMessage = new ResultAndMessage(Summary.NOT_AVAIL,
                            Translator.t("health.test.oozie_server.shared_lib.unknown.result"));
                    break;
            }
        }

        /**
         * Compares the installed shared lib MapReduce service with the effective one.
         */
        private ResultAndMessage calculateResultForMRService(
                String effectiveMapReduceService, String installedMrService) {
            // There are three outcomes. No installed service (the effective one must then also be
            // empty) is GREEN, a case-insensitive match is GREEN, and any other pair is RED.
            ResultAndMessage ret = null;
            if (StringUtils.isEmpty(installedMrService)) {
                // checkState throws IllegalStateException if the effective service is set while
                // none is installed. getResult returns unavailable for that pairing before this
                // class is built, so that path does not reach here.
                Preconditions.checkState(StringUtils.isEmpty(effectiveMapReduceService));
                ret = new ResultAndMessage(Summary.GREEN,
                        Translator.t("health.test.oozie_server.shared_lib_mr_service.match.result"));
            } else {
                if (installedMrService.equalsIgnoreCase(effectiveMapReduceService)) {
                    ret = new ResultAndMessage(Summary.GREEN,
                            Translator.t("health.test.oozie_server.shared_lib.match.result"));
                } else {
                    ret = new ResultAndMessage(Summary.RED,
                            Translator.t("health.test.oozie_server.shared_lib_mr_service.mismatch.result"));
                }
            }
            return ret;
        }

        @Override
        public HealthTestResult.Summary getTestSummary() {
            return this.resultAndMessage.result;
        }

        @Override
        public String getTestResultExplanation() {
            return this.resultAndMessage.message;
        }
    }

    @Override
    public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
                                      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
        validateGetResultArguments(subject, session, scmConfigDescriptor);

        // The enable flag is read first; a missing value makes the test invalid-configuration
        // rather than disabled.
        String enabledString = getConfig(subject, scmConfigDescriptor,
                OozieThresholdConstants.OOZIE_SERVER_SHARED_LIB_VERSION_CHECK_ENABLED_NAME);
        if (enabledString == null) {
            return new InvalidConfigurationHealthTestResult(descriptor);
        }

        // Boolean.valueOf is true only for "true" in any letter case, so values such as "yes" or
        // "1" disable the test.
        if (!Boolean.valueOf(enabledString)) {
            return new UserDisabledHealthTestResult(descriptor);
        }

        // Any failure from the role status check, which is given the OozieServerStatus class, is
        // returned as is before the status is cast below.
        HealthTestResult validationFailure = validateRoleStatus(subject, session, OozieServerStatus.class);
        if (validationFailure != null) {
            return validationFailure;
        }

        OozieServerStatus oozieStatus = (OozieServerStatus) getRoleStatus(subject, session);
        AvroOozieServerStatus avroRecord = oozieStatus.getAvroRecord(AvroOozieServerStatus.class);

        String effectiveMapReduceService = avroRecord.getEffectiveMapReduceService();
        String installedMrService = avroRecord.getSharedLibInstalledMapReduceService();

        // Both could be empty, but it's unusual for one to be empty and the other one not to be
        if ((StringUtils.isEmpty(effectiveMapReduceService) && !StringUtils.isEmpty(installedMrService))
                || (!StringUtils.isEmpty(effectiveMapReduceService) && StringUtils.isEmpty(installedMrService))) {
            THROTTLED_LOG.warn("Unexpected MapReduce shared lib versions:"
                    + "effectiveMapReduceService=" + effectiveMapReduceService + ", "
                    + "installedMrService=" + installedMrService + " for oozie service "
                    + subject.getContextKey());
            // A pairing of one empty and one non-empty service value is reported as unavailable
            // with a dedicated message code, not as a RED result.
            return new UnavailableHealthTestResult(descriptor,
                    MessageCode.HEALTH_TEST_UNAVAILABLE_UNKNOWN_OOZIE_SHARED_LIB_SERVICE);
        }

        return new SharedLibCheckResult(avroRecord);
    }
}
