/*
 * Grades a DataNode by its most recent total block count against configured dual thresholds.
 * getResult reads and parses the threshold config first, and returns an invalid-configuration or
 * user-disabled result before any metrics are fetched. It then loads the subject's metrics and
 * lets validateRoleMetrics stop the test with its own result. Otherwise the latest BLOCKS_TOTAL
 * value goes into a DataNodeBlockCountResult, which fixes its summary and message in its
 * constructor so both getters only return stored values.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * HealthTestRunner for DataNode Block Count
 * 
 * Healthy when block count in Data Node is within the configured thresholds
 */
public class DataNodeBlockCountRunner extends AbstractTestRunner {
    /**
     * Returned unchanged for every subject; besides BLOCKS_TOTAL, which the test reads, it lists
     * the role state and start time metrics fetched alongside it.
     */
    private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
            MetricEnum.BLOCKS_TOTAL,
            MetricEnum.SCM_ROLE_STATE,
            MetricEnum.ROLE_START_TIME);

    public DataNodeBlockCountRunner() {
        super(HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT);
    }

    /**
     * HealthTestResult that encapsulates the block count results and responsible for generating the message string
     */
    static class DataNodeBlockCountResult extends AbstractHealthTestResult {
        private final Summary result;
        private final String message;

        public DataNodeBlockCountResult(long numBlocks, DualThreshold thresholds) {
            super(HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT);
            // The summary is derived once, here, by the inherited getValidatedTestSummary
            // comparing the count with the thresholds.
            result = getValidatedTestSummary(numBlocks, thresholds);
            MessageCode code = MessageCode.HEALTH_TEST_DATANODE_BLOCK_COUNT_RESULT;
            StringBuilder m = new StringBuilder()
                    .append(Translator.t(code.key, numBlocks));
            // Threshold wording, if the inherited helper adds any for this summary, follows the
            // translated block-count sentence.
            appendThresholdsMessageIfNecessary(result, thresholds, m);
            message = m.toString();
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
            // Threshold values are shown as block counts with zero decimal places.
            return humanizeNumberWithUnitAndPrecision(thresholdValue, "health.test.results.units.blocks", 0);
        }
    }

    @Override
    public HealthTestResult getResult(HealthTestSubject subject,
            HealthCheckSession session,
            ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
        validateGetResultArguments(subject, session, scmConfigDescriptor);
        String thresholdsString = getConfig(subject, scmConfigDescriptor, HdfsThresholdConstants.DATANODE_BLOCK_COUNT_THRESHOLDS_NAME);
        DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdsString, HdfsThresholdConstants.DATANODE_BLOCK_COUNT_RELATION);
        // A null from safeFromJsonString and a threshold that fails valid() both give invalid
        // configuration; testing null first keeps disabled() from running on a null.
        if (thresholds == null || !thresholds.valid()) {
            return new InvalidConfigurationHealthTestResult(descriptor);
        }

        if (thresholds.disabled()) {
            return new UserDisabledHealthTestResult(descriptor);
        }

        // Metrics are fetched only after the thresholds pass, so a bad or disabled config costs no
        // time-series lookup.
        final Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject, session, scmConfigDescriptor);
        HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
        if (validationFailure != null) {
            return validationFailure;
        }

        // The latest value is a double, and the cast drops any fraction, e.g. 1234.0 becomes 1234.
        long numFailedVolumes = (long) getMostRecentMetricValue(tsData, MetricEnum.BLOCKS_TOTAL);
        return new DataNodeBlockCountResult(numFailedVolumes, thresholds);
    }

    @Override
    public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
        return requiredMetrics;
    }
}
