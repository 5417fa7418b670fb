/*
 * Runs the role directory free space check against the Event Server's index directory. The
 * constructor fills a message code set with index-directory variants, so reported results use
 * those codes instead of generic directory ones. Absolute and percentage thresholds are read from
 * role configuration under the subject's own type and parsed with one shared relation, while the
 * directory path is read under the fixed EVENTSERVER role type. getDirectories yields at most one
 * path, and an empty list when none is configured.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.kaiser.DirectoryFreeSpaceRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceRunner;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MessageCode;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Tests that an event server's index directory is within normal bounds for disk usage.
 */
public class EventServerIndexDirectoryFreeSpaceRunner extends RoleDirectoryFreeSpaceRunner {
    /**
     * Built once in the constructor and returned unchanged by getMessageCodes; its fields are
     * assigned directly after the object is created.
     */
    private final DirectoryFreeSpaceRunner.MessageCodes messageCodes;

    public EventServerIndexDirectoryFreeSpaceRunner() {
        super(MgmtTestDescriptors.EVENT_SERVER_INDEX_DIRECTORY_FREE_SPACE);
        // All four codes are set explicitly: the no-directory result, the prefix and per-entry
        // line for red or yellow directories, and the green result.
        messageCodes = new DirectoryFreeSpaceRunner.MessageCodes();
        messageCodes.noDirectories = MessageCode.HEALTH_TEST_NO_INDEX_DIRECTORY_RESULT;
        messageCodes.redOrYellowDirectoriesPrefix = MessageCode.HEALTH_TEST_UNHEALTHY_INDEX_DIRECTORY_FREE_SPACE_RESULT;
        messageCodes.redOrYellowDirectoriesListEntry = MessageCode.HEALTH_TEST_UNHEALTHY_INDEX_DIRECTORY_FREE_SPACE_ENTRY;
        messageCodes.greenDirectories = MessageCode.HEALTH_TEST_HEALTHY_INDEX_DIRECTORY_FREE_SPACE_RESULT;
    }

    @Override
    protected DualThreshold getAbsoluteThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
        // The thresholds are looked up under the subject's own type, not a fixed role type.
        final String thresholdsString = scmConfigDescriptor.getConfigForRole(
                subject.getConfigKey(), subject.getSubjectType().toString(), subject.getVersion(),
                MgmtThresholdConstants.EVENTSERVER_INDEX_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME);

        // Absolute values are parsed into a DualThreshold, whereas getPercentageThresholds parses
        // into a DualPercentThreshold; both pass the same relation constant.
        return DualThreshold.safeFromJsonString(thresholdsString,
                MgmtThresholdConstants.EVENTSERVER_INDEX_DIRECTORY_FREE_SPACE_RELATION);

    }

    @Override
    protected DualPercentThreshold getPercentageThresholds(HealthTestSubject subject,
            ReadOnlyConfigDescriptor scmConfigDescriptor) {
        // The thresholds are looked up under the subject's own type, not a fixed role type.
        final String thresholdsString = scmConfigDescriptor.getConfigForRole(
                subject.getConfigKey(), subject.getSubjectType().toString(), subject.getVersion(),
                MgmtThresholdConstants.EVENTSERVER_INDEX_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME);

        // Same lookup arguments as the absolute thresholds; only the setting name and the
        // threshold type differ.
        return DualPercentThreshold.safeFromJsonString(thresholdsString,
                MgmtThresholdConstants.EVENTSERVER_INDEX_DIRECTORY_FREE_SPACE_RELATION);
    }

    @Override
    public List<String> getDirectories(HealthTestSubject subject,
            TimeSeriesStore<TimeSeriesCategories> tstore, ReadOnlyConfigDescriptor scmConfigDescriptor) {
        // Capacity of one, because the only entry ever added is the configured index directory.
        List<String> directories = Lists.newArrayListWithCapacity(1);
        // Unlike the threshold lookups, which use the subject's own type, this path is read under
        // the fixed EVENTSERVER role type.
        final String indexDirectory = scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
                "EVENTSERVER", subject.getVersion(), "eventserver_index_dir");
        // A missing setting yields an empty list rather than a null entry: with no
        // eventserver_index_dir configured the result is [], and with it set the list holds just
        // that path.
        if (indexDirectory != null) {
            directories.add(indexDirectory);
        }
        return directories;
    }

    /**
     * Returns the same instance on every call, so all callers share the constructor's settings.
     */
    @Override
    protected DirectoryFreeSpaceRunner.MessageCodes getMessageCodes() {
        return messageCodes;
    }
}
