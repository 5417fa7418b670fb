/*
 * Rates the NameNode's name directories by how many of them report a failed status, compared
 * against user-set dual thresholds. getResult parses and checks the thresholds, then checks
 * subject metrics, role status and per-directory metrics, returning the first failure found. Next
 * it maps each configured name directory to the status in its most recent DIRECTORY_STATUS point.
 * NameNodeDirectoryFailuresResult counts the failures and builds a message that groups the
 * directories by status. getRequiredMetrics and getTimeSeriesIDs tell the framework which series
 * to load, and the directory series come from the same configured directory list.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DirectoryStatus;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A test which computes the health of the name directories reported by the NameNode.
 */
public class NameNodeDirectoryFailuresRunner extends AbstractTestRunner {

    /**
     * Metrics that must be present for the role itself before any directory data is read.
     */
    private static final ImmutableSet<MetricEnum> requiredSubjectMetrics =
            ImmutableSet.of(MetricEnum.SCM_ROLE_STATE,
                    MetricEnum.ROLE_START_TIME);
    /**
     * The only metric read for each name directory.
     */
    private static final ImmutableSet<MetricEnum> requiredDirectoryMetrics =
            ImmutableSet.of(MetricEnum.DIRECTORY_STATUS);

    public NameNodeDirectoryFailuresRunner() {
        super(HdfsTestDescriptors.NAME_NODE_DIRECTORY_FAILURES);
    }

    /**
     * Only FAILED directories affect the summary; UNKNOWN and ACTIVE ones appear only in the
     * message text.
     */
    static class NameNodeDirectoryFailuresResult extends AbstractHealthTestResult {
        private final HealthTestResult.Summary result;
        private final String message;

        public NameNodeDirectoryFailuresResult(
                Map<String, DirectoryStatus> directory2status,
                DualThreshold thresholds) {
            super(HdfsTestDescriptors.NAME_NODE_DIRECTORY_FAILURES);
            int numFailedDirectories = 0;
            for (DirectoryStatus status : directory2status.values()) {
                if (status == DirectoryStatus.FAILED) {  // this is the only thing we care about
                    numFailedDirectories++;
                }
            }

            // The failure count is compared against the dual thresholds, so whether a failure
            // gives a yellow or red summary depends on the configured values.
            result = this.getValidatedTestSummary(numFailedDirectories, thresholds);

            StringBuilder m = new StringBuilder();
            // An empty map still yields a summary from a count of zero; only the message changes
            // to say that there are no name directories.
            if (directory2status.isEmpty()) {
                MessageCode code = MessageCode.HEALTH_TEST_NAMENODE_NO_NAME_DIRECTORIES_RESULT;
                m.append(Translator.t(code.key));
            } else {
                // Groups are appended in a fixed order: failed, then unknown, then active. A group
                // with no directories adds nothing.
                buildMessage(directory2status, DirectoryStatus.FAILED,
                        MessageCode.HEALTH_TEST_NAMENODE_FAILED_NAME_DIRECTORIES_RESULT, m);

                buildMessage(directory2status, DirectoryStatus.UNKNOWN,
                        MessageCode.HEALTH_TEST_NAMENODE_UNKNOWN_NAME_DIRECTORIES_RESULT, m);

                buildMessage(directory2status, DirectoryStatus.ACTIVE,
                        MessageCode.HEALTH_TEST_NAMENODE_ACTIVE_NAME_DIRECTORIES_RESULT, m);
            }
            // The helper may add threshold text depending on the summary, which is why the
            // thresholds are passed again here.
            appendThresholdsMessageIfNecessary(result, thresholds, m);

            message = m.toString();
        }

        /**
         * Appends one group's sentence to m. For example, with A and B FAILED and C ACTIVE, the
         * FAILED call adds a message with count 2 and the list "A, B". The later ACTIVE call adds
         * a space and then a message with count 1 and "C". Names within a list follow the map's
         * iteration order, which a HashMap does not fix.
         */
        private void buildMessage(Map<String, DirectoryStatus> directory2status,
                  DirectoryStatus status,
                  MessageCode code,
                  StringBuilder m) {
            int count = 0;
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, DirectoryStatus> e : directory2status.entrySet()) {
                if (e.getValue() == status) {
                    count += 1;
                    if (list.length() != 0) {
                        list.append(", ");
                    }
                    list.append(e.getKey());
                }
            }
            if (count != 0) {
                // A space separates this group from text already in m, but none is added before
                // the first group.
                if (m.length() != 0) {
                    m.append(" ");
                }
                m.append(Translator.t(code.key,
                        count,
                        list));
            }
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
            return humanizeNumberWithUnitAndPrecision(thresholdValue,
                    "health.test.results.units.directories", 0);
        }

    }

    @Override
    public HealthTestResult getResult(HealthTestSubject subject,
            HealthCheckSession session,
            ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
        validateGetResultArguments(subject, session, scmConfigDescriptor);

        String thresholdsString = getConfig(subject, scmConfigDescriptor,
                HdfsThresholdConstants.NAMENODE_DIRECTORY_FAILURES_THRESHOLDS_NAME);

        DualThreshold thresholds = DualThreshold.safeFromJsonString(
                thresholdsString,
                HdfsThresholdConstants.NAMENODE_DIRECTORY_FAILURES_RELATION);

        // A null result means the config string could not be parsed; a parsed but invalid
        // threshold pair is treated the same way.
        if (thresholds == null || !thresholds.valid()) {
            return new InvalidConfigurationHealthTestResult(descriptor);
        }
        if (thresholds.disabled()) {
            return new UserDisabledHealthTestResult(descriptor);
        }

        // The directory list is read from configuration, not from the metrics, so each configured
        // directory must have matching metric data.
        List<String> nameDirectories = getNameDirectories(subject, scmConfigDescriptor);

        Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> subjectTsData =
                getSubjectMetrics(subject, session, scmConfigDescriptor);

        // Subject metrics and role status are checked before the directory metrics are fetched,
        // because fetching them needs the NameNodeStatus.
        HealthTestResult validationFailure =
                validateRoleMetrics(subjectTsData, session, subject);
        if (validationFailure != null) {
            return validationFailure;
        }

        validationFailure = validateRoleStatus(subject, session, NameNodeStatus.class);
        if (validationFailure != null) {
            return validationFailure;
        }
        NameNodeStatus nameNodeStatus = (NameNodeStatus) getRoleStatus(subject, session);

        Map<String, Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>>> directoryTsData =
                getDirectoryMetrics(subject, nameNodeStatus, nameDirectories, session,
                        scmConfigDescriptor);

        // This must succeed before the loop below, which reads each directory's metrics without a
        // null check.
        validationFailure = validateDirectoryMetrics(nameDirectories, directoryTsData, subject);
        if (validationFailure != null) {
            return validationFailure;
        }

        Map<String, DirectoryStatus> directory2status = Maps.newHashMap();
        for (String directory : nameDirectories) {
            Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> directoryMetrics =
                    directoryTsData.get(directory);
            // The latest metric value is narrowed to an int, and safeFromInt maps that code to a
            // DirectoryStatus.
            DirectoryStatus status = DirectoryStatus.safeFromInt((int) getMostRecentMetricValue(
                    directoryMetrics, MetricEnum.DIRECTORY_STATUS));
            // If a directory is configured twice, the later put overwrites the earlier one, so the
            // map holds it only once.
            directory2status.put(directory, status);
        }

        return new NameNodeDirectoryFailuresResult(directory2status, thresholds);
    }

    @Override
    public ImmutableSet<MetricEnum> getRequiredMetrics(MetricsType type,
            HealthTestSubject subject) {
        // Metric types other than SUBJECT and DIRECTORY need nothing from this test.
        switch (type) {
            case SUBJECT:
                return requiredSubjectMetrics;
            case DIRECTORY:
                return requiredDirectoryMetrics;
            default:
                return NO_METRICS;
        }
    }

    @Override
    public ImmutableSet<TimeSeriesMetadataStore.TimeSeriesEntity> getTimeSeriesIDs(
            HealthTestSubject subject, @Nullable AbstractSubjectStatus subjectStatus,
            ReadOnlyConfigDescriptor scmConfigDescriptor, MetricsType type, TimeSeriesStore tstore) {
        Preconditions.checkNotNull(subject);
        Preconditions.checkNotNull(scmConfigDescriptor);
        Preconditions.checkNotNull(tstore);

        // Only directory series are resolved here; every other type uses the inherited lookup.
        if (type != MetricsType.DIRECTORY) {
            return super.getTimeSeriesIDs(subject, subjectStatus, scmConfigDescriptor, type, tstore);
        }

        ImmutableSet.Builder<TimeSeriesMetadataStore.TimeSeriesEntity> b = ImmutableSet.builder();
        // Only the entity values of the map returned by getDirectoryIDs are kept, and the set
        // builder drops duplicates.
        b.addAll(getDirectoryIDs(subject, subjectStatus, tstore,
                getNameDirectories(subject, scmConfigDescriptor)).values());
        return b.build();
    }

    private List<String> getNameDirectories(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        Preconditions.checkNotNull(subject);
        Preconditions.checkNotNull(scmConfigDescriptor);

        return ConfigUtilities.getNameNodeNameDirectories(
                scmConfigDescriptor, subject.getConfigKey(), subject.getVersion());
    }
}
