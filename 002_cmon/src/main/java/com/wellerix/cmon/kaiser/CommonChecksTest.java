/*
 * Exercises the generic health checks shared by many role and service types by feeding each
 * check's runner synthetic status records and time-series points, then asserting the health
 * summary it returns. The two @Test methods walk the roles and services in the inherited
 * scmDescriptor, map each one to its SubjectType, and call only the helpers for checks that type
 * reports as supported. Each per-check helper builds a HealthTestSubject and fetches the check's
 * descriptor from CommonTestDescriptors. It then writes inputs into ldbSubjectRecordStore and
 * tStore at chosen instants and evaluates the runner against a session populated for that instant.
 * Several helpers swap the shared scmDescriptor field for a modified copy and restore it in a
 * finally block, because later helpers read the same field. Small builders at the end produce
 * encoded role records and directory-violation payloads.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthReason;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroJobTrackerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMasterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleTypeSummary;
import com.wellerix.cmon.firehose.nozzle.DirectoryColocationViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryFilesystemTypeViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryMountOptionViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryMountPointViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryViolation;
import com.wellerix.cmon.firehose.nozzle.RoleDirectoryViolations;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for generic, reusable health checks.
 */
public class CommonChecksTest extends KaiserTestBase {


    /**
     * Coverage is driven by the roles present in scmDescriptor, not by the subject types
     * themselves, so a type is exercised only if the descriptor holds at least one role of it. The
     * set of role type strings works as a to-do list. Each tested role removes its type, so a
     * later role of the same type fails the contains check and is skipped. For example, with two
     * roles of one type in the descriptor, only the first one encountered is run through the
     * checks.
     */
    @Test
    public void testCommonHealthChecksForRoles() throws Exception {
        // The roles we need to cover in this method
        Set<String> roles = Sets.newHashSet();
        // A set is used, so subject types that map to the same associated role type collapse into
        // a single entry.
        for (SubjectType role : SubjectType.getRoleTypes()) {
            roles.add(role.getAssociatedRoleType());
        }
        // The iteration order of values() decides which role of a given type is the one tested,
        // since only the first role encountered per type gets past the contains filter.
        for (ReadOnlyRoleDescriptor role : scmDescriptor.getRoles().values()) {
            if (!roles.contains(role.getRoleType())) {
                continue;
            }
            // The role's own service supplies both the service type used for the SubjectType
            // lookup and the service version passed to every helper below.
            ReadOnlyServiceDescriptor service = scmDescriptor.getService(role);
            SubjectType t = SubjectType.fromRoleType(service.getServiceType(),
                                                     role.getRoleType());

            // These six helpers run for every covered role, while the ones further down are gated
            // on SubjectType flags. testUnexpectedExitsForRole swaps the shared scmDescriptor and
            // restores it in finally, so every later helper in this iteration sees the original
            // descriptor again.
            testFileDescriptorsForRole(service, role);
            testHostHealthForRole(service, role);
            testUnexpectedExitsForRole(service, role);
            testProcessHealthForRole(service, role);
            testAuditingHealthForRole(service, role);
            testSwapMemoryForRole(service, role);
            // Each gated helper runs only when the SubjectType reports support.
            // testHeapSizeForRole, testLogDirectoryFreeSpaceForRole and
            // testHeapDumpDirectoryFreeSpaceForRole also repeat their own support test and return
            // early, so calling them directly for an unsupported type does nothing.
            if (t.supportsJavaHeapSizeCheck()) {
                testHeapSizeForRole(service, role);
            }
            if (t.supportsLogDirectoryFreeSpaceHealthCheck()) {
                testLogDirectoryFreeSpaceForRole(service, role);
            }
            if (t.supportsHeapDumpDirectoryFreeSpaceHealthCheck()) {
                testHeapDumpDirectoryFreeSpaceForRole(service, role);
            }
            if (t.supportsWebMetricsCollectionCheck()) {
                testWebMetricsCollectionForRole(service, role);
                // For master role we need to test that on a master that has not
                // yet completed the handover processing but is in a backup role,
                // the web metric collection test is disabled. This is to prevent
                // false negatives for web metric collection on a freshly started
                // backup master because the handover log processing is done only
                // on the active master.
                if (role.getRoleType().equals("MASTER")
                        || role.getRoleType().equals("JOBTRACKER")) {
                    // The backup-mode variant is limited to the role type strings MASTER and
                    // JOBTRACKER; getBackupRoleRecord only sets a standby or backup field for the
                    // JOBTRACKER and MASTER subject types.
                    testMasterWebMetricCollectionInBackupMode(service, role);
                }
            }
            if (t.supportsJavaGCDurationCheck()) {
                testJavaGCDurationForRole(service, role);

                // Similar to web metrics collection for master subtypes (JT included
                // here), we need to test that the Java GC duration health check
                // is skipped for backup master/JT.
                if (role.getRoleType().equals("MASTER")
                        || role.getRoleType().equals("JOBTRACKER")) {
                    // Uses the same two role types as the web-metric branch; a backup role is
                    // expected to report DISABLED for the GC duration check.
                    testJavaGCDurationInBackupMode(service, role);
                }
            }
            if (t.supportsJavaPauseDurationCheck()) {
                testJavaPauseDurationForRole(service, role);
            }
            if (t.supportsRssCheck()) {
                testRssForRole(service, role);
            }

            // Directory free-space parameters can depend on the version. A parameter set whose
            // isApplicableFor rejects the service's version is skipped, so the same SubjectType
            // can run a different number of directory checks for different service versions.
            for (RoleDirectoryFreeSpaceMonitorParams p : t.getRoleDirectoryFreeSpaceMonitorParams()) {
                if (!p.isApplicableFor(service.getServiceVersion())) {
                    continue;
                }
                testRoleDirectoryFreeSpace(role, service, t, p);
            }
            // Each applicable directory parameter set drives all four policy checks in turn (mount
            // point, mount options, colocation and filesystem type), and each builds its own
            // synthetic violation.
            for (RoleDirectoryMonitorParams p : t.getRoleDirectoryMonitorParams()) {
                if (!p.isApplicableFor(service.getServiceVersion())) {
                    continue;
                }
                testRoleDirectoryMountPointViolations(role, service, t, p);
                testRoleDirectoryMountOptionViolations(role, service, t, p);
                testRoleDirectoryColocationViolations(role, service, t, p);
                testRoleDirectoryFilesystemTypeViolations(role, service, t, p);
            }

            // mark this role as done
            roles.remove(role.getRoleType());
        }
        Assert.assertFalse(
                String.format("We did not test the boilerplate health checks on the " +
                              "following roles: %s", Joiner.on(", ").join(roles)),
                roles.isEmpty());
    }

    /**
     * Service counterpart of the role test: only services whose type is in the set built from
     * SubjectType.getServiceTypes() are examined, and the failover-controller check is the only
     * shared check exercised here. Unlike the role loop, entries are never removed from the set,
     * so several services of one type each run the check.
     */
    @Test
    public void testCommonHealthChecksForServices() throws Exception {
        // The services we need to cover in this method
        Set<String> services = Sets.newHashSet();
        for (SubjectType service : SubjectType.getServiceTypes()) {
            services.add(service.getAssociatedServiceType());
        }
        for (ReadOnlyServiceDescriptor service : scmDescriptor.getServices().values()) {
            if (!services.contains(service.getServiceType())) {
                continue;
            }
            // The SubjectType is looked up from the service type alone, and the
            // failover-controller branch is entered only when that type reports support for it.
            SubjectType t = SubjectType.fromServiceType(service.getServiceType());
            if (t.supportsFailoverControllersHealthCheck()) {
                testFailoverControllersHealthCheckForService(service);
            }
        }
        Assert.assertFalse(String.format("We did not test the boilerplate health checks on the " +
                "following services: %s", Joiner.on(", ").join(services)),
                services.isEmpty());
    }

    /**
     * The file descriptor check is fed FD_OPEN and FD_MAX. With FD_MAX at 1000, 100 open
     * descriptors is 10% of the limit and is expected to give GREEN, while 950 open is 95% and is
     * expected to give RED.
     */
    private void testFileDescriptorsForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        HealthTestSubject subject
                = new HealthTestSubject(SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType()), role.getName(), service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getFileDescriptorCheck(subject.getSubjectType());
        // A null descriptor fails the test here, naming the subject type that lacks the check.
        Assert.assertNotNull("No file descriptor runner for " + subject.getSubjectType(), d);

        // The same running-role record map is written for both evaluations, so only the two metric
        // values differ between them.
        Map<String, byte[]> records = getRunningRoleRecord(subject);
        Instant instant = new Instant();
        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.of(MetricEnum.FD_MAX, 1000.0,
                        MetricEnum.FD_OPEN, 100.0), HealthTestResult.Summary.GREEN, scmDescriptor);
        // The second sample is written 1000 ms after the first so that the two samples never share
        // a timestamp.
        instant = instant.plus(1000L);

        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.of(MetricEnum.FD_MAX, 1000.0,
                        MetricEnum.FD_OPEN, 950.0), HealthTestResult.Summary.RED, scmDescriptor);
    }

    /**
     * The role's expected summary follows the summary stored in the host record that the role's
     * host id points to: a GREEN host gives GREEN and a RED host gives RED. No role metrics are
     * written at all.
     */
    private void testHostHealthForRole(ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor role) throws Exception {
        HealthTestSubject subject
                = new HealthTestSubject(SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType()), role.getName(), service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getHostHealthCheck(subject.getSubjectType());
        HealthTestRunner t = HealthTestRunnerFactory.getRunner(d);

        Instant greenTime = new Instant();
        // The RED snapshot is stored 30 seconds after the GREEN one, so each snapshot can be read
        // at its own instant.
        Instant redTime = greenTime.plus(Duration.standardSeconds(30));

        // Two record ids are needed: the role's id is derived from the subject, and the host's id
        // is built from the role descriptor's host id under the host subject type.
        final SubjectRecordId roleSubjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
        final SubjectRecordId hostSubjectRecordId = SubjectRecordId.createForSubjectType(role.getHostId(),
                MonitoringTypes.HOST_SUBJECT_TYPE);

        RoleStatus roleStatus = StatusUtil.createUnknownStatus(subject.getSubjectType());
        roleStatus.setScmRoleState(RoleState.RUNNING);
        // The host id set here is the same value used to build hostSubjectRecordId, which ties the
        // role record to the host record written beside it.
        roleStatus.getAvroRoleStatus().setHostId(role.getHostId());

        // GOOD HOST HEALTH
        HostStatus hostStatus = HostStatus.createUnknownHostStatus();
        hostStatus.setHostHealthSummary(HealthTestResult.Summary.GREEN);
        Map<String, byte[]> greenRecords = Maps.newHashMap();
        greenRecords.put(roleSubjectRecordId.toString(), roleStatus.encode());
        // hostStatus is encoded here while it is still GREEN. The same object is then switched to
        // RED and encoded again, so this put must stay before that change for the two maps to
        // differ.
        greenRecords.put(hostSubjectRecordId.toString(), hostStatus.encode());

        // BAD HOST HEALTH
        hostStatus.setHostHealthSummary(HealthTestResult.Summary.RED);
        Map<String, byte[]> redRecords = Maps.newHashMap();
        redRecords.put(roleSubjectRecordId.toString(), roleStatus.encode());
        redRecords.put(hostSubjectRecordId.toString(), hostStatus.encode());

        // Both snapshots are written before any evaluation, and each testResult call below names
        // the instant it reads.
        ldbSubjectRecordStore.write(greenRecords, greenTime);
        ldbSubjectRecordStore.write(redRecords, redTime);

        testResult(subject, t, greenTime, HealthTestResult.Summary.GREEN);
        testResult(subject, t, redTime, HealthTestResult.Summary.RED);
        // Reading greenTime again after redTime checks that the later RED write left the earlier
        // GREEN snapshot in place.
        testResult(subject, t, greenTime, HealthTestResult.Summary.GREEN);
    }

    /**
     * The process check follows the ScmHealth value on the role's record. GOOD with reason GOOD is
     * expected to give GREEN. BAD with reason HOST_HEALTH, written one minute later, is expected
     * to give RED.
     */
    private void testProcessHealthForRole(ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor role) throws Exception {
        HealthTestSubject subject
                = new HealthTestSubject(SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType()), role.getName(), service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getProcessHealthCheck(subject.getSubjectType());
        HealthTestRunner t = HealthTestRunnerFactory.getRunner(d);

        final SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(subject);

        RoleStatus roleStatus = StatusUtil.createUnknownStatus(subject.getSubjectType());
        roleStatus.setScmRoleState(RoleState.RUNNING);
        roleStatus.getAvroRoleStatus().setScmHealth(Enums.ScmHealth.GOOD.value);
        roleStatus.getAvroRoleStatus().setScmHealthReason(ScmHealthReason.GOOD.value);
        Map<String, byte[]> records = Maps.newHashMap();
        records.put(subjectRecordId.toString(), roleStatus.encode());

        Instant instant = new Instant().minus(Duration.standardMinutes(0));
        ldbSubjectRecordStore.write(records, instant);
        testResult(subject, t, instant, HealthTestResult.Summary.GREEN);

        roleStatus.getAvroRoleStatus().setScmHealth(Enums.ScmHealth.BAD.value);
        roleStatus.getAvroRoleStatus().setScmHealthReason(ScmHealthReason.HOST_HEALTH.value);
        records = Maps.newHashMap();
        records.put(subjectRecordId.toString(), roleStatus.encode());

        // The BAD record is written one minute after the GOOD one, and the evaluation uses that
        // later instant.
        instant = instant.plus(Duration.standardMinutes(1));
        ldbSubjectRecordStore.write(records, instant);
        testResult(subject, t, instant, HealthTestResult.Summary.RED);
    }

    /**
     * Determining auditing health is a multi-step process as this is a configurable,
     * rate-based heuristic and involves two metrics. See {@link AuditTestRunner}
     * for details about the algorithm. This test brute-forces through the algorithm and asserts
     * that the resulting health summary is correct with every step.
     */
    private void testAuditingHealthForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        HealthTestSubject subject
                = new HealthTestSubject(SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType()), role.getName(), service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getAuditingHealthCheck(subject.getSubjectType());
        HealthTestRunner t = HealthTestRunnerFactory.getRunner(d);
        // Some roles are rejected by the runner itself: when shouldSkip returns true for the
        // shared descriptor, the whole audit scenario is skipped for this role.
        if (t.shouldSkip(subject, scmDescriptor)) {
            return;
        }
        Map<String, byte[]> records = getRunningRoleRecord(subject);
        Instant instant = new Instant();
        // RoleState.RUNNING.value is widened to double because every metric in these maps is
        // stored as a Double.
        final double RUNNING_STATE_VALUE
                = RoleState.RUNNING.value;
        final ImmutableMap<MetricEnum, Double> initialMetrics = ImmutableMap.of(
                MetricEnum.SCM_ROLE_STATE, RUNNING_STATE_VALUE,
                MetricEnum.ROLE_START_TIME, 1000.0);
        // With only role state and start time written, no audit-agent metrics exist yet, and the
        // expected summary is NOT_AVAIL.
        testHealthCheck(subject, t, instant, records,
                initialMetrics, HealthTestResult.Summary.NOT_AVAIL, scmDescriptor);
        // See if this warms up nicely
        TimeSeriesMetadataStore.TimeSeriesEntity entity = getEntityForSubject(subject);
        final long points = 20;
        double bytesSent = 0.0;
        // Warm-up phase: 20 one-minute points with no bytes left and no send failures, while
        // BYTES_SENT climbs by 1000 each minute, from 0 at i = 0 to 19000 at i = 19. The final
        // testHealthCheck call passes an empty metric map, so it adds no data of its own.
        for (int i = 0; i < points; ++i) {
            // Add a bit of bytes
            instant = instant.plus(Duration.standardMinutes(1));
            bytesSent = i * 1000.0;
            tStore.write(entity, instant, ImmutableMap.of(
                    MetricEnum.SCM_ROLE_STATE, RUNNING_STATE_VALUE,
                    MetricEnum.ROLE_START_TIME, 1000.0,
                    AuditTestRunner.AUDIT_AGENT_BYTES_LEFT, 0.0,
                    AuditTestRunner.AUDIT_AGENT_BYTES_SENT, bytesSent,
                    AuditTestRunner.AUDIT_AGENT_SEND_FAILURES, 0.0));
        }
        // Default is green
        testHealthCheck(subject, t, instant, records, Collections.emptyMap(),
                HealthTestResult.Summary.GREEN, scmDescriptor);

        // Degradation phase: 21 more minutes in which BYTES_SENT stays frozen at 19000, while
        // BYTES_LEFT grows by 100 and SEND_FAILURES by 1 each minute, ending at 2000 bytes left
        // and 20 failures at i = 20. The last point lies 41 minutes after the starting instant.
        for (int i = 0; i < points + 1; ++i) {
            // Bytes pile up and failures grow while nothing more is sent
            instant = instant.plus(Duration.standardMinutes(1));
            tStore.write(entity, instant, ImmutableMap.of(
                            MetricEnum.SCM_ROLE_STATE, RUNNING_STATE_VALUE,
                            MetricEnum.ROLE_START_TIME, 1000.0,
                            AuditTestRunner.AUDIT_AGENT_BYTES_LEFT, i * 100.0,
                            AuditTestRunner.AUDIT_AGENT_BYTES_SENT, bytesSent,
                            AuditTestRunner.AUDIT_AGENT_SEND_FAILURES, 1.0 * i));
        }
        // When evaluated with no extra metrics, the stalled sends and rising failures are expected
        // to give RED under the default descriptor.
        testHealthCheck(subject, t, instant, records, Collections.emptyMap(),
                HealthTestResult.Summary.RED, scmDescriptor);

        // Because some of the thresholds here are static hardcoded and others are role config,
        // we make a copy of the descriptor and change the value of a role config.
        ScmDescriptor copyDescriptor = createScmDescriptor();
        // Only mgmt_navigator_failure_thresholds changes, to warning 1000 and critical 10000,
        // stored over Range.all() so that every release resolves to it. The same stored series
        // that gave RED is now expected to give YELLOW, and the copy is passed directly, so the
        // shared field is untouched.
        copyDescriptor.getRoleConfigDefaults().get(service.getServiceType()).
                get(role.getRoleType()).get("mgmt_navigator_failure_thresholds").put(
                Range.<Release>all(), "{\"critical\":\"10000.0\",\"warning\":\"1000.0\"}");
        testHealthCheck(subject, t, instant, records, Collections.emptyMap(),
                HealthTestResult.Summary.YELLOW, new ReadOnlyScmDescriptorPlus(copyDescriptor));

        // Finally, test disabled
        copyDescriptor = createScmDescriptor();
        // A second fresh copy is built so that the threshold change above does not carry over.
        // With mgmt_navigator_status_check_enabled set to false, the same stored data is expected
        // to give DISABLED.
        copyDescriptor.getRoleConfigDefaults().get(service.getServiceType()).
                get(role.getRoleType()).get("mgmt_navigator_status_check_enabled").put(
                Range.<Release>all(), "false");
        testHealthCheck(subject, t, instant, records, initialMetrics,
                HealthTestResult.Summary.DISABLED, new ReadOnlyScmDescriptorPlus(copyDescriptor));
    }

    /**
     * Log-directory free space is handed to the shared single-directory helper. The helper
     * receives the directory config name, the value configured for this role, and the names of the
     * absolute and percentage threshold configs.
     */
    private void testLogDirectoryFreeSpaceForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        SubjectType subjectType =
                SubjectType.fromRoleType(service.getServiceType(), role.getRoleType());
        if (!subjectType.supportsLogDirectoryFreeSpaceHealthCheck()) {
            return;
        }
        HealthTestSubject subject = new HealthTestSubject(subjectType, role.getName(),
                service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck(subject.getSubjectType());
        // The directory path is the value configured for this role under the subject type's
        // log-directory config name, resolved for the service version.
        String logDir = scmDescriptor.getConfigForRole(
                role.getName(), service.getServiceType(), role.getRoleType(),
                service.getServiceVersion(), subject.getSubjectType().getLogDirectoryName());
        testSingleDirectoryFreeSpaceForRole(service.getName(), service.getServiceType(),
                role.getName(), role.getRoleType(), service.getServiceVersion(),
                HealthTestRunnerFactory.getRunner(d),
                subject.getSubjectType().getLogDirectoryName(), logDir,
                "log_directory_free_space_absolute_thresholds",
                "log_directory_free_space_percentage_thresholds",
                ThresholdConstants.LOG_DIRECTORY_FREE_SPACE_RELATION);
    }

    /**
     * Runs two passes on the heap-dump directory. The first is a normal free-space pass against a
     * fresh descriptor. The second turns OOM heap dumps off and expects DISABLED.
     */
    private void testHeapDumpDirectoryFreeSpaceForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        SubjectType subjectType =
                SubjectType.fromRoleType(service.getServiceType(), role.getRoleType());
        if (!subjectType.supportsHeapDumpDirectoryFreeSpaceHealthCheck()) {
            return;
        }

        // Save the original scm descriptor and re-init it after the test - modifying the shared reference
        // will keep all other tests from passing.
        ReadOnlyScmDescriptorPlus originalDescriptor = scmDescriptor;

        HealthTestSubject subject = new HealthTestSubject(subjectType, role.getName(),
                service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getHeapDumpDirectoryFreeSpaceHealthCheck(subject.getSubjectType());
        try {
            // Test the typical scenario where OOM heap dumps are enabled.
            ScmDescriptor newDescriptor = createScmDescriptor();
            // The first pass runs against a freshly created descriptor that is installed in the
            // field.
            scmDescriptor = new ReadOnlyScmDescriptorPlus(newDescriptor);

            // The heap-dump path is read from the newly installed descriptor, under the subject
            // type's heap-dump directory config name.
            String heapDumpDir = scmDescriptor.getConfigForRole(
                    role.getName(), service.getServiceType(), role.getRoleType(),
                    service.getServiceVersion(), subject.getSubjectType().getHeapDumpDirectoryName());
            testSingleDirectoryFreeSpaceForRole(service.getName(), service.getServiceType(),
                    role.getName(), role.getRoleType(), service.getServiceVersion(),
                    HealthTestRunnerFactory.getRunner(d),
                    subject.getSubjectType().getHeapDumpDirectoryName(), heapDumpDir,
                    "heap_dump_directory_free_space_absolute_thresholds",
                    "heap_dump_directory_free_space_percentage_thresholds",
                    ThresholdConstants.HEAP_DUMP_DIRECTORY_FREE_SPACE_RELATION);

            // Disable OOM heap dumps on the role.
            ScmDescriptor copyDescriptor = createScmDescriptor();
            // oom_heap_dump_enabled is set to false for all releases. No metrics are written
            // before the evaluation below, which is expected to report DISABLED.
            copyDescriptor.getRoleConfigDefaults().get(service.getServiceType()).
                    get(role.getRoleType()).get("oom_heap_dump_enabled").put(
                    Range.<Release>all(), "false");
            // Neither helper call in this block takes a descriptor argument, so the altered
            // configuration reaches them only through this reassignment of the field.
            scmDescriptor = new ReadOnlyScmDescriptorPlus(copyDescriptor);
            Instant instant = new Instant();
            testResult(subject, HealthTestRunnerFactory.getRunner(d),
                    instant, HealthTestResult.Summary.DISABLED);
        } finally {
            // Always revert back to the original scm descriptor.
            scmDescriptor = originalDescriptor;
        }
    }

    /**
     * Unexpected-exit thresholds are set to warning 1 and critical 2 on a copied descriptor, and
     * three fresh subjects are checked. 0 exits stays GREEN, 1 exit reaches the warning level for
     * YELLOW, and 2 exits, with 1 OOM exit also recorded, reach critical for RED.
     */
    private void testUnexpectedExitsForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        // Save the original scm descriptor and re-init it after the test - modifying the shared reference
        // will keep all other tests from passing.
        ReadOnlyScmDescriptorPlus originalDescriptor = scmDescriptor;
        try {
            // Because the thresholds here are role config, we make a copy of the descriptor and change
            // the value of a role config.
            ScmDescriptor copyDescriptor = createScmDescriptor();
            copyDescriptor.getRoleConfigDefaults().get(service.getServiceType()).
                    get(role.getRoleType()).get("unexpected_exits_thresholds").put(
                    Range.<Release>all(), "{\"critical\":\"2.0\",\"warning\":\"1.0\"}");
            scmDescriptor = new ReadOnlyScmDescriptorPlus(copyDescriptor);
            // The field is restored in finally even when an assertion fails, so the remaining
            // helpers for this role still see the original descriptor.
            testUnexpectedExits(service, role, 0.0, 0.0, HealthTestResult.Summary.GREEN);
            testUnexpectedExits(service, role, 1.0, 0.0, HealthTestResult.Summary.YELLOW);
            testUnexpectedExits(service, role, 2.0, 1.0, HealthTestResult.Summary.RED);
        } finally {
            // Always revert back to the original scm descriptor.
            scmDescriptor = originalDescriptor;
        }
    }

    /**
     * Timeline for one call: five baseline minutes with zero counts, then a one-minute gap, then
     * five minutes carrying the given counts, then one point six minutes later with zero counts.
     * For a start at T, baseline points fall at T+1 to T+5 minutes, exit points at T+7 to T+11,
     * and the recovery point at T+17.
     */
    private void testUnexpectedExits(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role, double unexpectedExits, double oomExits,
            HealthTestResult.Summary expectedColor)
            throws Exception {
        // Use a new subject for each run so the test is not biased by previous data.
        HealthTestSubject subject
                = new HealthTestSubject(SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType()), role.getRoleType() + UUID.randomUUID(), service.getServiceVersion());
        // The entity is keyed by the UUID-suffixed subject, so the series written below holds only
        // this call's points.
        TimeSeriesMetadataStore.TimeSeriesEntity entity = getEntityForSubject(subject);
        HealthTestDescriptor d =
                CommonTestDescriptors.getUnexpectedExitsHealthCheck(subject.getSubjectType());
        HealthTestRunner t = HealthTestRunnerFactory.getRunner(d);

        Instant instant = new Instant();
        // Write running state and a few datapoints to set the high water mark
        final long points = 5;
        for (int i = 0; i < points; ++i) {
            instant = instant.plus(Duration.standardMinutes(1));
            tStore.write(entity, instant, ImmutableMap.<MetricEnum, Double>of(
                    MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                    MetricEnum.ROLE_START_TIME, 1000.0,
                    MetricEnum.OOM_EXITS_COUNT, (double) 0,
                    MetricEnum.UNEXPECTED_EXITS_COUNT, (double) 0));
        }
        // At this point we expect the summary to be green as no exits have been recorded.
        HealthTestResult result = t.getResult(subject,
                createPopulatedSession(instant, tStore, ldbSubjectRecordStore, subject),
                scmDescriptor);
        // This first evaluation runs at T+5, on baseline points only.
        Assert.assertEquals(HealthTestResult.Summary.GREEN, result.getTestSummary());

        // This extra minute leaves a gap between the last baseline point at T+5 and the first exit
        // point at T+7.
        instant = instant.plus(Duration.standardMinutes(1));
        // Write some unexpected exits
        for (int i = 0; i < points; ++i) {
            instant = instant.plus(Duration.standardMinutes(1));
            // All five points carry the same given counts, for example 2.0 unexpected and 1.0 OOM
            // in the RED case.
            tStore.write(entity, instant, ImmutableMap.<MetricEnum, Double>of(
                    MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                    MetricEnum.ROLE_START_TIME, 1000.0,
                    MetricEnum.OOM_EXITS_COUNT, oomExits,
                    MetricEnum.UNEXPECTED_EXITS_COUNT, unexpectedExits));
        }
        result = t.getResult(subject,
                createPopulatedSession(instant, tStore, ldbSubjectRecordStore, subject),
                scmDescriptor);
        Assert.assertEquals(expectedColor, result.getTestSummary());
        // The OOM clause is checked only when OOM exits were written. The cast turns 1.0 into 1,
        // so the text sought is "This included 1 exit(s) due to OutOfMemory errors".
        if (oomExits > 0) {
            Assert.assertTrue(result.getTestResultExplanation().contains("This included " +
                    String.format("%s exit(s) due to OutOfMemory errors", (int) oomExits)));
        }

        // Finally, we should go back to green at some point
        instant = instant.plus(Duration.standardMinutes(6));
        // The recovery point at T+17 lies six minutes after the last exit point and carries zero
        // counts, and GREEN is expected again.
        tStore.write(entity, instant, ImmutableMap.<MetricEnum, Double>of(
                MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                MetricEnum.ROLE_START_TIME, 1000.0,
                MetricEnum.OOM_EXITS_COUNT, (double) 0,
                MetricEnum.UNEXPECTED_EXITS_COUNT, (double) 0));
        result = t.getResult(subject,
                createPopulatedSession(instant, tStore, ldbSubjectRecordStore, subject),
                scmDescriptor);
        Assert.assertEquals(HealthTestResult.Summary.GREEN, result.getTestSummary());
    }

    /**
     * Web-metric collection is driven by WEB_METRICS_COLLECTION_STATUS and
     * WEB_METRICS_COLLECTION_DURATION on an active-role record. With a duration of 5.0, GOOD gives
     * GREEN, COMMUNICATION_FAILURE and PARSE_FAILURE give RED, and UNKNOWN gives NOT_AVAIL. A GOOD
     * status with a duration of 11000.0 gives YELLOW. Samples are spaced 1000 ms apart.
     */
    private void testWebMetricsCollectionForRole(ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor role) throws Exception {
        SubjectType subjectType =
                SubjectType.fromRoleType(service.getServiceType(), role.getRoleType());
        HealthTestSubject subject
                = new HealthTestSubject(subjectType, role.getName(), service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getWebMetricCollectionHealthCheck(subject.getSubjectType());
        // For MASTER and JOBTRACKER subject types, getActiveRoleRecord marks the role as active;
        // other role types get only the running state.
        Map<String, byte[]> records = getActiveRoleRecord(subject);
        Instant instant = new Instant();

        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.<MetricEnum, Double>of(

                        MetricEnum.WEB_METRICS_COLLECTION_DURATION, 5.0,
                        MetricEnum.WEB_METRICS_COLLECTION_STATUS, (double) WebMetricsCollectionStatus.GOOD.value
                ), HealthTestResult.Summary.GREEN, scmDescriptor);
        instant = instant.plus(1000L);

        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.<MetricEnum, Double>of(

                        MetricEnum.WEB_METRICS_COLLECTION_DURATION, 5.0,
                        MetricEnum.WEB_METRICS_COLLECTION_STATUS,
                        (double) WebMetricsCollectionStatus.COMMUNICATION_FAILURE.value
                ), HealthTestResult.Summary.RED, scmDescriptor);
        instant = instant.plus(1000L);

        // No result -> Not available
        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.<MetricEnum, Double>of(

                        MetricEnum.WEB_METRICS_COLLECTION_DURATION, 5.0,
                        MetricEnum.WEB_METRICS_COLLECTION_STATUS,
                        (double) WebMetricsCollectionStatus.UNKNOWN.value
                ), HealthTestResult.Summary.NOT_AVAIL, scmDescriptor);
        instant = instant.plus(1000L);

        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.<MetricEnum, Double>of(

                        MetricEnum.WEB_METRICS_COLLECTION_DURATION, 5.0,
                        MetricEnum.WEB_METRICS_COLLECTION_STATUS, (double) WebMetricsCollectionStatus.PARSE_FAILURE.value
                ), HealthTestResult.Summary.RED, scmDescriptor);
        instant = instant.plus(1000L);

        // Slow collections
        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.<MetricEnum, Double>of(

                        MetricEnum.WEB_METRICS_COLLECTION_DURATION, 11000.0,
                        MetricEnum.WEB_METRICS_COLLECTION_STATUS, (double) WebMetricsCollectionStatus.GOOD.value
                ), HealthTestResult.Summary.YELLOW, scmDescriptor);

        // Slow, unhealthy collections on a fresh role does not count
        final SubjectRecordId subjectRecordId =
                ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
        // The record under the same id is replaced by a bare running status, so the active marking
        // from getActiveRoleRecord is not carried into this last case. Worked timing: if the
        // previous sample is at S, the start time is S minus 5000 ms and the evaluation is at S
        // plus 1000 ms, which is 6000 ms after start. Slow, failing collection at that point is
        // expected to give DISABLED, not RED.
        RoleStatus roleStatus = StatusUtil.createUnknownStatus(subject.getSubjectType());
        roleStatus.setScmRoleState(RoleState.RUNNING);
        roleStatus.setRoleStartTimeMillis(instant.minus(5000L).getMillis());
        records.put(subjectRecordId.toString(), roleStatus.encode());
        instant = instant.plus(1000L);
        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.<MetricEnum, Double>of(

                        MetricEnum.WEB_METRICS_COLLECTION_DURATION, 11000.0,
                        MetricEnum.WEB_METRICS_COLLECTION_STATUS,
                        (double) WebMetricsCollectionStatus.COMMUNICATION_FAILURE.value
                ), HealthTestResult.Summary.DISABLED, scmDescriptor);
    }

    /**
     * A backup record is written and no web-metric samples are added at this instant, and DISABLED
     * is expected from the collection check.
     */
    private void testMasterWebMetricCollectionInBackupMode(
            ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        SubjectType subjectType =
                SubjectType.fromRoleType(service.getServiceType(), role.getRoleType());
        HealthTestSubject subject
                = new HealthTestSubject(subjectType, role.getName(), service.getServiceVersion());
        Map<String, byte[]> records = getBackupRoleRecord(subject);
        Instant instant = new Instant();
        ldbSubjectRecordStore.write(records, instant);

        HealthTestDescriptor d =
                CommonTestDescriptors.getWebMetricCollectionHealthCheck(
                        subject.getSubjectType());
        HealthTestResult result = HealthTestRunnerFactory.getRunner(d).getResult(subject,
                createPopulatedSession(instant, tStore, ldbSubjectRecordStore, subject),
                scmDescriptor);
        Assert.assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
    }

    /**
     * Each call uses a fresh subject and a one-minute window, so 9, 31 and 65 percent become 5400,
     * 18600 and 39000 ms of GC time within that minute.
     */
    private void testJavaGCDurationForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        // GREEN -> YELLOW
        testJavaGCDurationForRole(service, role, 9, HealthTestResult.Summary.GREEN);
        // YELLOW -> RED
        testJavaGCDurationForRole(service, role, 31, HealthTestResult.Summary.YELLOW);
        // RED
        testJavaGCDurationForRole(service, role, 65, HealthTestResult.Summary.RED);
    }

    /**
     * JVM_GC_TIME_MS is written twice, one minute apart: 0 first, then the share of 60000 ms given
     * by timePercentage, so the difference between the two points is the GC time for that minute.
     * For example, 31 gives 60000 * 31 / 100 = 18600 ms, which is expected to give YELLOW.
     */
    private void testJavaGCDurationForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role, double timePercentage,
            HealthTestResult.Summary expectedResult) throws Exception {
        SubjectType subjectType = SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType());
        // The UUID suffix gives each percentage its own empty series, so the 0 point written below
        // is always the first point for the subject.
        HealthTestSubject subject = new HealthTestSubject(subjectType,
                role.getRoleType() + UUID.randomUUID(), service.getServiceVersion());
        TimeSeriesMetadataStore.TimeSeriesEntity entity = getEntityForSubject(subject);
        Instant instant = new Instant();

        // A first, 0 point
        tStore.write(entity, instant,
                ImmutableMap.of(MetricEnum.JVM_GC_TIME_MS, 0.0));
        instant = instant.plus(Duration.standardMinutes(1));
        tStore.write(entity, instant,
                ImmutableMap.of(MetricEnum.JVM_GC_TIME_MS,
                        (Duration.standardMinutes(1).getMillis() * timePercentage / 100.0)));

        // The active-role record is written at the second point's instant, which is also the
        // instant the session is built for.
        Map<String, byte[]> records = getActiveRoleRecord(subject);
        ldbSubjectRecordStore.write(records, instant);
        HealthTestDescriptor d =
                CommonTestDescriptors.getJavaGCDurationHealthCheck(subject.getSubjectType());
        HealthTestResult result =
                HealthTestRunnerFactory.getRunner(d).getResult(subject,
                        createPopulatedSession(instant, tStore, ldbSubjectRecordStore, subject),
                        scmDescriptor);
        Assert.assertEquals(expectedResult, result.getTestSummary());
    }

    /**
     * GC duration on a backup role: a backup record is written with no GC samples for this fresh
     * subject, and DISABLED is expected.
     */
    private void testJavaGCDurationInBackupMode(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        SubjectType subjectType = SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType());
        HealthTestSubject subject = new HealthTestSubject(subjectType,
                role.getRoleType() + UUID.randomUUID(), service.getServiceVersion());
        Map<String, byte[]> records = getBackupRoleRecord(subject);
        Instant instant = new Instant();
        ldbSubjectRecordStore.write(records, instant);
        HealthTestDescriptor d =
                CommonTestDescriptors.getJavaGCDurationHealthCheck(subjectType);
        HealthTestResult result =
                HealthTestRunnerFactory.getRunner(d).getResult(subject,
                        createPopulatedSession(instant, tStore, ldbSubjectRecordStore, subject),
                        scmDescriptor);
        Assert.assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
    }

    /**
     * As with GC time, the one-minute window turns 9, 31 and 65 percent into 5400, 18600 and 39000
     * ms of PAUSE_TIME.
     */
    private void testJavaPauseDurationForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        // GREEN -> YELLOW
        testJavaPauseDurationForRole(service, role, 9, HealthTestResult.Summary.GREEN);
        // YELLOW -> RED
        testJavaPauseDurationForRole(service, role, 31, HealthTestResult.Summary.YELLOW);
        // RED
        testJavaPauseDurationForRole(service, role, 65, HealthTestResult.Summary.RED);
    }

    /**
     * Both points share one map, so the second write changes only PAUSE_TIME, and the web-metric
     * values, when present, are identical at both instants.
     */
    private void testJavaPauseDurationForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role, double pauseTimePercentage,
            HealthTestResult.Summary expectedResult) throws Exception {
        SubjectType subjectType = SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType());
        HealthTestSubject subject = new HealthTestSubject(subjectType,
                role.getRoleType() + UUID.randomUUID(), service.getServiceVersion());
        TimeSeriesMetadataStore.TimeSeriesEntity entity = getEntityForSubject(subject);
        Instant instant = new Instant();

        // A first, 0 point
        Map<MetricEnum, Double> metrics = Maps.newHashMap();
        metrics.put(MetricEnum.PAUSE_TIME, 0.0);
        // Subject types that support the web-metrics check also get a GOOD status and a duration
        // of 5.0 at both points.
        if (subjectType.supportsWebMetricsCollectionCheck()) {
            metrics.put(MetricEnum.WEB_METRICS_COLLECTION_DURATION, 5.0);
            metrics.put(MetricEnum.WEB_METRICS_COLLECTION_STATUS,
                    (double) WebMetricsCollectionStatus.GOOD.value);
        }

        tStore.write(entity, instant, metrics);
        instant = instant.plus(Duration.standardMinutes(1));
        metrics.put(MetricEnum.PAUSE_TIME,
                (Duration.standardMinutes(1).getMillis() * pauseTimePercentage / 100.0));
        tStore.write(entity, instant, metrics);

        Map<String, byte[]> records = getActiveRoleRecord(subject);
        ldbSubjectRecordStore.write(records, instant);
        HealthTestDescriptor d =
                CommonTestDescriptors.getJavaPauseDurationHealthCheck(subject.getSubjectType());
        HealthTestResult result =
                HealthTestRunnerFactory.getRunner(d).getResult(subject,
                        createPopulatedSession(instant, tStore, ldbSubjectRecordStore, subject),
                        scmDescriptor);
        Assert.assertEquals(expectedResult, result.getTestSummary());
    }

    /**
     * RSS thresholds come from process_resident_set_size_thresholds, set on a copy to warning 500
     * and critical 750. MEM_RSS 100 is below both and is expected to give GREEN, while 950 is
     * above critical and is expected to give RED. The copy is passed directly to testHealthCheck,
     * so the shared field is never changed.
     */
    private void testRssForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        HealthTestSubject subject
                = new HealthTestSubject(SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType()), role.getName(), service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getRssHealthCheck(subject.getSubjectType());
        Assert.assertNotNull("No RSS runner for " + subject.getSubjectType(), d);
        Map<String, byte[]> records = getRunningRoleRecord(subject);

        // Because some of the thresholds here are static hardcoded and others are role config,
        // we make a copy of the descriptor and change the value of a role config.
        ScmDescriptor copyDescriptor = createScmDescriptor();
        copyDescriptor.getRoleConfigDefaults().get(service.getServiceType()).
                get(role.getRoleType()).get("process_resident_set_size_thresholds").put(
                Range.<Release>all(), "{\"critical\":\"750.0\",\"warning\":\"500.0\"}");

        Instant instant = new Instant();
        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.of(MetricEnum.MEM_RSS, 100.0), HealthTestResult.Summary.GREEN,
                new ReadOnlyScmDescriptorPlus(copyDescriptor));
        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.of(MetricEnum.MEM_RSS, 950.0), HealthTestResult.Summary.RED,
                new ReadOnlyScmDescriptorPlus(copyDescriptor));
    }

    /**
     * Swap follows the RSS pattern: process_swap_memory_thresholds at warning 500 and critical
     * 750, with MEM_SWAP 100 expected to give GREEN and 950 expected to give RED.
     */
    private void testSwapMemoryForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        HealthTestSubject subject
                = new HealthTestSubject(SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType()), role.getName(), service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getSwapMemoryHealthCheck(subject.getSubjectType());
        Assert.assertNotNull("No Swap Memory runner for " + subject.getSubjectType(), d);
        Map<String, byte[]> records = getRunningRoleRecord(subject);

        // Because some of the thresholds here are static hardcoded and others are role config,
        // we make a copy of the descriptor and change the value of a role config.
        ScmDescriptor copyDescriptor = createScmDescriptor();
        SortedMap<String,RangeMap<Release,String>> roleLevelConfigs =
                copyDescriptor.getRoleConfigDefaults().get(service.getServiceType()).
                        get(role.getRoleType());
        // Unlike the other overrides, which call put on an existing RangeMap, this one installs a
        // new ReleaseRangeMap under the key through SortedMap.put, so no existing entry for that
        // key is needed.
        roleLevelConfigs.put("process_swap_memory_thresholds",
                ReleaseRangeMap.of(Range.<Release>all(),
                        "{\"critical\":\"750.0\",\"warning\":\"500.0\"}"));

        Instant instant = new Instant();
        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.of(MetricEnum.MEM_SWAP, 100.0), HealthTestResult.Summary.GREEN,
                new ReadOnlyScmDescriptorPlus(copyDescriptor));
        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.of(MetricEnum.MEM_SWAP, 950.0), HealthTestResult.Summary.RED,
                new ReadOnlyScmDescriptorPlus(copyDescriptor));
    }

    /**
     * Heap use is measured against a JVM_MAX_MEMORY_MB of 1000. 100 MB used (10%) is expected to
     * give GREEN, 850 MB (85%) YELLOW, and 950 MB (95%) RED, with samples spaced 1000 ms apart.
     */
    private void testHeapSizeForRole(ReadOnlyServiceDescriptor service,
            ReadOnlyRoleDescriptor role) throws Exception {
        SubjectType t = SubjectType.fromRoleType(service.getServiceType(), role.getRoleType());
        if (!t.supportsJavaHeapSizeCheck()) {
            return;
        }
        HealthTestSubject subject
                = new HealthTestSubject(t, role.getName(), service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getJavaHeapSizeCheck(subject.getSubjectType());
        Assert.assertNotNull("No heap size runner for " + subject.getSubjectType(), d);
        Map<String, byte[]> records = getRunningRoleRecord(subject);

        Instant instant = new Instant();
        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.<MetricEnum, Double>of(
                        MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                        MetricEnum.JVM_MAX_MEMORY_MB, 1000.0,
                        MetricEnum.JVM_HEAP_USED_MB, 100.0), HealthTestResult.Summary.GREEN,
                scmDescriptor);
        instant = instant.plus(1000L);

        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.<MetricEnum, Double>of(
                        MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                        MetricEnum.JVM_MAX_MEMORY_MB, 1000.0,
                        MetricEnum.JVM_HEAP_USED_MB, 850.0), HealthTestResult.Summary.YELLOW,
                scmDescriptor);
        instant = instant.plus(1000L);

        testHealthCheck(subject, HealthTestRunnerFactory.getRunner(d),
                instant, records,
                ImmutableMap.<MetricEnum, Double>of(
                        MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                        MetricEnum.JVM_MAX_MEMORY_MB, 1000.0,
                        MetricEnum.JVM_HEAP_USED_MB, 950.0), HealthTestResult.Summary.RED,
                scmDescriptor);
    }

    /**
     * Builds a one-entry mutable map from the subject's record id string to an encoded RUNNING
     * status. A null subject throws NullPointerException and a non-role subject throws
     * IllegalStateException, both from Preconditions. Callers may add to or overwrite the returned
     * map.
     */
    private Map<String, byte[]> getRunningRoleRecord(HealthTestSubject subject) {
        Preconditions.checkNotNull(subject);
        Preconditions.checkState(subject.getSubjectType().isRoleSubjectType());
        SubjectRecordId subjectRecordId =
                ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
        RoleStatus roleStatus = StatusUtil.createUnknownStatus(subject.getSubjectType());
        roleStatus.setScmRoleState(RoleState.RUNNING);
        Map<String, byte[]> records = Maps.newHashMap();
        records.put(subjectRecordId.toString(), roleStatus.encode());
        return records;
    }

    /**
     * Works like getRunningRoleRecord, but JOBTRACKER subjects are marked STANDBY and MASTER
     * subjects BACKUP on their type-specific record. Any other role type gets only the running
     * state, so its record matches the one from getRunningRoleRecord.
     */
    private Map<String, byte[]> getBackupRoleRecord(HealthTestSubject subject) {
        Preconditions.checkNotNull(subject);
        Preconditions.checkState(subject.getSubjectType().isRoleSubjectType());
        SubjectRecordId subjectRecordId =
                ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
        RoleStatus roleStatus = StatusUtil.createUnknownStatus(subject.getSubjectType());
        roleStatus.setScmRoleState(RoleState.RUNNING);
        // The comparison is against the two MonitoringTypes constants, so only those two subject
        // types receive the extra field.
        if (subject.getSubjectType().equals(MonitoringTypes.JOBTRACKER_SUBJECT_TYPE)) {
            AvroJobTrackerStatus status =
                    roleStatus.getAvroRecord(AvroJobTrackerStatus.class);
            status.setJtHAServiceState(JTHAServiceState.STANDBY.value);
        } else if (subject.getSubjectType().equals(MonitoringTypes.MASTER_SUBJECT_TYPE)) {
            AvroMasterStatus masterStatus =
                    roleStatus.getAvroRecord(AvroMasterStatus.class);
            masterStatus.setMasterRoleStatus(MasterRoleStatus.BACKUP.value);
        }
        Map<String, byte[]> records = Maps.newHashMap();
        records.put(subjectRecordId.toString(), roleStatus.encode());
        return records;
    }

    /**
     * Mirror of getBackupRoleRecord that marks JOBTRACKER and MASTER subjects ACTIVE instead. It
     * is used by the web-metric, GC and pause helpers, and one-entry map rules match
     * getRunningRoleRecord.
     */
    private Map<String, byte[]> getActiveRoleRecord(HealthTestSubject subject) {
        Preconditions.checkNotNull(subject);
        Preconditions.checkState(subject.getSubjectType().isRoleSubjectType());
        SubjectRecordId subjectRecordId =
                ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
        RoleStatus roleStatus = StatusUtil.createUnknownStatus(subject.getSubjectType());
        roleStatus.setScmRoleState(RoleState.RUNNING);
        if (subject.getSubjectType().equals(MonitoringTypes.JOBTRACKER_SUBJECT_TYPE)) {
            AvroJobTrackerStatus status =
                    roleStatus.getAvroRecord(AvroJobTrackerStatus.class);
            status.setJtHAServiceState(JTHAServiceState.ACTIVE.value);
        } else if (subject.getSubjectType().equals(MonitoringTypes.MASTER_SUBJECT_TYPE)) {
            AvroMasterStatus masterStatus =
                    roleStatus.getAvroRecord(AvroMasterStatus.class);
            masterStatus.setMasterRoleStatus(MasterRoleStatus.ACTIVE.value);
        }
        Map<String, byte[]> records = Maps.newHashMap();
        records.put(subjectRecordId.toString(), roleStatus.encode());
        return records;
    }

    /**
     * The four scenarios run in order, and each one writes its own records at a new instant before
     * evaluating the failover-controller service check.
     */
    private void testFailoverControllersHealthCheckForService(
            ReadOnlyServiceDescriptor service) {
        //
        // Check some basic use cases.
        //
        testFailoverControllersHealthy(service);
        testFailoverControllersCritical(service);
        testFailoverControllersConcerning(service);
        testFailoverControllersUnknown(service);
    }

    /**
     * Two role names shared by the failover scenarios: index 0 is always placed on host1 and index
     * 1 on host2.
     */
    private static final ImmutableList<String> FAILOVER_CONTROLLER_ROLENAMES =
            ImmutableList.of("my_hdfs-FAILOVERCONTROLLER-3",
                    "my_hdfs-FAILOVERCONTROLLER-27");

    /**
     * Each scenario supplies two views of the same controllers. One is a service-level summary
     * counting roles by health value and by role state. The other is one encoded role record per
     * controller. Both healthy scenarios expect GREEN: two GREEN running controllers, and one
     * stopped NOT_AVAIL controller next to one running GREEN.
     */
    private void testFailoverControllersHealthy(ReadOnlyServiceDescriptor service) {
        //
        // Both failover controllers are running with GREEN health.
        //
        Map<String, AvroRoleTypeSummary> roleTypeSummaries = ImmutableMap.<String,
                AvroRoleTypeSummary>of("FAILOVERCONTROLLER", AvroRoleTypeSummary.newBuilder().
                setCountByHealth(ImmutableMap.<String, Integer>of(
                        Integer.toString(HealthTestResult.Summary.GREEN.value), 2)).
                setCountByRoleState(ImmutableMap.<String, Integer>of(
                        Integer.toString(RoleState.RUNNING.value), 2)).
                setRoleNames(FAILOVER_CONTROLLER_ROLENAMES).
                build());
        // A mutable map is needed because testFailoverControllersHealth adds the service record to
        // the map it is given.
        Map<String, byte[]> records = Maps.newHashMap();
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(0),
                "host1", HealthTestResult.Summary.GREEN, RoleState.RUNNING, records);
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(1),
                "host2", HealthTestResult.Summary.GREEN, RoleState.RUNNING, records);
        testFailoverControllersHealth(service, roleTypeSummaries, records,
                HealthTestResult.Summary.GREEN);

        //
        // Set related roles to different HealthTestResult.Summary colors.
        // Now one failover controller is stopped and the other has GREEN health.
        //
        roleTypeSummaries = ImmutableMap.<String, AvroRoleTypeSummary>of(
                "FAILOVERCONTROLLER", AvroRoleTypeSummary.newBuilder().
                setCountByHealth(ImmutableMap.<String, Integer>of(
                        Integer.toString(HealthTestResult.Summary.GREEN.value), 1)).
                setCountByHealth(ImmutableMap.<String, Integer>of(
                        Integer.toString(HealthTestResult.Summary.YELLOW.value), 1)).
                setCountByRoleState(ImmutableMap.<String, Integer>of(
                        Integer.toString(RoleState.RUNNING.value), 2)).
                setRoleNames(FAILOVER_CONTROLLER_ROLENAMES).
                build());
        // Clearing drops both the previous controller records and the service record added by the
        // last testFailoverControllersHealth call, so nothing from the first scenario reaches the
        // second.
        records.clear();
        // Corresponds to the first failover controller.
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(0),
                "host1", HealthTestResult.Summary.NOT_AVAIL,
                RoleState.STOPPED, records);
        // Corresponds to the second failover controller.
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(1),
                "host2", HealthTestResult.Summary.GREEN,
                RoleState.RUNNING, records);
        testFailoverControllersHealth(service, roleTypeSummaries, records,
                HealthTestResult.Summary.GREEN);
    }

    /**
     * RED is expected when both controllers run with RED health, and also when one of the two is
     * stopped while the other runs GREEN.
     */
    private void testFailoverControllersCritical(ReadOnlyServiceDescriptor service) {
        //
        // Both failover controllers are running with bad health.
        //
        Map<String, AvroRoleTypeSummary> roleTypeSummaries = ImmutableMap.of(
                "FAILOVERCONTROLLER", AvroRoleTypeSummary.newBuilder().
                setCountByHealth(ImmutableMap.<String, Integer>of(
                        Integer.toString(HealthTestResult.Summary.RED.value), 2)).
                setCountByRoleState(ImmutableMap.<String, Integer>of(
                        Integer.toString(RoleState.RUNNING.value), 2)).
                setRoleNames(FAILOVER_CONTROLLER_ROLENAMES).
                build());
        Map<String, byte[]> records = Maps.newHashMap();
        addFailoverControllerSubjectRecord(service.getServiceType(),
                FAILOVER_CONTROLLER_ROLENAMES.get(0),
                "host1", HealthTestResult.Summary.RED,
                RoleState.RUNNING, records);
        addFailoverControllerSubjectRecord(service.getServiceType(),
                FAILOVER_CONTROLLER_ROLENAMES.get(1),
                "host2", HealthTestResult.Summary.RED,
                RoleState.RUNNING, records);
        testFailoverControllersHealth(service, roleTypeSummaries, records,
                HealthTestResult.Summary.RED);

        //
        // Stop one of the two failover controllers.
        //
        roleTypeSummaries = ImmutableMap.<String, AvroRoleTypeSummary>of(
                "FAILOVERCONTROLLER", AvroRoleTypeSummary.newBuilder().
                setCountByHealth(ImmutableMap.<String, Integer>of(
                        Integer.toString(HealthTestResult.Summary.GREEN.value), 2)).
                setCountByRoleState(ImmutableMap.<String, Integer>of(
                        Integer.toString(RoleState.RUNNING.value), 1)).
                setRoleNames(FAILOVER_CONTROLLER_ROLENAMES).
                build());
        records.clear();
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(0),
                "host1", HealthTestResult.Summary.GREEN, RoleState.RUNNING, records);
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(1),
                "host2", HealthTestResult.Summary.GREEN, RoleState.STOPPED, records);
        testFailoverControllersHealth(service, roleTypeSummaries, records,
                HealthTestResult.Summary.RED);
    }

    /**
     * YELLOW is expected when both controllers run YELLOW, and also when only one is YELLOW and
     * the other GREEN.
     */
    private void testFailoverControllersConcerning(ReadOnlyServiceDescriptor service) {
        //
        // Both failover controllers are running with YELLOW health.
        //
        Map<String, AvroRoleTypeSummary> roleTypeSummaries = ImmutableMap.<String, AvroRoleTypeSummary>of("FAILOVERCONTROLLER",
                AvroRoleTypeSummary.newBuilder().
                        setCountByHealth(ImmutableMap.<String, Integer>of(
                                Integer.toString(HealthTestResult.Summary.YELLOW.value), 2)).
                        setCountByRoleState(ImmutableMap.<String, Integer>of(
                                Integer.toString(RoleState.RUNNING.value), 2)).
                        setRoleNames(FAILOVER_CONTROLLER_ROLENAMES).
                        build());
        Map<String, byte[]> records = Maps.newHashMap();
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(0),
                "host1", HealthTestResult.Summary.YELLOW,
                RoleState.RUNNING, records);
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(1),
                "host2", HealthTestResult.Summary.YELLOW,
                RoleState.RUNNING, records);
        testFailoverControllersHealth(service, roleTypeSummaries, records,
                HealthTestResult.Summary.YELLOW);

        //
        // Set related roles to different HealthTestResult.Summary colors.
        // Now one failover controller has YELLOW, and the second has GREEN health.
        //
        roleTypeSummaries = ImmutableMap.<String, AvroRoleTypeSummary>of(
                "FAILOVERCONTROLLER", AvroRoleTypeSummary.newBuilder().
                setCountByHealth(ImmutableMap.<String, Integer>of(
                        Integer.toString(HealthTestResult.Summary.GREEN.value), 1)).
                setCountByHealth(ImmutableMap.<String, Integer>of(
                        Integer.toString(HealthTestResult.Summary.YELLOW.value), 1)).
                setCountByRoleState(ImmutableMap.<String, Integer>of(
                        Integer.toString(RoleState.RUNNING.value), 2)).
                setRoleNames(FAILOVER_CONTROLLER_ROLENAMES).
                build());
        records.clear();
        // Corresponds to the first failover controller.
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(0),
                "host1", HealthTestResult.Summary.YELLOW,
                RoleState.RUNNING, records);
        // Corresponds to the second failover controller.
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(1),
                "host2", HealthTestResult.Summary.GREEN,
                RoleState.RUNNING, records);
        testFailoverControllersHealth(service, roleTypeSummaries, records,
                HealthTestResult.Summary.YELLOW);
    }

    /**
     * NOT_AVAIL is expected when every controller is stopped, and this is checked for two and for
     * three stopped controllers.
     */
    private void testFailoverControllersUnknown(ReadOnlyServiceDescriptor service) {
        //
        // No health check summary is available because no failover controller is up.
        //
        // Stop both failover controllers.
        Map<String, AvroRoleTypeSummary> roleTypeSummaries = ImmutableMap.<String, AvroRoleTypeSummary>of("FAILOVERCONTROLLER",
                AvroRoleTypeSummary.newBuilder().
                        setCountByHealth(ImmutableMap.<String, Integer>of(
                                Integer.toString(HealthTestResult.Summary.NOT_AVAIL.value), 2)).
                        setCountByRoleState(ImmutableMap.<String, Integer>of(
                                Integer.toString(RoleState.STOPPED.value), 2)).
                        setRoleNames(FAILOVER_CONTROLLER_ROLENAMES).
                        build());
        Map<String, byte[]> records = Maps.newHashMap();
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(0),
                "host1", HealthTestResult.Summary.NOT_AVAIL,
                RoleState.STOPPED, records);
        addFailoverControllerSubjectRecord(service.getServiceType(), FAILOVER_CONTROLLER_ROLENAMES.get(1),
                "host2", HealthTestResult.Summary.NOT_AVAIL,
                RoleState.STOPPED, records);
        testFailoverControllersHealth(service, roleTypeSummaries, records,
                HealthTestResult.Summary.NOT_AVAIL);

        // Three stopped controllers are as unknown as two.
        List<String> roleNames = ImmutableList.<String>builder()
                .addAll(FAILOVER_CONTROLLER_ROLENAMES).add("my_hdfs-FAILOVERCONTROLLER-41").build();
        roleTypeSummaries = ImmutableMap.<String, AvroRoleTypeSummary>of("FAILOVERCONTROLLER",
                AvroRoleTypeSummary.newBuilder().
                        setCountByHealth(ImmutableMap.<String, Integer>of(
                                Integer.toString(HealthTestResult.Summary.NOT_AVAIL.value), 3)).
                        setCountByRoleState(ImmutableMap.<String, Integer>of(
                                Integer.toString(RoleState.STOPPED.value), 3)).
                        setRoleNames(roleNames).
                        build());
        records.clear();
        // The loop places role i on host i+1, so the added third name lands on host3.
        for (int i = 0; i < roleNames.size(); i++) {
            addFailoverControllerSubjectRecord(service.getServiceType(), roleNames.get(i),
                    "host" + (i + 1), HealthTestResult.Summary.NOT_AVAIL,
                    RoleState.STOPPED, records);
        }
        testFailoverControllersHealth(service, roleTypeSummaries, records,
                HealthTestResult.Summary.NOT_AVAIL);
    }

    /**
     * Builds and encodes a RoleStatus for one controller, then adds it to records under an id made
     * from the role name and the FAILOVERCONTROLLER subject type of the given service type.
     * Because records is keyed by the id string, a repeated role name overwrites its earlier
     * entry.
     */
    private static void addFailoverControllerSubjectRecord(String serviceType,
            String failoverControllerName, String hostId,
            HealthTestResult.Summary failoverControllerHealth, RoleState failoverControllerRoleState,
            Map<String, byte[]> records) {
        // Export status for the FailoverController.
        SubjectType failoverControllerRoleSubjectType =
                SubjectType.fromRoleType(serviceType, "FAILOVERCONTROLLER");
        SubjectRecordId failoverControllerSubjectRecordId =
                SubjectRecordId.createForSubjectType(failoverControllerName, failoverControllerRoleSubjectType);
        // createUnknownStatus supplies the base status, and the host id, role state and health
        // summary are filled in before encoding.
        RoleStatus failoverControllerStatus = StatusUtil.createUnknownStatus(failoverControllerRoleSubjectType);
        AvroRoleStatus failoverControllerAvroRoleStatus =
                failoverControllerStatus.getAvroRecord(AvroRoleStatus.class);
        failoverControllerAvroRoleStatus.setHostId(hostId);
        failoverControllerStatus.setScmRoleState(failoverControllerRoleState);
        failoverControllerStatus.setRoleHealthSummary(failoverControllerHealth);
        records.put(failoverControllerSubjectRecordId.toString(),
                failoverControllerStatus.encode());
    }

    /**
     * Builds the service subject and its RUNNING ServiceStatus carrying the role type summaries,
     * and adds that status to the caller's map, so the call changes the map. It then writes
     * everything at one instant and asserts the summary the runner returns.
     */
    private void testFailoverControllersHealth(ReadOnlyServiceDescriptor service,
            Map<String, AvroRoleTypeSummary> roleTypeSummaries,
            Map<String, byte[]> subjectRecords,
            HealthTestResult.Summary expectedSummary) {
        SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());
        HealthTestSubject subject =
                new HealthTestSubject(subjectType, service.getName(), service.getServiceVersion());
        HealthTestDescriptor d =
                CommonTestDescriptors.getFailoverControllerServiceCheck(subjectType);

        // Export status for the Service itself.
        ServiceStatus serviceStatus =
                (ServiceStatus) StatusUtil.createUnknownStatus(subjectType);
        serviceStatus.setScmServiceState(ServiceState.RUNNING);
        SubjectRecordId serviceSubjectRecordId =
                SubjectRecordId.createForSubjectType(service.getName(), subjectType);
        serviceStatus.getAvroServiceStatus().setRoleTypeSummaries(roleTypeSummaries);
        subjectRecords.put(serviceSubjectRecordId.toString(), serviceStatus.encode());

        Instant instant = new Instant();
        // Controller records and the service record are written together in one call, at the
        // instant the session is then built for.
        ldbSubjectRecordStore.write(subjectRecords, instant);
        HealthTestResult result =
                HealthTestRunnerFactory.getRunner(d).
                        getResult(subject,
                                createPopulatedSession(instant, tStore, ldbSubjectRecordStore,
                                        subject), scmDescriptor);
        Assert.assertEquals(expectedSummary, result.getTestSummary());
    }

    /**
     * Free space for a parameter-driven role directory reuses the single-directory helper with the
     * synthetic path "/var/" plus the template name, and with the threshold config names carried
     * by the parameters. Afterwards it asserts that Translator.present is true for the display
     * name built from the parameters' i18n key prefix.
     */
    private void testRoleDirectoryFreeSpace(ReadOnlyRoleDescriptor role,
            ReadOnlyServiceDescriptor service, SubjectType t, RoleDirectoryFreeSpaceMonitorParams p)
            throws Exception {
        HealthTestDescriptor d =
                CommonTestDescriptors.getRoleDirectoryFreeSpaceCheck(t, p);

        String monitoredDirectoryName = "/var/" + p.getDirectoryTemplateName();
        HealthTestRunner runner = HealthTestRunnerFactory.getRunner(d);
        testSingleDirectoryFreeSpaceForRole(service.getName(),
                service.getServiceType(),
                role.getName(), role.getRoleType(), service.getServiceVersion(), runner,
                p.getDirectoryTemplateName(), monitoredDirectoryName,
                p.getFreeSpaceAbsoluteThresholdsName(),
                p.getFreeSpacePercentageThresholdsName(),
                DualThreshold.Relation.CRITICAL_LESS);
        Assert.assertTrue(Translator.present(SubjectType.getDirectoryDisplayName(p.
                getDirectoryI18nKeyPrefix())));
    }

    /**
     * Mount-point check: the violation reports the synthetic path as mounted on "/", the policy is
     * built with ROOT_MOUNTPOINT_FORBIDDEN, and the policy is serialized to JSON before being
     * handed to testSingleDirectoryPolicyCheck together with the violations.
     */
    private void testRoleDirectoryMountPointViolations(ReadOnlyRoleDescriptor role,
            ReadOnlyServiceDescriptor service, SubjectType t, RoleDirectoryMonitorParams p)
            throws Exception {
        HealthTestDescriptor d =
                CommonTestDescriptors.getRoleDirectoryMountPointCheck(t, p);
        HealthTestRunner runner = HealthTestRunnerFactory.getRunner(d);

        // Create the health check result for this violating directory.
        String path = "/var/" + p.getDirectoryTemplateName();
        String badMountPoint = "/";  // Should not put bigdata on the root partition.
        RoleDirectoryViolations violations = createRoleDirectoryViolation(
                p.getDirectoryTemplateName(),
                createDirectoryMountPointViolation(path, badMountPoint));

        // Create the policy that will be violated by the result.
        RoleDirectoryPolicy policy = new RoleDirectoryPolicy(
                RoleDirectoryPolicy.ROOT_MOUNTPOINT_FORBIDDEN, // Root mount point is forbidden
                RoleDirectoryPolicy.NO_REQUIRED_MOUNTOPTIONS,
                RoleDirectoryPolicy.NO_FORBIDDEN_MOUNTOPTIONS,
                RoleDirectoryPolicy.DEDICATED_DRIVE_REQUIRED,
                RoleDirectoryPolicy.NO_FORBIDDEN_FSTYPES);

        testSingleDirectoryPolicyCheck(service.getName(),
                service.getServiceType(),
                role.getName(), role.getRoleType(), service.getServiceVersion(), runner,
                p.getDirectoryTemplateName(), path,
                JsonUtil.valueAsString(policy), violations);
    }

    /**
     * Mount-option check: the violation lists "noatime" as illegal and "ro" as missing for the
     * synthetic path, and the policy below supplies its own mount-option sets before being
     * serialized to JSON.
     */
    private void testRoleDirectoryMountOptionViolations(ReadOnlyRoleDescriptor role,
            ReadOnlyServiceDescriptor service, SubjectType t, RoleDirectoryMonitorParams p)
            throws Exception {
        HealthTestDescriptor d =
                CommonTestDescriptors.getRoleDirectoryMountOptionCheck(t, p);
        HealthTestRunner runner = HealthTestRunnerFactory.getRunner(d);
        String path = "/var/" + p.getDirectoryTemplateName();

        // illegalMountOptions is the 'disjunction' of mountOptions that should be absent but are
        // present. missingMountOptions is the 'conjunction' of mountOptions that should be present
        // but are in fact absent.
        String illegalOptions = "noatime";
        String requiredOptions = "ro";
        RoleDirectoryViolations violations = createRoleDirectoryViolation(
                p.getDirectoryTemplateName(),
                createDirectoryMountOptionViolation(path, illegalOptions, requiredOptions));

        // The policy that will be violated by these results.
        RoleDirectoryPolicy policy = new RoleDirectoryPolicy(
                RoleDirectoryPolicy.ROOT_MOUNTPOINT_FORBIDDEN,
                RoleDirectoryPolicy.NOATIME_MOUNTOPTION_REQUIRED,
                ImmutableSet.<String>of("ro"),
                RoleDirectoryPolicy.DEDICATED_DRIVE_REQUIRED,
                RoleDirectoryPolicy.NO_FORBIDDEN_FSTYPES);

        testSingleDirectoryPolicyCheck(service.getName(),
                service.getServiceType(),
                role.getName(), role.getRoleType(), service.getServiceVersion(), runner,
                p.getDirectoryTemplateName(), path,
                JsonUtil.valueAsString(policy), violations);
    }

    /**
     * Colocation check: the violation maps the config name dfs_journalnode_edits_dir to the
     * directories found next to the path. The policy's fourth argument, which receives
     * DEDICATED_DRIVE_REQUIRED in the other policy checks, names that same config, and its first
     * three sets are empty.
     */
    private void testRoleDirectoryColocationViolations(ReadOnlyRoleDescriptor role,
            ReadOnlyServiceDescriptor service, SubjectType t, RoleDirectoryMonitorParams p)
            throws Exception {
        HealthTestDescriptor d =
                CommonTestDescriptors.getRoleDirectoryColocationViolationCheck(t, p);
        HealthTestRunner runner = HealthTestRunnerFactory.getRunner(d);
        String path = "/var/" + p.getDirectoryTemplateName();
        List<String> colocatedDirectoryNames =
                Lists.newArrayList("/var/forbidden2", "/var/forbidden2");
        Map<String, List<String>> colocatedDirectoriesMap = Maps.newHashMap();
        String colocatedDirectoryConfig = "dfs_journalnode_edits_dir";
        colocatedDirectoriesMap.put(colocatedDirectoryConfig, colocatedDirectoryNames);

        RoleDirectoryViolations violations = createRoleDirectoryViolation(
                p.getDirectoryTemplateName(),
                createDirectoryColocationViolation(path, colocatedDirectoriesMap));
        // The policy that will be violated by these results.
        RoleDirectoryPolicy policy = new RoleDirectoryPolicy(
                ImmutableSet.<String>of(),
                ImmutableSet.<String>of(),
                ImmutableSet.<String>of(),
                ImmutableSet.<String>of("dfs_journalnode_edits_dir"),
                RoleDirectoryPolicy.NO_FORBIDDEN_FSTYPES);

        testSingleDirectoryPolicyCheck(service.getName(),
                service.getServiceType(),
                role.getName(), role.getRoleType(), service.getServiceVersion(), runner,
                p.getDirectoryTemplateName(), path,
                JsonUtil.valueAsString(policy), violations);
    }

    /**
     * Filesystem-type check: the violation reports "nfs" as the illegal type, and the policy is
     * built with NFS_FORBIDDEN as its last argument.
     */
    private void testRoleDirectoryFilesystemTypeViolations(ReadOnlyRoleDescriptor role,
            ReadOnlyServiceDescriptor service, SubjectType t, RoleDirectoryMonitorParams p)
            throws Exception {
        HealthTestDescriptor d =
                CommonTestDescriptors.getRoleDirectoryFilesystemTypeCheck(t, p);
        HealthTestRunner runner = HealthTestRunnerFactory.getRunner(d);

        // Create the health check result for this violating directory.
        String path = "/var/" + p.getDirectoryTemplateName();
        String illegalFsType = "nfs";  // Should not put bigdata on nfs.
        RoleDirectoryViolations violations = createRoleDirectoryViolation(
                p.getDirectoryTemplateName(),
                createDirectoryFilesystemTypeViolation(path, illegalFsType));

        // Create the policy that will be violated by the result.
        RoleDirectoryPolicy policy = new RoleDirectoryPolicy(
                RoleDirectoryPolicy.ROOT_MOUNTPOINT_FORBIDDEN, // Root mount point is forbidden
                RoleDirectoryPolicy.NO_REQUIRED_MOUNTOPTIONS,
                RoleDirectoryPolicy.NO_FORBIDDEN_MOUNTOPTIONS,
                RoleDirectoryPolicy.DEDICATED_DRIVE_REQUIRED,
                RoleDirectoryPolicy.NFS_FORBIDDEN); // NFS forbidden

        testSingleDirectoryPolicyCheck(service.getName(),
                service.getServiceType(),
                role.getName(), role.getRoleType(), service.getServiceVersion(), runner,
                p.getDirectoryTemplateName(), path,
                JsonUtil.valueAsString(policy), violations);
    }

    /**
     * The four create*Violation builders differ only in the details record placed in a
     * DirectoryViolation for the given path: filesystem type, mount point, mount options or
     * colocated directory types.
     */
    private DirectoryViolation createDirectoryFilesystemTypeViolation(String path,
            String illegalFsType) {
        return DirectoryViolation.newBuilder().
                setPath(path).
                setDetails(DirectoryFilesystemTypeViolation.newBuilder().setIllegalFsType(
                        illegalFsType).build()).build();
    }

    private DirectoryViolation createDirectoryMountPointViolation(String path,
            String badMountPoint) {
        return DirectoryViolation.newBuilder().
                setPath(path).
                setDetails(DirectoryMountPointViolation.newBuilder().setMountPoint(badMountPoint).
                        build()).
                build();
    }

    private DirectoryViolation createDirectoryMountOptionViolation(String path,
            String illegalMountOptions, String missingMountOptions) {
        return DirectoryViolation.newBuilder().
                setPath(path).
                setDetails(DirectoryMountOptionViolation.newBuilder().
                        setIllegalMountOptions(illegalMountOptions).
                        setMissingMountOptions(missingMountOptions).
                        build()).
                build();
    }

    private DirectoryViolation createDirectoryColocationViolation(String path,
            Map<String, List<String>> forbiddenDirTypeMap) {
        return DirectoryViolation.newBuilder().
                setPath(path).
                setDetails(DirectoryColocationViolation.newBuilder().
                        setForbiddenColocatedDirectoryTypes(forbiddenDirTypeMap).
                        build()).
                build();
    }

    /**
     * Wraps a single violation into a RoleDirectoryViolations keyed by the directory template
     * name, with checksRun set to true. The map holds one entry whose list has one element.
     */
    private RoleDirectoryViolations createRoleDirectoryViolation(String directoryTemplateName,
            DirectoryViolation violation) {

        Map<String, List<DirectoryViolation>> violationsMap = Maps.newHashMap();
        List<DirectoryViolation> violations = Lists.newArrayList();
        violations.add(violation);
        violationsMap.put(directoryTemplateName, violations);

        return RoleDirectoryViolations.newBuilder().
                setChecksRun(true).
                setViolations(violationsMap).
                build();
    }
}
