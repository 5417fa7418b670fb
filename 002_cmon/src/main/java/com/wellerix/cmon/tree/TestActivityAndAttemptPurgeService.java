/*
 * Tests the purge service against the database set up by the base fixture. One test seeds three
 * generations of activities at different ages, runs the service once and counts what remains by
 * name prefix. Another makes a delete command fail and checks that its work table no longer
 * exists. An ignored MySQL-only test checks that partition expiration removes a referencing
 * attempt-LMV partition before the attempt partition it points to.
 */
package com.wellerix.cmon.tree;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.DbActivityAttribute;
import com.wellerix.cmon.tree.db.DbActivityLastMetricValue;
import com.wellerix.cmon.tree.db.DbAttempt;
import com.wellerix.cmon.tree.db.DbAttemptLastMetricValue;
import com.wellerix.cmon.tree.db.TreeEntityManager;
import com.wellerix.enterprise.dbpartition.PartitionEntityManager;
import com.wellerix.enterprise.dbpartition.PartitionExpirationService;
import com.wellerix.enterprise.dbpartition.TestPartitionExpiration;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class TestActivityAndAttemptPurgeService extends BaseActivityTreeTest {
  /**
   * Index columns matching the ones tblDefinition gives for the same entities in the base fixture.
   */
  private static final ImmutableList<String> ATTEMPT_INDEX_COLS = ImmutableList.of("ACTIVITY_ID", "NAME");
  private static final ImmutableList<String> ATT_LMV_INDEX_COLS = ImmutableList.of("ATTEMPT_ID");

  /**
   * Persists num activities named prefix plus index, all under service mr1 with type MR, beginning
   * at activityTime, in one transaction. Indexes in childrenOfFirst get activity 0 as parent,
   * indexes in unfinished get no end, and the rest end one hour after the begin. Each carries a
   * COMBINER attribute whose value is the prefix.
   */
  public static void createActivities(EntityManagerFactory emf, int num,
      Set<Integer> childrenOfFirst, Set<Integer> unfinished, Instant activityTime, String activityPrefix) {
    DbActivity firstActivity = null;
    final TreeEntityManager tem = new TreeEntityManager(emf);
    try {
      tem.begin();
      for (int i = 0; i < num; ++i) {
        DbActivity activity = new DbActivity();
        activity.setServiceName("mr1");
        activity.setName(activityPrefix + i);
        activity.setBegin(activityTime);
        if (i == 0) {
          // Set before the children check, so an index 0 in childrenOfFirst would make the first
          // activity its own parent.
          firstActivity = activity;
        }
        if (childrenOfFirst.contains(i)) {
          activity.setParent(firstActivity);
        }
        if (!unfinished.contains(i)) {
          activity.setEnd(activityTime.plus(Duration.standardHours(1)));
        } else {
          activity.setEnd(null);
        }
        activity.setActivityType(MetricSchema.ActivityType.MR.ordinal());

        DbActivityAttribute attr = new DbActivityAttribute();
        attr.setActivity(activity);
        attr.setMetric(MetricEnum.COMBINER);
        attr.setStringAttribute(activityPrefix);
        // The attribute is keyed by its database metric id in the activity's attribute map.
        activity.getActivityAttributes().put(attr.getMetricIdForDb(), attr);
        tem.persistActivity(activity);
      }
      tem.commit();
    } finally {
      tem.close();
    }
  }

  @Test
  public void TestPurging() {
    TreeEntityManager tem = new TreeEntityManager(emf);

    // 721 and 1441 hours are one hour past the 720 and 1440 hour durations given to the service
    // below.
    final Instant oldActivites = new Instant().minus(Duration.standardHours(721));
    final Instant reallyOldActivites = new Instant().minus(Duration.standardHours(1441));
    final Instant newActivites = new Instant();
    final int batchSize = 50;
    // 50 * 3 + 5 = 155 activities per generation, five more than the 150 passed as the service's
    // last argument.
    final int activitiesNum = batchSize * 3 + 5;
    // Activities 1 to 4 of each generation have no end; the really old ones must still all be gone
    // for the zero count below.
    Set<Integer> unfinished = ImmutableSet.of(1, 2, 3, 4);

    final String oldActivitiesPrefix = "TestPurgingAttempts_Old";
    final String reallyOldActivitiesPrefix = "TestPurgingAttempts_ReallyOld";
    final String newActivitiesPrefix = "TestPurgingAttempts_New";

    createActivities(emf, activitiesNum, ImmutableSet.of(5,  6, 7), unfinished, oldActivites, oldActivitiesPrefix);
    createActivities(emf, activitiesNum, ImmutableSet.of(5,  6, 7), unfinished, reallyOldActivites, reallyOldActivitiesPrefix);
    createActivities(emf, activitiesNum, ImmutableSet.of(5,  6, 7), unfinished, newActivites, newActivitiesPrefix);

    ActivityAndAttemptPurgeService purgeSrv = new ActivityAndAttemptPurgeService(
        "activityAndAttemptPurger",
        emf,
        Duration.standardHours(1440),
        Duration.standardHours(720),
        batchSize * 3);

    purgeSrv.run();

    try {
      tem.begin();

      // The LIKE patterns do not overlap: 'TestPurgingAttempts_Old%' cannot match names that
      // continue with ReallyOld.
      int activitiesLeft = countIdsInTable(newActivitiesPrefix, "CMON_ACTIVITY", tem);
      activitiesLeft += countIdsInTable(oldActivitiesPrefix, "CMON_ACTIVITY", tem);
      final int reallyOldActivitiesLeft = countIdsInTable(reallyOldActivitiesPrefix, "CMON_ACTIVITY", tem);

      // 155 new plus 155 old = 310, so nothing from either younger generation may be removed.
      Assert.assertEquals(activitiesNum * 2, activitiesLeft);
      Assert.assertEquals(0, reallyOldActivitiesLeft);

      tem.commit();
    } finally {
      tem.close();
    }
  }

  @Test
  public void testTableDeletedOnException() {
    final String message = "kaboom";
    // Fails on every call so the service's exception path runs.
    ActivityAndAttemptPurgeService.DeleteCommand cmd = new ActivityAndAttemptPurgeService.DeleteCommand() {
      @Override
      public int delete(TreeEntityManager tem, String tableName, int deleteBatchSize) {
        throw new RuntimeException("kaboom");
      }

      @Override
      public Class<?> getTableBeingPurged() {
        return this.getClass();
      }
    };
    ActivityAndAttemptPurgeService purgeSrv = new ActivityAndAttemptPurgeService(
        "activityAndAttemptPurger",
        emf,
        Duration.standardHours(1440),
        Duration.standardHours(720),
        7);
    final String purgeTblName = "test_delete_cmd";
    try {
      // The exception is expected to come back out; its text must match what the command threw.
      purgeSrv.runDeleteCommand(cmd, purgeTblName);
    } catch (RuntimeException ex) {
      Assert.assertEquals(message, ex.getMessage());
    }

    TreeEntityManager tem = new TreeEntityManager(emf);
    try {
      tem.beginForRollbackAndReadonly();
      Query validateQuery = tem.createNativeQuery("SELECT * FROM " + purgeTblName);
      validateQuery.getResultList();
      // Reached only if the table still exists; the AssertionError this raises is not an
      // Exception, so the catch below does not swallow it.
      Assert.assertFalse(true);
    } catch (Exception ex) {
      // The expected failed query lands here; the transaction is rolled back before closing.
      tem.rollback();
    } finally {
      tem.close();
    }
  }

  private int countIdsInTable(String namePrefix, String tblName, TreeEntityManager tem) {
    // The prefix is concatenated into the SQL, so it must not contain a quote.
    final Query query = tem.createNativeQuery("SELECT count(id) FROM " + tblName + " where name like '" + namePrefix + "%'");
    final List results = query.getResultList();
    // Taken as Number because the count's Java type depends on the JDBC driver.
    final Number count = (Number) results.get(0);
    return count.intValue();
  }

  /**
   * Sets up an attempt-LMV partition with a foreign key to an attempt partition, both for the same
   * fixed past instant. With one-day retention, one expiration pass is then expected to drop only
   * the referencing partition and a second pass to drop the referenced one.
   */
  @Ignore
  @Test
  public void testExpirationOrder() {
    final DbType dbType = DbType.getDatabaseType(emf);
    if (!dbType.isMySQL()) {
      return;
    }
    PartitionEntityManager pem = new PartitionEntityManager(emf);

    final String tableExistenceCheck = TestPartitionExpiration.getPartitionedTablesQuery(dbType);

    final String attLmvPartitionName = "CMON_ATT_LVM_2011_11_20";
    final String attPartitionName = "CMON_ATTEMPT_2011_11_20";

    Set<String> results = null;
    try {
      pem.begin();

      // Neither partition may exist beforehand, so their later presence comes from this test.
      results = Sets.newHashSet((List<String>) pem.createNativeQuery(tableExistenceCheck).getResultList());
      Assert.assertFalse(results.contains(attLmvPartitionName));
      Assert.assertFalse(results.contains(attPartitionName));

      final Instant partitionTime = new DateTime(2011, 11,20, 0, 0, 0, 0).toInstant();
      pem.addPeriodicPartition(DbAttemptLastMetricValue.class, ATT_LMV_INDEX_COLS, attLmvPartitionName, partitionTime);
      pem.addPeriodicPartition(DbAttempt.class, ATTEMPT_INDEX_COLS, attPartitionName, partitionTime);

      pem.commit();
      // The manager is closed and a new one opened before checking that both partitions now exist.
      pem.close();

      pem = new PartitionEntityManager(emf);
      pem.begin();

      results = Sets.newHashSet((List<String>) pem.createNativeQuery(tableExistenceCheck).getResultList());
      Assert.assertTrue(results.contains(attLmvPartitionName));
      Assert.assertTrue(results.contains(attPartitionName));

      StringBuilder sb = new StringBuilder()
          .append("ALTER TABLE ")
          .append(attLmvPartitionName)
          .append(" ADD CONSTRAINT FK_ACTIVITY_PARTITION_EXPIRATION_TEST ")
          .append(" foreign key (ATTEMPT_ID) references ")
          .append(attPartitionName)
          .append(" (ID)");
      pem.createNativeQuery(sb.toString()).executeUpdate();
      pem.commit();

      // The linked map keeps DbAttempt first, yet the referencing LMV partition is still expected
      // to go in the first pass.
      Map<Class<?>, Duration> tablesPurgeDuration = Maps.newLinkedHashMap();
      Duration retentionDuration = Duration.standardDays(1);
      tablesPurgeDuration.put(DbAttempt.class, retentionDuration);
      tablesPurgeDuration.put(DbActivityLastMetricValue.class, retentionDuration);
      tablesPurgeDuration.put(DbAttemptLastMetricValue.class, retentionDuration);
      PartitionExpirationService srv = new PartitionExpirationService(emf, tablesPurgeDuration,
          CMONConfiguration.getSingleton().getTsPartitionExpirationSleepInterval());

      srv.dropPartitionsOneByOne();

      pem = new PartitionEntityManager(emf);
      pem.begin();
      results = Sets.newHashSet((List<String>) pem.createNativeQuery(tableExistenceCheck).getResultList());
      pem.commit();
      Assert.assertFalse(results.contains(attLmvPartitionName));
      Assert.assertTrue(results.contains(attPartitionName));

      srv.dropPartitionsOneByOne();

      pem = new PartitionEntityManager(emf);
      pem.begin();
      results = Sets.newHashSet((List<String>) pem.createNativeQuery(tableExistenceCheck).getResultList());
      pem.commit();
      Assert.assertFalse(results.contains(attLmvPartitionName));
      Assert.assertFalse(results.contains(attPartitionName));
    } finally {
      pem.close();
    }
  }
}
