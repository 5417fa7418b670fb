/*
 * Adds an OBJECT_USAGE_TYPE column, then an index on it, to every table whose upper-cased name
 * starts with HIVE_AUDIT_EVENTS, on MySQL, PostgreSQL or Oracle. The inherited partition upgrade
 * finds those tables and calls the formatting override once per table. That override fills in the
 * table name and swaps the YYYYMMDD placeholder for the table's date digits, so each table gets
 * its own index name.
 */
package com.wellerix.navigator.schema;

import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.util.regex.Pattern;

public class AddObjectUsageTypeColumnForHiveAudits extends AbstractPartitionUpgrade
    implements DbUpgrade {
  private static final String BASETABLENAME = "HIVE_AUDIT_EVENTS";
  private static final String[] HIVEPARTS = new String[] {BASETABLENAME};
  // Below Pattern is for sub-partitions, which are of the form:
  // "HIVE_AUDIT_EVENTS_2016_05", "HIVE_AUDIT_EVENTS_2016_05_08".
  private Pattern PARTITIONTABLENAMEPATTERN = Pattern.compile(
      BASETABLENAME + "_(\\d{4})_(\\d{2})(_(\\d{2})){0,1}(_(\\d{2})){0,1}(_(\\d{2})){0,1}$");
  private static final CharSequence INDEX_SUFFIX_STRING = "YYYYMMDD";
  @VisibleForTesting
  protected static final String CREATEINDEX = "CREATE INDEX"
      + " IDX_HIVEAUOBJUSG" + INDEX_SUFFIX_STRING + " ON"
      + " %s(OBJECT_USAGE_TYPE)"
      ;
  private static final String ALTERTABLE = "ALTER TABLE"
      + " %s"
      + " ADD COLUMN"
      + " OBJECT_USAGE_TYPE varchar(10)";

  @Override
  public void upgradeMySQL(Connection conn) {
    upgradeMySQL(conn, ALTERTABLE, HIVEPARTS);
    // Runs after the column is added, because the index is built on that column.
    upgradeMySQL(conn, CREATEINDEX, HIVEPARTS);
  }

  public void upgradePostgreSQL(Connection conn) {
    upgradePostgreSQL(conn, ALTERTABLE, HIVEPARTS);
    upgradePostgreSQL(conn, CREATEINDEX, HIVEPARTS);
  }

  /**
   * Upgrade Oracle for table and relevant indexes.
   */
  public void upgradeOracle(Connection conn) {
    String alterTableOracle = "ALTER TABLE"
        + " %s"
        + " ADD (OBJECT_USAGE_TYPE varchar(10))";
    upgradeOracle(conn, alterTableOracle, HIVEPARTS);
    upgradeOracle(conn, CREATEINDEX, HIVEPARTS);
  }

  // Replaces the index name placeholder with the partition's date suffix.
  @Override
  protected String formatQueryStringForPartition(String original,
      String partitionTableName) {
    // For HIVE_AUDIT_EVENTS_2016_05_08 the suffix is 20160508, giving IDX_HIVEAUOBJUSG20160508;
    // the bare base table does not match, so its suffix is empty.
    String indexNameSuffix = UpgradeHelper.getIndexNameSuffix(
        PARTITIONTABLENAMEPATTERN, partitionTableName);
    return String.format(original.replace(INDEX_SUFFIX_STRING,
        indexNameSuffix), partitionTableName);
  }
}
