/*
 * Moves the existing activity monitor tables aside as "45" data partitions and sets up fresh
 * tables in their place, as a one-time schema upgrade for MySQL, PostgreSQL and Oracle.
 * upgradeDatabase runs the steps in order: it renames the four old tables, creates the new tables
 * through the database handler, then either records the renamed tables in PARTITION_INFO or drops
 * them when there is no activity, and finally commits. The partition names link the two maps, and
 * each later step iterates them. PostgreSQL also gets ID sequences for the two new LMV tables
 * after that commit.
 */
package com.wellerix.cmon.firehose.db;

import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renames the old amon tables to "45" data partitions, creates new tables
 * from templates and registers the partitions (or drops them if empty).
 */
public class PartitionOldAmonData implements DbUpgrade {
  private static final Logger LOG =
      LoggerFactory.getLogger(PartitionOldAmonData.class);

  /**
   * Keys are the current table names and values are the partition names they are renamed to; every
   * value is also a key of PARTITION_TO_TEMPLATE_TBL_NAMES, which the later steps iterate.
   */
  private static final ImmutableMap<String, String> OLD_TO_PARTITION_TBL_NAMES =
      ImmutableMap.of("CMON_ATTEMPT_LAST_METRIC_VAL", "CMON_ATTEMPT_LMV_45_DATA",
          "CMON_ATTEMPT", "CMON_ATTEMPT_45_DATA",
          "CMON_ACTIVITY_LAST_METRIC_VAL", "CMON_ACTIVITY_LMV_45_DATA",
          "CMON_ACTIVITY_DP", "CMON_ACTIVITY_DP_45_DATA");

  // Mapping of partition --> template
  private static final ImmutableMap<String, String> PARTITION_TO_TEMPLATE_TBL_NAMES =
      ImmutableMap.of("CMON_ATTEMPT_LMV_45_DATA", "CMON_ATT_LMV",
          "CMON_ATTEMPT_45_DATA", "CMON_ATTEMPT",
          "CMON_ACTIVITY_LMV_45_DATA", "CMON_ACT_LMV",
          "CMON_ACTIVITY_DP_45_DATA", "CMON_ACTIVITY_DP");

  /**
   * Runs every step on the one connection and commits once at the end; any SQLException is logged
   * and rethrown unchecked before that commit is reached.
   */
  private void upgradeDatabase(Connection con, DbType dbType) {
    Preconditions.checkNotNull(con);
    Preconditions.checkNotNull(dbType);

    DatabaseHandler dbHandler = dbType.getDbHandler();

    Statement stmt = null;
    try {
      stmt = con.createStatement();
      // Rename the old tables
      for (Map.Entry<String, String> entry : OLD_TO_PARTITION_TBL_NAMES.entrySet()) {
        String sql = String.format(dbHandler.getRenameTable(entry.getKey(),
            entry.getValue()));
        LOG.info("Executing sql: {}", sql);
        stmt.execute(sql);
      }

      // Create the new template tables
      for (Map.Entry<String, String> entry : PARTITION_TO_TEMPLATE_TBL_NAMES
          .entrySet()) {
        // The renames must run first, because two of these new tables, CMON_ATTEMPT and
        // CMON_ACTIVITY_DP, reuse names that the old tables held until the loop above.
        String sql = dbHandler.getCreateTableLike(entry.getValue(), entry.getKey());
        LOG.info("Executing sql: {}", sql);
        stmt.execute(sql);
      }
      stmt.close();

      // A null result means CMON_ACTIVITY has no positive start time, so there is no range to
      // cover and the renamed tables are dropped instead of registered.
      Instant minStartTime = getMinActivityStartTime(con);
      if (null != minStartTime) {
        // The partitions span from the earliest activity start up to the moment of the upgrade.
        Instant maxEndTime = new Instant();
        createExplicitPartitions(con, minStartTime, maxEndTime,  dbHandler);
      } else {
        dropEmptyPartitions(con);
      }
      con.commit();
    } catch (SQLException se) {
      LOG.error("SQL error when partitioning old amon tables", se);
      throw new RuntimeException("SQL error when partitioning old amon tables", se);
    } finally {
      DbUtils.closeQuietly(stmt);
    }
  }

  /**
   * Batches one PARTITION_INFO row per partition, and all rows share the same time range and the
   * explicit time range type.
   */
  private void createExplicitPartitions(Connection con, Instant startTime, Instant endTime,
      DatabaseHandler dbHandler) throws SQLException {
    Preconditions.checkNotNull(con);
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(endTime);
    Preconditions.checkNotNull(dbHandler);

    String sql = dbHandler.getInsertSql("PARTITION_INFO", "PARTITION_INFO",
        ImmutableList.of("NAME", "BASE_TABLE", "END_TS", "BEGIN_TS", "TYPE"));

    PreparedStatement stmt = con.prepareStatement(sql);

    for (Map.Entry<String, String> entry : PARTITION_TO_TEMPLATE_TBL_NAMES.entrySet()) {
      LOG.info("Executing sql: {} for table {} with start time: {} and end time: {}",
          new Object[] { sql, entry.getKey(), startTime.toString(), endTime.toString() });

      int paramIndex = 1; // Parameter indices are 1 based.
      // Values are bound in the order of the column list above, so END_TS is set before BEGIN_TS,
      // and changing one order without the other mixes up the columns. For example, one row gets
      // NAME CMON_ATTEMPT_45_DATA and BASE_TABLE CMON_ATTEMPT.
      stmt.setString(paramIndex++, entry.getKey());
      stmt.setString(paramIndex++, entry.getValue());
      stmt.setLong(paramIndex++, endTime.getMillis());
      stmt.setLong(paramIndex++, startTime.getMillis());
      // The column stores the enum ordinal, so reordering the PartitionType constants changes what
      // these rows mean.
      stmt.setInt(paramIndex++, PartitionDesignator.PartitionType.EXPLICIT_TIMERANGE.ordinal());
      stmt.addBatch();
    }
    stmt.executeBatch();
    stmt.close();
  }

  /**
   * Returns the earliest BEGIN_TS in CMON_ACTIVITY as an Instant, or null when that value is zero
   * or absent.
   */
  private Instant getMinActivityStartTime(Connection con) throws SQLException {
    String sql = "SELECT MIN(BEGIN_TS) FROM CMON_ACTIVITY";
    Statement stmt = con.createStatement();
    LOG.info("Executing sql: {}", sql);
    ResultSet results = stmt.executeQuery(sql);
    Instant ret = null;
    if (!results.next()) {
      throw new RuntimeException("Could not determine the minimum activity start time");
    }
    // getLong yields 0 for an SQL NULL, which MIN returns on an empty table, so the check for a
    // value above 0 is what catches that case.
    Long minTimestamp = results.getLong(1);
    if (null != minTimestamp && minTimestamp > 0L) {
      ret = new Instant(minTimestamp);
    }
    stmt.close();
    return ret;
  }

  private void dropEmptyPartitions(Connection con) throws SQLException {
    Preconditions.checkNotNull(con);

    Statement stmt = con.createStatement();

    for (String partition : PARTITION_TO_TEMPLATE_TBL_NAMES.keySet()) {
      // Only the renamed partition tables are dropped, and the tables created earlier stay.
      String sql = String.format("DROP TABLE %s", partition);
      LOG.info("Executing sql: {}", sql);
      stmt.execute(sql);
    }
    stmt.close();
  }

  @Override
  public void upgradeMySQL(Connection con) {
    upgradeDatabase(con, DbType.MYSQL);
  }

  @Override
  public void upgradePostgreSQL(Connection con) {
    upgradeDatabase(con, DbType.POSTGRESQL);
    try {
      // Give the new lmv tables their own ID sequences.
      updateLmvSequences(con);
    } catch (SQLException se) {
      LOG.error("SQL error when creating new sequences for new lmv tables", se);
      throw new RuntimeException("SQL error when creating new sequences for new lmv tables", se);
    }
  }

  @Override
  public void upgradeOracle(Connection con) {
    upgradeDatabase(con, DbType.ORACLE);
  }

  /**
   * Must run after upgradeDatabase, which creates both tables. For CMON_ACT_LMV this creates
   * CMON_ACT_LMV_SEQUENCE and makes it the default source of the ID column.
   */
  private void updateLmvSequences(Connection con) throws SQLException {
    createPostgresqlLmvSequence("CMON_ACT_LMV", con);
    createPostgresqlLmvSequence("CMON_ATT_LMV", con);
  }

  private void createPostgresqlLmvSequence(String lmvTableName, Connection con) throws SQLException {
    Preconditions.checkNotNull(con);
    Preconditions.checkNotNull(lmvTableName);

    String sequenceName = lmvTableName + "_SEQUENCE";

    // Create sequence
    String createSequenceSql = "CREATE SEQUENCE " + sequenceName;

    // Assign sequence to lmv table
    String assignSequenceSql = String.format("ALTER TABLE %s ALTER COLUMN ID SET DEFAULT NEXTVAL('%s')",
        lmvTableName, sequenceName);

    Statement stmt = con.createStatement();
    LOG.info("Executing statement: {}", createSequenceSql);
    stmt.execute(createSequenceSql);
    LOG.info("Executing statement: {}", assignSequenceSql);
    stmt.execute(assignSequenceSql);
    stmt.close();
  }
}
