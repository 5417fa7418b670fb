package com.wellerix.navigator.schema;

import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.util.regex.Pattern;

/**
 * Extend AbstractPartitionUpgrade to upgrade the IMPALA_AUDIT_EVENTS partitions
 * and create an index on PRIVILEGE for all partitions.
 */
public class CreateIndexOnPrivilegeForImpalaAudits extends
    AbstractPartitionUpgrade implements DbUpgrade {

  private static final String BASETABLENAME = "IMPALA_AUDIT_EVENTS";
  private static final String[] IMPALAPARTS = new String[] {BASETABLENAME};
  private static final CharSequence INDEX_SUFFIX_STRING = "YYYYMMDD";
  /**
   * The same partition layout as the Hive upgrade. It yields suffixes like 20160508 for
   * IMPALA_AUDIT_EVENTS_2016_05_08.
   */
  private static final Pattern PARTITIONTABLENAMEPATTERN = Pattern.compile(
      BASETABLENAME + "_(\\d{4})_(\\d{2})(_(\\d{2})){0,1}(_(\\d{2})){0,1}(_(\\d{2})){0,1}$");
  @VisibleForTesting
  protected static final String CREATEINDEX = "CREATE"
      + " INDEX IDX_IMPALAUPRIVLG" + INDEX_SUFFIX_STRING + " ON %s(PRIVILEGE)";

  @Override
  public void upgradeMySQL(Connection conn) {
    upgradeMySQL(conn, CREATEINDEX, IMPALAPARTS);
  }

  @Override
  public void upgradePostgreSQL(Connection conn) {
    upgradePostgreSQL(conn, CREATEINDEX, IMPALAPARTS);
  }

  /**
   * Handles the IMPALA_AUDIT_EVENTS table index to be based on
   * current audit table hierarchy which may or maynot below to current year.
   * Note that this handles partition by year-month-day-Hour-minute tables.
   */
  @Override
  public void upgradeOracle(Connection conn) {
    upgradeOracle(conn, CREATEINDEX, IMPALAPARTS);
  }

  @Override
  protected String formatQueryStringForPartition(String original,
      String partitionTableName) {
    String indexNameSuffix = UpgradeHelper.getIndexNameSuffix(
        PARTITIONTABLENAMEPATTERN, partitionTableName);
    // A base table that does not match the pattern gets an empty suffix, giving IDX_IMPALAUPRIVLG.
    String modifiedQueryString = original.replace(INDEX_SUFFIX_STRING, indexNameSuffix);
    return String.format(modifiedQueryString, partitionTableName);
  }
}
