package com.wellerix.enterprise.dbpartition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionRollup;
import com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionType;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Tests create functionality of PartitionEntityManager.
 */
public class TestPartitionService extends PartitionBaseTest {
  @Test
  public void testPartitionCreation() {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }

    String partitionName = "TEST_PART1";
    String tableName = DatabaseManager.classToTable(clazz);
    PartitionEntityManager pem = new PartitionEntityManager(emf);

    try {
      pem.begin();
      Instant now = new Instant();
      pem.addPeriodicPartition(clazz, ImmutableList.of(),
          partitionName, now);
      pem.commit();
      pem.close();
      pem = new PartitionEntityManager(emf);
      pem.begin();

      // Adding the same partition again must not create a second entry.
      pem.addPeriodicPartition(clazz, ImmutableList.of(),
          partitionName, now);
      pem.commit();
      pem.close();
      pem = new PartitionEntityManager(emf);
      pem.begin();
      // Make sure name has an entry in PARTITION_INFO table with
      // right upper-bound instant specification.
      Query q = pem.createNativeQuery("SELECT NAME, END_TS FROM "
          + tableName + " ORDER BY ID DESC");
      List<Object[]> results = q.getResultList();
      assertEquals(1, results.size());
      assertEquals(partitionName, results.get(0)[0]);
      // END_TS must equal the instant passed in, to the millisecond.
      assertEquals(now.getMillis(),
          ((Number) results.get(0)[1]).longValue());

      // Clean up our test partition.
      pem.createNativeQuery("DROP TABLE " + partitionName).executeUpdate();
      pem.createNativeQuery("DELETE FROM " + tableName
          + " WHERE NAME = '" + partitionName + "'").executeUpdate();
      pem.commit();
    } finally {
      pem.close();
    }
  }

  @Test
  public void testPartitionCreationWithInitialPartitions() {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }

    // first sanity check that we have an empty PARTITION_INFO table
    PartitionEntityManager pem = new PartitionEntityManager(emf);
    try {
      pem.beginForRollbackAndReadonly();
      assertTrue(pem.lookupPartitionInfo().isEmpty());
    } finally {
      pem.close();
    }

    // all other settings are equivalent between initial and desired designators
    PartitionDesignator daily = new PartitionDesignator(
        ImmutableMap.of(clazz, PartitionRollup.DAILY));
    DateTime one = new DateTime();
    // Adding one partition interval puts two in the next daily partition, so the two initial
    // partitions do not overlap.
    DateTime two = one.plus(daily.getPartitionInterval(clazz));
    Instant oneUB = PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.DAILY, one);
    Instant twoUB = PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.DAILY, two);

    List<DbPartitionInfo> initialDailyPartitions = Lists.newArrayList();
    DbPartitionInfo initialDailyPartition1 = new DbPartitionInfo(
        daily.getPartition(clazz, new Instant(one)), CLAZZ_BASE_TABLE_NAME, oneUB);
    initialDailyPartitions.add(initialDailyPartition1);
    DbPartitionInfo initialDailyPartition2 = new DbPartitionInfo(
        daily.getPartition(clazz, new Instant(two)), CLAZZ_BASE_TABLE_NAME, twoUB);
    initialDailyPartitions.add(initialDailyPartition2);

    // use "hourly" for the desired rollup while the initial
    // partitions are daily ones
    PartitionDesignator hourlyWithInitialPartitions = new PartitionDesignator(
        ImmutableMap.of(clazz, PartitionRollup.HOURLY), initialDailyPartitions);
    // only the one specified clazz is given a table definition
    Map<Class<?>, List<String>> tblDefinition = Maps.newHashMap();
    tblDefinition.put(clazz, ImmutableList.<String>of());

    // starts from the empty PARTITION_INFO table with configuration
    // for "hourly" designator
    new PartitionService(emf, tblDefinition, hourlyWithInitialPartitions);
    // should do nothing on the initial partitions. so verify that
    // we still have an empty PARTITION_INFO table
    pem = new PartitionEntityManager(emf);
    try {
      pem.beginForRollbackAndReadonly();
      assertTrue(pem.lookupPartitionInfo().isEmpty());
    } finally {
      pem.close();
    }

    // then just auto-create partitions, according to the daily
    // designator instead
    // starts from the empty PARTITION_INFO table with configuration
    // for "daily" designator
    new PartitionService(emf, tblDefinition, daily);

    // verify that they were entered into PARTITION_INFO. just scan
    // then grab any that were made
    // remove them all to leave the test environment in the same
    // state we found it
    pem = new PartitionEntityManager(emf);
    try {
      pem.begin();
      List<DbPartitionInfo> partitions = pem.lookupPartitionInfo();
      assertFalse(partitions.isEmpty());

      String tableName = DatabaseManager.classToTable(clazz);
      for (DbPartitionInfo p : partitions) {
        // Clean up our test partition.
        pem.createNativeQuery("DROP TABLE " + p.getName()).executeUpdate();
        pem.createNativeQuery("DELETE FROM " + tableName
            + " WHERE NAME = '" + p.getName() + "'").executeUpdate();
      }
      pem.commit();
    } finally {
      // If an assert or a drop fails before commit, the open transaction is rolled back before
      // closing.
      if (pem.isOpen()) {
        pem.rollback();
      }
      pem.close();
    }
    // again verify that they're all gone
    pem = new PartitionEntityManager(emf);
    try {
      pem.beginForRollbackAndReadonly();
      List<DbPartitionInfo> partitions = pem.lookupPartitionInfo();
      assertTrue(partitions.isEmpty());
    } finally {
      pem.close();
    }
  }

  @Test
  public void testPartitionCreationWithInitialExplicitPartitions() {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }

    // first sanity check that we have an empty PARTITION_INFO table
    PartitionEntityManager pem = new PartitionEntityManager(emf);
    try {
      pem.beginForRollbackAndReadonly();
      assertTrue(pem.lookupPartitionInfo().isEmpty());
    } finally {
      pem.close();
    }

    // Equivalent rollup design from testPartitionCreationWithInitialPartitions().
    PartitionDesignator daily = new PartitionDesignator(
        ImmutableMap.of(clazz, PartitionRollup.DAILY));
    DateTime one = new DateTime();
    DateTime two = one.plus(daily.getPartitionInterval(clazz));
    Instant oneUB = PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.DAILY, one);
    Instant twoUB = PartitionDesignator.getPartitionEndTimestamp(PartitionRollup.DAILY, two);

    List<DbPartitionInfo> initialExplicitPartitions = Lists.newArrayList();
    DbPartitionInfo initialExplicityPartition1 = new DbPartitionInfo(
        "SPECIAL_EXPLICITY_PARTITION_1", CLAZZ_BASE_TABLE_NAME, oneUB,
        one.toInstant(), PartitionType.EXPLICIT_TIMERANGE);
    initialExplicitPartitions.add(initialExplicityPartition1);
    DbPartitionInfo initialExplicitPartition2 = new DbPartitionInfo(
        "SPECIAL_EXPLICITY_PARTITION_2", CLAZZ_BASE_TABLE_NAME,
        twoUB.plus(Duration.standardMinutes(42)),
        oneUB, PartitionType.EXPLICIT_TIMERANGE);
    initialExplicitPartitions.add(initialExplicitPartition2);
    // use "hourly" for the desired rollup while the initial
    // partitions are explicit ones
    PartitionDesignator hourlyWithInitialPartitions = new PartitionDesignator(
        ImmutableMap.of(clazz, PartitionRollup.HOURLY), initialExplicitPartitions);
    // only the one specified clazz is given a table definition
    Map<Class<?>, List<String>> tblDefinition = Maps.newHashMap();
    tblDefinition.put(clazz, ImmutableList.<String>of());

    // starts from the empty PARTITION_INFO table with configuration
    // for "hourly" designator
    new PartitionService(emf, tblDefinition, hourlyWithInitialPartitions);
    // should do nothing on the initial partitions. so verify that
    // we still have an empty PARTITION_INFO table
    pem = new PartitionEntityManager(emf);
    try {
      pem.beginForRollbackAndReadonly();
      assertTrue(pem.lookupPartitionInfo().isEmpty());
    } finally {
      pem.close();
    }

    // then just auto-create partitions, according to the daily
    // designator instead
    // starts from the empty PARTITION_INFO table with configuration
    // for "daily" designator
    new PartitionService(emf, tblDefinition, daily);

    // verify that they were entered into PARTITION_INFO. just scan
    // then grab any that were made
    // remove them all to leave the test environment in the same
    // state we found it
    pem = new PartitionEntityManager(emf);
    try {
      pem.begin();
      List<DbPartitionInfo> partitions = pem.lookupPartitionInfo();
      // Only non-empty is checked, since which partitions the daily designator creates depends on
      // the current time.
      assertFalse(partitions.isEmpty());

      String tableName = DatabaseManager.classToTable(clazz);
      for (DbPartitionInfo p : partitions) {
        // Clean up our test partition.
        pem.createNativeQuery("DROP TABLE " + p.getName()).executeUpdate();
        pem.createNativeQuery("DELETE FROM " + tableName
            + " WHERE NAME = '" + p.getName() + "'").executeUpdate();
      }
      pem.commit();
    } finally {
      if (pem.isOpen()) {
        pem.rollback();
      }
      pem.close();
    }
    // again verify that they're all gone
    pem = new PartitionEntityManager(emf);
    try {
      pem.beginForRollbackAndReadonly();
      List<DbPartitionInfo> partitions = pem.lookupPartitionInfo();
      assertTrue(partitions.isEmpty());
    } finally {
      pem.close();
    }
  }
}
