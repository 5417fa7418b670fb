/*
 * Measures what share of a DataNode's transceiver limit is in use and grades it against dual
 * percent thresholds. The count comes from the metric named for DataNodeMetric.XCEIVERS. That name
 * is resolved to a MetricEnum on demand in getRequiredSubjectMetrics and cached in a volatile
 * field, which getResult reads and treats as invalid configuration while still null. The limit
 * comes from the dfs_datanode_max_xcievers config value. DataNodeTransceiversResult turns the two
 * numbers into a percentage, grades it and writes the message.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.polling.hdfs.DataNodeMetric;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health test that checks for the number of transceivers currently in use.
 */
public class DataNodeTransceiversUsageRunner extends AbstractTestRunner {
    static final Logger LOG = LoggerFactory.getLogger(DataNodeTransceiversUsageRunner.class);
    /**
     * Info messages for unresolved metrics and bad limits pass through a throttle with a 30-minute
     * window.
     */
    private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

    /**
     * Once set it is never cleared; while resolution keeps failing it stays null, so every
     * getRequiredSubjectMetrics call retries the lookup.
     */
    private volatile MetricEnum metricEnum;

    /** The map from metric to its name. */
    private final ImmutableMap<DataNodeMetric, String> metricMap;

    public DataNodeTransceiversUsageRunner(HealthTestDescriptor descriptor, ImmutableMap<DataNodeMetric, String> metricMap) {
        super(descriptor);
        // Only the XCEIVERS entry of this map is ever read.
        Preconditions.checkNotNull(metricMap);
        this.metricMap = metricMap;
    }

    static class DataNodeTransceiversResult extends AbstractHealthTestResult {
        private final Summary result;
        private final String message;

        public DataNodeTransceiversResult(HealthTestDescriptor descriptor, long transceivers, long maxTransceivers, DualPercentThreshold thresholds) {
            super(descriptor);
            // A non-positive limit throws IllegalStateException and also rules out division by
            // zero; getResult rejects such limits before it gets here.
            Preconditions.checkState(maxTransceivers > 0);
            // For example, 1200 transceivers of a 4096 limit give 100 × 1200 / 4096 = 29.296875
            // percent, which is then compared with the thresholds.
            final double percentUsed = 100.0 * (double)transceivers / (double)maxTransceivers;
            result = getValidatedTestSummary(percentUsed, thresholds);
            MessageCode code = MessageCode.HEALTH_TEST_TRANSCEIVERS_RESULT;
            String percentUsedString = MgmtHumanize.humanizePercentage(percentUsed, 2);
            StringBuilder m = new StringBuilder()
                    .append(MessageFormat.format(Translator.t(code.key),
                                transceivers, maxTransceivers, percentUsedString));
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
    }

    @Override
    public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
            ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
        validateGetResultArguments(subject, session, scmConfigDescriptor);
        final String thresholdsString = getConfig(subject, scmConfigDescriptor,
                HdfsThresholdConstants.DATANODE_TRANSCEIVERS_USAGE_THRESHOLDS_NAME);
        final DualPercentThreshold thresholds = DualPercentThreshold.safeFromJsonString(thresholdsString,
                HdfsThresholdConstants.DATANODE_TRANSCEIVERS_USAGE_RELATION);
        // A null from safeFromJsonString and a threshold that fails valid() both give invalid
        // configuration; testing null first keeps disabled() from running on a null.
        if (thresholds == null || !thresholds.valid()) {
            return new InvalidConfigurationHealthTestResult(descriptor);
        }

        if (thresholds.disabled()) {
            return new UserDisabledHealthTestResult(descriptor);
        }

        // Role status is checked before metrics are fetched, as in the other role-based runners
        // here.
        HealthTestResult validationFailure = validateRoleStatus(subject, session);
        if (validationFailure != null) {
            return validationFailure;
        }

        Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
            getSubjectMetrics(subject, session, scmConfigDescriptor);

        if (!requiredMetricsPresent(tsData, subject)) {
            return new UnavailableHealthTestResult(descriptor);
        }

        // Null here means the XCEIVERS name did not resolve in the schema.
        if (null == metricEnum) {
            return new InvalidConfigurationHealthTestResult(descriptor);
        }

        // The latest value is cast to long, truncating any fraction.
        final long transceivers = (long)getMostRecentMetricValue(tsData, metricEnum);
        // The default of -1 makes an unset limit fail the check below, so unset, zero and negative
        // limits all become invalid configuration.
        final long maxTransceivers = getLongFromConfig(subject, scmConfigDescriptor,
                                            "dfs_datanode_max_xcievers", -1L);
        if (maxTransceivers <= 0) {
            THROTTLED_LOG.info(
                    "Invalid configuration value for ' +dfs_datanode_max_xcievers' for {}",
                    subject);
            return new InvalidConfigurationHealthTestResult(descriptor);
        }

        return new DataNodeTransceiversResult(descriptor, transceivers, maxTransceivers, thresholds);
    }

    @Override
    public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(
            HealthTestSubject subject) {
        // Resolution happens here on demand; subject is used only in the log message.
        if (null == metricEnum) {
            metricEnum = MetricSchema.getCurrentSchema().getMetricEnumByName(
                    metricMap.get(DataNodeMetric.XCEIVERS));
            if (null == metricEnum) {
                THROTTLED_LOG.info("Metric " + metricMap.get(DataNodeMetric.XCEIVERS) +
                              " not found for subject " + subject.getSubjectType().toString());
                // The field stays null, so an empty set is returned now and the lookup runs again
                // on the next call.
                return ImmutableSet.of();
            }
        }
        return ImmutableSet.of(metricEnum);
    }
}
