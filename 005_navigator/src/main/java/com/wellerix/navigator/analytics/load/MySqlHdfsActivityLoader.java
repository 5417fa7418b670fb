/*
 * MySQL versions of the loader's abstract queries. Read counts from later partitions are merged
 * into existing rows, and the top reads are capped with LIMIT. Parent directories are derived from
 * file paths with string functions, then linked to staged files and reads. Only files that have a
 * parent are copied to the final table.
 */
package com.wellerix.navigator.analytics.load;

import com.wellerix.navigator.analytics.AnalyticsQueryManager;
import com.wellerix.navigator.utility.dbBuilder.NavDatabaseHandler;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.joda.time.Duration;

/**
 * MySQL implementation of {@link HdfsActivityLoader}.
 */
public class MySqlHdfsActivityLoader extends HdfsActivityLoader {

  public MySqlHdfsActivityLoader(AnalyticsQueryManager dao, NavDatabaseHandler dbHandler,
      int dataLimit, Duration window) {
    super(dao, dbHandler, dataLimit, window);
  }

  @Override
  protected Collection<String> otherPartitions(ServiceInfo service, String partitionName,
      long startTimeMillis, long endTimeMillis) {
    // When an inserted row hits an existing key, RC is added to the stored count instead of adding
    // a second row. For example, 3 opens already staged plus 2 here gives 5.
    String base = "INSERT INTO %1$s (FID, READ_COUNT) " +
        "SELECT fi.ID AS FID, RC FROM " +
        "(SELECT md5(SRC) AS PATH_MD5, COUNT(*) AS RC " +
        "FROM %2$s WHERE OPERATION='open' AND SERVICE_NAME=(SELECT NAME FROM %3$s WHERE ID=%7$s) AND " +
        "EVENT_TIME BETWEEN %4$d AND %5$d " +
        "GROUP BY SRC) part " +
        "INNER JOIN " +
        "%6$s fi ON part.PATH_MD5=fi.PATH_MD5 AND fi.SID=%7$s " +
        "ON DUPLICATE KEY " +
        "UPDATE READ_COUNT=READ_COUNT+RC";
    return ImmutableList.of(String.format(base,
        COUNT_STAGING_RAW, partitionName, SERVICE_INFO_STAGING, startTimeMillis, endTimeMillis,
        FILE_INFO_STAGING, service.id));
  }

  @Override
  protected String applyLimit(String query, int limit) {
    // The limit is appended to the end, so it applies after the caller's ORDER BY.
    return String.format("%s LIMIT %d", query, limit);
  }

  @Override
  protected Collection<String> parentInfoQueries(ServiceInfo service) {
    // Parents come only from files already kept in FILE_READS_STAGING for this service, and
    // DISTINCT keeps each parent path once.
    String gen = "INSERT INTO %2$s (SID, PATH, PATH_MD5) SELECT DISTINCT %1$s, parent, md5(parent) FROM (" +
        " SELECT %3$s AS parent FROM " +
        FILE_INFO_STAGING + " f INNER JOIN " + FILE_READS_STAGING + " r " +
        "ON f.ID=r.FID WHERE f.SID=%1$s " +
        "AND r.SID=%1$s) fi";
    // This must run after the parent insert so the matching rows exist. It links each file to the
    // parent whose md5 equals that of its path up to the last slash.
    String updateFileInfo = "UPDATE " +
        FILE_INFO_STAGING + " fi INNER JOIN " + FILE_READS_STAGING + " r ON fi.ID=r.FID INNER JOIN " +
        PARENT_INFO_STAGING + " pi ON pi.PATH_MD5=md5(%1$s) " +
        "SET fi.PID=pi.ID " +
        "WHERE fi.SID=%2$s AND pi.SID=%2$s AND r.SID=%2$s";
    // This runs last because it copies PID, which the previous update sets.
    String updateFileReads = "UPDATE " + FILE_READS_STAGING + " fr INNER JOIN " + FILE_INFO_STAGING + " fi " +
        "ON fi.ID=fr.FID SET fr.PID=fi.PID " +
        "WHERE fr.SID=%1$s AND fi.SID=%1$s";
    return ImmutableList.of(
        String.format(gen, service.id, PARENT_INFO_STAGING, substrBeforeLast("PATH", '/')),
        String.format(updateFileInfo, substrBeforeLast("fi.PATH", '/'), service.id),
        String.format(updateFileReads, service.id)
        );
  }

  @Override
  protected String loadFileInfoQuery() {
    // The inner join leaves out files without a parent row.
    return insertInto(FILE_INFO, String.format("SELECT fi.* FROM %s fi INNER JOIN %s pi ON fi.PID=pi.ID",
        FILE_INFO_STAGING, PARENT_INFO_STAGING));
  }

  private String substrBeforeLast(String value, char character) {
    // For "/a/b/c.txt" (length 10), the slash is at position 6 of the reversed string, so LEFT
    // keeps 4 characters: "/a/b". With no slash, LOCATE gives 0 and the whole value is kept.
    return String.format("LEFT(%1$s, LENGTH(%1$s) - LOCATE('%2$s', REVERSE(%1$s)))", value, character);
  }
}
