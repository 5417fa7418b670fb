/*
 * Health test runner that checks the clock offset between the management server and smon against
 * configured thresholds. getResult validates its arguments, reads the threshold setting and parses
 * it as a DualThreshold, then returns in order an invalid-configuration result, a user-disabled
 * result or an unavailable result before any evaluation. Otherwise the most recent
 * CM_CLOCK_OFFSET_WITH_SMON value becomes an MgmtClockOffsetWithSmonResult, which computes the
 * summary and a translated message once at construction. getRequiredMetrics declares that metric
 * only for the CMSERVER metrics type.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class MgmtClockOffsetWithSmonRunner extends AbstractTestRunner {

    public MgmtClockOffsetWithSmonRunner() {
        super(MgmtTestDescriptors.MGMT_CLOCK_OFFSET_WITH_SMON);
    }

    /**
     * Used both to tell the framework which metric to fetch and to verify in getResult that the
     * fetched data contains it.
     */
    private static final ImmutableSet<MetricEnum> requiredCmserverMetrics =
        ImmutableSet.of(MetricEnum.CM_CLOCK_OFFSET_WITH_SMON);

    static class MgmtClockOffsetWithSmonResult extends AbstractHealthTestResult {
        private final HealthTestResult.Summary result;
        private final String message;

        /**
         * Summary and message are computed once here; the getters only return the stored values.
         */
        public MgmtClockOffsetWithSmonResult(long timeOffsetInMilis,
                                             DualThreshold thresholds) {
            super(MgmtTestDescriptors.MGMT_CLOCK_OFFSET_WITH_SMON);

            // Use absolute value of offset for both the result and the message.
            final long absTimeOffset = Math.abs(timeOffsetInMilis);
            result = getValidatedTestSummary(absTimeOffset, thresholds);
            MessageCode code = MessageCode.HEALTH_TEST_MGMT_CLOCK_OFFSET_WITH_SMON_RESULT;
            StringBuilder m = new StringBuilder().append(
                    Translator.t(code.key, new Object[]{
                        MgmtHumanize.prettyDurationMillis(absTimeOffset)}));
            // The inherited helper receives the summary just computed, so any threshold text it
            // adds matches that outcome.
            appendThresholdsMessageIfNecessary(result, thresholds, m);
            message = m.toString();
        }

        @Override
        public String getTestResultExplanation() {
            return message;
        }

        @Override
        public HealthTestResult.Summary getTestSummary() {
            return result;
        }

        @Override
        protected String humanizeThresholdValue(double thresholdValue) {
            // Threshold values are in milliseconds and are truncated to long before formatting, so
            // 3000.7 is shown as 3000 ms.
            return MgmtHumanize.prettyDurationMillis((long)thresholdValue);
        }
    }

    @Override
    public HealthTestResult getResult(
        HealthTestSubject subject, HealthCheckSession session,
        ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

        validateGetResultArguments(subject, session, scmConfigDescriptor);

        // TODO: Lift into helper method. Perhaps createAndAdd(), and a getThresholdsAsDouble
        // TODO: and maybe combine them in one call.
        final String thresholdsString = getConfig(
                subject,
                scmConfigDescriptor,
                MgmtThresholdConstants.MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_NAME);

        final DualThreshold thresholds = DualThreshold.safeFromJsonString(
                thresholdsString,
                MgmtThresholdConstants.MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_RELATION);

        // Parsing yields null for an unparseable setting; both null and invalid thresholds report
        // a configuration problem before the disabled check is reached.
        if ((null == thresholds) || !thresholds.valid()) {
            return new InvalidConfigurationHealthTestResult(this.descriptor);
        }

        if (thresholds.disabled()) {
            return new UserDisabledHealthTestResult(descriptor);
        }

        Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getCmServerMetrics(session);
        // With no recent data point the test reports unavailable rather than evaluating a missing
        // value.
        if (!requiredCmserverMetricsPresent(tsData, requiredCmserverMetrics)) {
            // Short-circuit if have no data.
            return new UnavailableHealthTestResult(descriptor);
        }

        // Truncates any fractional milliseconds before the absolute value is taken in the result.
        long timeOffsetMillis = (long)getMostRecentMetricValue(tsData,
                MetricEnum.CM_CLOCK_OFFSET_WITH_SMON);
        return new MgmtClockOffsetWithSmonResult(timeOffsetMillis, thresholds);
    }

    @Override
    public ImmutableSet<MetricEnum> getRequiredMetrics(HealthTestRunner.MetricsType type, HealthTestSubject entity) {
        // Only the CMSERVER type needs a metric; every other type falls out of the switch to the
        // empty set.
        switch (type) {
        case CMSERVER:
            return requiredCmserverMetrics;
        default: // fall through
        }
        return NO_METRICS;
    }
}
