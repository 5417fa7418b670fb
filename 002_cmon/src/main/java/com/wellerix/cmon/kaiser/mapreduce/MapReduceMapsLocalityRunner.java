/*
 * Grades where MapReduce map tasks ran, using the most recent values of the data-local, rack-local
 * and other-locality map counters. The rack-local and other-locality shares of their total are
 * each checked against their own percent thresholds. getResult loads both thresholds and returns
 * early on invalid configuration, on both checks being disabled, or on failed metric validation.
 * Otherwise it reads the window and the per-category minimums and hands everything to
 * MapReduceMapsLocalityResult, whose constructor fixes the summary, message and codes. The window
 * setting also places getValidStartInstant.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapReduceMapsLocalityRunner extends AbstractTestRunner {

    /**
     * HealthTestResult for map locality test. The rack-local and
     * other-locality percentages are each checked against a
     * DualPercentThreshold. The summary is the worse of the two results.
     */
    static class MapReduceMapsLocalityResult extends AbstractHealthTestResult {
        private final HealthTestResult.Summary result;
        private final String message;
        private final ImmutableList<MessageCode> messageCodes;

        /** Map locality thresholds are interpreted as percentages (0 - 100). */
        public MapReduceMapsLocalityResult(long dataLocalMaps, long rackLocalMaps,
                long otherLocalityMaps, DualPercentThreshold rackLocalThresholds,
                DualPercentThreshold otherLocalityThresholds,
                long rackLocalMinimum, long otherLocalityMinimum,
                long testWindowMinutes) {
            super(MapReduceTestDescriptors.MAPREDUCE_MAPS_LOCALITY);

            Preconditions.checkNotNull(rackLocalThresholds);
            Preconditions.checkNotNull(otherLocalityMaps);
            // At least one of the two checks must be enabled; getResult returns earlier when both
            // are disabled.
            Preconditions.checkState(!rackLocalThresholds.disabled() ||
                                     !otherLocalityThresholds.disabled());

            // With a total of zero, the result is GREEN with a no-maps-run-recently message and an
            // early return, before any division. Each final field is assigned exactly once on
            // either path.
            long totalMaps = dataLocalMaps + rackLocalMaps + otherLocalityMaps;
            if (totalMaps == 0) {
                result = Summary.GREEN;
                MessageCode code =
                        MessageCode.HEALTH_TEST_NO_MAPS_RUN_RECENTLY_RESULT;
                // The window is converted from minutes to seconds for prettyDuration.
                message = Translator.t(code.key,
                        new Object[] { MgmtHumanize.prettyDuration(testWindowMinutes * 60) });
                messageCodes = ImmutableList.of(code);
                return;
            }
            // Example: 60 data-local, 30 rack-local and 10 other maps give a total of 100, so rack
            // 30.0% and other 10.0%. Data-local maps count only toward the total.
            double rackPercentage = (double) rackLocalMaps / totalMaps * 100.0;
            double otherPercentage = (double) otherLocalityMaps / totalMaps * 100.0;
            String rackPercentageString = MgmtHumanize.humanizePercentage(rackPercentage, 2);
            String otherPercentageString = MgmtHumanize.humanizePercentage(otherPercentage, 2);
            ImmutableList.Builder<MessageCode> b = ImmutableList.builder();
            MessageCode code = MessageCode.HEALTH_TEST_RECENT_MAPS_RESULT;
            StringBuilder m = new StringBuilder().append(
                    Translator.t(code.key, new Object[] { totalMaps } ));
            b.add(code);

            // Add the rack-local message
            Summary rackResult = Summary.DISABLED;
            // A category whose thresholds are disabled keeps DISABLED and still takes part in the
            // ordinal comparison at the end.
            Summary otherResult = Summary.DISABLED;
            // The rack-local count and share are always reported, even when the rack-local
            // thresholds are disabled.
            code = MessageCode.HEALTH_TEST_RACK_LOCAL_MAPS_RESULT;
            b.add(code);
            m.append(" ").append(Translator.t(
                    code.key, new Object[] { rackLocalMaps, rackPercentageString }));

            if (!rackLocalThresholds.disabled()) {
                // If we are constrained by rackLocalMinimum, we return GREEN
                if (rackLocalMaps >= rackLocalMinimum) {
                    // The gate uses the rack-local count, not its share. With a minimum of 10, 4
                    // rack-local maps go GREEN even at 40%.
                    rackResult = getTestSummary(rackPercentage, rackLocalThresholds);
                    appendThresholdsMessageIfNecessary(rackResult, rackLocalThresholds, m, b);
                } else {
                    rackResult = Summary.GREEN;
                    // The below-minimum note appears only for a nonzero count; zero rack-local
                    // maps go GREEN silently.
                    if (rackLocalMaps > 0) {
                        code = MessageCode.HEALTH_TEST_RACK_LOCAL_MAPS_BELOW_MINIMUM;
                        b.add(code);
                        m.append(" ").append(Translator.t(code.key,
                                new Object[] { rackLocalMinimum }));
                    }
                }
            }

            // Add the other-locality message
            code = MessageCode.HEALTH_TEST_OTHER_LOCAL_MAPS_RESULT;
            // Same order as the rack-local block: the count and share are always reported, then
            // graded or gated by otherLocalityMinimum only when enabled.
            b.add(code);
            m.append(" ").append(Translator.t(
                    code.key, new Object[] { otherLocalityMaps, otherPercentageString }));
            if (!otherLocalityThresholds.disabled()) {
                // If we are constrained by otherLocalityMinimum, we return GREEN
                if (otherLocalityMaps >= otherLocalityMinimum) {
                    otherResult = getTestSummary(otherPercentage, otherLocalityThresholds);
                    appendThresholdsMessageIfNecessary(otherResult, otherLocalityThresholds, m, b);
                } else {
                    otherResult = Summary.GREEN;
                    if (otherLocalityMaps > 0) {
                        code = MessageCode.HEALTH_TEST_OTHER_LOCAL_MAPS_BELOW_MINIMUM;
                        b.add(code);
                        m.append(" ").append(Translator.t(code.key,
                                new Object[] { otherLocalityMinimum }));
                    }
                }
            }

            // Get the max (worst) result
            result = (otherResult.ordinal() >= rackResult.ordinal()) ? otherResult : rackResult;
            // When the ordinals are equal, otherResult is taken. The message and codes run in
            // order: total, rack-local, its threshold or minimum note, other-locality, its
            // threshold or minimum note.
            message = m.toString();
            messageCodes = b.build();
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
        public ImmutableList<MessageCode> getTestResultMessageCodes() {
            return messageCodes;
        }
    }

    final static Logger LOG = LoggerFactory.getLogger(MapReduceMapsLocalityRunner.class);

    /**
     * The three locality counters are read in getResult. SCM_SERVICE_STATE is also required, and
     * the set is handed out by getRequiredSubjectMetrics.
     */
    private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
            MetricEnum.MR_TOTAL_DATA_LOCAL_MAPS,
            MetricEnum.MR_TOTAL_RACK_LOCAL_MAPS,
            MetricEnum.MR_TOTAL_OTHER_LOCAL_MAPS,
            MetricEnum.SCM_SERVICE_STATE);

    public MapReduceMapsLocalityRunner() {
        super(MapReduceTestDescriptors.MAPREDUCE_MAPS_LOCALITY);
    }

    @Override
    public HealthTestResult getResult(HealthTestSubject subject,
            HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmDD) {

        // Check invalid arguments
        validateGetResultArguments(subject, session, scmDD);

        // Get the criteria for this test. Make sure they are valid.
        String rackThresholdsString = scmDD.getConfigForService(subject.getConfigKey(),
                "MAPREDUCE", subject.getVersion(),
                MapReduceThresholdConstants.MAPREDUCE_MAPS_RACK_LOCAL_THRESHOLDS_NAME);
        String otherThresholdsString = scmDD.getConfigForService(subject.getConfigKey(),
                "MAPREDUCE", subject.getVersion(),
                MapReduceThresholdConstants.MAPREDUCE_MAPS_OTHER_LOCAL_THRESHOLDS_NAME);
        DualPercentThreshold rackThresholds = DualPercentThreshold.
                safeFromJsonString(rackThresholdsString,
                        MapReduceThresholdConstants.MAPREDUCE_LOCALITY_RELATION);
        DualPercentThreshold otherThresholds = DualPercentThreshold.
                safeFromJsonString(otherThresholdsString,
                        MapReduceThresholdConstants.MAPREDUCE_LOCALITY_RELATION);
        // Either threshold being null or invalid makes the whole test report invalid
        // configuration, even if the other threshold is fine.
        if (rackThresholds == null || otherThresholds == null ||
            !rackThresholds.valid() || !otherThresholds.valid()) {
            return new InvalidConfigurationHealthTestResult(descriptor);
        }
        // The test is reported as user-disabled only when both checks are disabled; with one
        // enabled, the test still runs.
        if (rackThresholds.disabled() && otherThresholds.disabled()) {
            return new UserDisabledHealthTestResult(descriptor);
        }

        // Get service metrics from tstore
        Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
                getSubjectMetrics(subject, session, scmDD);
        HealthTestResult validationFailure = validateServiceMetrics(tsData, session);
        if (validationFailure != null) return validationFailure;

        // Populate from tstore
        long dataLocalMaps = (long) getMostRecentMetricValue(tsData, MetricEnum.MR_TOTAL_DATA_LOCAL_MAPS);
        // Each count is the latest point of its series, cast to long, used directly rather than as
        // a change across the window.
        long rackLocalMaps = (long) getMostRecentMetricValue(tsData, MetricEnum.MR_TOTAL_RACK_LOCAL_MAPS);
        long otherLocalityMaps = (long) getMostRecentMetricValue(tsData, MetricEnum.MR_TOTAL_OTHER_LOCAL_MAPS);

        // Configuration
        Long timeWindowMinutes = getLongFromConfig(subject, scmDD, "MAPREDUCE",
                MapReduceThresholdConstants.MAPREDUCE_MAPS_LOCALITY_WINDOW_NAME,
                MapReduceThresholdConstants.MAPREDUCE_MAPS_LOCALITY_WINDOW_DEFAULT);
        // The minimums gate each category by its map count and are read with their own defaults.
        Long rackLocalMinimum = getLongFromConfig(subject, scmDD, "MAPREDUCE",
                MapReduceThresholdConstants.MAPREDUCE_MAPS_LOCALITY_MINIMUM_RACK_LOCAL_MAPS_NAME,
                MapReduceThresholdConstants.MAPREDUCE_MAPS_LOCALITY_MINIMUM_RACK_LOCAL_MAPS_DEFAULT);
        Long otherLocalityMinimum = getLongFromConfig(subject, scmDD, "MAPREDUCE",
                MapReduceThresholdConstants.MAPREDUCE_MAPS_LOCALITY_MINIMUM_OTHER_LOCALITY_MAPS_NAME,
                MapReduceThresholdConstants.MAPREDUCE_MAPS_LOCALITY_MINIMUM_OTHER_LOCALITY_MAPS_DEFAULT);

        // Return the result
        return new MapReduceMapsLocalityResult(dataLocalMaps,
                rackLocalMaps, otherLocalityMaps, rackThresholds, otherThresholds,
                rackLocalMinimum, otherLocalityMinimum, timeWindowMinutes);
    }

    @Override
    public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
        return requiredMetrics;
    }

    @Override
    public Instant getValidStartInstant(Instant end,
            HealthTestSubject subject, ReadOnlyConfigDescriptor scmDD) {
        // The window runs back from end by the configured minutes; the same setting only names the
        // window in the zero-maps message.
        Duration testWindow = Duration.standardMinutes(
                getLongFromConfig(subject, scmDD, "MAPREDUCE",
                        MapReduceThresholdConstants.MAPREDUCE_MAPS_LOCALITY_WINDOW_NAME,
                        MapReduceThresholdConstants.MAPREDUCE_MAPS_LOCALITY_WINDOW_DEFAULT));
        return end.minus(testWindow);
    }
}
