package com.wellerix.enterprise.dbpartition;

import static org.junit.Assert.assertEquals;

import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableList;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Tests partition expiration functionality of PartitionEntityManager.
 */
public class TestPartitionExpiration extends PartitionBaseTest {
  @Test
  public void testPartitionExpiration() throws SQLException {
    // Databases without partitioning end the test as passed without checking anything.
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }

    PartitionEntityManager pem = new PartitionEntityManager(emf);
    String tableExistenceCheck = getPartitionedTablesQuery(dbType);
    try {
      pem.begin();
      // Validate no partitions being tracked yet.
      List<?> results = pem.createNativeQuery(tableExistenceCheck).getResultList();
      // Starts from an empty PARTITION_INFO table; leftover rows from another test would break the
      // counts below.
      assertEquals(0, results.size());

      // Now make two daily partitions for exercising expiry.
      Instant firstPartition = new DateTime(2011, 11, 20, 0, 0, 0, 0).toInstant();
      pem.addPeriodicPartition(clazz, ImmutableList.of(),
          "PARTITION_INFO_2011_11_20", firstPartition);

      Instant secondPartition = new DateTime(2011, 11, 21, 0, 0, 0, 0).toInstant();
      pem.addPeriodicPartition(clazz, ImmutableList.of(),
          "PARTITION_INFO_2011_11_21", secondPartition);
      // Committed and reopened so the checks below see the partitions through a fresh manager, not
      // just this transaction.
      pem.commit();
      pem.close();

      // Verify that both partitions got created and are visible to query.
      pem = new PartitionEntityManager(emf);
      pem.begin();
      results = pem.createNativeQuery(tableExistenceCheck).getResultList();
      assertEquals(2, results.size());

      // Now do the real work of this test: drop the oldest partition by
      // asking to only preserve an hour after it begins.
      pem.dropPartitions(clazz, new Duration(firstPartition.plus(Duration
          .standardHours(1)), new Instant()));

      // Check that one remains because one is still in range.
      results = pem.createNativeQuery(tableExistenceCheck).getResultList();
      assertEquals(1, results.size());

      // Expire partitions again past the second partition's preservation range.
      pem.dropPartitions(clazz, new Duration(secondPartition.plus(Duration
          .standardHours(1)), new Instant()));
      pem.commit();
    } finally {
      pem.close();
    }
  }

  @Test
  public void testPartitionExpirationNonExistentTables() throws SQLException {
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }

    PartitionEntityManager pem = new PartitionEntityManager(emf);
    String tableExistenceCheck = getPartitionedTablesQuery(dbType);
    try {
      pem.begin();
      // Validate no partitions being tracked yet.
      List<String> results = pem.createNativeQuery(tableExistenceCheck).getResultList();
      assertEquals(0, results.size());

      // Now make two daily partitions for exercising expiry.
      Instant firstPartition = new DateTime(2011, 11, 20, 0, 0, 0, 0).toInstant();
      pem.addPeriodicPartition(clazz, ImmutableList.of(),
          "PARTITION_INFO_2011_11_20", firstPartition);

      Instant secondPartition = new DateTime(2011, 11, 21, 0, 0, 0, 0).toInstant();
      pem.addPeriodicPartition(clazz, ImmutableList.of(),
          "PARTITION_INFO_2011_11_21", secondPartition);
      pem.commit();
      pem.close();

      // Verify that both partitions got created and are visible to query.
      pem = new PartitionEntityManager(emf);
      pem.begin();
      results = pem.createNativeQuery(tableExistenceCheck).getResultList();
      assertEquals(2, results.size());

      // Drop all partitioned tables to simulate that they no longer exist.
      for (String result : results) {
        pem.createNativeQuery("DROP TABLE " + result).executeUpdate();
      }
      pem.commit();
      pem.close();

      pem = new PartitionEntityManager(emf);
      pem.begin();

      // Now do the real work of this test: drop the oldest partition by
      // asking to only preserve an hour after it begins.
      pem.dropPartitions(clazz, new Duration(firstPartition.plus(Duration
          .standardHours(1)), new Instant()));

      // Check that one remains because one is still in range.
      results = pem.createNativeQuery(tableExistenceCheck).getResultList();
      // Expiry still removes the tracking row even though the table no longer exists.
      assertEquals(1, results.size());

      // Expire partitions again past the second partition's preservation range.
      pem.dropPartitions(clazz, new Duration(secondPartition.plus(Duration
          .standardHours(1)), new Instant()));

      results = pem.createNativeQuery(tableExistenceCheck).getResultList();
      // Both rows must end up removed, leaving PARTITION_INFO empty for other tests.
      assertEquals(0, results.size());

      pem.commit();
    } finally {
      pem.close();
    }
  }
}
