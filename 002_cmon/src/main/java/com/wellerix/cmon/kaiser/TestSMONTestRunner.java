/*
 * Checks that SMONTestRunner, run over one HDFS subject, writes the expected health summaries into
 * the subject record store. Each test builds an in-memory ScmDescriptor with one HDFS service, one
 * host and NameNode roles. It wraps that descriptor in a ReadOnlyScmDescriptorPlus that a mocked
 * PollingScmProxy hands back, runs the runner, then reads and decodes the stored records. The
 * tests cover suppression of a single NameNode test, and how configuring federation nameservices
 * moves HDFS summaries from the service record to per-nameservice records. A fresh one-thread
 * executor is created before each test and shut down after it.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.protocol.firehose.status.NameServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TestSMONTestRunner extends KaiserTestBase {

    /**
     * Executor handed to each runner; it is replaced in setup, so no queued work carries over
     * between tests.
     */
    private ExecutorService testExecutor;

    @Before
    public void setup() {
        // One daemon thread, so a task left running cannot keep the JVM alive; the name format
        // numbers threads after the class name, which makes them easy to spot in thread dumps.
        testExecutor = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat(TestSMONTestRunner.class.getSimpleName() + "-%d")
                .build());
    }

    @After
    public void shutdown() {
        // Stops accepting work without waiting for running tasks; the daemon flag keeps any
        // leftover task from blocking exit.
        testExecutor.shutdown();
    }

    /**
     * Builds a runner whose only view of the cluster is the given descriptor, which the mock proxy
     * returns on every getScmDescriptor call; tStore and ldbSubjectRecordStore come from
     * KaiserTestBase, and the remaining collaborators are passed as null.
     */
    private SMONTestRunner buildRunner(ReadOnlyScmDescriptorPlus descriptor) {
        PollingScmProxy proxy = Mockito.mock(PollingScmProxy.class);
        Mockito.when(proxy.getScmDescriptor()).thenReturn(descriptor);
        return new SMONTestRunner(tStore,
                                  ldbSubjectRecordStore,
                                  null,
                                  null,
                                  proxy,
                                  CMONConfiguration.getSingleton(),
                                  testExecutor,
                                  null);
    }

    /**
     * Runs the runner once over a set holding only the "test-hdfs" HDFS subject at CDH 5.0.0; the
     * name must match the service added to the descriptor, and the check helpers look up records
     * for this same subject.
     */
    private void runTests(SMONTestRunner runner) throws Exception{
        Set<HealthTestSubject> subjects = Sets.newHashSet();
        HealthTestSubject subject = new HealthTestSubject(MonitoringTypes.HDFS_SUBJECT_TYPE,
                "test-hdfs",
                CdhReleases.CDH5_0_0);
        subjects.add(subject);
        runner.runTestsOnSubjects(subjects);
    }

    /**
     * Reads back the record of the "test-hdfs" service subject and asserts that the emptiness of
     * its HDFS summaries matches the flag: true when nameservices are configured, false otherwise.
     */
    private void checkForServiceHealthTestResults(boolean expectEmptyServiceResults) throws Exception {
        // Since we only run tests for HDFS in this test suite right here we can expect to find
        // exactly one service status record and it should be for this HDFS (hence the hardcoded
        // stuff).

        HealthTestSubject subject = new HealthTestSubject(MonitoringTypes.HDFS_SUBJECT_TYPE,
                "test-hdfs",
                CdhReleases.CDH5_0_0);
        // The record id is derived from the subject, so the subject must be built exactly as in
        // runTests to reach the same key.
        SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
        // Reads the record for this id as of the current instant, with a two-minute window.
        LDBSubjectRecordStore.SubjectRecord subjectRecord =
                ldbSubjectRecordStore.read(subjectRecordId.toString(), Instant.now(), Duration.standardMinutes(2));
        // The stored bytes are versioned, and decodeResult uses the record's version to turn them
        // into a ServiceStatus.
        ServiceStatus serviceStatus = StatusUtil.decodeResult(subjectRecordId, subjectRecord.version, subjectRecord.record);

        // Boxing both sides lets assertEquals compare the flag and the emptiness result as
        // objects.
        Assert.assertEquals(Boolean.valueOf(expectEmptyServiceResults),
                Boolean.valueOf(serviceStatus.getHealthCheckSummaries(MonitoringTypes.HDFS_SUBJECT_TYPE).isEmpty()));
    }

    /**
     * Reads the record of one nameservice of "test-hdfs" and asserts that it holds at least one
     * HDFS summary.
     */
    private void checkForNameServiceHealthTestResults(String nameservice) throws Exception {
        // A nameservice subject is named "<service>:<nameservice>", with the service as its
        // parent; for "ns-1" this gives "test-hdfs:ns-1".
        HealthTestSubject subject = new HealthTestSubject(MonitoringTypes.HDFS_SUBJECT_TYPE,
                "test-hdfs:" + nameservice,
                "test-hdfs",
                CdhReleases.CDH5_0_0);
        SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
        LDBSubjectRecordStore.SubjectRecord subjectRecord =
                ldbSubjectRecordStore.read(subjectRecordId.toString(), Instant.now(), Duration.standardMinutes(2));
        // The same decode call is assigned to NameServiceStatus here, the status type this
        // subject's record decodes to.
        NameServiceStatus serviceStatus = StatusUtil.decodeResult(subjectRecordId, subjectRecord.version, subjectRecord.record);

        Assert.assertFalse(serviceStatus.getHealthCheckSummaries(MonitoringTypes.HDFS_SUBJECT_TYPE).isEmpty());
    }

    /**
     * Suppresses the NameNode safe mode test for one role and checks that only that test is
     * reported as suppressed.
     */
    @Test
    public void testSuppressedHealthTest() throws Exception {
        ScmDescriptor descriptor = createScmDescriptor();
        descriptor.addService(new ServiceDescriptor.Builder("test-hdfs",
                "test-hdfs",
                "HDFS",
                CdhReleases.CDH5_0_0).build());
        descriptor.addHost(new HostDescriptor.Builder("test-host", "test-host", "1.1.1.1").build());
        descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder("test-role-group",
                "NAMENODE",
                true,
                "test-hdfs",
                "test-role-group").build());
        descriptor.addRole(new RoleDescriptor.Builder("test-namenode",
                "NAMENODE",
                "test-host",
                "test-hdfs",
                "test-role-group").build());
        // The key is the suppression template name for that role test, set to "true" and scoped to
        // "test-hdfs"/"test-namenode"; no other test gets such a key.
        descriptor.addConfig(NotificationUtils.getNotificationSuppressionTemplateName(
                                            NotificationUtils.NotificationEntityType.ROLE,
                                            HdfsTestDescriptors.NAME_NODE_SAFE_MODE),
                                            "true",
                                            "test-hdfs",
                                            "test-namenode");

        SMONTestRunner runner = buildRunner(new ReadOnlyScmDescriptorPlus(descriptor));
        runTests(runner);

        HealthTestSubject subject = new HealthTestSubject(MonitoringTypes.HDFS_SUBJECT_TYPE,
                "test-hdfs",
                CdhReleases.CDH5_0_0);
        SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
        LDBSubjectRecordStore.SubjectRecord subjectRecord =
                ldbSubjectRecordStore.read(subjectRecordId.toString(), Instant.now(), Duration.standardMinutes(2));
        ServiceStatus serviceStatus = StatusUtil.decodeResult(subjectRecordId, subjectRecord.version, subjectRecord.record);
        // NameNode summaries are read from the service status of "test-hdfs", not from a separate
        // role record.
        for (HealthTestSummary result : serviceStatus.getHealthCheckSummaries(MonitoringTypes.NAMENODE_SUBJECT_TYPE)) {
            // Each summary must be suppressed exactly when its descriptor is NAME_NODE_SAFE_MODE:
            // for that test true equals true, and for every other test false equals false.
            Assert.assertEquals(Boolean.valueOf(HdfsTestDescriptors.NAME_NODE_SAFE_MODE.equals(result.getTestDescriptor())),
                    Boolean.valueOf(result.isSuppressed()));
        }
    }

    /**
     * With no nameservice configured, HDFS summaries stay on the service record, so they must be
     * non-empty.
     */
    @Test
    public void testHDFSSubjectRecordGenerationNoNameServices() throws Exception {
        ScmDescriptor descriptor = createScmDescriptor();
        descriptor.addService(new ServiceDescriptor.Builder("test-hdfs",
                                                            "test-hdfs",
                                                            "HDFS",
                                                            CdhReleases.CDH5_0_0).build());
        descriptor.addHost(new HostDescriptor.Builder("test-host", "test-host", "1.1.1.1").build());
        descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder("test-role-group",
                                                                            "NAMENODE",
                                                                            true,
                                                                            "test-hdfs",
                                                                            "test-role-group").build());
        descriptor.addRole(new RoleDescriptor.Builder("test-namenode",
                                                      "NAMENODE",
                                                      "test-host",
                                                      "test-hdfs",
                                                      "test-role-group").build());

        SMONTestRunner runner = buildRunner(new ReadOnlyScmDescriptorPlus(descriptor));
        runTests(runner);
        checkForServiceHealthTestResults(false);
    }

    @Test
    public void testHDFSSubjectRecordGenerationOneNameService() throws Exception {
        ScmDescriptor descriptor = createScmDescriptor();
        descriptor.addService(new ServiceDescriptor.Builder("test-hdfs",
                "test-hdfs",
                "HDFS",
                CdhReleases.CDH5_0_0).build());
        descriptor.addHost(new HostDescriptor.Builder("test-host", "test-host", "1.1.1.1").build());
        descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder("test-role-group",
                "NAMENODE",
                true,
                "test-hdfs",
                "test-role-group").build());
        descriptor.addRole(new RoleDescriptor.Builder("test-namenode",
                "NAMENODE",
                "test-host",
                "test-hdfs",
                "test-role-group").build());

        // Assigns the single NameNode to nameservice "ns-1", scoped to the service and that role.
        descriptor.addConfig("dfs_federation_namenode_nameservice",
                             "ns-1",
                             "test-hdfs",
                             "test-namenode");

        SMONTestRunner runner = buildRunner(new ReadOnlyScmDescriptorPlus(descriptor));
        runTests(runner);
        // Once a nameservice exists, the service record is expected to carry no HDFS summaries,
        // while the "ns-1" record holds them.
        checkForServiceHealthTestResults(true);
        checkForNameServiceHealthTestResults("ns-1");
    }

    @Test
    public void testHDFSSubjectRecordGenerationTwoNameServices() throws Exception {
        ScmDescriptor descriptor = createScmDescriptor();
        descriptor.addService(new ServiceDescriptor.Builder("test-hdfs",
                "test-hdfs",
                "HDFS",
                CdhReleases.CDH5_0_0).build());
        descriptor.addHost(new HostDescriptor.Builder("test-host", "test-host", "1.1.1.1").build());
        // Each NameNode gets its own role config group, so each can be configured on its own.
        descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder("test-role-group-1",
                "NAMENODE",
                true,
                "test-hdfs",
                "test-role-group-1").build());
        descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor.Builder("test-role-group-2",
                "NAMENODE",
                true,
                "test-hdfs",
                "test-role-group-2").build());
        descriptor.addRole(new RoleDescriptor.Builder("test-namenode-1",
                "NAMENODE",
                "test-host",
                "test-hdfs",
                "test-role-group-1").build());
        descriptor.addRole(new RoleDescriptor.Builder("test-namenode-2",
                "NAMENODE",
                "test-host",
                "test-hdfs",
                "test-role-group-2").build());

        // Maps "test-namenode-1" to "ns-1" and, below, "test-namenode-2" to "ns-2", so each
        // nameservice has exactly one NameNode.
        descriptor.addConfig("dfs_federation_namenode_nameservice",
                "ns-1",
                "test-hdfs",
                "test-namenode-1");

        descriptor.addConfig("dfs_federation_namenode_nameservice",
                "ns-2",
                "test-hdfs",
                "test-namenode-2");

        SMONTestRunner runner = buildRunner(new ReadOnlyScmDescriptorPlus(descriptor));
        runTests(runner);
        // The service record stays empty, and each of the two nameservice records must have
        // summaries of its own.
        checkForServiceHealthTestResults(true);
        checkForNameServiceHealthTestResults("ns-1");
        checkForNameServiceHealthTestResults("ns-2");
    }
}
