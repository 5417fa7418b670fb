package com.wellerix.navigator.analytics.load;

import com.wellerix.navigator.analytics.AnalyticsQueryManager;
import com.wellerix.navigator.model.DbHdfsAuditEvent;
import com.wellerix.navigator.utility.dbBuilder.NavDatabaseHandler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Class that loads data from HDFS audit event logs into staging tables.
 */
public abstract class HdfsActivityLoader {
  final static String SERVICE_INFO = "NAV_SERVICE_INFO";
  final static String FILE_READS = "NAV_FILE_READS";
  final static String FILE_INFO = "NAV_FILE_INFO";
  final static String PARENT_INFO = "NAV_PARENT_INFO";
  final static String SERVICE_INFO_STAGING = SERVICE_INFO + "_STAGING";
  final static String FILE_READS_STAGING = FILE_READS + "_STAGING";
  final static String FILE_INFO_STAGING = FILE_INFO + "_STAGING";
  final static String PARENT_INFO_STAGING = PARENT_INFO + "_STAGING";
  final static String COUNT_STAGING_RAW = "NAV_COUNT_STAGING_RAW";
  final static String SUMMARY = "NAV_FILE_READS_SUMMARY";

  /**
   * DTO class representing a service retrieved from the audit logs.
   */
  public static class ServiceInfo {
    public String id;
    public String name;
  }

  /**
   * DTO class representing the stats of the analytics data load.
   */
  static class HdfsActivityStats implements AnalyticsDataLoadRunStats {
    private final long numFiles;
    private final short numServices;
    private final long numRows;
    private final long startTimeMillis;
    private final long endTimeMillis;

    HdfsActivityStats(long numFiles, short numServices, long numRows,
        long startTimeMillis, long endTimeMillis) {
      this.numFiles = numFiles;
      this.numServices = numServices;
      this.numRows = numRows;
      this.startTimeMillis = startTimeMillis;
      this.endTimeMillis = endTimeMillis;
    }

    @Override
    public void report(PrintWriter writer) {
      writer.append("<br>")
          .append("Number of files: ")
          .append(String.valueOf(numFiles)).append(".<br>")
          .append("Number of services: ")
          .append(String.valueOf(numServices)).append(".<br>")
          .append("Number of rows: ")
          .append(String.valueOf(numRows)).append(".<br>")
          .append("Date range from ")
          .append(new Instant(startTimeMillis).toString())
          .append(" to ").append(new Instant(endTimeMillis).toString())
          .append(".");
    }

    public long getNumFiles() {
      return numFiles;
    }

    public short getNumServices() {
      return numServices;
    }

    public long getNumRows() {
      return numRows;
    }

    public long getStartTimeMillis() {
      return startTimeMillis;
    }

    public long getEndTimeMillis() {
      return endTimeMillis;
    }
  }

  private final static Logger LOG = LoggerFactory.getLogger(HdfsActivityLoader.class);
  protected final AnalyticsQueryManager dao;
  protected final NavDatabaseHandler dbHandler;
  private final Duration window;
  protected final int dataLimit;

  public HdfsActivityLoader(AnalyticsQueryManager dao, NavDatabaseHandler dbHandler,
      int dataLimit, Duration window) {
    this.dao = dao;
    this.dbHandler = dbHandler;
    this.window = window;
    this.dataLimit = dataLimit;
  }

  /**
   * Loads all HDFS activity in the defined time window into the UI tables.
   * 
   * @return Stats about the data load
   */
  public AnalyticsDataLoadRunStats run(){
    // Starts from empty staging tables, so rows left over by an earlier run that failed midway are
    // never counted or committed.
    clearStagingTables();

    long endTimeMillis = Instant.now().getMillis();
    // The window ends now and reaches back by its length; with a one-day window the start is the
    // current millis minus 86,400,000.
    long startTimeMillis = endTimeMillis - window.getMillis();
    Collection<String> partitions = dao.getPartitionRange(DbHdfsAuditEvent.class, new Instant(
        startTimeMillis), new Instant(endTimeMillis));
    LOG.debug(String.format("Found %d active partitions", partitions.size()));

    // getServices rejects an empty partition list, so a window with no audit partitions fails here
    // before any service is staged.
    Collection<ServiceInfo> services = getServices(partitions, startTimeMillis, endTimeMillis);
    for (ServiceInfo service : services) {
      try {
        populateStagingTablesForService(service, partitions, startTimeMillis, endTimeMillis);
      } catch (Exception e) {
        // A failure for one service is logged and skipped, so the other services still load; that
        // service may keep only part of its staged rows.
        LOG.warn("Error occured staging audit analytics data for " + service.name, e);
      } finally {
        // This data is temporary, we have to clear it after each service.
        dao.execute(truncate(COUNT_STAGING_RAW));
      }
    }

    // The stats checks run on the staged data before the commit, so a failed check leaves the
    // final tables untouched.
    HdfsActivityStats stats = computeLoadStats(startTimeMillis, endTimeMillis);
    // The final tables are truncated only when something was found, so an empty window keeps the
    // previous load visible.
    if (stats.numFiles > 0 && stats.numServices > 0 && stats.numRows > 0) {
      commitDataLoad();
    } else {
      LOG.info(String.format(
          "No audit activity was found. Found %d files, %d services, %d rows",
          stats.numFiles, stats.numServices, stats.numRows));
    }

    // Staged data is cleared again after the commit, so it does not outlive the run.
    clearStagingTables();
    return stats;
  }

  /**
   * @return A collection of all the services found in the time window.
   */
  @VisibleForTesting
  Collection<ServiceInfo> getServices(Collection<String> partitions, long startTimeMillis,
      long endTimeMillis) {
    // Both checks throw IllegalArgumentException, which stops the whole run because this call sits
    // outside the per-service try block.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(partitions));
    Preconditions.checkArgument(endTimeMillis > startTimeMillis);
    dao.execute(serviceInfoStagingQuery(partitions, startTimeMillis, endTimeMillis));
    // SERVICE_INFO_STAGING is expected to give each service an ID column when it is inserted; only
    // NAME is written here.
    String query = "SELECT * FROM " + SERVICE_INFO_STAGING;
    return dao.getResults(query, new RowMapper<ServiceInfo>() {
      @Override
      public ServiceInfo mapRow(ResultSet resultSet, int i) throws SQLException {
        ServiceInfo info = new ServiceInfo();
        info.id = resultSet.getString("id");
        info.name = resultSet.getString("name");
        return info;
      }
    });
  }

  /**
   * Generates the queries that stage the names of all services with audit events inside the given
   * time window.
   * 
   * @return One query per partition
   */
  protected Collection<String> serviceInfoStagingQuery(Collection<String> partitions,
      long startTimeMillis, long endTimeMillis) {
    // Queries run in partition order, and the anti-join against the staging table keeps a service
    // seen in several partitions to a single row.
    Collection<String> queries = Lists.newArrayListWithExpectedSize(partitions.size() + 1);
    for (String part : partitions) {
      queries.add(insertInto(
          SERVICE_INFO_STAGING,
          ImmutableList.of("NAME"),
          String.format(
          // Find all services that were not added yet
              "SELECT SERVICE_NAME FROM (SELECT DISTINCT SERVICE_NAME FROM %s WHERE " +
                  "EVENT_TIME BETWEEN %d AND %d) part " +
                  "LEFT JOIN %s si ON part.SERVICE_NAME=si.NAME " +
                  "WHERE si.NAME IS NULL",
              part, startTimeMillis, endTimeMillis, SERVICE_INFO_STAGING)));
    }
    return queries;
  }

  /**
   * Loads all the data for a given service into the staging area.
   */
  @VisibleForTesting
  void populateStagingTablesForService(ServiceInfo service, Collection<String> partitions,
      long startTimeMillis, long endTimeMillis) {
    LOG.debug("Staging data for " + service.id);
    // The index picks which count query is used: partition 0 inserts the counts and every later
    // one merges into them.
    int i = 0;
    Collection<String> queries = Lists.newArrayList();
    for (String part : partitions) {
      // File info for a partition is staged before that partition's counts, because the count
      // queries inner join on FILE_INFO_STAGING to get FID.
      queries.add(fileInfoStagingQuery(service, part, startTimeMillis, endTimeMillis));
      queries.addAll(serviceDataQueries(service, part, i, startTimeMillis, endTimeMillis));
      ++i;
    }
    // The top-N copy and the parent queries must follow all partitions, so the ranking sees the
    // counts summed over the whole window.
    queries.addAll(fileReadsStagingQuery(service));
    queries.addAll(parentInfoQueries(service));
    dao.execute(queries);
  }

  /**
   * Query for storing file info for a given service.
   */
  protected String fileInfoStagingQuery(ServiceInfo serviceInfo, String partition,
      long startTimeMillis, long endTimeMillis) {
    // Paths are matched by their MD5, and the anti-join with the same SID skips paths already
    // staged for this service from earlier partitions.
    String queryBase = "INSERT INTO %1$s " +
        "(SID, PATH, PATH_MD5) " +
        "SELECT %2$s, part.SRC, md5(part.SRC) FROM " +
        // Only files with at least one read are considered
        "(SELECT DISTINCT SRC FROM %3$s WHERE " +
        "SERVICE_NAME=(SELECT NAME FROM %4$s WHERE ID=%2$s) AND OPERATION='open' AND " +
        "EVENT_TIME BETWEEN %5$d AND %6$d) part " +
        "LEFT JOIN %1$s fi ON md5(part.SRC)=fi.PATH_MD5 AND fi.SID=%7$s " +
        "WHERE fi.PATH_MD5 IS NULL";

    return String.format(queryBase,
        FILE_INFO_STAGING, serviceInfo.id, partition, SERVICE_INFO_STAGING,
        startTimeMillis, endTimeMillis, serviceInfo.id);
  }

  /**
   * Generates the staging data needed to load analytics for a specific service in a given audit log
   * partition. The first partition inserts fresh counts; later partitions merge into them.
   */
  private Collection<String> serviceDataQueries(ServiceInfo service, String partitionName,
      int partitionIndex, long startTimeMillis, long endTimeMillis) {
    if (partitionIndex == 0) {
      return firstPartition(service, partitionName, startTimeMillis, endTimeMillis);
    } else {
      return otherPartitions(service, partitionName, startTimeMillis, endTimeMillis);
    }
  }

  /**
   * Creates queries for standardized count of first partition.
   */
  protected Collection<String> firstPartition(ServiceInfo service, String partitionName,
      long startTimeMillis, long endTimeMillis) {
    // Counts are grouped by path for one service and window. Rows whose path has no
    // FILE_INFO_STAGING entry for this service are dropped by the inner join.
    String base = "INSERT INTO %1$s (FID, READ_COUNT) " +
        "SELECT fi.ID AS FID, RC FROM " +
        "(SELECT md5(SRC) AS PATH_MD5, COUNT(*) AS RC " +
        "FROM %2$s WHERE OPERATION='open' AND SERVICE_NAME=(SELECT NAME FROM %3$s WHERE ID=%7$s) AND " +
        "EVENT_TIME BETWEEN %4$d AND %5$d " +
        "GROUP BY SRC) part " +
        "INNER JOIN " +
        "%6$s fi ON part.PATH_MD5=fi.PATH_MD5 AND fi.SID=%7$s";
    return ImmutableList.of(String.format(base,
        COUNT_STAGING_RAW, partitionName, SERVICE_INFO_STAGING, startTimeMillis, endTimeMillis,
        FILE_INFO_STAGING, service.id));
  }

  /**
   * Creates a sequence of queries for all partition but the first. This methods exist because the
   * child classes will need to treat merge of new values differently.
   */
  protected abstract Collection<String> otherPartitions(ServiceInfo service, String partitionName,
      long startTimeMillis, long endTimeMillis);

  /**
   * This query just moves the top N rows from {@link #COUNT_STAGING_RAW} table.
   */
  protected Collection<String> fileReadsStagingQuery(ServiceInfo service) {
    // Only the dataLimit most-read files per service reach FILE_READS_STAGING; the rest of
    // COUNT_STAGING_RAW is dropped when it is truncated after the service.
    return Lists.newArrayList(insertInto(
        FILE_READS_STAGING,
        ImmutableList.of("SID", "FID", "READ_COUNT"),
        applyLimit(String.format(
            "SELECT %s, FID, READ_COUNT FROM " + COUNT_STAGING_RAW + " ORDER BY READ_COUNT DESC",
            service.id), dataLimit)));
  }

  /**
   * Applies row limit to the given query.
   */
  protected abstract String applyLimit(String query, int limit);

  /**
   * Generates the queries that stage the parent directories of the read files and link the files
   * to them.
   */
  protected abstract Collection<String> parentInfoQueries(ServiceInfo service);

  /**
   * Computes baseline statistics about the current analytics load.
   */
  @VisibleForTesting
  HdfsActivityStats computeLoadStats(Long startTimeMillis, Long endTimeMillis) {
    String base = "SELECT COUNT(*) FROM %s";
    String query = String.format(base, FILE_INFO_STAGING);
    long numFiles = dao.getLong(query);
    query = String.format(base, SERVICE_INFO_STAGING);
    long numServices = dao.getLong(query);
    query = String.format(base, FILE_READS_STAGING);
    long numRows = dao.getLong(query);
    // Each service can have at most one row per staged file, so the number of rows is bounded by
    // files times services.
    Preconditions.checkState(numFiles * numServices >= numRows);

    query = "SELECT COUNT(*) FROM " +
        FILE_INFO_STAGING + " fi INNER JOIN " + FILE_READS_STAGING + " r " +
        "ON fi.ID=r.FID AND fi.SID=r.SID WHERE " +
        "fi.PID IS NULL";

    long numNull = dao.getLong(query);
    // Every file kept in the reads must have been linked to a parent directory by
    // parentInfoQueries; otherwise the load aborts before the commit.
    Preconditions.checkState(numNull == 0, "All files must have parent");

    // The service count is narrowed to short and would wrap above 32,767 services.
    return new HdfsActivityStats(numFiles, (short) numServices, numRows,
        startTimeMillis, endTimeMillis);
  }

  /**
   * Commits all the files in the staging area to the final tables.
   */
  @VisibleForTesting
  void commitDataLoad() {
    LOG.debug("Committing analytics data");
    // All final tables are truncated first and then filled in order: services, files, parents,
    // reads, and finally the summary built from the new reads.
    dao.execute(
        ImmutableList.of(truncate(SERVICE_INFO), truncate(FILE_INFO),
            truncate(PARENT_INFO), truncate(FILE_READS),
            loadFromStaging(SERVICE_INFO),
            loadFileInfoQuery(),
            loadFromStaging(PARENT_INFO),
            loadFromStaging(FILE_READS),
            truncate(SUMMARY),
            insertInto(SUMMARY, summaryQuery()))
        );
  }

  /**
   * Copies the file info into the final table.
   */
  protected abstract String loadFileInfoQuery();

  private String summaryQuery() {
    // For each service, the summary holds the lowest and highest read count among its kept top-N
    // files.
    return "SELECT " +
        "SID," +
        "MIN(READ_COUNT) AS MIN_READ_COUNT," +
        "MAX(READ_COUNT) AS MAX_READ_COUNT " +
        "FROM " + FILE_READS + " GROUP BY SID";
  }

  /**
   * Clears the staging tables.
   */
  @VisibleForTesting
  void clearStagingTables() {
    LOG.debug("Clearing staging tables");
    dao.execute(getClearStagingQueries());
  }

  /**
   * Lists all statements needed to clear staging tables.
   */
  protected List<String> getClearStagingQueries() {
    return Lists.newArrayList(
        truncate(COUNT_STAGING_RAW),
        truncate(SERVICE_INFO_STAGING),
        truncate(FILE_INFO_STAGING),
        truncate(PARENT_INFO_STAGING),
        truncate(FILE_READS_STAGING)
        );
  }

  /**
   * Formats an INSERT INTO query
   *
   * @param table Target table
   * @param columns Table columns that we must write to
   * @param valueQuery Query that provides values for the request
   * @return An INSERT INTO SQL query string
   */
  protected String insertInto(String table, Collection<String> columns, String valueQuery) {
    return String.format("INSERT INTO %s (%s) %s", table, Joiner.on(",").join(columns), valueQuery);
  }

  /**
   * Generates truncate query
   *
   * @param tableName Table to be truncated
   */
  private String truncate(String tableName) {
    return "TRUNCATE TABLE " + tableName;
  }

  /**
   * Builds a query that loads the data into the final tables from the staging table.
   */
  protected String loadFromStaging(String tableName) {
    return insertInto(tableName, "SELECT * FROM " + tableName + "_STAGING");
  }

  protected String insertInto(String table, String valueQuery) {
    return String.format("INSERT INTO %s %s", table, valueQuery);
  }
}
