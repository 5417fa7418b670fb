package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.dbpartition.PartitionDesignator.PartitionRollup;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.joda.time.Duration;
import org.joda.time.Instant;

public class EntityManagerUtils {
  /**
   * @param emf EntityManagerFactory for database to be partitioned.
   * @param rollup duration for each partition.
   * @param instants representative instants for which to create partitions.
   * @param clazz partitioned table enity class.
   */
  public static void createPartitions(EntityManagerFactory emf,
      PartitionRollup rollup,
      List<Instant> instants,
      Class<?> clazz) {

    // Databases that cannot partition are a silent no-op here, so callers need not check the type
    // before calling.
    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }

    // The designator is built for this one class only, so getPartition below only ever resolves
    // names for clazz.
    Map<Class<?>, PartitionRollup> classRollups = ImmutableMap.<Class<?>,
      PartitionRollup>of(clazz, rollup);
    PartitionDesignator designator = new PartitionDesignator(classRollups);

    // Each instant gets its own manager and transaction, so a failure on one instant leaves
    // partitions already committed for earlier instants in place.
    for (Instant instant : instants) {
      PartitionEntityManager pem = new PartitionEntityManager(emf);
      try {
        pem.begin();
        pem.addPeriodicPartition(clazz, Collections.emptyList(),
            designator.getPartition(clazz, instant), instant);
        pem.commit();
      } finally {
        // Closing in finally releases the manager even when begin, add or commit throws; the
        // exception still propagates to the caller.
        pem.close();
      }
    }
  }


  /**
   * @param emf EntityManagerFactory for database to be partitioned.
   * @param hoursToPreserve number of hours of partitions to preserve while
   *     dropping rest of partitions.
   * @param classes partitioned table enity classes.
   */
  public static void dropPartitions(EntityManagerFactory emf,
      Duration hoursToPreserve,
      ImmutableList<Class<?>> classes) throws SQLException {

    DbType dbType = DbType.getDatabaseType(emf);
    if (!DbType.canHandlePartitioning(dbType)) {
      return;
    }

    // All classes are expired in one transaction: if any class fails, commit is never reached and
    // no class's drops are committed.
    PartitionEntityManager pem = new PartitionEntityManager(emf);
    try {
      pem.begin();
      for (Class<?> clazz : classes) {
        pem.dropPartitions(clazz, hoursToPreserve);
      }
      pem.commit();
    } finally {
      pem.close();
    }
  }


  /**
   * This method will drop all partitions from the partitioned tables and
   * remove all rows from the PARTITION_INFO table while preserving the first
   * partition, which is truncated instead of dropped.
   * @param emf EntityManagerFactory for database to be reset.
   */
  public static void resetTables(final EntityManagerFactory emf) {
    resetTables(emf, true);
  }

  /**
   * This method will drop all partitions from the partitioned tables and
   * remove all rows from the PARTITION_INFO table. If preserveFirstPartition
   * is true then the first partition is truncated and its PARTITION_INFO row
   * is kept. Otherwise all partitions are dropped and the PARTITION_INFO
   * table, in its entirity, will be emptied. Any failure rolls back the
   * transaction.
   * @param emf EntityManagerFactory for database to be reset.
   * @param preserveFirstPartition true to preserve the first partition,
   * else false.
   */
  public static void resetTables(final EntityManagerFactory emf,
      final boolean preserveFirstPartition) {
    EntityManager em = emf.createEntityManager();
    EntityTransaction etx = em.getTransaction();
    try {
      etx.begin();
      // The cast requires the factory to hand out Hibernate sessions; any other provider fails
      // here with a ClassCastException.
      final Session hem = (Session) em;
      hem.doWork(new Work() {
        @Override
        public void execute(Connection conn) throws SQLException {
          DbType dbType = DbType.getDatabaseType(emf);
          // Throws IllegalStateException for databases without partitioning; the catch below
          // rethrows it after rolling back.
          String partitionTableSql = getPartitionedTablesQuery(dbType);

          Query q = hem.createNativeQuery(partitionTableSql);
          @SuppressWarnings("unchecked") List<String> results = q.getResultList();

          String firstPartitionName = null;
          // Results come back ordered by ID ascending, so the first name seen is the oldest
          // tracked partition and is the one preserved.
          for (String tableName : results) {
            if (preserveFirstPartition && (firstPartitionName == null)) {
              firstPartitionName = tableName;
              // The first partition is truncated rather than dropped, so its table and its
              // PARTITION_INFO row stay usable.
              hem.createNativeQuery("TRUNCATE TABLE " + tableName)
                 .executeUpdate();
            } else {
              hem.createNativeQuery("DROP TABLE " + tableName)
                 .executeUpdate();
            }
          }
          // With nothing tracked and preserveFirstPartition set, firstPartitionName stays null and
          // the filter becomes NAME <> 'null'.
          String where = "";
          if (preserveFirstPartition) {
            where = " WHERE NAME <> '" + firstPartitionName + "'";
          }
          // Rows are deleted only after the tables are gone, in the same transaction, so a failure
          // part way leaves both untouched after rollback.
          hem.createNativeQuery("DELETE FROM "
                  + DatabaseManager.classToTable(DbPartitionInfo.class)
                  + where)
             .executeUpdate();
        }
      });
      etx.commit();
    } catch (Exception e) {
      if (etx != null && etx.isActive()) {
        etx.rollback();
      }
      throw e;
    } finally {
      em.close();
    }
  }

  /**
   * Get a query to select the names of all available partitions.
   * @param dbType the active dbtype reflecting the dialect of the current
   * database connection.
   * @return String representing query to select names of all available
   * partitions.
   * @throws IllegalStateException if dbType corresponds to a database
   * that does not support partitioning.
   */
  public static String getPartitionedTablesQuery(DbType dbType) {
    String sql = null;
    // PARTITION_INFO is the source of partition names, so only partitions it tracks are found;
    // untracked tables are not listed.
    if (DbType.canHandlePartitioning(dbType)) {
      sql = "SELECT NAME FROM "
              + DatabaseManager.classToTable(DbPartitionInfo.class)
              + " ORDER BY ID ASC";
    } else {
      throw new IllegalStateException("This method applies to real databases!");
    }
    return sql;
  }

  public static PartitionRollup getPartitionRollup(
      EntityManagerFactory emf, PartitionRollup defaultRollup) {
    // Only databases that can handle partitioning get the supplied rollup.
    DbType dbType = DbType.getDatabaseType(emf);
    // Databases without partitioning always get NONE, whatever default the caller passes.
    return DbType.canHandlePartitioning(dbType)
        ? defaultRollup : PartitionRollup.NONE;
  }
}
