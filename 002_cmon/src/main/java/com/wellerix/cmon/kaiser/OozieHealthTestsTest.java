/*
 * Tests Oozie server health runners by writing input data and then asking a runner for its result.
 * generateWebMetricStatus writes web-metrics collection status points into tStore, and
 * generateRunnerSubjectRecord encodes an OozieServerStatus into ldbSubjectRecordStore at the test
 * instant. Each test then builds a populated session at that same instant and passes it to the
 * runner. The cases cover the callable queue size moving average, DISABLED results when web metric
 * collection was skipped for an HA-secured server, and the shared lib version and MapReduce
 * service checks.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.OozieServerStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroOozieServerStatus;
import com.wellerix.cmon.kaiser.oozie.CallableQueueSizeRunner;
import com.wellerix.cmon.kaiser.oozie.OozieSharedLibFetchStatus;
import com.wellerix.cmon.kaiser.oozie.SharedLibCheckRunner;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.net.UnknownHostException;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class OozieHealthTestsTest extends KaiserTestBase {
  /**
   * Shared subject for every test here; the record id and time-series entity are derived from it.
   */
  HealthTestSubject CDH5_OOZIE_SERVER_SUBJECT =
      new HealthTestSubject(MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE,
          "OOZIE-1-OOZIE_SERVER1", CdhReleases.CDH5_0_0);

  /**
   * Compared only for equality; the tests add a suffix to build a mismatching version.
   */
  private static String SHARED_LIB_VERSION = "4.0.0-cdh5.2.0-SNAPSHOT";
  private static String SHARED_LIB_YARN = "YARN";
  private static String SHARED_LIB_MR1 = "MAPREDUCE";

  @Test
  public void testCallableQueueSize() throws Exception {
    CallableQueueSizeRunner runner = new CallableQueueSizeRunner();

    // Target derived from the maximum queue size: 80 percent, then minus 10. For a maximum of 1000
    // that gives 800 and then 790. The compound assignment on a long truncates, so 1001 gives 800
    // rather than 800.8.
    long base = CallableQueueSizeRunner.getMaxQueueSize(scmDescriptor, CDH5_OOZIE_SERVER_SUBJECT);
    base *= 0.8;
    base -= 10; // just to be good...

    // The startup delay causes the metric plotting to start after a while, so let's add some
    // dummy web metric collection data.
    Instant testInstant = Instant.now().plus(300000);
    // Each call writes points from 15 minutes before to 4 minutes after its instant. With +5 and
    // +15 minutes, that covers now-10 min to now+9 min and now to now+19 min.
    generateWebMetricStatus(CDH5_OOZIE_SERVER_SUBJECT, testInstant, WebMetricsCollectionStatus.GOOD);
    testInstant = Instant.now().plus(900000);
    generateWebMetricStatus(CDH5_OOZIE_SERVER_SUBJECT, testInstant, WebMetricsCollectionStatus.GOOD);
    testMovingAverageRunner(MetricEnum.CALLABLEQUEUE_QUEUE_SIZE_HISTOGRAM_AVG, runner,
      CDH5_OOZIE_SERVER_SUBJECT, base);
  }

  @Test
  public void testCallableQueueSizeDisabledWhenSkippedForHa() throws UnknownHostException, ItemRejectedException {
    CallableQueueSizeRunner runner = new CallableQueueSizeRunner();
    Instant testInstant = new Instant();
    // The role is RUNNING but collection is marked skipped for an HA-secured server, and the
    // runner must report DISABLED rather than judge the queue size.
    generateWebMetricStatus(CDH5_OOZIE_SERVER_SUBJECT, testInstant,
        WebMetricsCollectionStatus.SKIPPED_HA_SECURED_OOZIE_SERVER);
    generateRunnerSubjectRecord(CDH5_OOZIE_SERVER_SUBJECT, testInstant, RoleState.RUNNING);

    HealthTestResult result = runner.getResult(CDH5_OOZIE_SERVER_SUBJECT,
        createPopulatedSession(testInstant, tStore, ldbSubjectRecordStore, CDH5_OOZIE_SERVER_SUBJECT),
        scmDescriptor);
    Assert.assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testWebMetricCollectionDisabledWhenSkippedForHa() throws UnknownHostException, ItemRejectedException {
    // Same setup as the queue size case, applied to the web metric collection check itself.
    WebMetricCollectionRunner runner =
        new WebMetricCollectionRunner(CommonTestDescriptors.getWebMetricCollectionHealthCheck(
            CDH5_OOZIE_SERVER_SUBJECT.getSubjectType()));
    Instant testInstant = new Instant();
    generateWebMetricStatus(CDH5_OOZIE_SERVER_SUBJECT, testInstant,
        WebMetricsCollectionStatus.SKIPPED_HA_SECURED_OOZIE_SERVER);
    generateRunnerSubjectRecord(CDH5_OOZIE_SERVER_SUBJECT, testInstant, RoleState.RUNNING);

    HealthTestResult result = runner.getResult(CDH5_OOZIE_SERVER_SUBJECT,
        createPopulatedSession(testInstant, tStore, ldbSubjectRecordStore, CDH5_OOZIE_SERVER_SUBJECT),
        scmDescriptor);
    Assert.assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testPauseDurationDisabledWhenSkippedForHa() throws UnknownHostException, ItemRejectedException {
    // Same skipped-for-HA setup; the runner is built with the metric name "pause_time" and is also
    // expected to report DISABLED.
    JavaPauseDurationRunner runner =
        new JavaPauseDurationRunner(CommonTestDescriptors.getJavaPauseDurationHealthCheck(
            CDH5_OOZIE_SERVER_SUBJECT.getSubjectType()), "pause_time");
    Instant testInstant = new Instant();
    generateWebMetricStatus(CDH5_OOZIE_SERVER_SUBJECT, testInstant,
        WebMetricsCollectionStatus.SKIPPED_HA_SECURED_OOZIE_SERVER);
    generateRunnerSubjectRecord(CDH5_OOZIE_SERVER_SUBJECT, testInstant, RoleState.RUNNING);

    HealthTestResult result = runner.getResult(CDH5_OOZIE_SERVER_SUBJECT,
        createPopulatedSession(testInstant, tStore, ldbSubjectRecordStore, CDH5_OOZIE_SERVER_SUBJECT),
        scmDescriptor);
    Assert.assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testSharedLibVersionCheckHealth() {
    // SUCCESS with matching versions gives GREEN. A FAIL fetch, or an installed version with an
    // extra suffix, gives RED. An UNKNOWN fetch gives NOT_AVAIL.
    testSharedLibVersionCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.GREEN, OozieSharedLibFetchStatus.SUCCESS, SHARED_LIB_VERSION, SHARED_LIB_VERSION);
    testSharedLibVersionCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.RED, OozieSharedLibFetchStatus.FAIL, null, null);
    testSharedLibVersionCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.RED, OozieSharedLibFetchStatus.SUCCESS, SHARED_LIB_VERSION,
        SHARED_LIB_VERSION + "-something");
    testSharedLibVersionCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.NOT_AVAIL, OozieSharedLibFetchStatus.UNKNOWN, null, null);
  }

  private void generateWebMetricStatus(HealthTestSubject subject, Instant testInstant,
      WebMetricsCollectionStatus status) {
    // Write web metric collection status once a minute, starting 15 minutes before the test instant
    TimeSeriesMetadataStore.TimeSeriesEntity entity = getEntityForSubject(subject);
    // Status is stored as the double of status.value and duration is always 0.0. With i running
    // from 0 to 19 at 60000 ms steps, the last point falls 19 minutes after base.
    Instant base = testInstant.minus(Duration.standardMinutes(15));
    for (int i = 0; i < 20; i++) {
      tStore.write(entity, base.plus(i * 60 * 1000), ImmutableMap.of(
          MetricEnum.WEB_METRICS_COLLECTION_STATUS, (double) status.value,
          MetricEnum.WEB_METRICS_COLLECTION_DURATION, 0.0));
    }
  }

  /**
   * The MapReduce service is fixed at YARN on both sides, so only the fetch status and the two
   * versions vary.
   */
  private void testSharedLibVersionCheck(HealthTestSubject subject,
      RoleState state, HealthTestResult.Summary expectedSummary, OozieSharedLibFetchStatus status,
      String expectedVersion, String installedVersion) {
    SharedLibCheckRunner runner = new SharedLibCheckRunner();
    Instant testInstant = new Instant();
    generateRunnerSubjectRecord(subject, testInstant, state, status, expectedVersion,
        installedVersion, SHARED_LIB_YARN, SHARED_LIB_YARN);
    HealthTestResult result = runner.getResult(subject,
        createPopulatedSession(testInstant, tStore, ldbSubjectRecordStore, subject), scmDescriptor);
    Assert.assertEquals(expectedSummary, result.getTestSummary());
  }

  @Test
  public void testSharedLibMrServiceCheckHealth() {
    // Matching services give GREEN for both YARN and MAPREDUCE. A FAIL fetch or any mismatch, in
    // either direction or with a suffix, gives RED, and an UNKNOWN fetch gives NOT_AVAIL. With
    // SUCCESS, both null gives GREEN, but exactly one null gives NOT_AVAIL.
    testSharedLibMrServiceCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.GREEN, OozieSharedLibFetchStatus.SUCCESS, SHARED_LIB_YARN, SHARED_LIB_YARN);
    testSharedLibMrServiceCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.GREEN, OozieSharedLibFetchStatus.SUCCESS, SHARED_LIB_MR1, SHARED_LIB_MR1);
    testSharedLibMrServiceCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.RED, OozieSharedLibFetchStatus.FAIL, null, null);
    testSharedLibMrServiceCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.RED, OozieSharedLibFetchStatus.SUCCESS, SHARED_LIB_YARN,
        SHARED_LIB_YARN + "-something");
    testSharedLibMrServiceCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.RED, OozieSharedLibFetchStatus.SUCCESS, SHARED_LIB_YARN, SHARED_LIB_MR1);
    testSharedLibMrServiceCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.RED, OozieSharedLibFetchStatus.SUCCESS, SHARED_LIB_MR1, SHARED_LIB_YARN);
    testSharedLibMrServiceCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.NOT_AVAIL, OozieSharedLibFetchStatus.UNKNOWN, null, null);
    testSharedLibMrServiceCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.GREEN, OozieSharedLibFetchStatus.SUCCESS, null, null);
    testSharedLibMrServiceCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.NOT_AVAIL, OozieSharedLibFetchStatus.SUCCESS, null, SHARED_LIB_YARN);
    testSharedLibMrServiceCheck(CDH5_OOZIE_SERVER_SUBJECT, RoleState.RUNNING,
        HealthTestResult.Summary.NOT_AVAIL, OozieSharedLibFetchStatus.SUCCESS, SHARED_LIB_YARN, null);
  }

  /**
   * The expected and installed versions are set equal, so only the MapReduce service values and
   * the fetch status vary.
   */
  private void testSharedLibMrServiceCheck(HealthTestSubject subject,
      RoleState state, HealthTestResult.Summary expectedSummary, OozieSharedLibFetchStatus status,
      String effectiveMapReduceService, String installedMapReduceService) {
    SharedLibCheckRunner runner = new SharedLibCheckRunner();
    Instant testInstant = new Instant();
    generateRunnerSubjectRecord(subject, testInstant, state, status, SHARED_LIB_VERSION,
        SHARED_LIB_VERSION, effectiveMapReduceService, installedMapReduceService);
    HealthTestResult result = runner.getResult(subject,
        createPopulatedSession(testInstant, tStore, ldbSubjectRecordStore, subject), scmDescriptor);
    Assert.assertEquals(expectedSummary, result.getTestSummary());
  }

  /**
   * Defaults to a successful fetch with matching versions and YARN on both sides, so tests using
   * this overload vary only the role state and web metric status.
   */
  private void generateRunnerSubjectRecord(HealthTestSubject subject, Instant testInstant,
      RoleState state) {
    generateRunnerSubjectRecord(subject, testInstant, state, OozieSharedLibFetchStatus.SUCCESS,
        SHARED_LIB_VERSION, SHARED_LIB_VERSION, SHARED_LIB_YARN, SHARED_LIB_YARN);
  }

  private void generateRunnerSubjectRecord(HealthTestSubject subject, Instant testInstant,
      RoleState state, OozieSharedLibFetchStatus status, String sharedLibExpectedVersion,
      String sharedLibInstalledVersion, String effectiveMapReduceService, String installedMapReduceService) {
    // The key comes from getIdForSubject, which the session built for the same subject uses to
    // find this record.
    SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
    OozieServerStatus roleStatus =
        StatusUtil.createUnknownStatus(subject.getSubjectType());
    roleStatus.setScmRoleState(state);
    AvroOozieServerStatus avroRecord =
        roleStatus.getAvroRecord(AvroOozieServerStatus.class);
    avroRecord.setSharedLibExpectedVersion(sharedLibExpectedVersion);
    avroRecord.setSharedLibInstalledVersion(sharedLibInstalledVersion);
    avroRecord.setEffectiveMapReduceService(effectiveMapReduceService);
    avroRecord.setSharedLibInstalledMapReduceService(installedMapReduceService);
    // The fetch status is stored as its numeric value, as the canary result is in the Hive test.
    avroRecord.setSharedLibFetchStatus(status.value);

    Map<String, byte[]> records = Maps.newHashMap();
    records.put(subjectRecordId.toString(), roleStatus.encode());
    // Written at testInstant; each caller builds its session at that same instant.
    ldbSubjectRecordStore.write(records, testInstant);
  }

}
