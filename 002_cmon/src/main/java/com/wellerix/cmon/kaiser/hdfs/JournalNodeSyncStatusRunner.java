/*
 * Computes a health result for one JournalNode from its reported sync status. getResult reads an
 * on/off setting first and stops early if it is missing or not enabled. It then checks that the
 * role status is a JournalNodeStatus and asks whether the role is still within its startup
 * tolerance. Both facts go to JournalNodeSyncStatusResult, which maps them to a summary colour and
 * a translated message.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.JournalNodeStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

import org.joda.time.Instant;

public class JournalNodeSyncStatusRunner extends AbstractTestRunner {

    public JournalNodeSyncStatusRunner() {
        super(HdfsTestDescriptors.JOURNAL_NODE_SYNC_STATUS);
    }

    /**
     * The summary and message are fixed once in the constructor; the two getters only return them.
     */
    static class JournalNodeSyncStatusResult extends AbstractHealthTestResult {

        private final HealthTestResult.Summary result;
        private final String message;

        public JournalNodeSyncStatusResult(
                JournalNodeSyncStatus status,
                boolean recentlyStarted) {
            super(HdfsTestDescriptors.JOURNAL_NODE_SYNC_STATUS);
            // A null status fails here with a NullPointerException, so null never reaches the
            // default branch below.
            Preconditions.checkNotNull(status);
            final MessageCode code;
            switch (status) {
            case IN_SYNC:
                result = HealthTestResult.Summary.GREEN;
                code = MessageCode.HEALTH_TEST_JOURNAL_NODE_GOOD_SYNC_STATUS_RESULT;
                break;
            case OUT_OF_SYNC:
                // An out-of-sync node that started recently is reported as DISABLED instead of
                // RED, so a restart alone does not turn the test red.
                if (recentlyStarted) {
                    code = MessageCode.HEALTH_TEST_JOURNAL_NODE_SYNC_STATUS_RECENTLY_STARTED_RESULT;
                    result = HealthTestResult.Summary.DISABLED;
                } else {
                    code = MessageCode.HEALTH_TEST_JOURNAL_NODE_BAD_SYNC_STATUS_RESULT;
                    result = HealthTestResult.Summary.RED;
                }
                break;
            case NO_ACTIVE_NAMENODE:
                result = HealthTestResult.Summary.DISABLED;
                code = MessageCode.HEALTH_TEST_JOURNAL_NODE_SYNC_STATUS_NO_ACTIVE_NAMENODE_RESULT;
                break;
            // Any status other than the three above, including one added to the enum later, yields
            // NOT_AVAIL with the unknown-status message.
            default:
                result = HealthTestResult.Summary.NOT_AVAIL;
                code = MessageCode.HEALTH_TEST_JOURNAL_NODE_UNKNOWN_SYNC_STATUS_RESULT;
                break;
            }

            this.message = Translator.t(code.key);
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

    @Override
    public HealthTestResult getResult(HealthTestSubject subject,
            HealthCheckSession session,
            ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
        validateGetResultArguments(subject, session, scmConfigDescriptor);

        String enabledString = getConfig(subject, scmConfigDescriptor,
                HdfsThresholdConstants.JOURNALNODE_SYNC_STATUS_ENABLED_NAME);

        // A null value means the setting could not be read, which counts as a configuration error
        // rather than as "off".
        if (enabledString == null) {
            return new InvalidConfigurationHealthTestResult(descriptor);
        }

        // Boolean.valueOf is true only for "true" in any case, so a value such as "yes" or "1"
        // disables the test.
        boolean enabled = Boolean.valueOf(enabledString);
        if (!enabled) {
            return new UserDisabledHealthTestResult(descriptor);
        }

        // This check runs before the cast below; a non-null result, such as a missing or
        // wrong-typed status, is returned as is.
        HealthTestResult validationFailure =
                validateRoleStatus(subject, session, JournalNodeStatus.class);
        if (validationFailure != null) {
            return validationFailure;
        }
        JournalNodeStatus journalNodeStatus =
                (JournalNodeStatus) getRoleStatus(subject, session);

        Instant recentStart = getRecentStartSeconds(
                journalNodeStatus.getRoleStartTimeMillis(),
                subject,
                session,
                scmConfigDescriptor,
                "JOURNALNODE",
                HdfsThresholdConstants.JOURNALNODE_SYNC_STATUS_STARTUP_TOLERANCE_NAME,
                HdfsThresholdConstants.JOURNALNODE_SYNC_STATUS_STARTUP_TOLERANCE_DEFAULT);

        // A non-null return from getRecentStartSeconds is the only thing treated as "recently
        // started"; its value is not used.
        return new JournalNodeSyncStatusResult(journalNodeStatus.getSyncStatus(),
                recentStart != null);
    }
}
