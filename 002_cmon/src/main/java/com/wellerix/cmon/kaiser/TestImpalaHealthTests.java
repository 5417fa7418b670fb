/*
 * Runs the Impala health test runners through the scenario helpers inherited from KaiserTestBase.
 * The connectivity tests hand a role name, service type, role type, CDH4 release and a fresh
 * runner to the shared slave-connectivity scenarios: normal, unknown, near role start and
 * non-running master. The ready-state and query-monitoring tests build an encoded daemon status
 * record keyed by the subject's record id. Each check then runs against that record at chosen
 * timestamps. The query test also seeds tStore with a baseline metric sample and then expects the
 * summary to rise and fall as failure counters change minute by minute.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.ImpalaDaemonStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaDaemonStatus;
import com.wellerix.cmon.kaiser.impala.CatalogServerConnectivityRunner;
import com.wellerix.cmon.kaiser.impala.ImpalaDaemonReadyState;
import com.wellerix.cmon.kaiser.impala.ImpaladConnectivityRunner;
import com.wellerix.cmon.kaiser.impala.ImpaladReadyStatusCheckRunner;
import com.wellerix.cmon.kaiser.impala.QueryMonitoringStatusRunner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

public class TestImpalaHealthTests extends KaiserTestBase {

  private static final HealthTestSubject CDH4_IMPALA_SUBJECT =
      new HealthTestSubject(MonitoringTypes.IMPALA_SUBJECT_TYPE, "my_impala",
        CdhReleases.CDH4_0_0);
  /**
   * CDH5 impalad subject used by the ready-state and query-monitoring tests, whose records are
   * keyed by the id derived from it.
   */
  private static final HealthTestSubject CDH5_IMPALAD_SUBJECT =
      new HealthTestSubject(MonitoringTypes.IMPALAD_SUBJECT_TYPE, "my_impalad-1",
        CdhReleases.CDH5_0_0);

  @Before
  public void setup() {
  }

  @Test
  public void testImpaladConnectivity() throws Exception {
    // Each connectivity test passes the same role name, service type, role type and release to a
    // different base-class scenario, so only the scenario differs between the four impalad tests.
    testSlaveConnectivity("my_impalad-1", "IMPALA", "IMPALAD",
      CdhReleases.CDH4_0_0, new ImpaladConnectivityRunner());
  }

  @Test
  public void testImpaladConnectivityUnknown() throws Exception {
    testSlaveConnectivityUnknown("my_impalad-1", "IMPALA", "IMPALAD",
      CdhReleases.CDH4_0_0, new ImpaladConnectivityRunner());
  }

  @Test
  public void testImpaladConnectivityNearRoleStart() throws Exception {
    testSlaveConnectivityNearRoleStart("my_impalad-1", "IMPALA", "IMPALAD",
      CdhReleases.CDH4_0_0, new ImpaladConnectivityRunner());
  }

  @Test
  public void testImpaladConnectivityWithNonRunningStateStore() throws Exception {
    // The StateStore case maps to the generic non-running-master scenario, with the impalad as the
    // slave.
    testSlaveConnectivityWithNonRunningMaster("my_impalad-1", "IMPALA", "IMPALAD",
      CdhReleases.CDH4_0_0, new ImpaladConnectivityRunner());
  }

  @Test
  public void testCatalogServerConnectivity() throws Exception {
    // Same four scenarios as the impalad tests, run against the catalog server role with its own
    // connectivity runner.
    testSlaveConnectivity("my_catalogserver-1", "IMPALA", "CATALOGSERVER",
      CdhReleases.CDH4_0_0, new CatalogServerConnectivityRunner());
  }

  @Test
  public void testCatalogServerConnectivityUnknown() throws Exception {
    testSlaveConnectivityUnknown("my_catalogserver-1", "IMPALA", "CATALOGSERVER",
      CdhReleases.CDH4_0_0, new CatalogServerConnectivityRunner());
  }

  @Test
  public void testCatalogServerConnectivityNearRoleStart() throws Exception {
    testSlaveConnectivityNearRoleStart("my_catalogserver-1", "IMPALA", "CATALOGSERVER",
      CdhReleases.CDH4_0_0, new CatalogServerConnectivityRunner());
  }

  @Test
  public void testCatalogServerConnectivityWithNonRunningStateStore() throws Exception {
    testSlaveConnectivityWithNonRunningMaster("my_catalogserver-1", "IMPALA",
      "CATALOGSERVER", CdhReleases.CDH4_0_0, new CatalogServerConnectivityRunner());
  }

  @Test
  public void testImpaladReadyStatusCheck() throws Exception {
    // One evaluation instant is shared by the first two checks; the grace-period steps then move
    // it forward so the check sees time passing since role start.
    Instant timestamp = new Instant();
    // The string form of this id is the key under which testHealthCheck finds the encoded status
    // in the records map.
    SubjectRecordId id = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH5_IMPALAD_SUBJECT);
    // Starting from the unknown status and forcing RUNNING leaves the ready state as the only
    // field the first two checks vary.
    ImpalaDaemonStatus idStatus =
        StatusUtil.createUnknownStatus(MonitoringTypes.IMPALAD_SUBJECT_TYPE);
    idStatus.setScmRoleState(RoleState.RUNNING);
    idStatus.<AvroImpalaDaemonStatus>getAvroRecord(AvroImpalaDaemonStatus.class)
      .setReadyState(ImpalaDaemonReadyState.READY.value);
    Map<String, byte[]> records = Maps.newHashMap();
    // Each change to idStatus is encoded and put again under the same key, replacing the earlier
    // bytes, so the runner sees the latest state.
    records.put(id.toString(), idStatus.encode());
    // READY maps to GREEN.
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new ImpaladReadyStatusCheckRunner(), timestamp,
      records, NO_METRICS, HealthTestResult.Summary.GREEN);

    // UNKNOWN ready state maps to YELLOW rather than RED.
    idStatus.<AvroImpalaDaemonStatus>getAvroRecord(AvroImpalaDaemonStatus.class)
      .setReadyState(ImpalaDaemonReadyState.UNKNOWN.value);
    records.put(id.toString(), idStatus.encode());
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new ImpaladReadyStatusCheckRunner(), timestamp,
      records, NO_METRICS, HealthTestResult.Summary.YELLOW);

    // Now test the grace period.
    idStatus.<AvroImpalaDaemonStatus>getAvroRecord(AvroImpalaDaemonStatus.class)
      .setReadyState(ImpalaDaemonReadyState.OFFLINE.value);
    // Role start time is set to the current instant; the timestamp is then advanced one second, so
    // the OFFLINE daemon is checked one second after start and the result is DISABLED inside the
    // grace period.
    idStatus.<AvroImpalaDaemonStatus>getAvroRecord(AvroImpalaDaemonStatus.class)
      .getRoleStatus().setRoleStartTimeMillis(timestamp.getMillis());
    records.put(id.toString(), idStatus.encode());
    timestamp = timestamp.plus(Duration.standardSeconds(1));
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new ImpaladReadyStatusCheckRunner(), timestamp,
      records, NO_METRICS, HealthTestResult.Summary.DISABLED);

    // After that, the test should fail.
    timestamp = timestamp.plus(Duration.standardSeconds(240));
    // Now 241 seconds after role start (1 + 240), so the grace period has passed and OFFLINE
    // yields RED.
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new ImpaladReadyStatusCheckRunner(), timestamp,
      records, NO_METRICS, HealthTestResult.Summary.RED);
  }

  @Test
  public void testImpaladQueryMonitoringCheck() throws Exception {
    // Every check in this test supplies ROLE_START_TIME 1000.0, matching the start time set on the
    // status record.
    Instant timestamp = new Instant();
    // Id of the CDH5 impalad; its string form keys the single status record reused by every check
    // below.
    SubjectRecordId id = ReadOnlyScmDescriptorPlus.getIdForSubject(CDH5_IMPALAD_SUBJECT);
    ImpalaDaemonStatus idStatus = StatusUtil.createUnknownStatus(
      MonitoringTypes.IMPALAD_SUBJECT_TYPE);
    // RUNNING role state and a fixed start time of 1000 ms are encoded once; only the metric maps
    // change between checks.
    idStatus.setScmRoleState(RoleState.RUNNING);
    idStatus.setRoleStartTimeMillis(1000);
    Map<String, byte[]> records = Maps.newHashMap();
    // Expected sequence: with only the role-state metric and no history the result is NOT_AVAIL.
    // After a baseline at t-6min with both failure counters at 10, t gives GREEN, and t+1 with
    // 11/11 gives GREEN. At t+2 executing reaches 12 with completed still 11, giving YELLOW. At
    // t+3 the counters are 12/19, still YELLOW. At t+4 they are 12/20, giving RED. At t+9,
    // unchanged at 12/20, the result is GREEN again.
    records.put(id.toString(), idStatus.encode());

    // Early exit if we don't have enough data.
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new QueryMonitoringStatusRunner(), timestamp,
        records,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, Double.valueOf(RoleState.RUNNING.value)),
        HealthTestResult.Summary.NOT_AVAIL);

    // Write a baseline value.
    tStore.write(getEntityForSubject(CDH5_IMPALAD_SUBJECT),
        timestamp.minus(Duration.standardMinutes(6)),
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, Double.valueOf(RoleState.RUNNING.value),
            MetricEnum.ROLE_START_TIME, 1000.0,
            MetricEnum.EXECUTING_QUERY_MONITORING_FAILURE, 10.0,
            MetricEnum.COMPLETED_QUERY_MONITORING_FAILURE, 10.0));

    // Hold on, we need to wait to be past the warmup period.
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new QueryMonitoringStatusRunner(),
        timestamp,
        records,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, Double.valueOf(RoleState.RUNNING.value),
            MetricEnum.ROLE_START_TIME, 1000.0,
            MetricEnum.EXECUTING_QUERY_MONITORING_FAILURE, 10.0,
            MetricEnum.COMPLETED_QUERY_MONITORING_FAILURE, 10.0),
        HealthTestResult.Summary.GREEN);

    // One more metric data.
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new QueryMonitoringStatusRunner(),
        timestamp.plus(Duration.standardMinutes(1)),
        records,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, Double.valueOf(RoleState.RUNNING.value),
            MetricEnum.ROLE_START_TIME, 1000.0,
            MetricEnum.EXECUTING_QUERY_MONITORING_FAILURE, 11.0,
            MetricEnum.COMPLETED_QUERY_MONITORING_FAILURE, 11.0),
        HealthTestResult.Summary.GREEN);

    // Is elevated in the first minute.
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new QueryMonitoringStatusRunner(),
        timestamp.plus(Duration.standardMinutes(2)),
        records,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, Double.valueOf(RoleState.RUNNING.value),
            MetricEnum.ROLE_START_TIME, 1000.0,
            MetricEnum.EXECUTING_QUERY_MONITORING_FAILURE, 12.0,
            MetricEnum.COMPLETED_QUERY_MONITORING_FAILURE, 11.0), // Stays the same.
        HealthTestResult.Summary.YELLOW);

    // Still elevated.
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new QueryMonitoringStatusRunner(),
        timestamp.plus(Duration.standardMinutes(3)),
        records,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, Double.valueOf(RoleState.RUNNING.value),
            MetricEnum.ROLE_START_TIME, 1000.0,
            MetricEnum.EXECUTING_QUERY_MONITORING_FAILURE, 12.0,
            MetricEnum.COMPLETED_QUERY_MONITORING_FAILURE, 19.0), // Starts increasing.
        HealthTestResult.Summary.YELLOW);

    // Should start to alert.
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new QueryMonitoringStatusRunner(),
        timestamp.plus(Duration.standardMinutes(4)),
        records,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, Double.valueOf(RoleState.RUNNING.value),
            MetricEnum.ROLE_START_TIME, 1000.0,
            MetricEnum.EXECUTING_QUERY_MONITORING_FAILURE, 12.0,
            MetricEnum.COMPLETED_QUERY_MONITORING_FAILURE, 20.0), // Increases further.
        HealthTestResult.Summary.RED);

    // After some time passes, it should stop alerting.
    testHealthCheck(CDH5_IMPALAD_SUBJECT, new QueryMonitoringStatusRunner(),
        timestamp.plus(Duration.standardMinutes(9)),
        records,
        ImmutableMap.of(MetricEnum.SCM_ROLE_STATE, Double.valueOf(RoleState.RUNNING.value),
            MetricEnum.ROLE_START_TIME, 1000.0,
            MetricEnum.EXECUTING_QUERY_MONITORING_FAILURE, 12.0,
            MetricEnum.COMPLETED_QUERY_MONITORING_FAILURE, 20.0), // Stays the same.
        HealthTestResult.Summary.GREEN);
  }
}
