package com.wellerix.navigator.analytics.load;

import com.wellerix.navigator.analytics.AnalyticsQueryManager;
import com.wellerix.navigator.utility.dbBuilder.NavDatabaseHandler;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.joda.time.Duration;

public class PostgreSqlHdfsActivityLoader extends HdfsActivityLoader {


  public PostgreSqlHdfsActivityLoader(AnalyticsQueryManager dao, NavDatabaseHandler dbHandler, int dataLimit, Duration window) {
    super(dao, dbHandler, dataLimit, window);
  }

  @Override
  protected Collection<String> otherPartitions(ServiceInfo service, String partitionName, long startTimeMillis, long endTimeMillis) {
    /*
     * Existing counts are updated first, then rows are inserted for files that
     * have no count yet.
     */
    String insert =
        "INSERT INTO NAV_COUNT_STAGING_RAW (FID, READ_COUNT) " +
        "SELECT fi.ID AS FID, RC FROM (" +
            // Calculate read count per path for the partition
            "SELECT md5(SRC) AS PATH_MD5, COUNT(*) AS RC " +
                "FROM %s " +
                "WHERE OPERATION='open' AND SERVICE_NAME='%s' AND EVENT_TIME BETWEEN %d AND %d " +
                "GROUP BY SRC) part " +
        // Match events with existing files
        "INNER JOIN NAV_FILE_INFO_STAGING fi ON part.PATH_MD5=fi.PATH_MD5 AND fi.SID=%s " +
        // Skip files which are already counted
        "LEFT JOIN NAV_COUNT_STAGING_RAW cs ON fi.ID=cs.FID " +
        "WHERE cs.FID IS NULL";

    // The join on fi.SID stops a path hash from another service's file row from adding counts to
    // this service.
    String update =
            // Add partition read count to existing rows
            "UPDATE NAV_COUNT_STAGING_RAW cs SET READ_COUNT=cs.READ_COUNT+RC " +
            "FROM (" +
                // Calculate read count per path for the partition
                "SELECT md5(SRC) AS PATH_MD5, COUNT(*) AS RC " +
                    "FROM %s " +
                "WHERE OPERATION='open' AND SERVICE_NAME='%s' AND EVENT_TIME BETWEEN %d AND %d " +
                "GROUP BY SRC) part " +
            "INNER JOIN NAV_FILE_INFO_STAGING fi ON part.PATH_MD5=fi.PATH_MD5 " +
                // Ensure that path belong to same service
                "AND fi.SID=%s " +
            "WHERE fi.ID=cs.FID";

    // Update runs before insert. If it ran after, rows inserted by this partition would
    // immediately have this same partition's count added again.
    return ImmutableList.of(
        String.format(update,
            partitionName, escapeLiteral(service.name), startTimeMillis, endTimeMillis, service.id),
        String.format(insert,
            partitionName, escapeLiteral(service.name), startTimeMillis, endTimeMillis, service.id));
  }

  @Override
  protected String applyLimit(String query, int limit) {
    // The limit is appended after the query, so any ORDER BY inside the query applies before
    // LIMIT.
    return String.format("%s LIMIT %d", query, limit);
  }

  @Override
  protected Collection<String> parentInfoQueries(ServiceInfo service) {
    // Only files with at least one row in NAV_FILE_READS_STAGING produce parents. DISTINCT keeps
    // one row per parent path.
    String gen =
        // generate parents for the service's files which have at least one read
        "INSERT INTO NAV_PARENT_INFO_STAGING (SID, PATH, PATH_MD5) " +
        "SELECT DISTINCT %1$s, parent, md5(parent) " +
        "FROM ( SELECT %2$s AS parent " +
                "FROM NAV_FILE_INFO_STAGING f " +
                "INNER JOIN NAV_FILE_READS_STAGING r ON f.ID=r.FID " +
                "WHERE f.SID=%1$s AND r.SID=%1$s) fi";

    // For a file with no matching parent row, the scalar subquery sets PID to null.
    String updateFileInfo =
        // for each file info row find its parent id
        "UPDATE NAV_FILE_INFO_STAGING fi SET PID=( " +
            "SELECT pi.ID FROM NAV_PARENT_INFO_STAGING pi " +
            "WHERE pi.SID=%1$s AND pi.PATH_MD5=md5(%2$s)) " +
        "WHERE fi.SID=%1$s";

    String updateFileReads =
        // for each file reads find parent id
        "UPDATE NAV_FILE_READS_STAGING fr SET PID=( " +
             "SELECT fi.PID FROM NAV_FILE_INFO_STAGING fi " +
             "WHERE fi.SID=%1$s AND fi.ID=fr.FID) " +
        "WHERE fr.SID=%1$s";

    return ImmutableList.of(
        // generate parent info
        String.format(
            gen,
            // 1
            service.id,
            // 2
            substrBeforeLast("PATH", '/')),
        // update file info
        String.format(
            updateFileInfo,
            // 1
            service.id,
            // 2
            substrBeforeLast("fi.PATH", '/')),
        // update file reads
        String.format(
            updateFileReads,
            // 1
            service.id));
  }

  @Override
  protected String loadFileInfoQuery() {
    return insertInto("NAV_FILE_INFO",
    String.format(
            "SELECT fi.* " +
            "FROM %s fi " +
            "INNER JOIN NAV_PARENT_INFO_STAGING pi ON fi.PID=pi.ID",
        // 1
        "NAV_FILE_INFO_STAGING"
    ));
  }

  // SQL expression for value with the last occurrence of character and everything after it removed
  private String substrBeforeLast(String value, char character) {
    // This removes the last slash and everything after it. For '/a/b/c.txt' it gives '/a/b', with
    // no trailing slash, unlike the Oracle form. A path with no slash is left unchanged.
    return String.format("REGEXP_REPLACE(%1$s, '%2$s[^%2$s]*$', '')", value, character);
  }

  @Override
  protected List<String> getClearStagingQueries() {
    List<String> queries = super.getClearStagingQueries();
    // Restarting the sequences makes staging IDs begin at 1 again after the base class's clear
    // queries run.
    queries.add(resetSequence("NAV_SERVICE_INFO_STAGING_seq"));
    queries.add(resetSequence("NAV_FILE_INFO_STAGING_seq"));
    queries.add(resetSequence("NAV_PARENT_INFO_STAGING_seq"));
    return queries;
  }

  // Content of a single-quoted SQL string literal for value
  private static String escapeLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  private String resetSequence(String seq) {
    return "ALTER SEQUENCE " + seq + " RESTART WITH 1";
  }

}
