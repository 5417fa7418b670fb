/*
 * Tests the health test runners of the management service and its roles. Each test writes metric
 * samples into the inherited time-series store tStore, evaluates a runner at chosen instants, and
 * asserts a GREEN or RED summary. testPipelineStageRunner is a shared helper that the four
 * pipeline-drop tests call with their own metric, runner and subject. createHealthCheckSession
 * builds sessions that use a mocked SCM proxy and mocked query and application managers.
 * testFeatureBasedRolesNotConfigured uses those sessions to compare how many results a full test
 * run produces on two different management subjects.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.kaiser.mgmt.ActivityMonitorActivityMonitorPipelineStageRunner;
import com.wellerix.cmon.kaiser.mgmt.ActivityMonitorActivityTreePipelineStageRunner;
import com.wellerix.cmon.kaiser.mgmt.EventServerEventStoreSizeRunner;
import com.wellerix.cmon.kaiser.mgmt.EventServerWritePipelineStageRunner;
import com.wellerix.cmon.kaiser.mgmt.MgmtCertificatesExpiryRunner;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.cmon.kaiser.mgmt.PipelineStageRunner;
import com.wellerix.cmon.kaiser.mgmt.ServiceMonitorRolePipelineStageRunner;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestMgmtHealthTests extends KaiserTestBase {
  // TODO: should put these in TestHealthTestBase so that other HealthTest derivatives can
  // use them
  HealthTestSubject MGMT_SUBJECT = new HealthTestSubject(
      MonitoringTypes.MGMT_SUBJECT_TYPE, "my_mgmt", CmReleases.MGMT);

  /**
   * Role-level subjects of the my_mgmt service, each built from a monitoring subject type, a role
   * name and CmReleases.MGMT.
   */
  HealthTestSubject AMON_SUBJECT = new HealthTestSubject(
      MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE, "my_mgmt-AMON-98", CmReleases.MGMT);
  HealthTestSubject SMON_SUBJECT = new HealthTestSubject(
      MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE, "my_mgmt-SMON-94", CmReleases.MGMT);
  HealthTestSubject ES_SUBJECT = new HealthTestSubject(
      MonitoringTypes.EVENTSERVER_SUBJECT_TYPE, "my_mgmt-ES-12", CmReleases.MGMT);
  HealthTestSubject AP_SUBJECT = new HealthTestSubject(
      MonitoringTypes.ALERTPUBLISHER_SUBJECT_TYPE, "my_mgmt-AP-83", CmReleases.MGMT);
  HealthTestSubject RM_SUBJECT = new HealthTestSubject(
      MonitoringTypes.REPORTSMANAGER_SUBJECT_TYPE, "my_mgmt-RM-101", CmReleases.MGMT);
  HealthTestSubject NAVIGATOR_SUBJECT = new HealthTestSubject(
      MonitoringTypes.NAVIGATOR_SUBJECT_TYPE, "my_mgmt-NAVIGATOR-1", CmReleases.MGMT);
  HealthTestSubject HMON_SUBJECT = new HealthTestSubject(
      MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE, "my_mgmt-HOSTMON-90", CmReleases.MGMT);
  HealthTestSubject TP_SUBJECT = new HealthTestSubject(
          MonitoringTypes.TELEMETRY_PUBLISHER_SUBJECT_TYPE, "my_mgmt-TELEMETRYPUBLISHER-1", CmReleases.MGMT);

  @Test
  public void testEventStoreSize() throws Exception {
    // The first check stores 100 events against a capacity of 1000, a 10% fill that is expected to
    // be GREEN.
    Instant startTime = new Instant();

    testHealthCheck(
        ES_SUBJECT,
        new EventServerEventStoreSizeRunner(),
        startTime,
        NO_SUBJECT_RECORDS,
        ImmutableMap.of(
            MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value,
            MetricEnum.ROLE_START_TIME, 1000.0,
            MetricEnum.EVENTS_STORED, 100.0,
            MetricEnum.EVENT_CAPACITY, 1000.0),
        HealthTestResult.Summary.GREEN);

    // The second set of samples goes 1000 ms later so it does not land on the same instants as the
    // first. At 1300 stored against 1000 capacity the store is 130% full, which is expected to be
    // RED.
    startTime = new Instant().plus(1000);
    testHealthCheck(
        ES_SUBJECT,
        new EventServerEventStoreSizeRunner(),
        startTime,
        NO_SUBJECT_RECORDS,
        ImmutableMap.of(
            MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
            MetricEnum.ROLE_START_TIME, 1000.0,
            MetricEnum.EVENTS_STORED, 1300.0,
            MetricEnum.EVENT_CAPACITY, 1000.0),
        HealthTestResult.Summary.RED);
  }

  /**
   * Shared scenario for the pipeline-drop runners. A quiet window of zero drops must read GREEN,
   * and a later window where the metric climbs must read RED. roleName and roleType are accepted
   * but not read here.
   */
  private void testPipelineStageRunner(
      MetricEnum metric,
      PipelineStageRunner runner,
      HealthTestSubject subject,
      String roleName,
      String roleType) throws Exception {

    Instant startTime = new Instant();
    // The entity resolved for the subject is the series that the runner reads back, so every write
    // below targets it.
    TimeSeriesMetadataStore.TimeSeriesEntity entity = getEntityForSubject(subject);
    MetricInfo metricInfo = MetricSchema.getCurrentSchema().getMetricInfo(metric);
    if (metricInfo.isCounter()) {
      // we need to write a zero at the beginning so that counter resets don't trigger
      // incorrectly
      tStore.write(entity, startTime, ImmutableMap.of(metric, 0.0));
    }

    // move the time 1 second forward to give us buffer room
    startTime = startTime.plus(1000);
    // Writes five samples one minute apart, at offsets 0 to 4 minutes, each with zero drops, a
    // BUSY role state and the same role start time.
    for (int i = 0; i < 5; i++) {
      tStore.write(
          entity,
          startTime.plus(i * 60 * 1000),
          ImmutableMap.of(metric, 0.0,
              MetricEnum.SCM_ROLE_STATE, (double) RoleState.BUSY.value,
              MetricEnum.ROLE_START_TIME, 1000.0)
      );
    }

    // The session is evaluated at startTime plus 5 minutes, one minute after the last quiet
    // sample, so the runner only sees zero values.
    Assert.assertEquals(
        HealthTestResult.Summary.GREEN,
        runner.getResult(
            subject,
            createPopulatedSession(
                startTime.plus(5 * 60 * 1000),
                tStore,
                ldbSubjectRecordStore,
                subject),
            scmDescriptor)
            .getTestSummary());

    // The second batch starts 10 minutes after the first batch's start, which is 6 minutes after
    // its last sample.
    startTime = startTime.plus(10 * 60 * 1000);
    for (int i = 0; i < 5; i++) {
      // The metric takes the values 0, 1, 2, 3 and 4. If it is a counter, it rises by 4 across the
      // window, on top of the leading zero written earlier. The role is now RUNNING.
      tStore.write(
          entity,
          startTime.plus(i * 60 * 1000),
          ImmutableMap.of(metric, (double) i,
              MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
              MetricEnum.ROLE_START_TIME, 1000.0)
      );
    }

    // Evaluated just after the rising batch, the drops must turn the result RED.
    Assert.assertEquals(
        HealthTestResult.Summary.RED,
        runner.getResult(
            subject,
            createPopulatedSession(
                startTime.plus(5 * 60 * 1000),
                tStore,
                ldbSubjectRecordStore,
                subject),
            scmDescriptor)
            .getTestSummary());
  }

  @Test
  public void testEventStoreWritePipeline() throws Exception {
    // Pairs the event writer drop metric with the event server subject.
    testPipelineStageRunner(
        MetricEnum.EVENT_WRITER_DROPS,
        new EventServerWritePipelineStageRunner(),
        ES_SUBJECT,
        "my_mgmt-ES-12",
        "EVENTSERVER"
    );
  }

  @Test
  public void testSMONRolePipeline() throws Exception {
    // Pairs the service monitor role drop metric with the SMON subject.
    testPipelineStageRunner(
        MetricEnum.SMON_ROLE_DROPS,
        new ServiceMonitorRolePipelineStageRunner(),
        SMON_SUBJECT,
        "my_mgmt-SMON-94",
        "SERVICEMONITOR"
    );
  }

  @Test
  public void testAMONTreePipeline() throws Exception {
    // Pairs the activity tree drop metric with the AMON subject.
    testPipelineStageRunner(
        MetricEnum.AMON_ACTIVITY_TREE_DROPS,
        new ActivityMonitorActivityTreePipelineStageRunner(),
        AMON_SUBJECT,
        "my_mgmt-AMON-98",
        "ACTIVITYMONITOR"
    );
  }

  @Test
  public void testAMONMonitorPipeline() throws Exception {
    // Same AMON subject as the tree test, but with the activity monitor drop metric and runner.
    testPipelineStageRunner(
        MetricEnum.AMON_ACTIVITY_MONITOR_DROPS,
        new ActivityMonitorActivityMonitorPipelineStageRunner(),
        AMON_SUBJECT,
        "my_mgmt-AMON-98",
        "ACTIVITYMONITOR"
        );
  }

  @Test
  public void testFeatureBasedRolesNotConfigured() throws Exception {
    /*
     * Setup: create healthCheckSession and run all the tests on a subject.
     */
    HealthTestSubject subject1 = new HealthTestSubject(MonitoringTypes.MGMT_SUBJECT_TYPE,
        "my_mgmt", CmReleases.MGMT);
    Instant beginTime = new Instant();
    HealthCheckSession session = createHealthCheckSession(beginTime);
    // Runs every applicable health test on the my_mgmt subject against the inherited
    // scmDescriptor. This gives the baseline count of results.
    HealthTestExecutionUtils.runAllTestsOnSubject(session, subject1, scmDescriptor);

    List<HealthTestResult> results = session.getSubjectResults(subject1);
    Assert.assertNotNull(results);
    // The count is captured before the list is cleared, so the later comparison still has the
    // baseline.
    int numResults = results.size();
    // Just check that there is something.
    Assert.assertTrue(numResults > 0);

    results.clear();


    /*
     * Setup: create healthCheckSession on a mgmt service without the feature-based
     * roles configured.
     */
    HealthTestSubject subject2 =
        new HealthTestSubject(MonitoringTypes.MGMT_SUBJECT_TYPE,
            "mgmt-without-feature-based-roles",
            CmReleases.MGMT);
    // The second session starts 30 seconds after the first.
    session = createHealthCheckSession(beginTime.plus(30000));
    // A separate descriptor is built so the second subject's service can be defined without
    // changing the shared scmDescriptor.
    ScmDescriptor scmDescriptor2 = createScmDescriptor();
    // Registers a MGMT-type service under the second subject's name, and no roles are added to its
    // builder.
    scmDescriptor2.addService(
        new ServiceDescriptor.Builder(
            "mgmt-without-feature-based-roles",
            "mgmt-without-feature-based-roles",
            "MGMT",
            CmReleases.MGMT).build());
    // The descriptor is wrapped in ReadOnlyScmDescriptorPlus, the same type the first run
    // received.
    HealthTestExecutionUtils.runAllTestsOnSubject(session, subject2,
        new ReadOnlyScmDescriptorPlus(scmDescriptor2));

    // The test expects exactly three fewer results than the baseline. If a runner that depends on
    // those roles is added or removed, this difference changes.
    results = session.getSubjectResults(subject2);
    Assert.assertNotNull(results);
    /*
     * since the mgmt service does not have the feature-based roles configured, three
     * of the health tests are not run on it.
     */
    Assert.assertEquals(numResults - 3, results.size());
  }

  /**
   * Builds a session at beginTime over the shared tStore and ldbSubjectRecordStore, set to the
   * SERVICE_MONITORING pipeline type.
   */
  private HealthCheckSession createHealthCheckSession(Instant beginTime) {
    // The mocked proxy returns a new descriptor from createScmDescriptor on each call to
    // getScmDescriptor.
    PollingScmProxy mockProxy = Mockito.mock(PollingScmProxy.class);
    Mockito.when(mockProxy.getScmDescriptor()).thenReturn(
      new ReadOnlyScmDescriptorPlus(createScmDescriptor()));
    return new HealthCheckSession(
        beginTime,
        tStore,
        ldbSubjectRecordStore,
        Mockito.mock(ImpalaQueryManager.class),
        Mockito.mock(YarnApplicationManager.class),
        mockProxy,
        FirehosePipeline.PipelineType.SERVICE_MONITORING,
        false);
  }

  @Test
  public void testMgmtEmbeddedDbFreeSpace() throws Exception {
    // Free space is written to the CM server entity, while the subject named here is a MGMT-type
    // subject.
    MgmtEmbeddedDbFreeSpaceRunner runner = new MgmtEmbeddedDbFreeSpaceRunner();
    HealthTestSubject healthSubject = new HealthTestSubject(MonitoringTypes.MGMT_SUBJECT_TYPE,
      "cloudera_manager_server", CmReleases.MGMT);
    Instant timeGreen = Instant.now();
    // timeRed is 100 ms after timeGreen. Each testResult call evaluates at its own instant, so it
    // sees only the sample written there.
    Instant timeRed = timeGreen.plus(Duration.millis(100));

    // 2147483649 bytes is 2^31 + 1, just over 2 GiB, and is expected to be GREEN.
    tStore.write(cmServerEntity,
      timeGreen,
      ImmutableMap
        .of(MetricEnum.CM_EMBEDDED_DATABASE_FREE_SPACE, 2147483649.0));
    // 1073741823 bytes is 2^30 − 1, just under 1 GiB, and is expected to be RED.
    tStore.write(cmServerEntity,
      timeRed,
      ImmutableMap
        .of(MetricEnum.CM_EMBEDDED_DATABASE_FREE_SPACE, 1073741823.0));
    testResult(healthSubject, runner, timeGreen, HealthTestResult.Summary.GREEN);
    testResult(healthSubject, runner, timeRed, HealthTestResult.Summary.RED);
  }

  @Test
  public void testMgmtCommandStorageDirectoryFreeSpace() throws Exception {
    MgmtCommandStorageDirectoryFreeSpaceRunner runner = new MgmtCommandStorageDirectoryFreeSpaceRunner();
    HealthTestSubject healthSubject =
      new HealthTestSubject(MonitoringTypes.MGMT_SUBJECT_TYPE, "cloudera_manager_server", CmReleases.MGMT);
    Instant timeGreen = Instant.now();
    Instant timeRed = timeGreen.plus(Duration.millis(100));

    // Same byte values as the embedded database test: 2^31 + 1 for GREEN and 2^30 − 1 for RED.
    tStore.write(cmServerEntity,
      timeGreen,
      ImmutableMap.of(MetricEnum.CM_COMMAND_STORAGE_DIR_FREE_SPACE, 2147483649.0));
    tStore.write(cmServerEntity,
      timeRed,
      ImmutableMap.of(MetricEnum.CM_COMMAND_STORAGE_DIR_FREE_SPACE, 1073741823.0));
    testResult(healthSubject, runner, timeGreen, HealthTestResult.Summary.GREEN);
    testResult(healthSubject, runner, timeRed, HealthTestResult.Summary.RED);
  }

  @Test
  public void testMgmtClockOffsetWithSmon() throws Exception {
    MgmtClockOffsetWithSmonRunner runner = new MgmtClockOffsetWithSmonRunner();
    HealthTestSubject healthSubject = new HealthTestSubject(MonitoringTypes.MGMT_SUBJECT_TYPE,
      "cloudera_manager_server", CmReleases.MGMT);
    Instant timeGreen = Instant.now();
    Instant timeRed = timeGreen.plus(Duration.millis(100));

    // One below the default warning threshold, so the offset should pass as GREEN.
    tStore.write(
      cmServerEntity,
      timeGreen,
      ImmutableMap.of(
        MetricEnum.CM_CLOCK_OFFSET_WITH_SMON,
        MgmtThresholdConstants.MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_WARNING_DEFAULT - 1.0));
    // One above the default critical threshold, so the offset should fail as RED.
    tStore.write(
      cmServerEntity,
      timeRed,
      ImmutableMap.of(
        MetricEnum.CM_CLOCK_OFFSET_WITH_SMON,
        MgmtThresholdConstants.MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS_CRITICAL_DEFAULT
          + 1.0));
    testResult(healthSubject, runner, timeGreen, HealthTestResult.Summary.GREEN);
    testResult(healthSubject, runner, timeRed, HealthTestResult.Summary.RED);
  }

  @Test
  public void testMgmtCertExpiry() {
    MgmtCertificatesExpiryRunner runner = new MgmtCertificatesExpiryRunner();
    HealthTestSubject healthSubject = new HealthTestSubject(
        MonitoringTypes.MGMT_SUBJECT_TYPE,
        "cloudera_manager_server",
        CmReleases.MGMT);
    Instant timeGreen = Instant.now();
    Instant timeRed = timeGreen.plus(Duration.millis(100));

    // A certificate expiry value of 61 is expected to be GREEN, and 6 is expected to be RED.
    tStore.write(
        cmServerEntity,
        timeGreen,
        ImmutableMap.of(
            MetricEnum.MGMT_CERT_EXPIRY, 61.0));
    tStore.write(
        cmServerEntity,
        timeRed,
        ImmutableMap.of(
            MetricEnum.MGMT_CERT_EXPIRY, 6.0));
    testResult(healthSubject, runner, timeGreen, HealthTestResult.Summary.GREEN);
    testResult(healthSubject, runner, timeRed, HealthTestResult.Summary.RED);
  }

  @Test
  public void testKdcServerAvailability() {
    KdcServerAvailabilityRunner runner = new KdcServerAvailabilityRunner();
    HealthTestSubject healthSubject = new HealthTestSubject(
        MonitoringTypes.MGMT_SUBJECT_TYPE,
        "cloudera_manager_server",
        CmReleases.MGMT);
    Instant timeGreen = Instant.now();
    Instant timeRed = timeGreen.plus(Duration.millis(100));

    // A KDC login time of 499 is expected to be GREEN, and 1001 is expected to be RED.
    tStore.write(
        cmServerEntity,
        timeGreen,
        ImmutableMap.of(
            MetricEnum.KDC_SERVER_LOGIN_TIME, 499.0));
    tStore.write(
        cmServerEntity,
        timeRed,
        ImmutableMap.of(
            MetricEnum.KDC_SERVER_LOGIN_TIME, 1001.0));
    testResult(healthSubject, runner, timeGreen, HealthTestResult.Summary.GREEN);
    testResult(healthSubject, runner, timeRed, HealthTestResult.Summary.RED);
  }

  @Test
  public void testLdapServerAvailabilityRunner() {
    LdapServerAvailabilityRunner runner = new LdapServerAvailabilityRunner();
    HealthTestSubject healthSubject = new HealthTestSubject(
        MonitoringTypes.MGMT_SUBJECT_TYPE,
        "cloudera_manager_server",
        CmReleases.MGMT);
    Instant timeGreen = Instant.now();
    Instant timeRed = timeGreen.plus(Duration.millis(100));

    // Same login time values as the KDC test (499 for GREEN, 1001 for RED), applied to the LDAP
    // metric.
    tStore.write(
        cmServerEntity,
        timeGreen,
        ImmutableMap.of(
            MetricEnum.LDAP_SERVER_LOGIN_TIME, 499.0));
    tStore.write(
        cmServerEntity,
        timeRed,
        ImmutableMap.of(
            MetricEnum.LDAP_SERVER_LOGIN_TIME, 1001.0));
    testResult(healthSubject, runner, timeGreen, HealthTestResult.Summary.GREEN);
    testResult(healthSubject, runner, timeRed, HealthTestResult.Summary.RED);
  }
}
