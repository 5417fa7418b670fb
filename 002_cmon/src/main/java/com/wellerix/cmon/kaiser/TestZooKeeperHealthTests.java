/*
 * Checks the ZooKeeper health-test runners for maximum latency, quorum membership, connection
 * count, outstanding requests and the service canary by feeding each one made-up metrics or
 * encoded status records through the testHealthCheck helpers inherited from KaiserTestBase and
 * asserting the Summary it returns. Most quorum-membership tests call the runner several times for
 * the same subject at later and later instants, and identical inputs give different summaries
 * depending on what came before, so the order of those calls is part of what is tested. The
 * restart tests also write a service-monitor status into ldbSubjectRecordStore before a check, so
 * the check sees a monitor that has just started.
 */
package com.wellerix.cmon.kaiser;

import static com.wellerix.cmon.MetricEnum.OPEN_CONNECTIONS;
import static com.wellerix.cmon.MetricEnum.OUTSTANDING_REQUESTS;
import static com.wellerix.cmon.MetricEnum.ROLE_START_TIME;
import static com.wellerix.cmon.MetricEnum.SCM_ROLE_STATE;
import static com.wellerix.cmon.MetricEnum.ZK_SERVER_MODE;
import static com.wellerix.cmon.MonitoringTypes.SERVER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.DISABLED;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.GREEN;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.NOT_AVAIL;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.RED;
import static com.wellerix.cmon.kaiser.HealthTestResult.Summary.YELLOW;
import static com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode.REPLICATED_FOLLOWER;
import static com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode.REPLICATED_LEADER;
import static com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode.REPLICATED_LEADER_ELECTION;
import static com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode.REPLICATED_OBSERVER;
import static com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode.STANDALONE;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.protocol.firehose.status.ZooKeeperStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperStatus;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanaryHealthRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanaryResult;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerConnectionCountRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMaximumLatencyRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerOutstandingRequestsRunner;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerQuorumMembershipRunner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TestZooKeeperHealthTests extends KaiserTestBase {

  /**
   * Service-level subject. Only the canary test uses it, and it keys that test's encoded status
   * record.
   */
  HealthTestSubject CDH_ZOOKEEPER_SUBJECT = new HealthTestSubject(
    ZOOKEEPER_SUBJECT_TYPE, "my_zookeeper", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
  /**
   * Server-role subject shared by every quorum-membership check and by the moving-average tests.
   * Its name is fixed, so repeated calls within one test run against the same subject and can
   * build on each other's results.
   */
  HealthTestSubject CDH_ZK_SERVER_SUBJECT = new HealthTestSubject(
    SERVER_SUBJECT_TYPE, "my_zookeeper_server-1", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
  /**
   * Service-monitor subject. It is used only to derive the record id under which a freshly started
   * monitor status is written in the restart-tolerance tests.
   */
  HealthTestSubject SMON_SUBJECT = new HealthTestSubject(
    SERVICEMONITOR_SUBJECT_TYPE, "my_mgmt-SMON-94", CmReleases.MGMT);

  /**
   * The three points bracket the runner's thresholds under scmDescriptor: 10 is below the warning
   * level, 35000 is at or above it but below the critical level, and 45000 is at or above the
   * critical level.
   */
  @Test
  public void testZooKeeperServerMaximumLatency() throws Exception {
    
    // Basic tests.
    testZooKeeperMaxRequestLatency(10, GREEN);
    testZooKeeperMaxRequestLatency(35000, YELLOW);
    testZooKeeperMaxRequestLatency(45000, RED);
    
    // TODO: test all the reasons for unknown, including subject missing.
  }
  
  /**
   * Runs one maximum-latency check for a brand-new server subject. The random UUID name keeps the
   * three calls from sharing a subject.
   */
  private void testZooKeeperMaxRequestLatency(double latency, Summary expectedResult)
      throws Exception {
    Instant instant = new Instant();
    HealthTestSubject subject = new HealthTestSubject(
      SERVER_SUBJECT_TYPE, UUID.randomUUID().toString(), CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    
    // Metric values are doubles, so the role state's int value is cast. A ROLE_START_TIME of
    // 1000.0 lies far before the current instant, so the role counts as long running and the
    // recent-restart handling shown in the later tests does not apply.
    testHealthCheck(subject, new ZooKeeperServerMaximumLatencyRunner(), instant,
      NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      MetricEnum.MAX_REQUEST_LATENCY, latency),
      expectedResult, scmDescriptor);
  }

  /**
   * A standalone server gets DISABLED, because quorum membership does not apply. One second later
   * the same subject reports leader election and gets YELLOW rather than RED.
   */
  @Test
  public void testZooKeeperServerQuorumMembershipStandaloneMode() throws Exception {

    Instant instant = new Instant();

    // Standalone mode disables the test.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) STANDALONE.value),
      DISABLED, scmDescriptor);

    // Each call on the same subject moves the instant forward by 1000 ms, so results are recorded
    // at distinct, increasing times.
    instant = instant.plus(1000L);
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER_ELECTION.value),
      YELLOW, scmDescriptor); // Still in election mode, even with SMON settling adjustments.
  }

  @Test
  public void testZooKeeperServerQuorumMembershipLeaderMode() throws Exception {
    // Leader, follower and observer all share one scenario: GREEN first, then YELLOW once the mode
    // turns UNKNOWN.
    testZooKeeperServerQuorumMembershipNonElectionMode(REPLICATED_LEADER);
  }

  @Test
  public void testZooKeeperServerQuorumMembershipFollowerMode() throws Exception {
    testZooKeeperServerQuorumMembershipNonElectionMode(REPLICATED_FOLLOWER);
  }

  @Test
  public void testZooKeeperServerQuorumMembershipObserverMode() throws Exception {
    testZooKeeperServerQuorumMembershipNonElectionMode(REPLICATED_OBSERVER);
  }

  /**
   * Shared scenario for any settled replicated mode. The second call reports UNKNOWN after a GREEN
   * result and gets only YELLOW. The UnknownInitialMode test below shows the same UNKNOWN input
   * getting RED when it is the first result.
   */
  private void testZooKeeperServerQuorumMembershipNonElectionMode(ZooKeeperServerMode serverMode)
      throws Exception {

    Instant instant = new Instant();

    // First run - good
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) serverMode.value),
      GREEN, scmDescriptor);

    // Second run - an unknown mode gives a warning.
    instant = instant.plus(1000L);
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) ZooKeeperServerMode.UNKNOWN.value),
      YELLOW, scmDescriptor); // No mode yet, even with SMON settling adjustments.
  }

  /**
   * Starting from no history, UNKNOWN and then leader election both give RED, a leader gives
   * GREEN, and a later election drops only to YELLOW. Whether the subject has been healthy before
   * changes the severity.
   */
  @Test
  public void testZooKeeperServerQuorumMembershipUnknownInitialMode() throws Exception {

    Instant instant = new Instant();
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) ZooKeeperServerMode.UNKNOWN.value),
      RED, scmDescriptor);

    instant = instant.plus(1000L);
    // Same input as the last call of this test, but RED here, because no healthy mode has been
    // seen yet for this subject.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER_ELECTION.value),
      RED, scmDescriptor);

    instant = instant.plus(1000L);
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER.value),
      GREEN, scmDescriptor);

    // If the node flip-flops between a leader and leader election mode, go back to a warning.
    instant = instant.plus(1000L);
    // Identical metrics to the election call above, now YELLOW, because the GREEN one second
    // earlier changes how the runner treats the election state.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER_ELECTION.value),
      YELLOW, scmDescriptor);
  }

  /**
   * Checks that a service monitor that has only just started gives NOT_AVAIL instead of a bad
   * result, and that normal evaluation resumes one second later.
   */
  @Test
  public void testZooKeeperServerQuorumMembershipSmonRestartToleranceNonElectionMode()
      throws Exception {

    Instant instant = new Instant();

    // First run - good
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER.value),
      GREEN, scmDescriptor);

    // Second run - the SMON has less than the settled cluster uptime, so the result should be
    // not available.
    instant = instant.plus(1000L);

    // Builds a service-monitor status whose role start time equals the check instant, encodes it
    // under the monitor's record id, and stores it at that instant. The runner then sees a monitor
    // with zero uptime.
    SubjectRecordId smonSubjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(SMON_SUBJECT);
    RoleStatus smonStatus = StatusUtil.createUnknownStatus(SERVICEMONITOR_SUBJECT_TYPE);
    smonStatus.getAvroRoleStatus().setRoleStartTimeMillis(instant.getMillis());
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(smonSubjectRecordId.toString(), smonStatus.encode());
    ldbSubjectRecordStore.write(records, instant);

    // No records and NO_METRICS: with the monitor just started, the missing server mode yields
    // NOT_AVAIL rather than the YELLOW or RED that a missing mode gets elsewhere.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS, NO_METRICS, Summary.NOT_AVAIL, scmDescriptor);

    // Third run - the SMON has settled, so we should now get results: in this example we get good.
    instant = instant.plus(1000L);
    // One second later the mode switches from leader to follower and is still GREEN, so a change
    // between non-election modes alone does not raise a warning.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_FOLLOWER.value),
      GREEN, scmDescriptor);
  }

  /**
   * Like the monitor-restart test, but here the role's own ROLE_START_TIME marks the recent
   * restart and nothing is written to the record store.
   */
  @Test
  public void testZooKeeperServerQuorumMembershipRoleRestartToleranceNonElectionMode()
      throws Exception {

    // Same as last test except instead of the SMON, the role itself is having a recent start time.
    Instant instant = new Instant();

    // First run - good
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER.value),
      GREEN, scmDescriptor);

    // The start time should be some time after the previous result if the rule is going to give
    // a readable result.
    double recentStartTime = instant.plus(500).getMillis();
    // Worked timeline with T as the first instant: first check at T, role start at T+500, this
    // check at T+1000. The role has been up 500 ms and there is no mode metric, so the result is
    // NOT_AVAIL.
    instant = instant.plus(1000L);
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, recentStartTime),
      Summary.NOT_AVAIL, scmDescriptor);

    // Now, with a server mode and enough elapsed time, the result should be good.
    instant = instant.plus(1000L);
    // At T+2000 the start time is still T+500, and a follower mode is now present, so the result
    // is GREEN.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, recentStartTime,
                      ZK_SERVER_MODE, (double) REPLICATED_FOLLOWER.value),
      GREEN, scmDescriptor);
  }

  /**
   * Election-mode counterpart of the monitor-restart test. After the monitor restart, a
   * leader-election mode gives NOT_AVAIL here, while the standalone test above gets YELLOW for the
   * same mode with no restart.
   */
  @Test
  public void testZooKeeperServerQuorumMembershipSmonRestartElectionMode()
      throws Exception {

    Instant instant = new Instant();

    // First run - good
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER.value),
      GREEN, scmDescriptor);

    // Second run - the SMON has less than the settled cluster uptime, so the result should be
    // not available.
    instant = instant.plus(1000L);

    // Same setup as the earlier monitor-restart test: a monitor status started at exactly this
    // instant is written under its record id.
    SubjectRecordId smonSubjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(SMON_SUBJECT);
    RoleStatus smonStatus = StatusUtil.createUnknownStatus(SERVICEMONITOR_SUBJECT_TYPE);
    smonStatus.getAvroRoleStatus().setRoleStartTimeMillis(instant.getMillis());
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(smonSubjectRecordId.toString(), smonStatus.encode());
    ldbSubjectRecordStore.write(records, instant);

    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS, NO_METRICS, Summary.NOT_AVAIL, scmDescriptor);

    // Third run - even though the SMON has settled in this example, we're still in election mode
    // so we should still get a not available result.
    instant = instant.plus(1000L);
    // Now reports leader election with a long-running role. The result stays NOT_AVAIL instead of
    // YELLOW, because of the monitor restart one second earlier.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER_ELECTION.value),
      NOT_AVAIL, scmDescriptor);
  }

  /**
   * Election-mode counterpart of the role-restart test. The restart signal comes from
   * ROLE_START_TIME at T+500 instead of a monitor status record.
   */
  @Test
  public void testZooKeeperServerQuorumMembershipRoleRestartElectionMode()
      throws Exception {

    // Same as last test except instead of the SMON, the role itself is having a recent start time.
    Instant instant = new Instant();

    // First run - good
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER.value),
      GREEN, scmDescriptor);

    // The start time should be some time after the previous result if the rule is going to give
    // a readable result.
    double recentStartTime = instant.plus(500).getMillis();
    instant = instant.plus(1000L);
    // At T+1000, with the role up 500 ms and no mode metric, the result is NOT_AVAIL, the same as
    // in the non-election role-restart test.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, recentStartTime),
      NOT_AVAIL, scmDescriptor);

    // Now, in election mode, the result should still be 1) not available, in this example, and
    // 2) not dependent upon the amount of time that has elapsed.
    instant = instant.plus(1000L);
    // At T+2000 the role has been up 1500 ms, the same elapsed time that gave GREEN in follower
    // mode, yet leader election still gives NOT_AVAIL.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, recentStartTime,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER_ELECTION.value),
      NOT_AVAIL, scmDescriptor);
  }

  /**
   * Standalone first gives DISABLED. After that, UNKNOWN and election each give only YELLOW,
   * unlike the RED they give as a first result with no history. An election that lasts five more
   * minutes then gives RED.
   */
  @Test
  public void testZooKeeperServerQuorumMembershipIncompleteDetectionWindow()
      throws Exception {

    Instant instant = new Instant();

    // First run - standalone. Disabled.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) STANDALONE.value),
      DISABLED, scmDescriptor);

    // Second run - even with SMON settling adjustments, warn.
    instant = instant.plus(1000L);
    // The DISABLED standalone result before this call is enough for UNKNOWN to give YELLOW here,
    // whereas it gives RED in the UnknownInitialMode test.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) ZooKeeperServerMode.UNKNOWN.value),
      YELLOW, scmDescriptor); // No mode yet, even with SMON settling adjustments.

    // Third run - even with SMON settling adjustments, warn.
    instant = instant.plus(1000L);
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER_ELECTION.value),
      YELLOW, scmDescriptor); // Still in election mode, even with SMON settling adjustments.

    // If we then go long enough without a leader, the result should be red.
    instant = instant.plus(Duration.standardMinutes(5));
    // Timeline: T, T+1s, T+2s, then T+2s plus five minutes. The long gap with the server still in
    // leader election is what turns the result from YELLOW to RED.
    testHealthCheck(CDH_ZK_SERVER_SUBJECT, new ZooKeeperServerQuorumMembershipRunner(),
      instant, NO_SUBJECT_RECORDS,
      ImmutableMap.of(SCM_ROLE_STATE, (double) RoleState.RUNNING.value,
                      ROLE_START_TIME, 1000.0,
                      ZK_SERVER_MODE, (double) REPLICATED_LEADER_ELECTION.value),
      RED, scmDescriptor);

  }

  @Test
  public void testZooKeeperServerConnectionCount() throws Exception {
    // The shared moving-average check from the base class drives the connection-count runner
    // through the open-connections metric for the server subject.
    testMovingAverageRunner(OPEN_CONNECTIONS, new ZooKeeperServerConnectionCountRunner(),
      CDH_ZK_SERVER_SUBJECT);
  }

  @Test
  public void testZooKeeperServerOutstandingRequests() throws Exception {
    // Same shared check, applied to the outstanding-requests metric and its runner.
    testMovingAverageRunner(OUTSTANDING_REQUESTS, new ZooKeeperServerOutstandingRequestsRunner(),
      CDH_ZK_SERVER_SUBJECT);
  }

  /**
   * Runs the canary runner on the service subject once for each canary outcome. Each outcome is
   * written into one reused status record and checked one second after the previous one.
   */
  @Test
  public void testZooKeeperCanaryHealth() throws Exception {

    Instant instant = new Instant();
    SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(
      CDH_ZOOKEEPER_SUBJECT);

    // Starts from an unknown status for the service type, then marks the service RUNNING and sets
    // the canary result to OK, so the first check can be GREEN.
    ZooKeeperStatus zkStatus = StatusUtil.createUnknownStatus(ZOOKEEPER_SUBJECT_TYPE);
    zkStatus.setScmServiceState(ServiceState.RUNNING);
    zkStatus.getAvroRecord(AvroZooKeeperStatus.class).setCanaryResult(
      ZooKeeperCanaryResult.OK.id);

    Map<String, byte[]> records = Maps.newHashMap();
    // Records map from the subject record id string to encoded status bytes. This testHealthCheck
    // overload takes the records and no metrics, and passes no scmDescriptor.
    records.put(subjectRecordId.toString(), zkStatus.encode());
    testHealthCheck(CDH_ZOOKEEPER_SUBJECT, new ZooKeeperCanaryHealthRunner(),
      instant, records, NO_METRICS, GREEN);

    // All these errors should be Red.
    zkStatus.getAvroRecord(AvroZooKeeperStatus.class).setCanaryResult(
      ZooKeeperCanaryResult.FAIL_SERVICE_CONNECTION.id);
    // After each change to the canary result, the status is encoded again and replaces the entry
    // under the same key, so the runner reads the new outcome rather than the earlier bytes.
    records.put(subjectRecordId.toString(), zkStatus.encode());
    // Each outcome is checked one second after the previous one, so the runs fall at distinct
    // instants.
    instant = instant.plus(Duration.standardSeconds(1));
    testHealthCheck(CDH_ZOOKEEPER_SUBJECT, new ZooKeeperCanaryHealthRunner(),
      instant, records, NO_METRICS, RED);

    // A failure to delete a znode is treated as severely as losing the service connection and
    // gives RED.
    zkStatus.getAvroRecord(AvroZooKeeperStatus.class).setCanaryResult(
      ZooKeeperCanaryResult.FAIL_DELETE_ZNODE.id);
    records.put(subjectRecordId.toString(), zkStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    testHealthCheck(CDH_ZOOKEEPER_SUBJECT, new ZooKeeperCanaryHealthRunner(),
      instant, records, NO_METRICS, RED);

    // A failure to create a permanent znode gives RED.
    zkStatus.getAvroRecord(AvroZooKeeperStatus.class).setCanaryResult(
      ZooKeeperCanaryResult.FAIL_CREATE_PERMANENT_ZNODE.id);
    records.put(subjectRecordId.toString(), zkStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    testHealthCheck(CDH_ZOOKEEPER_SUBJECT, new ZooKeeperCanaryHealthRunner(),
      instant, records, NO_METRICS, RED);

    // A failure to create an ephemeral znode gives RED.
    zkStatus.getAvroRecord(AvroZooKeeperStatus.class).setCanaryResult(
      ZooKeeperCanaryResult.FAIL_CREATE_EPHEMERAL_ZNODE.id);
    records.put(subjectRecordId.toString(), zkStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    testHealthCheck(CDH_ZOOKEEPER_SUBJECT, new ZooKeeperCanaryHealthRunner(),
      instant, records, NO_METRICS, RED);

    // A failure to list znode children is the last of the five failures that give RED.
    zkStatus.getAvroRecord(AvroZooKeeperStatus.class).setCanaryResult(
      ZooKeeperCanaryResult.FAIL_GET_ZNODE_CHILDREN.id);
    records.put(subjectRecordId.toString(), zkStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    testHealthCheck(CDH_ZOOKEEPER_SUBJECT, new ZooKeeperCanaryHealthRunner(),
      instant, records, NO_METRICS, RED);

    // Slow responses and single server connection failures should be Yellow.
    zkStatus.getAvroRecord(AvroZooKeeperStatus.class).setCanaryResult(
      ZooKeeperCanaryResult.FAIL_SLOW.id);
    // A slow canary response lowers the result only to YELLOW.
    records.put(subjectRecordId.toString(), zkStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    testHealthCheck(CDH_ZOOKEEPER_SUBJECT, new ZooKeeperCanaryHealthRunner(),
      instant, records, NO_METRICS, YELLOW);
    
    // A connection failure to a single server gives YELLOW, while FAIL_SERVICE_CONNECTION above
    // gives RED.
    zkStatus.getAvroRecord(AvroZooKeeperStatus.class).setCanaryResult(
      ZooKeeperCanaryResult.FAIL_SERVER_CONNECTION.id);
    records.put(subjectRecordId.toString(), zkStatus.encode());
    instant = instant.plus(Duration.standardSeconds(1));
    testHealthCheck(CDH_ZOOKEEPER_SUBJECT, new ZooKeeperCanaryHealthRunner(),
      instant, records, NO_METRICS, YELLOW);
  }
}
