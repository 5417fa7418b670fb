/*
 * Reports whether a DataNode's connections to its NameNodes are healthy, from the latest good, bad
 * and unknown connection counts. The constructor takes a map from DataNodeMetric to metric name.
 * The first getRequiredSubjectMetrics call resolves three of those names against the current
 * metric schema and caches both the resolved map and its value set in volatile fields. getResult
 * reads that cached map, so it depends on getRequiredSubjectMetrics having run first. It checks
 * the enable flag, role status and metric presence, reads the three counts, decides whether the
 * role started recently, and hands all of it to DataNodeHAConnectivityResult, which picks the
 * summary and message.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.polling.hdfs.DataNodeMetric;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health test that checks whether a Data Node is connected to its Name Nodes.
 */
public class DataNodeHAConnectivityRunner extends AbstractTestRunner {

    private static final Logger LOG = LoggerFactory.getLogger(DataNodeHAConnectivityRunner.class);
    /**
     * Info messages from the lookup below pass through a throttle with a 15-minute window.
     */
    private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(
            LOG, Duration.standardMinutes(15));

    /**
     * Volatile so a set built by one thread is seen by others; concurrent first calls may each
     * build it, and the last write stays.
     */
    private volatile ImmutableSet<MetricEnum> requiredMetrics;
    /**
     * Holds the three connection metrics resolved to MetricEnum, or is empty when any of them
     * failed to resolve; getResult treats empty as invalid configuration.
     */
    private volatile ImmutableMap<DataNodeMetric, MetricEnum> requiredMetricsMap;

    /** The map from metric to its name. */
    private final ImmutableMap<DataNodeMetric, String> metricMap;

    static class DataNodeHAConnectivityResult extends AbstractHealthTestResult {
        private final Summary result;
        private final String message;

        public DataNodeHAConnectivityResult(
                long goodConnections, long badConnections, long unknownConnections,
                boolean isStartedRecently, HealthTestDescriptor descriptor) {
            super(descriptor);

            StringBuilder m = new StringBuilder();
            // Bad outranks unknown: counts good=2, bad=0, unknown=0 give GREEN; 0, 0, 0 give
            // DISABLED with the "not connected, expected" message; bad=1 gives RED; bad=0,
            // unknown=1 gives NOT_AVAIL.
            if (badConnections == 0L && unknownConnections == 0L) {
                if (goodConnections > 0L) {
                    result = Summary.GREEN;
                    MessageCode code =
                        MessageCode.HEALTH_TEST_HA_DATANODE_CONNECTED_RESULT;
                    m.append(Translator.t(code.key));
                } else {
                    // With no connections of any kind the test reports DISABLED rather than a
                    // failure.
                    result = Summary.DISABLED;
                    MessageCode code =
                        MessageCode.HEALTH_TEST_HA_DATANODE_NOT_CONNECTED_EXPECTED_RESULT;
                    m.append(Translator.t(code.key));
                }
            } else {
                // The recent-start sentence is prefixed only when something is bad or unknown, and
                // it turns the RED or NOT_AVAIL outcome below into DISABLED.
                if (isStartedRecently) {
                    MessageCode code = MessageCode.ROLE_STARTED_RECENTLY;
                    m.append(Translator.t(code.key, "DataNode"));
                    m.append(" ");
                }

                if (badConnections > 0L) {
                    result = isStartedRecently ? Summary.DISABLED : Summary.RED;
                    MessageCode code =
                        MessageCode.HEALTH_TEST_HA_DATANODE_NOT_CONNECTED_RESULT;
                    m.append(Translator.t(code.key));
                } else {
                    result = isStartedRecently ? Summary.DISABLED : Summary.NOT_AVAIL;
                    MessageCode code =
                        MessageCode.HEALTH_TEST_HA_DATANODE_UNKNOWN_CONNECTIVITY_RESULT;
                    m.append(Translator.t(code.key));
                }
            }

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

    /**
     * Constructor that takes a descriptor and a map from metric to its name.
     */
    public DataNodeHAConnectivityRunner(HealthTestDescriptor descriptor,
            ImmutableMap<DataNodeMetric, String> metricMap) {
        super(descriptor);
        // Together with the size check below, this proves every DataNodeMetric constant has an
        // entry, since keys are unique enum values and ImmutableMap holds no nulls.
        Preconditions.checkNotNull(metricMap);
        Preconditions.checkArgument(metricMap.size() ==
                                    DataNodeMetric.values().length);
        this.metricMap = metricMap;
    }

    @Override
    public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(
            HealthTestSubject subject) {
        Preconditions.checkNotNull(subject);

        // Built only once: subject is used just for the log message, so the set from the first
        // subject serves every later one, and a failed resolution leaves an empty, non-null set
        // that is never retried.
        if (requiredMetrics == null) {
            ImmutableMap.Builder<DataNodeMetric, MetricEnum> metricMapBuilder = ImmutableMap.builder();
            metricMapBuilder.putAll(getDataNodeConnectivityMetricMap(subject, metricMap));
            requiredMetricsMap = metricMapBuilder.build();

            ImmutableSet.Builder<MetricEnum> requiredMetricsBuilder = ImmutableSet.builder();
            requiredMetricsBuilder.addAll(requiredMetricsMap.values());
            requiredMetrics = requiredMetricsBuilder.build();
        }

        return requiredMetrics;
    }

    /**
     * Return a map from the given metric map that is applicable to the
     * given subject.
     */
    @VisibleForTesting
    public static Map<DataNodeMetric, MetricEnum> getDataNodeConnectivityMetricMap(
            HealthTestSubject subject, Map<DataNodeMetric, String> metricMap) {
        Preconditions.checkNotNull(subject);

        Map<DataNodeMetric, MetricEnum> ret = Maps.newHashMap();
        // Only these three DataNodeMetric constants are resolved, whatever else metricMap
        // contains.
        for (DataNodeMetric metric :
            ImmutableSet.of(DataNodeMetric.DATANODE_NAMENODE_CONNECTIONS_GOOD,
                            DataNodeMetric.DATANODE_NAMENODE_CONNECTIONS_BAD,
                            DataNodeMetric.DATANODE_NAMENODE_CONNECTIONS_UNKNOWN)) {
            MetricEnum metricEnum =
                MetricSchema.getCurrentSchema().getMetricEnumByName(metricMap.get(metric));
            if (null == metricEnum) {
                THROTTLED_LOG.info("Metric " + metric + " not found for subject " +
                              subject.getSubjectType().toString());
                // One unresolved name discards the others too, so callers see either all three
                // metrics or none.
                return ImmutableMap.of();
            }
            ret.put(metric, metricEnum);
        }

        return ret;
    }

    @Override
    public HealthTestResult getResult(
            HealthTestSubject subject,
            HealthCheckSession session,
            ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
        validateGetResultArguments(subject, session, scmConfigDescriptor);

        String enabledString = getConfig(
                subject, scmConfigDescriptor,
                HdfsThresholdConstants.DATANODE_CONNECTIVITY_HEALTH_ENABLED_NAME);
        // An absent flag means invalid configuration; Boolean.valueOf treats any text other than
        // "true", in any case, as false, so such a value disables the test.
        if (enabledString == null) {
            return new InvalidConfigurationHealthTestResult(descriptor);
        }
        if (!Boolean.valueOf(enabledString)) {
            return new UserDisabledHealthTestResult(descriptor);
        }

        // Role status is checked before metrics are fetched, so a role-state failure is reported
        // in preference to missing data.
        HealthTestResult validationFailure = validateRoleStatus(subject, session);
        if (validationFailure != null) {
            return validationFailure;
        }

        Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
            getSubjectMetrics(subject, session, scmConfigDescriptor);

        // Presence of the fetched metrics is checked before the emptiness of the resolved map.
        if (!requiredMetricsPresent(tsData, subject)) {
            return new UnavailableHealthTestResult(descriptor);
        }

        if (requiredMetricsMap.isEmpty()) {
            return new InvalidConfigurationHealthTestResult(descriptor);
        }

        // Each latest double value is cast to long, truncating any fraction.
        long goodConnections = (long) getMostRecentMetricValue(tsData,
            requiredMetricsMap.get(DataNodeMetric.DATANODE_NAMENODE_CONNECTIONS_GOOD));
        long badConnections = (long) getMostRecentMetricValue(tsData,
            requiredMetricsMap.get(DataNodeMetric.DATANODE_NAMENODE_CONNECTIONS_BAD));
        long unknownConnections = (long) getMostRecentMetricValue(tsData,
            requiredMetricsMap.get(DataNodeMetric.DATANODE_NAMENODE_CONNECTIONS_UNKNOWN));

        RoleStatus roleStatus = getRoleStatus(subject, session);
        // Only the nullness of the returned value is used: any non-null value counts as a recent
        // start.
        boolean recentlyStarted = getRecentStartSeconds(
                roleStatus.getRoleStartTimeMillis(), subject, session,
                scmConfigDescriptor, subject.getSubjectType().getAssociatedRoleType(),
                HdfsThresholdConstants.DATANODE_CONNECTIVITY_TOLERANCE_NAME, 180L) != null;

        return new DataNodeHAConnectivityResult(goodConnections, badConnections,
                                                unknownConnections, recentlyStarted, descriptor);
    }
}
