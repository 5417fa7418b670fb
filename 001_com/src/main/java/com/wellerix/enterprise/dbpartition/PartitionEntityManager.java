/*
 * Manages the physical partition tables of partitioned base tables through the wrapped entity
 * manager em, and keeps a DbPartitionInfo metadata row (name, base table, end and start time,
 * type) for each partition. addPartition writes the row and then runs the database-specific DDL
 * from dbHandler on the session's JDBC connection. dropPartitions selects the rows whose end time
 * is before a cutoff, drops the tables that exist and deletes those rows. The lookup methods read
 * the same metadata to tell callers which partition names are registered for a base table. Callers
 * wrap the write paths in begin and commit or rollback, as the services in this package do.
 */
package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.AbstractWrappedEntityManager;
import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.dbutils.DbUtils;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.jdbc.Work;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for inserting and dropping partitions for entity classes.
 */
public class PartitionEntityManager extends
    AbstractWrappedEntityManager {

  private static Logger LOG = LoggerFactory
      .getLogger(PartitionEntityManager.class);

  /**
   * Resolved once from the factory; every public partition operation first checks that it allows
   * partitioning.
   */
  private final DbType dbType;
  /**
   * Supplies the CREATE statements for a partition and decides whether an exception means the
   * table already exists.
   */
  protected final DatabaseHandler dbHandler;

  public PartitionEntityManager(EntityManagerFactory emf) {
    super(emf);
    dbType = DbType.getDatabaseType(emf);
    dbHandler = dbType.getDbHandler();
  }

  public void addPeriodicPartition(Class<?> tableClass, List<String> indexColSets,
      String partitionName, Instant endTime) {
    // The class is mapped to its table name, so both overloads share one code path.
    String tableName = DatabaseManager.classToTable(tableClass);
    addPeriodicPartition(tableName, indexColSets, partitionName, endTime);
  }

  public void addPeriodicPartition(String tableName, List<String> indexColSets, String partitionName,
      Instant endTime) {
    Preconditions.checkState(
        DbType.canHandlePartitioning(dbType));
    // Periodic partitions carry only an end time, so the start time is null.
    addPartition(tableName, indexColSets, partitionName, endTime, null,
        PartitionDesignator.PartitionType.PERIODIC);
  }

  @VisibleForTesting
  public void addPartition(String tableName, List<String> indexColSets, String partitionName,
      Instant endTime, Instant startTime, PartitionDesignator.PartitionType type) {
    Preconditions.checkState(
        DbType.canHandlePartitioning(dbType));
    Preconditions.checkNotNull(tableName);

    // A partition named like its base table stands for the unpartitioned table: no metadata row
    // and no DDL are written.
    if (tableName.equals(partitionName)) {
      LOG.info("Skipping create partition: " + tableName);
      return;
    }

    final CreatePartitionTable createTable =
        new CreatePartitionTable(tableName, partitionName, indexColSets);
    // The metadata row is persisted only when no row with this name exists, and it joins em's open
    // transaction. The row is written before the table check below, so it is recorded even when
    // table creation is skipped.
    if (lookupPartitionInfo(partitionName) == null) {
      final DbPartitionInfo partition =
          new DbPartitionInfo(partitionName, tableName, endTime, startTime, type);
      em.persist(partition);
    }
    // If the existence check itself fails, the failure is only logged and creation is attempted; a
    // duplicate table is then caught by the handlers below.
    try {
      if (DbUtil.tableExists(emf, partitionName)) {
        LOG.info("Skipping addition of partition which already exists: {}", partitionName);
        return;
      }
    } catch (SQLException e) {
      LOG.warn("Exception while checking if " + partitionName + "exists", e);
    }
    SessionImplementor hem = (SessionImplementor) em;
    // doWork runs the DDL on the JDBC connection that backs this session.
    hem.getSession().doWork(new Work() {
      public void execute(Connection connection) throws SQLException {
        // The dispatch may yield several statements. They run in order on one Statement, and the
        // first failure stops the rest.
        final Iterable<String> createTableSql =
          dbHandler.dispatch(createTable);

        Statement stmt = null;
        try {
          stmt = connection.createStatement();
          for (String sql : createTableSql) {
            stmt.execute(sql);
          }
          // Logged only after every statement has succeeded.
          LOG.info("Created partition {}", new Object[]{partitionName});
        } catch (SQLGrammarException sge) {
          // A table that appeared after the existence check counts as success, not as an error.
          if (dbHandler.isDuplicateTableError(sge)) {
            LOG.debug("Partition {} already exists", partitionName);
          } else {
            // Other grammar errors are real failures and are rethrown
            LOG.error("Error creating partition " + partitionName, sge);
            throw sge;
          }
        } catch (SQLException sqle) {
          // Raw JDBC reports a duplicate table as a plain SQLException, so it gets the same check.
          if (dbHandler.isDuplicateTableError(new SQLGrammarException(sqle.getMessage(), sqle))) {
            LOG.debug("Partition {} already exists", partitionName);
          } else {
            LOG.error("Error creating partition " + partitionName, sqle);
            throw sqle;
          }
        } finally {
          // Runs on success and on failure. DbUtils.close does nothing for a null statement, which
          // covers a failed createStatement.
          DbUtils.close(stmt);
        }
      }
    });
  }

  public List<String> dropPartitions(Class<?> tableClass, Duration hours)
    throws SQLException {
    return dropPartitions(DatabaseManager.classToTable(tableClass), hours);
  }

  public List<String> dropPartitions(String tableName, Duration hours)
    throws SQLException {

    // The parameter holds any Duration, not only whole hours. Example: 48 hours at Wednesday 10:00
    // gives a cutoff of Monday 10:00, and only rows whose END_TS in epoch milliseconds is earlier
    // are selected.
    Instant cutoff = (new Instant()).minus(hours);

    LOG.info("Aging out long-lived data older than {} for table {}",
      cutoff.toString(), tableName);

    Preconditions.checkState(
        DbType.canHandlePartitioning(dbType));
    Preconditions.checkNotNull(tableName);

    // Get the names of all partitions which should be dropped and delete them
    final Query query = em.createNativeQuery("SELECT NAME FROM "
      + DatabaseManager.classToTable(DbPartitionInfo.class)
      + " WHERE BASE_TABLE = :baseTable AND END_TS < :cutoff")
      .setParameter("baseTable", tableName)
      .setParameter("cutoff", cutoff.getMillis());

    final List<String> partitionsToDrop = (List<String>) query.getResultList();

    if (!partitionsToDrop.isEmpty()) {
      for (String partition : partitionsToDrop) {
        // Only existing tables are dropped. The metadata rows are still deleted below for every
        // selected name, so rows whose table is already gone are cleared too.
        if (DbUtil.tableExists(emf, partition)) {
          LOG.info("Dropping partition: {}", partition);
          em.createNativeQuery("DROP TABLE " + partition).executeUpdate();
        } else {
          LOG.info("Skipping drop of non-existing partition: {}", partition);
        }
      }
      // One DELETE removes all the rows. It is skipped when nothing was selected, so the IN list
      // is never empty.
      em.createNativeQuery("DELETE FROM "
        + DatabaseManager.classToTable(DbPartitionInfo.class)
        + " WHERE NAME IN (:partitions)")
        .setParameter("partitions", partitionsToDrop)
        .executeUpdate();
    }
    // Returns every selected name, including those whose table was missing. An empty list means
    // nothing was due.
    return partitionsToDrop;
  }

  public List<String> filterUnavailablePartitions(Class<?> table, List<String> partitions) {
    String tableName = DatabaseManager.classToTable(table);
    return filterUnavailablePartitions(tableName, partitions);
  }

  /**
   * Given a list of partitions, it returns the partitions which should be looked at.
   * This performs a lookup in the database to make this determination.
   */
  public List<String> filterUnavailablePartitions(String tableName, List<String> partitions) {
    // A single-element list holding just the base table is returned as is, without a query.
    if (partitions.size() == 1 && partitions.contains(tableName)) {
      // The baseTable is not partitioned
      return partitions;
    }

    // Keep only the partitions registered for the base table
    final Query query = em.createNativeQuery("SELECT NAME FROM "
      + DatabaseManager.classToTable(DbPartitionInfo.class)
      + " WHERE BASE_TABLE = :baseTable AND NAME IN (:partitionNames)")
      .setParameter("baseTable", tableName)
      .setParameter("partitionNames", partitions);

    // Names not registered for this base table are dropped from the result; the result may be
    // empty.
    return (List<String>) query.getResultList();
  }

  public Set<String> getAllAvailablePartitions(Class<?> table) {
    return getAllAvailablePartitions(DatabaseManager.classToTable(table));
  }

  /**
   * Consults the database to get all partitions for a base table. If the base table is
   * not partitioned, it will return the singleton set containing just that table.
   */
  public Set<String> getAllAvailablePartitions(String tableName) {
    final Query query =
        em.createNativeQuery("SELECT NAME FROM "
        + DatabaseManager.classToTable(DbPartitionInfo.class)
        + " WHERE BASE_TABLE = :baseTable")
        .setParameter("baseTable", tableName);
    final List<String> availablePartitions = query.getResultList();
    // With no metadata rows the base table itself is the only place to look.
    if (availablePartitions.isEmpty()) {
      // The baseTable is not partitioned
      return Sets.newHashSet(tableName);
    } else {
      return Sets.newHashSet(availablePartitions);
    }
  }

  /**
   * Returns the rows of every base table, not filtered by table.
   */
  public List<DbPartitionInfo> lookupPartitionInfo() {
    return em.createQuery("SELECT p FROM " + DbPartitionInfo.class.getName() + " p",
        DbPartitionInfo.class)
        .getResultList();
  }

  public DbPartitionInfo lookupPartitionInfo(String partitionName) {
    final TypedQuery<DbPartitionInfo> query = em.createQuery(
        "SELECT x FROM " + DbPartitionInfo.class.getName() + " x " +
            "WHERE name = :name", DbPartitionInfo.class);
    query.setParameter("name", partitionName);
    setQueryCacheable(query);
    final List<DbPartitionInfo> res = query.getResultList();

    // Duplicate names are only logged. The first row is returned, or null when none match, and
    // addPartition relies on that null.
    if (res.size() > 1) {
      LOG.warn("lookupPartitionInfo returned more than one result.");
    }

    return Iterables.getFirst(res, null);
  }

  /**
   * Helper class to hold the PreparedStatement and a count of how many
   * rows to be inserted into that statement.
   */
  protected static class StatementAndCount {
    /**
     * Stored as given; this holder neither executes nor closes it.
     */
    private final PreparedStatement stmt;
    /**
     * Starts at zero and changes only through increment.
     */
    private int count;

    public StatementAndCount(PreparedStatement stmt) {
      this.stmt = stmt;
      this.count = 0;
    }

    public void increment() {
      this.count++;
    }

    public int getCount() {
      return this.count;
    }

    public PreparedStatement getStatement() {
      return this.stmt;
    }
  }
}
