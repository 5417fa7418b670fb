/*
 * Runs NodeManagerHealthCheckerRunner through testHealthCheck on one NodeManager status record,
 * editing its Avro form between runs and re-encoding it under the same key. The expected results,
 * in order, are: an UNHEALTHY state gives RED, a LOST state gives GREEN, an active ResourceManager
 * still in startup tolerance gives DISABLED, and a role that has only just started gives DISABLED.
 * Each run moves now forward by one second.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.NodeManagerStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroNodeManagerStatus;
import com.wellerix.cmon.kaiser.yarn.NodeManagerHealthCheckerRunner;
import com.wellerix.cmon.kaiser.yarn.NodeManagerState;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class TestYarnHealthTests extends KaiserTestBase {
  /**
   * The context key of this YARN subject becomes the NodeManager's service name, which links the
   * node to the service.
   */
  static final HealthTestSubject CDH5_YARN_SUBJECT =
      new HealthTestSubject(MonitoringTypes.YARN_SUBJECT_TYPE, "my_yarn", CdhReleases.CDH5_0_0);
  static final HealthTestSubject CDH5_NM_SUBJECT =
      new HealthTestSubject(MonitoringTypes.NODEMANAGER_SUBJECT_TYPE, "my_nodemanager-1", CdhReleases.CDH5_0_0);

  @Test
  public void testNodeManagerHealthChecker() throws Exception {
    Instant now = new Instant();
    // Every record for the NodeManager is stored under this id, so each put below replaces the
    // previous status.
    SubjectRecordId nmId =
      ReadOnlyScmDescriptorPlus.getIdForSubject(CDH5_NM_SUBJECT);

    NodeManagerStatus nmStatus =
      StatusUtil.createUnknownStatus(MonitoringTypes.NODEMANAGER_SUBJECT_TYPE);
    nmStatus.setScmRoleState(RoleState.RUNNING);

    // Later edits are made to this Avro record and then encoded from nmStatus, so the test relies
    // on the two sharing state.
    AvroNodeManagerStatus avroNMStatus = nmStatus.getAvroRecord(AvroNodeManagerStatus.class);

    // an unhealthy node manager
    avroNMStatus.setState(NodeManagerState.UNHEALTHY.value);
    avroNMStatus.setHealthReport("Achoo");
    avroNMStatus.getRoleStatus().setServiceName(CDH5_YARN_SUBJECT.getContextKey());

    Map<String, byte[]> records = Maps.newHashMap();
    // encode() takes a snapshot, so the map has to be updated again after every change to the
    // record.
    records.put(nmId.toString(), nmStatus.encode());

    testHealthCheck(CDH5_NM_SUBJECT, new NodeManagerHealthCheckerRunner(),
      now, records, NO_METRICS, HealthTestResult.Summary.RED);

    // a lost node manager
    avroNMStatus.setState(NodeManagerState.LOST.value);

    records.put(nmId.toString(), nmStatus.encode());
    // Each run uses a later time than the one before.
    now = now.plus(Duration.standardSeconds(1));

    testHealthCheck(CDH5_NM_SUBJECT, new NodeManagerHealthCheckerRunner(),
      now, records, NO_METRICS, HealthTestResult.Summary.GREEN);

    // let's check the RM startup tolerance logic
    avroNMStatus.setIsActiveRmInStartupTolerance(true);

    records.put(nmId.toString(), nmStatus.encode());
    now = now.plus(Duration.standardSeconds(1));

    // now that records say that active RM is still in startupTolerance, it's DISABLED.
    testHealthCheck(CDH5_NM_SUBJECT, new NodeManagerHealthCheckerRunner(),
        now, records, NO_METRICS, HealthTestResult.Summary.DISABLED);

    // The tolerance flag is cleared so that the next DISABLED result can come only from the role
    // start time.
    avroNMStatus.setIsActiveRmInStartupTolerance(false);

    RoleStatus unknownStatus = RoleStatus.createUnknownRoleStatus();
    // The role start time is set to now, and the check runs one second later, so the role counts
    // as just started.
    unknownStatus.setRoleStartTimeMillis(now.getMillis());
    avroNMStatus.setRoleStatus(unknownStatus.getAvroRoleStatus());

    records.put(nmId.toString(), nmStatus.encode());
    now = now.plus(Duration.standardSeconds(1));

    // the NM role has just started, so the test is DISABLED
    testHealthCheck(CDH5_NM_SUBJECT, new NodeManagerHealthCheckerRunner(),
        now, records, NO_METRICS, HealthTestResult.Summary.DISABLED);
  }
}
