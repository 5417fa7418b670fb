/*
 * Checks the MapReduce health tests against the subject record store and helpers inherited from
 * KaiserTestBase. Role and service statuses are built in memory, encoded to bytes and keyed by the
 * string form of the subject's record id. The blacklisting test writes two such records at two
 * instants and then asks a runner for the result at each instant. The connectivity tests hand a
 * TaskTracker connectivity runner to shared base-class helpers, which drive the scenarios.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.protocol.firehose.status.TaskTrackerStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroTaskTrackerStatus;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerBlacklistedRunner;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerBlacklistedStatus;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerConnectivityRunner;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.google.common.collect.Maps;

import java.net.UnknownHostException;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Every test here uses the lowest supported CDH release, so results reflect that release's subject
 * handling.
 */
public class TestMapReduceHealthTests extends KaiserTestBase {

    /**
     * A MAPREDUCE service subject.
     */
    static final HealthTestSubject CDH_MAPREDUCE_SUBJECT =
            new HealthTestSubject(MonitoringTypes.MAPREDUCE_SUBJECT_TYPE,
                    "my_mapreduce", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

    /**
     * The service status of ServiceState.RUNNING.
     */
    static final Map<String, byte[]> CDH_MAPREDUCE_SUBJECT_RUNNING_RECORDS;
    static {
        // Runs once at class load and builds a single-entry map holding a RUNNING status for the
        // MAPREDUCE service subject.
        SubjectRecordId subjectRecordId =
                ReadOnlyScmDescriptorPlus.getIdForSubject(CDH_MAPREDUCE_SUBJECT);
        // The cast only succeeds if the unknown status made for the MAPREDUCE type is a
        // ServiceStatus; otherwise class initialisation fails with a ClassCastException.
        final ServiceStatus serviceStatus = (ServiceStatus) StatusUtil.createUnknownStatus(
                MonitoringTypes.MAPREDUCE_SUBJECT_TYPE);
        // The state must be set before encode(), because the stored bytes capture the status as it
        // is at that moment.
        serviceStatus.setScmServiceState(ServiceState.RUNNING);
        CDH_MAPREDUCE_SUBJECT_RUNNING_RECORDS = Maps.newHashMap();
        CDH_MAPREDUCE_SUBJECT_RUNNING_RECORDS.put(subjectRecordId.toString(),
                serviceStatus.encode());
    }


    /**
     * Normal case.
     */
    @Test
    public void testTaskTrackerBlacklistedGreenOrRed() throws UnknownHostException, ItemRejectedException {
        // The subject type is TASKTRACKER, and the string is only the role name used to derive the
        // record id.
        HealthTestSubject mrSubject = new HealthTestSubject(
                MonitoringTypes.TASKTRACKER_SUBJECT_TYPE, "my_hbase-TASKTRACKER-8",
                CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
        HealthTestRunner runner = new TaskTrackerBlacklistedRunner();

        Instant greenTime = new Instant();
        // The red record is stamped 30 seconds after the green one, so one record id gets two
        // entries at distinct times.
        Instant redTime = greenTime.plus(Duration.standardSeconds(30));

        // write a green status
        SubjectRecordId mrSubjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(mrSubject);
        // One status object is reused for both records, and only its blacklisted field changes
        // between the two encodes.
        TaskTrackerStatus roleStatus = TaskTrackerStatus.createUnknownTaskTrackerStatus();
        roleStatus.setScmRoleState(RoleState.RUNNING);
        roleStatus.getAvroRecord(AvroTaskTrackerStatus.class).setTaskTrackerBlacklistedStatus(
                TaskTrackerBlacklistedStatus.NOT_BLACKLISTED.value);
        Map<String, byte[]> greenRecords = Maps.newHashMap();
        // The green bytes are captured here, before the same object is switched to blacklisted for
        // the red record.
        greenRecords.put(mrSubjectRecordId.toString(), roleStatus.encode());

        // write a red status
        roleStatus.getAvroRecord(AvroTaskTrackerStatus.class).setTaskTrackerBlacklistedStatus(
                TaskTrackerBlacklistedStatus.BLACKLISTED_FOR_ALL_JOBS.value);
        Map<String, byte[]> redRecords = Maps.newHashMap();
        redRecords.put(mrSubjectRecordId.toString(), roleStatus.encode());

        // Both writes use the same key, so only the timestamp tells the two records apart.
        ldbSubjectRecordStore.write(greenRecords, greenTime);
        ldbSubjectRecordStore.write(redRecords, redTime);

        // Asking again at greenTime after redTime shows that the result follows the requested
        // instant, not the latest write.
        testResult(mrSubject, runner, greenTime, HealthTestResult.Summary.GREEN);
        testResult(mrSubject, runner, redTime, HealthTestResult.Summary.RED);
        testResult(mrSubject, runner, greenTime, HealthTestResult.Summary.GREEN);
    }

    /**
     * Normal case.
     */
    @Test
    public void testTaskTrackerConnectivity() throws Exception {
        // The arguments are the role name, service type, role type, release and runner.
        testSlaveConnectivity("my_hbase-TASKTRACKER-8", "MAPREDUCE", "TASKTRACKER",
                CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, new TaskTrackerConnectivityRunner());
    }

    @Test
    public void testTaskTrackerConnectivityUnknown() throws Exception {
        // Same arguments as the normal case, for the scenario in which the helper expects an
        // unknown result.
        testSlaveConnectivityUnknown("my_hbase-TASKTRACKER-8", "MAPREDUCE", "TASKTRACKER",
                CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, new TaskTrackerConnectivityRunner());
    }

    @Test
    public void testTaskTrackerConnectivityWithNonRunningMaster() throws Exception {
        // Same arguments, for the case in which the master role is not running.
        testSlaveConnectivityWithNonRunningMaster("my_hbase-TASKTRACKER-8", "MAPREDUCE",
                "TASKTRACKER", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE,
                new TaskTrackerConnectivityRunner());
    }

    /**
     * Builds running service records for the map backlog case.
     */
    @Test
    public void testMapBacklog() throws Exception {
        // Repeats the static block's steps to build a local map with a RUNNING MAPREDUCE service
        // record.
        SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus
                .getIdForSubject(CDH_MAPREDUCE_SUBJECT);
        final ServiceStatus serviceStatus = (ServiceStatus) StatusUtil.
                createUnknownStatus(MonitoringTypes.MAPREDUCE_SUBJECT_TYPE);
        serviceStatus.setScmServiceState(ServiceState.RUNNING);
        Map<String, byte[]> records = Maps.newHashMap();
        records.put(subjectRecordId.toString(), serviceStatus.encode());
    }


    /**
     * Builds running service records for the reduce backlog case.
     */
    @Test
    public void testReduceBacklog() throws Exception {
        // Same record construction as the map backlog case.
        SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus
                .getIdForSubject(CDH_MAPREDUCE_SUBJECT);
        final ServiceStatus serviceStatus = (ServiceStatus) StatusUtil.
                createUnknownStatus(MonitoringTypes.MAPREDUCE_SUBJECT_TYPE);
        serviceStatus.setScmServiceState(ServiceState.RUNNING);
        Map<String, byte[]> records = Maps.newHashMap();
        records.put(subjectRecordId.toString(), serviceStatus.encode());
    }
    /**
     * Test taskTracker connectivity near startup
     */
    @Test
    public void testTaskTrackerConnectivityNearRoleStart() throws Exception {
        // Same role and runner as the other connectivity tests, for the period shortly after the
        // role starts.
        testSlaveConnectivityNearRoleStart("my_hbase-TASKTRACKER-8",
                "MAPREDUCE", "TASKTRACKER",
                CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE,
                new TaskTrackerConnectivityRunner());
    }

}
