/*
 * Tests the static KaiserSubjectRecordFactory. The first test checks that a role record encodes to
 * the same bytes whatever order the session returns health results in. The next checks the
 * master-role-status cache's set and get rules. Others check how updateRecord fills NameNode HA
 * state, the NodeManager startup-tolerance flag and HDFS and ZooKeeper canary results from cached
 * values; a task marked slow turns a missing canary result into FAIL_SLOW. The last checks that
 * updateRecord on ids missing from the descriptor finishes without an exception. The factory's
 * caches are shared static state, so tests call clearCaches to keep one test's entries out of
 * another.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.protocol.firehose.status.HdfsStatus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.NodeManagerStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.protocol.firehose.status.ZooKeeperStatus;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.polling.CdhTask;
import com.wellerix.cmon.firehose.polling.CdhTaskType;
import com.wellerix.cmon.kaiser.hdfs.HdfsCanaryResult;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.kaiser.yarn.NodeManagerState;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperCanaryResult;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.google.common.collect.Lists;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Unit tests for the {@link KaiserSubjectRecordFactory} class.
 */
public class TestKaiserSubjectRecordFactory extends KaiserTestBase {

  /**
   * Validity window handed to getMasterRoleStatusValue; it matches the three-minute duration used
   * when the values are set.
   */
  private static final Duration MASTER_ROLE_STATUS_VALIDITY_WINDOW
    = Duration.standardMinutes(3);

  @Test
  public void testRoleRecordsStablity() throws UnknownHostException, ItemRejectedException {
    // Activity monitor subject whose name matches a role in the fixture descriptor, so
    // createForRole gets both a subject and a real role.
    HealthTestSubject subject = new HealthTestSubject(SubjectType.fromRoleType("MGMT",
          "ACTIVITYMONITOR"), "my_mgmt-AMON-98", CmReleases.MGMT);
    ReadOnlyRoleDescriptor role = scmDescriptor.getRoles().get("my_mgmt-AMON-98");

    // The mocked session answers the same list for every subject and GREEN as every summary, so
    // reordering healthResults changes only the order in which results arrive.
    HealthCheckSession session = Mockito.mock(HealthCheckSession.class);
    // Ten GREEN results whose descriptors are named unique0 to unique9, so each result stays
    // distinguishable after reordering.
    List<HealthTestResult> healthResults = generateHealthResults(10);
    // Return for all due to easier testing
    Mockito.doReturn(healthResults).when(session)
      .getSubjectResults(Matchers.<HealthTestSubject>any());
    // Return green to make it simpler to modify healthResults without affecting results
    Mockito.doReturn(HealthTestResult.Summary.GREEN).when(session)
      .getSubjectSummary(Matchers.<HealthTestSubject>any());

    // Reference encoding; every later encoding must match it byte for byte.
    byte [] role1 = KaiserSubjectRecordFactory.createForRole(subject, role, scmDescriptor,
      session);

    // Reverse healthResults in place and test again
    Collections.reverse(healthResults);
    byte [] role2 = KaiserSubjectRecordFactory.createForRole(subject, role, scmDescriptor,
      session);
    // Equal bytes after reversing show that the encoded record does not depend on the order of the
    // session's results.
    Assert.assertTrue(Arrays.equals(role1, role2));

    // Shuffle healthResults and test again
    Collections.shuffle(healthResults);
    // Shuffling is random, so each run checks another permutation against the same reference
    // bytes.
    role2 = KaiserSubjectRecordFactory.createForRole(subject, role, scmDescriptor, session);
    Assert.assertTrue(Arrays.equals(role1, role2));
  }

  /**
   * Builds numResults stub results that differ only in descriptor name and notification producer
   * id, both "unique" plus the index.
   */
  List<HealthTestResult> generateHealthResults(int numResults) {
    List<HealthTestResult> healthResults = Lists.newArrayList();

    for (int ii = 0; ii < numResults; ++ii) {
      // Needed to set unique values be readable by anonymous inner class
      final int index = ii;

      // Anonymous stub of HealthTestResult; getTestDescriptor builds a new mock descriptor on each
      // call, and the notification producer is that descriptor.
      healthResults.add(new HealthTestResult() {

        @Override
        public HealthTestDescriptor getTestDescriptor() {
          // Each result gets a descriptor with its own unique name.
          HealthTestDescriptor desc = Mockito.mock(HealthTestDescriptor.class);
          // Unique name and producer id use the same string, for example "unique3" for index 3.
          Mockito.doReturn("unique" + index).when(desc).getUniqueName();
          Mockito.doReturn("unique" + index).when(desc).getNotificationProducerId();
          return desc;
        }

        @Override
        public HealthTestResult.Summary getTestSummary() {
          return HealthTestResult.Summary.GREEN;
        }

        @Override
        public String getTestResultExplanation() {
          return "Because I said so";
        }

        public NotificationProducer getNotificationProducer() {
          return getTestDescriptor();
        }

        @Override
        public boolean isSuppressed() {
          return false;
        }

        public boolean isSuppressible() {
          return true;
        }
      });
    }

    return healthResults;
  }

  @Test
  public void testSetMasterRoleStatusValue() {
    // Sequence: ACTIVE written with the flag true reads back ACTIVE; UNKNOWN written with the flag
    // false still reads ACTIVE; UNKNOWN written with the flag true then reads UNKNOWN.
    try {
      KaiserSubjectRecordFactory.setMasterRoleStatusValue("roleName",
        NameNodeHAState.ACTIVE.value, true, Duration.standardMinutes(3),
        NameNodeHAState.UNKNOWN.value);
      Assert.assertEquals(NameNodeHAState.ACTIVE.value,
        KaiserSubjectRecordFactory.getMasterRoleStatusValue("roleName",
          MASTER_ROLE_STATUS_VALIDITY_WINDOW).intValue());
      KaiserSubjectRecordFactory.setMasterRoleStatusValue("roleName",
        NameNodeHAState.UNKNOWN.value, false, Duration.standardMinutes(3),
        NameNodeHAState.UNKNOWN.value);
      Assert.assertEquals(NameNodeHAState.ACTIVE.value,
        KaiserSubjectRecordFactory.getMasterRoleStatusValue("roleName",
          MASTER_ROLE_STATUS_VALIDITY_WINDOW).intValue());
      KaiserSubjectRecordFactory.setMasterRoleStatusValue("roleName",
          NameNodeHAState.UNKNOWN.value, true, Duration.standardMinutes(3),
          NameNodeHAState.UNKNOWN.value);
      Assert.assertEquals(NameNodeHAState.UNKNOWN.value,
          KaiserSubjectRecordFactory.getMasterRoleStatusValue("roleName",
              MASTER_ROLE_STATUS_VALIDITY_WINDOW).intValue());
    } finally {
      // Cleared in finally so the "roleName" entry cannot leak into other tests through the static
      // cache.
      KaiserSubjectRecordFactory.clearCaches();
    }
  }

  @Test
  public void testMasterRoleStatusWithinDetectionWindow() {
    // The fixture's detection window is 3 (minutes, as the HBase master runners read it).
    SubjectRecordId id = SubjectRecordId.createForSubjectType("my_hdfs-NAMENODE-3",
        MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    // Stores ACTIVE for the NameNode at the current time, with the same three-minute duration.
    KaiserSubjectRecordFactory.setMasterRoleStatusValue("my_hdfs-NAMENODE-3",
        NameNodeHAState.ACTIVE.value, true, Duration.standardMinutes(3),
        NameNodeHAState.UNKNOWN.value);
    // Moves the Joda clock 30 seconds ahead, still inside the three-minute window, so updateRecord
    // should still find the cached ACTIVE state.
    DateTimeUtils.setCurrentMillisOffset(Duration.standardSeconds(30).getMillis());
    try {
      NameNodeStatus status = StatusUtil.createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
      KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, status);
      // updateRecord copies the cached HA state into the unknown status it was given.
      Assert.assertEquals(NameNodeHAState.ACTIVE, status.getHAState());
    } finally {
      // Restores the system clock; otherwise the 30-second offset would stay in force for any
      // later code that reads Joda time.
      DateTimeUtils.setCurrentMillisSystem();
      KaiserSubjectRecordFactory.clearCaches();
    }
  }

  @Test
  public void testNodeManagerNotYetSeenByResourceManager() {
    // A NodeManager that the ResourceManager has not listed yet has no startup-tolerance flag.
    SubjectRecordId id = SubjectRecordId.createForSubjectType("my_nodemanager-1",
        MonitoringTypes.NODEMANAGER_SUBJECT_TYPE);
    // Cache entry with UNKNOWN state and both other fields null stands for a NodeManager the
    // ResourceManager has not listed.
    KaiserSubjectRecordFactory.setNodeManagerNodeInfo("my_nodemanager-1",
        new KaiserSubjectRecordFactory.NodeManagerCacheEntry(NodeManagerState.UNKNOWN, null, null));
    try {
      NodeManagerStatus status =
          StatusUtil.createUnknownStatus(MonitoringTypes.NODEMANAGER_SUBJECT_TYPE);
      KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, status);
      // With no such information the status flag is left null instead of being set true or false.
      Assert.assertNull(status.getIsActiveRmInStartupTolerance());
    } finally {
      KaiserSubjectRecordFactory.clearCaches();
    }
  }

  @Test
  public void testSlowHdfsCanary() {
    SubjectRecordId id = SubjectRecordId.createForSubjectType("my_hdfs",
            MonitoringTypes.HDFS_SUBJECT_TYPE);
    // The slow-task mark is keyed by this name, built from the HDFS canary task type and the
    // service name.
    String taskName = CdhTask.getUniqueName(CdhTaskType.HDFS_CANARY, "my_hdfs", null);

    HdfsStatus status = HdfsStatus.createUnknownHdfsStatus();
    // Case one: a cached canary result alone is copied into the status unchanged.
    KaiserSubjectRecordFactory.setHdfsCanaryResult("my_hdfs", HdfsCanaryResult.FAIL_CREATE);
    KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, status);
    Assert.assertEquals(HdfsCanaryResult.FAIL_CREATE, status.getHdfsCanaryResult());

    // A fresh status and cleared caches for each case keep the previous case's values out of the
    // next assertion.
    status = HdfsStatus.createUnknownHdfsStatus();
    KaiserSubjectRecordFactory.clearCaches();
    KaiserSubjectRecordFactory.setHdfsCanaryResult("my_hdfs", HdfsCanaryResult.FAIL_CREATE);
    // Case two: with both a cached result and a slow mark, the cached FAIL_CREATE is still
    // reported.
    KaiserSubjectRecordFactory.setTaskIsSlow(taskName);
    KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, status);
    Assert.assertEquals(HdfsCanaryResult.FAIL_CREATE, status.getHdfsCanaryResult());

    status = HdfsStatus.createUnknownHdfsStatus();
    KaiserSubjectRecordFactory.clearCaches();
    KaiserSubjectRecordFactory.setTaskIsSlow(taskName);
    KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, status);
    // Case three: with only the slow mark and no cached result, the status reports FAIL_SLOW.
    Assert.assertEquals(HdfsCanaryResult.FAIL_SLOW, status.getHdfsCanaryResult());
  }

  @Test
  public void testSlowZooKeeperCanary() {
    SubjectRecordId id = SubjectRecordId.createForSubjectType("my_zookeeper",
        MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE);
    // Task name for the ZooKeeper server canary; the three cases follow the HDFS test's pattern.
    String taskName = CdhTask.getUniqueName(CdhTaskType.ZOOKEEPER_SERVER_CANARY,
        "my_zookeeper", null);

    ZooKeeperStatus status = ZooKeeperStatus.createUnknownZooKeeperStatus();
    KaiserSubjectRecordFactory.setZooKeeperCanaryResult("my_zookeeper",
        ZooKeeperCanaryResult.FAIL_DELETE_ZNODE);
    KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, status);
    // Cached result alone is copied as is.
    Assert.assertEquals(ZooKeeperCanaryResult.FAIL_DELETE_ZNODE, status.getZooKeeperCanaryResult());

    status = ZooKeeperStatus.createUnknownZooKeeperStatus();
    KaiserSubjectRecordFactory.clearCaches();
    KaiserSubjectRecordFactory.setZooKeeperCanaryResult("my_zookeeper",
        ZooKeeperCanaryResult.FAIL_DELETE_ZNODE);
        KaiserSubjectRecordFactory.setTaskIsSlow(taskName);
    KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, status);
    // A cached result is still reported even though the task is marked slow.
    Assert.assertEquals(ZooKeeperCanaryResult.FAIL_DELETE_ZNODE, status.getZooKeeperCanaryResult());

    status = ZooKeeperStatus.createUnknownZooKeeperStatus();
    KaiserSubjectRecordFactory.clearCaches();
    KaiserSubjectRecordFactory.setTaskIsSlow(taskName);
    KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, status);
    // Slow mark without a cached result yields FAIL_SLOW.
    Assert.assertEquals(ZooKeeperCanaryResult.FAIL_SLOW, status.getZooKeeperCanaryResult());
  }

  @Test
  public void testUpdateRecordNonExistantEntity() {
    // Host, role and service ids whose names the fixture descriptor lacks; the test passes when
    // none of the three updateRecord calls throws.
    SubjectRecordId id = SubjectRecordId.createForSubjectType("non-existant-host",
        MonitoringTypes.HOST_SUBJECT_TYPE);
    HostStatus hostStatus = HostStatus.createUnknownHostStatus();
    KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, hostStatus);
    id = SubjectRecordId.createForSubjectType("non-existant-role",
        MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    NameNodeStatus roleStatus = NameNodeStatus.createUnknownNameNodeStatus();
    KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, roleStatus);
    id = SubjectRecordId.createForSubjectType("non-existant-role",
        MonitoringTypes.HDFS_SUBJECT_TYPE);
    HdfsStatus serviceStatus = HdfsStatus.createUnknownHdfsStatus();
    KaiserSubjectRecordFactory.updateRecord(scmDescriptor, id, serviceStatus);
  }
}
