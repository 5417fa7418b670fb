/*
 * Exercises HBase health-test runners against a region server subject and a master subject, mostly
 * through KaiserTestBase helpers. testHealthCheck takes a subject, a runner, an instant, encoded
 * subject records keyed by record id and metric values, and asserts the resulting summary.
 * Repeated checks on one subject move the instant forward between calls. The moving-average and
 * slave-connectivity cases are delegated entirely to base-class helpers. The weighted-average test
 * instead writes samples into tStore, builds a HealthCheckSession itself and reads the runner's
 * result directly.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroMasterStatus;
import com.wellerix.cmon.kaiser.hbase.MasterCanaryHealthRunner;
import com.wellerix.cmon.kaiser.hbase.MasterRITOverThresholdRunner;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.hbase.RegionServerCompactionQueueRunner;
import com.wellerix.cmon.kaiser.hbase.RegionServerConnectivityRunner;
import com.wellerix.cmon.kaiser.hbase.RegionServerFlushQueueRunner;
import com.wellerix.cmon.kaiser.hbase.RegionServerMemstoreSizeRunner;
import com.wellerix.cmon.kaiser.hbase.RegionServerStoreFileIndexRunner;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestHbaseHealthTests extends KaiserTestBase {

  /**
   * Tolerance used when comparing computed weighted averages against their expected values.
   */
  static final double EPSILON = 1e-10;

  /**
   * These are instance fields rather than constants, so JUnit gives each test its own subjects;
   * both use the lowest supported release.
   */
  HealthTestSubject CDH5_RS1_SUBJECT = new HealthTestSubject(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE,
      "my_hbase-REGIONSERVER-7", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

  HealthTestSubject CDH5_MASTER_SUBJECT = new HealthTestSubject(MonitoringTypes.MASTER_SUBJECT_TYPE,
      "my_hbase-MASTER-2", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

  @Test
  public void testRegionServerStoreFileIndexSize() throws Exception {
    Instant testInstant = new Instant();
    HealthTestSubject fakeRS =
        new HealthTestSubject(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE, "my_hbase-REGIONSERVER-7",
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    // With a store file index value of 1 against a JVM maximum of 100 MB, the index is expected to
    // be within limits, giving GREEN.
    testHealthCheck(fakeRS, new RegionServerStoreFileIndexRunner(), testInstant, NO_SUBJECT_RECORDS,
        ImmutableMap
            .<MetricEnum, Double>of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                MetricEnum.ROLE_START_TIME, 1000d,
                MetricEnum.STOREFILE_INDEX_SIZE, 1d,
                MetricEnum.JVM_MAX_MEMORY_MB, 100d),
        HealthTestResult.Summary.GREEN);

    // One second later, with the same start time and heap and only the index size raised to
    // 1.572864E07, the result must become YELLOW.
    testInstant = testInstant.plus(1000L);
    testHealthCheck(fakeRS, new RegionServerStoreFileIndexRunner(), testInstant, NO_SUBJECT_RECORDS,
        ImmutableMap
            .<MetricEnum, Double>of(MetricEnum.SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                MetricEnum.ROLE_START_TIME, 1000d,
                MetricEnum.STOREFILE_INDEX_SIZE, 1.572864E07,
                MetricEnum.JVM_MAX_MEMORY_MB, 100d),
        HealthTestResult.Summary.YELLOW);
  }

  @Test
  public void testRegionServerCompactionQueue() throws Exception {
    // The whole scenario lives in testMovingAverageRunner, which receives only the metric the
    // runner reads, the runner and the region server subject.
    testMovingAverageRunner(MetricEnum.COMPACTION_QUEUE_SIZE, new
        RegionServerCompactionQueueRunner(), CDH5_RS1_SUBJECT);
  }

  @Test
  public void testRegionServerFlushQueue() throws Exception {
    testMovingAverageRunner(MetricEnum.FLUSH_QUEUE_SIZE, new RegionServerFlushQueueRunner(),
        CDH5_RS1_SUBJECT);
  }

  /**
   * Queue length health tests for HBase are computed by calculating a weighted average metric value
   * for the previous 5 minutes' worth of metric samples. That weighted average is meant to smooth
   * out sudden, possibly transient values.
   */
  @Test
  public void testQueueRunnerWeightedAverageCalculation() throws Exception {
    // The record id derived from this subject keys the stored status, and createPopulatedSession
    // receives the same subject, so the two match.
    SubjectRecordId rsId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH5_RS1_SUBJECT);

    // Prepare a status record.
    RoleStatus status = (RoleStatus) StatusUtil
        .createUnknownStatus(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE);
    // The state is set before encode; only the bytes in rsStatus reach the store, so later edits
    // to status would not.
    status.setScmRoleState(RoleState.RUNNING);

    final Map<String, byte[]> rsStatus = Maps.newHashMap();
    rsStatus.put(rsId.toString(), status.encode());

    /* The moving average health tests screen for sudden fluctuations in a metric.
     * Short-lived peaks are smoothed, and values over a time period are combined into
     * a single average.
     */

    Instant baseTime = new Instant();

    // Metric samples are written against this entity, the time-series identity of the same region
    // server subject.
    TimeSeriesMetadataStore.TimeSeriesEntity entity = getEntityForSubject(CDH5_RS1_SUBJECT);

    // Store 1-minute samples over the course of five minutes.
    for (int minute = 0; minute < 5; ++minute) {
      // Samples land at 0, 60000, 120000, 180000 and 240000 ms after baseTime, all equal to 10.
      // Whatever weights the runner applies, the average must then be 10, which is asserted below
      // within EPSILON.
      tStore.write(entity, baseTime.plus(1000 * 60 * minute),
          ImmutableMap.<MetricEnum, Double>of(MetricEnum.COMPACTION_QUEUE_SIZE, 10d));
    }

    // Setup Kaiser run environment.
    final MovingAverageRunner queueLengthRunner = new RegionServerCompactionQueueRunner();
    // 5 minutes' time has passed
    Instant now = baseTime.plus(1000 * 60 * 5);
    // The status is written at now, one minute after the last sample, and the session is built at
    // that same instant.
    ldbSubjectRecordStore.write(rsStatus, now);

    // The result is cast to MovingAverageResult because getWeightedAverage exists only on that
    // type.
    HealthCheckSession session =
        createPopulatedSession(now, tStore, ldbSubjectRecordStore, CDH5_RS1_SUBJECT);

    MovingAverageRunner.MovingAverageResult result =
        (MovingAverageRunner.MovingAverageResult) queueLengthRunner.getResult(CDH5_RS1_SUBJECT,
            session, scmDescriptor);
    Assert.assertEquals(10d, result.getWeightedAverage(), EPSILON);

    // Now we want to check that a sudden bump will only gradually trickle into
    // the health check result.
    // Roll the data table forward by 10 minutes.
    baseTime = baseTime.plus(1000 * 60 * 10);

    // Write new values into our history: four quiet samples followed by one very high one.

    for (int minute = 0; minute < 5; ++minute) {
      // This batch covers minutes 10 to 14 after the original base time. Only the newest sample,
      // at minute 14, is 1000; the four before it are 0.
      tStore.write(entity, baseTime.plus(1000 * 60 * minute),
          ImmutableMap
              .<MetricEnum, Double>of(MetricEnum.COMPACTION_QUEUE_SIZE, (minute < 4) ? 0d : 1000d));
    }

    // 5 minutes' time has passed - we'll write a new status record so that we can trigger another
    // assessment.
    now = baseTime.plus(1000 * 60 * 5);
    ldbSubjectRecordStore.write(rsStatus, now);

    session = createPopulatedSession(now, tStore, ldbSubjectRecordStore, CDH5_RS1_SUBJECT);

    // The expected average, 181.26924692201817, is far below the 1000 spike and well above the 0
    // samples, so one high reading moves the result only part of the way.
    result =
        (MovingAverageRunner.MovingAverageResult) queueLengthRunner.getResult(CDH5_RS1_SUBJECT,
            session, scmDescriptor);

    // After this enormous increase, our exponentially weighted average has risen considerably.
    Assert.assertEquals(181.26924692201817, result.getWeightedAverage(), EPSILON);
  }

  @Test
  public void testRegionServerConnectivity() throws Exception {
    // The connectivity helpers take the role name, service type, role type, release and runner.
    // These connectivity tests differ only in which helper they call.
    testSlaveConnectivity("my_hbase-REGIONSERVER-7", "HBASE",
        "REGIONSERVER", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE,
        new RegionServerConnectivityRunner());
  }

  @Test
  public void testRegionServerConnectivityUnknown() throws Exception {
    testSlaveConnectivityUnknown("my_hbase-REGIONSERVER-7", "HBASE",
        "REGIONSERVER", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE,
        new RegionServerConnectivityRunner());
  }

  @Test
  public void testRegionServerConnectivityWithNonRunningMaster() throws Exception {
    // The same region server arguments are used, here with the master not running.
    testSlaveConnectivityWithNonRunningMaster("my_hbase-REGIONSERVER-7",
        "HBASE", "REGIONSERVER",
        CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, new RegionServerConnectivityRunner());
  }

  @Test
  public void testMasterCanaryHealth() throws Exception {

    // The master status starts as the unknown status for the master type and is set to RUNNING.
    // Each step below changes only the master role status and re-encodes it into the same map
    // entry.
    SubjectRecordId masterId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH5_MASTER_SUBJECT);

    MasterStatus masterStatus =
        (MasterStatus) StatusUtil.createUnknownStatus(MonitoringTypes.MASTER_SUBJECT_TYPE);
    masterStatus.setScmRoleState(RoleState.RUNNING);
    masterStatus.getAvroRecord(AvroMasterStatus.class).setMasterRoleStatus(
        MasterRoleStatus.ACTIVE.value);
    final Map<String, byte[]> masterStatusBytes = Maps.newHashMap();
    masterStatusBytes.put(masterId.toString(), masterStatus.encode());

    // An active master with a good canary result is healthy.
    Instant baseTime = new Instant();
    // Expected results in order: ACTIVE with canary 1 is GREEN, BACKUP is DISABLED, UNKNOWN is
    // NOT_AVAIL, ACTIVE with no metrics is NOT_AVAIL, and ACTIVE with canary 0 is RED.
    testHealthCheck(CDH5_MASTER_SUBJECT, new MasterCanaryHealthRunner(), baseTime,
        masterStatusBytes, ImmutableMap.<MetricEnum, Double>of(MetricEnum.CANARY_HEALTH, 1d),
        HealthTestResult.Summary.GREEN);

    masterStatus.getAvroRecord(AvroMasterStatus.class).setMasterRoleStatus(
        MasterRoleStatus.BACKUP.value);
    // Re-encoding is needed because the map holds bytes; changing the Avro record alone would
    // leave the old bytes in the map.
    masterStatusBytes.put(masterId.toString(), masterStatus.encode());

    // Each step runs one minute after the previous one, so checks on the same master happen at
    // distinct instants.
    baseTime = baseTime.plus(Duration.standardMinutes(1));
    testHealthCheck(CDH5_MASTER_SUBJECT, new MasterCanaryHealthRunner(), baseTime,
        masterStatusBytes, NO_METRICS, HealthTestResult.Summary.DISABLED);

    masterStatus.getAvroRecord(AvroMasterStatus.class).setMasterRoleStatus(
        MasterRoleStatus.UNKNOWN.value);
    masterStatusBytes.put(masterId.toString(), masterStatus.encode());

    baseTime = baseTime.plus(Duration.standardMinutes(1));
    testHealthCheck(CDH5_MASTER_SUBJECT, new MasterCanaryHealthRunner(), baseTime,
        masterStatusBytes, NO_METRICS, HealthTestResult.Summary.NOT_AVAIL);

    masterStatus.getAvroRecord(AvroMasterStatus.class).setMasterRoleStatus(
        MasterRoleStatus.ACTIVE.value);
    masterStatusBytes.put(masterId.toString(), masterStatus.encode());

    baseTime = baseTime.plus(Duration.standardMinutes(1));

    // An active master without canary datapoints has no result available.
    testHealthCheck(CDH5_MASTER_SUBJECT, new MasterCanaryHealthRunner(), baseTime,
        masterStatusBytes, NO_METRICS, HealthTestResult.Summary.NOT_AVAIL);

    // The active master's canary health reads 0 - fail!

    baseTime = baseTime.plus(Duration.standardMinutes(1));

    // No re-encode comes before this step, so the map still holds the ACTIVE status from the
    // previous step; only the canary value of 0 differs.
    testHealthCheck(CDH5_MASTER_SUBJECT, new MasterCanaryHealthRunner(), baseTime,
        masterStatusBytes, ImmutableMap.<MetricEnum, Double>of(MetricEnum.CANARY_HEALTH, 0d),
        HealthTestResult.Summary.RED);

  }

  @Test
  public void testRegionsInTransitionOverThreshold() throws Exception {

    // The setup is the same as in the canary test: a RUNNING master encoded with ACTIVE role
    // status.
    SubjectRecordId masterId = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH5_MASTER_SUBJECT);

    MasterStatus masterStatus =
        (MasterStatus) StatusUtil.createUnknownStatus(MonitoringTypes.MASTER_SUBJECT_TYPE);
    masterStatus.setScmRoleState(RoleState.RUNNING);
    masterStatus.getAvroRecord(AvroMasterStatus.class).setMasterRoleStatus(
        MasterRoleStatus.ACTIVE.value);
    final Map<String, byte[]> masterStatusBytes = Maps.newHashMap();
    masterStatusBytes.put(masterId.toString(), masterStatus.encode());

    Instant baseTime = new Instant();

    // A count of 0 regions in transition over the threshold gives GREEN.
    testHealthCheck(
        CDH5_MASTER_SUBJECT,
        new MasterRITOverThresholdRunner(),
        baseTime,
        masterStatusBytes,
        ImmutableMap.<MetricEnum, Double>of(MetricEnum.SCM_ROLE_STATE,
            (double) RoleState.RUNNING.value, MetricEnum.REGIONS_IN_TRANSITION_OVER_THRESHOLD, 0d),
        HealthTestResult.Summary.GREEN);

    baseTime = baseTime.plus(1000);

    // One second later, with the same ACTIVE and RUNNING master, a count of 2 gives RED.
    testHealthCheck(
        CDH5_MASTER_SUBJECT,
        new MasterRITOverThresholdRunner(),
        baseTime,
        masterStatusBytes,
        ImmutableMap.<MetricEnum, Double>of(MetricEnum.SCM_ROLE_STATE,
            (double) RoleState.RUNNING.value, MetricEnum.REGIONS_IN_TRANSITION_OVER_THRESHOLD, 2d),
        HealthTestResult.Summary.RED);
  }

  @Test
  public void testRegionServerMemstoreSize() throws Exception {

    HealthTestSubject fakeRS =
        new HealthTestSubject(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE, "my_hbase-REGIONSERVER-7",
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

    // memstore upper limit for a 1024 MB heap
    double memstoreUpperLimitBytes = 4.29496729E08;

    // Warning is 95 percent of the limit: 429,496,729 × 0.95 = 408,021,892.55. The GREEN sample is
    // therefore 408,021,891.55 and the YELLOW sample is 408,022,916.55.
    double warningThreshold = memstoreUpperLimitBytes * 95.0d / 100.0d;

    // Critical is the full limit of 429,496,729, so each RED sample below uses 429,496,730.
    double criticalThreshold = memstoreUpperLimitBytes;

    Instant testInstant = new Instant();
    testHealthCheck(fakeRS, new RegionServerMemstoreSizeRunner(), testInstant, NO_SUBJECT_RECORDS,
        ImmutableMap.<MetricEnum, Double>of(MetricEnum.SCM_ROLE_STATE,
            (double) RoleState.RUNNING.value, MetricEnum.ROLE_START_TIME, 1000d,
            MetricEnum.MEMSTORE_SIZE, warningThreshold - 1.0,
            MetricEnum.JVM_MAX_MEMORY_MB, 1024d), HealthTestResult.Summary.GREEN);

    testInstant = testInstant.plus(1000);
    testHealthCheck(fakeRS, new RegionServerMemstoreSizeRunner(), testInstant, NO_SUBJECT_RECORDS,
        ImmutableMap.<MetricEnum, Double>of(MetricEnum.SCM_ROLE_STATE,
            (double) RoleState.RUNNING.value, MetricEnum.ROLE_START_TIME, 1000d,
            // Memstore Size is above warning but below critical threshold
            MetricEnum.MEMSTORE_SIZE, warningThreshold + 1024d,
            MetricEnum.JVM_MAX_MEMORY_MB, 1024d), HealthTestResult.Summary.YELLOW);

    testInstant = testInstant.plus(1000);
    testHealthCheck(fakeRS, new RegionServerMemstoreSizeRunner(), testInstant, NO_SUBJECT_RECORDS,
        ImmutableMap.<MetricEnum, Double>of(MetricEnum.SCM_ROLE_STATE,
            (double) RoleState.RUNNING.value, MetricEnum.ROLE_START_TIME, 1000d,
            // Memstore Size is above critical threshold
            MetricEnum.MEMSTORE_SIZE, criticalThreshold + 1d,
            MetricEnum.JVM_MAX_MEMORY_MB, 1024d), HealthTestResult.Summary.RED);

    // The memstore size is unchanged but the JVM maximum is 0, and the result must still be RED.
    testInstant = testInstant.plus(1000);
    testHealthCheck(fakeRS, new RegionServerMemstoreSizeRunner(), testInstant, NO_SUBJECT_RECORDS,
        ImmutableMap.<MetricEnum, Double>of(MetricEnum.SCM_ROLE_STATE,
            (double) RoleState.RUNNING.value, MetricEnum.ROLE_START_TIME, 1000d,
            // Memstore Size is above critical threshold
            MetricEnum.MEMSTORE_SIZE, criticalThreshold + 1d, MetricEnum.JVM_MAX_MEMORY_MB, 0d),
        HealthTestResult.Summary.RED);

    // With both values at 0 the result is also expected to be RED, even though a memstore size of
    // 0 lies below both thresholds computed above.
    testInstant = testInstant.plus(1000);
    testHealthCheck(fakeRS, new RegionServerMemstoreSizeRunner(), testInstant, NO_SUBJECT_RECORDS,
        ImmutableMap.<MetricEnum, Double>of(MetricEnum.SCM_ROLE_STATE,
            (double) RoleState.RUNNING.value, MetricEnum.ROLE_START_TIME, 1000d,
            // We have no memstore size or jvm heap size.
            MetricEnum.MEMSTORE_SIZE, 0d, MetricEnum.JVM_MAX_MEMORY_MB, 0d),
        HealthTestResult.Summary.RED);
  }

  @Test
  public void testRegionServerConnectivityNearRoleStart() throws Exception {
    // Runs the near-role-start connectivity scenario through the base helper, with the same region
    // server arguments as the other connectivity tests.
    testSlaveConnectivityNearRoleStart("my_hbase-REGIONSERVER-7", "HBASE",
        "REGIONSERVER", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE,
        new RegionServerConnectivityRunner());
  }
}
