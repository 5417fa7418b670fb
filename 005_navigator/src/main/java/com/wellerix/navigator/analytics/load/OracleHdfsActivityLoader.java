/*
 * Builds Oracle SQL text for each step of staging HDFS activity: service names, first-seen file
 * paths, per-path 'open' counts summed across partitions, the most-read files, their parent
 * directories, and the final copy into NAV_FILE_INFO. Each hook only formats strings; nothing here
 * runs a statement. The steps share state only through the staging tables and three
 * NAV_*_STAGING_seq sequences, and they depend on order: file rows must exist before counts are
 * joined to them, and parent ids are filled in only after parent rows are generated. Paths are
 * matched by dbms_crypto.hash(..., 2), the MD5 type code.
 */
package com.wellerix.navigator.analytics.load;

import com.wellerix.navigator.analytics.AnalyticsQueryManager;
import com.wellerix.navigator.utility.dbBuilder.NavDatabaseHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.joda.time.Duration;

public class OracleHdfsActivityLoader extends HdfsActivityLoader {
  
  public OracleHdfsActivityLoader(AnalyticsQueryManager dao, NavDatabaseHandler dbHandler, int dataLimit, Duration window) {
    super(dao, dbHandler, dataLimit, window);
  }

  @Override
  protected Collection<String> serviceInfoStagingQuery(Collection<String> partitions, long startTimeMillis, long endTimeMillis) {
    // One INSERT per partition, so an empty partition collection yields an empty result; the +1 is
    // spare capacity.
    Collection<String> queries = Lists.newArrayListWithExpectedSize(partitions.size() + 1);

    // NEXTVAL inside the SELECT draws a fresh ID for every inserted row.
    String seqNextVal = "NAV_SERVICE_INFO_STAGING_seq.NEXTVAL";
    for (String part : partitions) {
      // DISTINCT removes repeats within one partition, and the LEFT JOIN skips names already
      // staged by statements run earlier, so each name is inserted once only if these run one
      // after another. BETWEEN includes both time bounds.
      queries.add(insertInto(
          "NAV_SERVICE_INFO_STAGING",
          ImmutableList.of("ID", "NAME"),
          String.format(
              "SELECT %s, SERVICE_NAME FROM (" +
                // distinct partition service names
                "SELECT DISTINCT SERVICE_NAME FROM %s WHERE EVENT_TIME BETWEEN %d AND %d) part " +
                "LEFT JOIN NAV_SERVICE_INFO_STAGING si ON part.SERVICE_NAME=si.NAME " +
                // service name doesn't exist in NAV_SERVICE_INFO_STAGING yet
                "WHERE si.NAME IS NULL", seqNextVal, part, startTimeMillis, endTimeMillis)
          ));
    }

    return queries;
  }

  @Override
  protected String fileInfoStagingQuery(ServiceInfo serviceInfo, String partition,
      long startTimeMillis, long endTimeMillis) {
    String fileId = "NAV_FILE_INFO_STAGING_seq.NEXTVAL";

    // min(id) picks one event per path hash, so each path is inserted once; joining that id back
    // to the partition recovers the actual SRC text for the row.
    String queryBase =
        "INSERT INTO NAV_FILE_INFO_STAGING (ID, SID, PATH, PATH_MD5) " +
        "SELECT %s, %s, part.SRC, id.PATH_MD5 " +
        // find minimum id in partition for each path:
            "FROM (SELECT min(id) AS EVENT_ID, dbms_crypto.hash(SRC, 2) AS PATH_MD5 " +
                    "FROM %s " +
                    // select only 'open' operations
                    "WHERE SERVICE_NAME='%s' AND OPERATION='open' AND EVENT_TIME BETWEEN %d AND %d " +
                "GROUP BY dbms_crypto.hash(SRC, 2)) id " +
        // join by id to get file path
        "JOIN %s part ON part.ID=id.EVENT_ID " +
        // path doesn't exist in NAV_FILE_INFO_STAGING for this service yet
        "LEFT JOIN NAV_FILE_INFO_STAGING fi ON id.PATH_MD5=fi.PATH_MD5 AND fi.SID=%s " +
        "WHERE fi.PATH_MD5 IS NULL";

    // The argument order must match the placeholders: the partition fills both FROM and JOIN, and
    // the service id fills both the SID value and the join filter.
    return String.format(queryBase, fileId, serviceInfo.id,
        partition, escapeLiteral(serviceInfo.name), startTimeMillis, endTimeMillis, partition,
        serviceInfo.id);
  }

  @Override
  protected Collection<String> firstPartition(ServiceInfo service, String partitionName, long startTimeMillis, long endTimeMillis) {
    // Counts are keyed only by PATH_MD5, so later partitions must use the MERGE in otherPartitions
    // to add to these rows rather than duplicating them.
    String base =
        "INSERT INTO NAV_COUNT_STAGING_RAW (PATH_MD5, READ_COUNT) " +
        // first partition, so a plain insert is enough
        "SELECT dbms_crypto.hash(SRC, 2) AS PATH_MD5, COUNT(*) AS READ_COUNT " +
        "FROM %s " +
        "WHERE OPERATION='open' AND SERVICE_NAME='%s' AND EVENT_TIME BETWEEN %d AND %d " +
        "GROUP BY dbms_crypto.hash(SRC, 2)";
    return ImmutableList.of(String.format(base,
        partitionName, escapeLiteral(service.name), startTimeMillis, endTimeMillis));
  }

  @Override
  protected Collection<String> otherPartitions(ServiceInfo service, String partitionName, long startTimeMillis, long endTimeMillis) {
    // Example: a path opened 3 times in the first partition and 2 times here ends with READ_COUNT
    // 5; a path first seen here is inserted with 2.
    String base =
        "MERGE INTO NAV_COUNT_STAGING_RAW cs " +
        "USING ( " +
            // Calculate read count per path for the partition
            "SELECT dbms_crypto.hash(SRC, 2) AS PATH_MD5, COUNT(*) AS RC " +
            "FROM %s " +
            "WHERE OPERATION='open' AND SERVICE_NAME='%s'" +
                "AND EVENT_TIME BETWEEN %d AND %d " +
            "GROUP BY dbms_crypto.hash(SRC, 2)) part " +
        // add read count to existing rows, insert the rest
        "ON (cs.PATH_MD5=part.PATH_MD5) " +
        "WHEN MATCHED THEN UPDATE SET READ_COUNT = READ_COUNT + part.RC " +
        "WHEN NOT MATCHED THEN INSERT (cs.PATH_MD5, cs.READ_COUNT) VALUES (part.PATH_MD5, part.RC)";

    return ImmutableList.of(String.format(base,
        partitionName, escapeLiteral(service.name), startTimeMillis, endTimeMillis));
  }

  @Override
  protected Collection<String> fileReadsStagingQuery(ServiceInfo service) {
    // ORDER BY sits inside the subquery that applyLimit wraps, so the ROWNUM cut keeps the
    // dataLimit highest counts; with dataLimit 100, only the 100 most-read paths remain.
    String innerQuery = applyLimit(
            "SELECT PATH_MD5, READ_COUNT " +
            "FROM NAV_COUNT_STAGING_RAW " +
            "ORDER BY READ_COUNT DESC",
        dataLimit);

    // %1$s is the service id in both places. The inner join drops any counted hash that has no
    // file row for this service.
    String select =
        "SELECT %1$s, fi.ID, cs.READ_COUNT " +
        "FROM (%2$s) cs " +
        "INNER JOIN NAV_FILE_INFO_STAGING fi " +
        // take file id from same staging table
        "  ON cs.PATH_MD5=fi.PATH_MD5 AND fi.SID=%1$s";

    return Lists.newArrayList(insertInto(
        "NAV_FILE_READS_STAGING",
        ImmutableList.of("SID", "FID", "READ_COUNT"),
        String.format(select, service.id, innerQuery)));
  }

  @Override
  protected Collection<String> parentInfoQueries(ServiceInfo service) {
    // The parent path is computed twice, once for grouping and once as the stored PATH; min(ID)
    // picks one file per parent hash so each parent gets one row.
    String gen =
        // generate one parent per distinct parent path of the service's files
        "INSERT INTO NAV_PARENT_INFO_STAGING (ID, SID, PATH, PATH_MD5) " +
        "SELECT NAV_PARENT_INFO_STAGING_seq.NEXTVAL, %1$s, %2$s, fp.parent_md5 " +
            "FROM (SELECT min(ID) AS FID, dbms_crypto.hash(%2$s, 2) AS parent_md5 " +
                    "FROM NAV_FILE_INFO_STAGING WHERE SID=%1$s " +
                "GROUP BY dbms_crypto.hash(%2$s, 2)) fp " +
        "JOIN NAV_FILE_INFO_STAGING fi ON fi.ID=fp.FID WHERE fi.SID=%1$s";

    String updateFileInfo =
        // for each file info row find its parent id
        "UPDATE NAV_FILE_INFO_STAGING fi SET fi.PID=( " +
            "SELECT pi.ID FROM NAV_PARENT_INFO_STAGING pi " +
            "WHERE pi.SID=%1$s AND pi.PATH_MD5=dbms_crypto.hash(%2$s, 2)) " +
        "WHERE fi.SID=%1$s";

    String updateFileReads =
        // for each file reads find parent id
        "UPDATE NAV_FILE_READS_STAGING fr SET fr.PID=( " +
             "SELECT fi.PID FROM NAV_FILE_INFO_STAGING fi " +
             "WHERE fi.SID=%1$s AND fi.ID=fr.FID) " +
        "WHERE fr.SID=%1$s";

    // Order matters: the second statement looks up parent rows by hash, and the third copies PID
    // from the file rows the second just updated.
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
    // The inner join drops staged files whose PID matched no parent row.
    return insertInto("NAV_FILE_INFO",
    String.format(
            "SELECT fi.* " +
            "FROM %s fi " +
            "INNER JOIN NAV_PARENT_INFO_STAGING pi ON fi.PID=pi.ID",
        // 1
        "NAV_FILE_INFO_STAGING"
    ));
  }

  // SQL expression for the part of value up to and including the last occurrence of character
  private String substrBeforeLast(String value, char character) {
    // INSTR with position -1 searches from the end. For '/a/b/c.txt' it returns 5, so SUBSTR keeps
    // '/a/b/', trailing slash included.
    return String.format("SUBSTR(%1$s, 1, INSTR(%1$s, '%2$s', -1, 1))", value, character);
  }

  @Override
  protected List<String> getClearStagingQueries() {
    // The returned list is appended to, so it must be mutable.
    List<String> queries = super.getClearStagingQueries();
    // Each sequence is dropped and then created again, restarting IDs at 1. Creating one while it
    // still exists would fail, so the drops must come first.
    queries.addAll(Lists.newArrayList(
        dropSequence("NAV_SERVICE_INFO_STAGING_seq"),
        dropSequence("NAV_FILE_INFO_STAGING_seq"),
        dropSequence("NAV_PARENT_INFO_STAGING_seq"),

        recreateSequence("NAV_SERVICE_INFO_STAGING_seq"),
        recreateSequence("NAV_FILE_INFO_STAGING_seq"),
        recreateSequence("NAV_PARENT_INFO_STAGING_seq")
    ));
    return queries;
  }

  // Content of a single-quoted SQL string literal for value
  private static String escapeLiteral(String value) {
    // Doubles each quote, so it's becomes it''s. A null name returns null, which String.format
    // prints as null.
    return value == null ? null : value.replace("'", "''");
  }

  private String dropSequence(String seq) {
    return "DROP SEQUENCE " + seq;
  }

  private String recreateSequence(String seq) {
    return "CREATE SEQUENCE " + seq + " START WITH 1 INCREMENT BY 1";
  }

  @Override
  protected String applyLimit(String select, int limit) {
    // ROWNUM is applied outside the subquery so that any ORDER BY inside it takes effect before
    // the cut.
    return String.format("SELECT * FROM (%s) WHERE ROWNUM<=%d", select, limit);
  }
}
