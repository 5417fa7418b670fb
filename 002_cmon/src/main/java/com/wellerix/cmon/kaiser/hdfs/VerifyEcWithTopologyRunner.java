/*
 * Runs a health test that grades the erasure-coding-with-topology result carried in the service's
 * HDFS status. getResult first returns early for a missing or false enabled flag, then for a
 * failed service-status check. Only after these does it hand the status to
 * HdfsVerifyEcWithTopologyRunnerResult. That class fixes the summary and explanation once, in its
 * constructor: GREEN when the check reports supported, YELLOW when not, and NOT_AVAIL when the
 * result is absent.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.HdfsEcWithTopologyResult;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;

/**
 * Verify EC with topology health runner
 */
public class VerifyEcWithTopologyRunner extends AbstractTestRunner {

    public VerifyEcWithTopologyRunner() {
        super(HdfsTestDescriptors.HDFS_VERIFY_EC_WITH_TOPOLOGY);
    }

    /**
     * Return EcWithTopology health test result
     *
     * @param subject          HealthTestSubject
     * @param session          HealthCheckSession
     * @param scmConfigDesc    ReadOnlyConfigDescriptorPlus
     * @return                 Health Test Result
     */
    @Override
    public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
            ReadOnlyConfigDescriptorPlus scmConfigDesc) {
        validateGetResultArguments(subject, session, scmConfigDesc);

        // The enabled flag is read as a raw string, so a missing setting (null) can be told apart
        // from an explicit false.
        String enabledString = getConfig(subject, scmConfigDesc,
                HdfsThresholdConstants.HDFS_VERIFY_EC_WITH_TOPOLOGY_ENABLED_NAME);

        if (enabledString == null) {
            return new InvalidConfigurationHealthTestResult(descriptor);
        }

        // Boolean.valueOf is true only for "true" in any letter case, so any other text, such as
        // "yes" or "1", counts as disabled.
        if (!Boolean.valueOf(enabledString)) {
            return new UserDisabledHealthTestResult(descriptor);
        }

        // A non-null value here is already a complete result and is returned as-is; the cast to
        // HdfsStatus below is reached only when this check returns null.
        HealthTestResult validationFailure = validateServiceStatus(subject, session, HdfsStatus.class);
        if (validationFailure != null) {
            return validationFailure;
        }

        HdfsStatus status = (HdfsStatus) getServiceStatus(subject, session);

        return new HdfsVerifyEcWithTopologyRunnerResult(status);

    }

    /**
     * Health test result class for EcWithTopology test
     */
    static class HdfsVerifyEcWithTopologyRunnerResult extends AbstractHealthTestResult {
        private HealthTestResult.Summary result;
        private String message;

        /**
         * Parses the health test result and creates health test result object
         * with summary result and message to be displayed
         *
         * @param hdfsStatus      HdfsStatus
         */
        public HdfsVerifyEcWithTopologyRunnerResult(HdfsStatus hdfsStatus) {
            super(HdfsTestDescriptors.HDFS_VERIFY_EC_WITH_TOPOLOGY);
            // The same text serves both the null-status case and the missing-result case below.
            String notAvaiableMessage = "VerifyECWithTopologyResult metric is not found. " +
                    "VerifyEcWithTopologyRunner health test is supported for versions CDH 6.2 and above.";
            // The early return leaves both fields set, so the getters never see an uninitialised
            // summary or message.
            if (hdfsStatus == null) {
                result = HealthTestResult.Summary.NOT_AVAIL;
                message = notAvaiableMessage;
                return;
            }
            HdfsEcWithTopologyResult verifyResult = hdfsStatus.getHdfsVerifyEcWithTopologyResult();
            if (verifyResult == null) {
                result = HealthTestResult.Summary.NOT_AVAIL;
                message = notAvaiableMessage;
            } else {
                // Either way the explanation is the result's own message; only the colour depends
                // on isSupported, for example false gives YELLOW.
                result = verifyResult.isSupported() ? HealthTestResult.Summary.GREEN : HealthTestResult.Summary.YELLOW;
                message = verifyResult.getResultMessage();
            }
        }

        @Override
        public HealthTestResult.Summary getTestSummary() {
            return result;
        }

        @Override
        public String getTestResultExplanation() {
            return message;
        }
    }
}
