/*
 * Reads and writes time-series points kept in time-partitioned tables, and manages the series-id
 * entities that name them. Reads ask the partition lookup which partitions cover a time range and
 * drop unavailable ones. They then run one native SQL statement over those partitions and group
 * the series-ordered rows into per-series lists. Long ranges can be read from an hourly summary
 * table, falling back to raw data. Writes go over the Hibernate session's JDBC connection, sending
 * each point to the partition for its timestamp and batching with one prepared statement per
 * partition.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.DbAttempt;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.AbstractWrappedEntityManager;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionEntityManager;
import com.wellerix.enterprise.dbpartition.PartitionLookup;
import com.wellerix.enterprise.dbpartition.PartitionLookupException;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only state declared here is partitionLookup; em, emf and dbHandler are used throughout but
 * not declared here, so they come from the superclass.
 */
public class TsEntityManager extends PartitionEntityManager {

  /**
   * Largest number of values bound in one IN list. On Oracle, larger id sets are split into
   * OR-joined IN lists of this size, and getTsIds warns when asked for more.
   */
  private static final int MAX_IN_CLAUSE_SIZE = 1000;

  private static Logger LOG = LoggerFactory.getLogger(TsEntityManager.class);
  /**
   * Wraps LOG with a 30-minute duration and carries the warnings that can repeat for every query
   * or point, such as partition lookup failures and writes to missing partitions.
   */
  private static ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Read once when the class loads. A partition's batch is executed each time its row count
   * reaches a multiple of this value, so it must be nonzero or the modulo throws
   * ArithmeticException.
   */
  private static final int BATCH_INSERT_SIZE =
    CMONConfiguration.getSingleton().getTimeSeriesInsertBatchSize();

  /**
   * Maps an entity class plus an instant or a range to partition table names; every read and write
   * in this class routes through it.
   */
  private final PartitionLookup<Class<?>, String> partitionLookup;

  /**
   * Queries covering at least this duration are served from summarized data
   * when summarization is allowed.
   */
  public static final Duration MAX_DURATION_FOR_UNSUMMARIZED_DATA =
    Duration.standardHours(12);

  public TsEntityManager(EntityManagerFactory emf) {
    // Uses a new PartitionDesignator as the partition lookup.
    this(emf, (PartitionLookup<Class<?>, String>)new PartitionDesignator());
  }

  public TsEntityManager(EntityManagerFactory emf,
                         PartitionLookup<Class<?>, String> partitionLookup) {
    super(emf);
    this.partitionLookup = partitionLookup;
  }

  /**
  * A query executor to fetch a set of metrics across several series for a range of dates.
  */
  public Map<DbLongLivedTimeSeriesId, Collection<DbLongLivedPoint>>
  fetchLongLivedTimeSeries(final List<DbLongLivedTimeSeriesId> seriesIds,
                           final List<Integer> metricIds,
                           final Instant start,
                           final Instant end,
                           final boolean summarizeIfPossible) {

    final Map<Long, DbLongLivedTimeSeriesId> longSeriesIds =
        Maps.newHashMap();
    for (final DbLongLivedTimeSeriesId id : seriesIds) {
      longSeriesIds.put(id.getId(), id);
    }

    Class<?> clazz;
    boolean summarized = false;
    // Example: a 24-hour range is not shorter than 12 hours, so the hourly table is chosen when
    // the caller allows it; a 6-hour range always reads raw points.
    if (summarizeIfPossible && useSummarizedData(new Duration(start, end))) {
      clazz = DbLongLivedPointHourly.class;
      summarized = true;
    } else {
      clazz = DbLongLivedPoint.class;
    }

    List<String> partitions = null;
    try {
      partitions = partitionLookup.getPartitionRange(clazz, start, end);
      // Partitions the lookup names but that are not available are removed here, so the list can
      // end up empty even for a valid range.
      partitions = filterUnavailablePartitions(clazz, partitions);
    } catch (PartitionLookupException e) {
      THROTTLED_LOG.warn("Error looking up partitions for " + clazz +
              " the range {} to {}.", start, end);
      THROTTLED_LOG.warn("Exception:", e);
      return Maps.newHashMap();
    }

    // The recursive calls pass !summarizeIfPossible, which is false whenever summarized is true,
    // so the method recurses at most once and the second call reads raw points.
    if (partitions.isEmpty() && !summarized) {
      // There is no partition here, and we did not already attempt to retrieve summarized data.
      return Maps.newHashMap();
    } else if (partitions.isEmpty()) {
      // There is no rollup table partition here, so fall back to the raw data partitions.
      return fetchLongLivedTimeSeries(seriesIds, metricIds, start, end, !summarizeIfPossible);
    }

    List<DbLongLivedPoint> result = Lists.newArrayList();
    // Each row is an array of series id, metric id, timestamp in milliseconds, and value (or
    // hourly average), in that column order.
    final List<Object[]> qResult = fetchTimeSeriesDataFromPartitions(longSeriesIds.keySet(),
      metricIds, start, end, partitions, summarized);

    for (final Object[] o : qResult) {
      // Rows are matched back to entities through the map keyed by numeric id; if seriesIds holds
      // several entries with the same id, the last one put wins.
      final DbLongLivedTimeSeriesId id =
          longSeriesIds.get(((Number) o[0]).longValue());
      result.add(new DbLongLivedPoint(id,
                                      new Instant(((Number) o[2]).longValue()),
                                      ((Number) o[1]).intValue(),
                                      ((Number) o[3]).doubleValue()));
    }

    // Example: an hourly query whose first and last rows carry the same timestamp is treated like
    // no data, and the raw table is read instead. Only the first and last rows are compared.
    if (summarized && (result.isEmpty() || result.get(0).timestamp.isEqual(result.get(result.size()-1).timestamp))) {
      // We either don't have any data whatsoever, or the first and last points share
      // a single timestamp, so try fetching the raw data.
      LOG.debug("Tried to retrieve summarized data, but found none...Falling back to raw data.");
      return fetchLongLivedTimeSeries(seriesIds, metricIds, start, end, !summarizeIfPossible);
    }

    Map<DbLongLivedTimeSeriesId, Collection<DbLongLivedPoint>> ret = Maps.newHashMap();
    if (result.isEmpty()) {
      return ret;
    }

    // Organize the results by TS ID; the rows are ordered by series id, so each
    // series is a contiguous range of the result list.
    int startIdx = 0, endIdx = 0;
    DbLongLivedTimeSeriesId current = result.get(0).getSeriesId();
    // Walks the sorted list keeping [startIdx, endIdx) as the run of the current series; when the
    // series changes the run is stored and a new run starts. Example: series A, A, B stores A as
    // [0,2) in the loop and B as [2,3) after it.
    for (int j = 0; j < result.size(); j++) {
      DbLongLivedTimeSeriesId nextId = result.get(j).getSeriesId();
      if (nextId.equals(current)) {
         endIdx++;
      } else {
         // Map values are subList views backed by result, not separate copies.
         ret.put(current, result.subList(startIdx, endIdx));
         startIdx = endIdx;
         endIdx++;
         current = nextId;
      }
    }

    // The last run is never stored inside the loop, so it is put here.
    ret.put(current, result.subList(startIdx, endIdx));

    return ret;
  }

  /**
   * Builds one native statement with a SELECT per partition joined by UNION ALL and a single
   * trailing ORDER BY. It binds the id lists and the start and end millis, then returns the raw
   * row arrays.
   */
  private List<Object[]> fetchTimeSeriesDataFromPartitions(
    Set<Long> seriesIds, List<Integer> metricIds, Instant start, Instant end,
    List<String> partitions, boolean summarized) {
    DbType dbType = DbType.getDatabaseType(emf);

    // Only Oracle lists longer than 1000 are split. Example: 2500 series ids give placeholders
    // seriesIds0, seriesIds1 and seriesIds2, since the loop runs for j = 1 and 2 and stops at
    // 3000.
    boolean partitionSeriesStatement =
      (seriesIds.size() > MAX_IN_CLAUSE_SIZE && dbType == DbType.ORACLE);
    boolean partitionMetricsStatement =
      (metricIds.size() > MAX_IN_CLAUSE_SIZE && dbType == DbType.ORACLE);
    String metricIdColumn = getMetricIdColumn();

    StringBuilder builder = new StringBuilder();
    int i = 0;

    // i counts the SELECTs already appended, so UNION ALL goes between them and never before the
    // first.
    for (String partition : partitions) {
      if (i != 0) {
        builder.append(" UNION ALL ");
      }

      if (partitions.size() > 1) {
        // When we are not partitioning the query, we do not need to surround each query
        // with parentheses, but we might need to if multiple queries are appended via UNION ALL.
        builder.append("(");
      }

      builder.append("SELECT ");
      if (summarized) {
        // Summary rows expose AVERAGE and raw rows VALUE in the fourth column, so callers read
        // position 3 the same way for both.
        builder.append("SERIES_ID, ").append(metricIdColumn).append(", TS, AVERAGE ");
      } else {
        builder.append("SERIES_ID, ").append(metricIdColumn).append(", TS, VALUE ");
      }
      // The partition name is placed directly into the SQL text, while ids and times are bound
      // parameters.
      builder.append("FROM " + partition + " ");
      builder.append("WHERE (SERIES_ID IN (:seriesIds0) ");

      if (partitionSeriesStatement) {
        for (int j = 1; (j * MAX_IN_CLAUSE_SIZE) < seriesIds.size(); j++) {
          builder.append(String.format("OR SERIES_ID IN (:seriesIds%d) ", j));
        }
      }

      builder.append(") AND (METRIC_ID IN (:ids0) ");

      if (partitionMetricsStatement) {
        for (int j = 1; (j * MAX_IN_CLAUSE_SIZE) < metricIds.size(); j++) {
          builder.append(String.format("OR METRIC_ID IN (:ids%d) ", j));
        }
      }

      // Both bounds are inclusive and are compared with TS as epoch milliseconds.
      builder.append(") AND TS >= :start AND TS <= :end");

      if (partitions.size() > 1) {
        builder.append(")");
      }
      i++;
    }

    // Sorting by series id first is what lets the callers treat each series as one contiguous run;
    // metricId is the alias set by getMetricIdColumn.
    builder.append(" ORDER BY SERIES_ID, metricId, TS");

    Query query = em.createNativeQuery(builder.toString());

    if (partitionMetricsStatement) {
      int partitionIndex = 0;
      // Chunk k of the metric list binds ids k, matching the placeholders generated by the same
      // 1000-per-chunk rule above.
      for (List<Integer> metricIdPartition : Lists.partition(metricIds, MAX_IN_CLAUSE_SIZE)) {
        query.setParameter(String.format("ids%d", partitionIndex), metricIdPartition);
        partitionIndex++;
      }
    } else {
      query.setParameter("ids0", metricIds);
    }

    query.setParameter("start", start.getMillis());
    query.setParameter("end", end.getMillis());

    if (partitionSeriesStatement) {
      // The set is copied into a list because Lists.partition needs a List; chunks follow the
      // set's iteration order, and chunk k binds seriesIds k.
      List<Long> seriesIdList = Lists.newArrayListWithCapacity(seriesIds.size());
      seriesIdList.addAll(seriesIds);
      int partitionIndex = 0;
      for (List<Long> seriesIdPartition : Lists.partition(seriesIdList, MAX_IN_CLAUSE_SIZE)) {
        query.setParameter(String.format("seriesIds%d", partitionIndex), seriesIdPartition);
        partitionIndex++;
      }
    } else {
      // Without splitting, the whole set is bound to the single placeholder written into every
      // SELECT.
      query.setParameter("seriesIds0", seriesIds);
    }

    return query.getResultList();
  }

  /**
   * Returns the select expression aliased as metricId, which the ORDER BY in
   * fetchTimeSeriesDataFromPartitions depends on and getReadRawDataQuery reuses.
   */
  private String getMetricIdColumn() {
    DbType dbType = DbType.getDatabaseType(emf);

    // On MySQL the metric id is selected with a cast to a signed integer.
    String metricIdColumn = "METRIC_ID as metricId";
    if (dbType.isMySQL()) {
      metricIdColumn = "CAST(METRIC_ID as SIGNED INTEGER) as metricId";
    }
    return metricIdColumn;
  }

  /**
   * Follows the same flow as fetchLongLivedTimeSeries for activity series, but always reads raw
   * points, with no summary table and no fallback.
   */
  public Map<DbActivity, Collection<DbActivityPoint>>
  fetchActivityTimeSeries(final List<DbActivity> seriesIds, final List<Integer> metricIds,
                          final Instant start, final Instant end) {
    final Map<Long, DbActivity> activitySeriesIds = Maps.newHashMap();
    for (final DbActivity id : seriesIds) {
      activitySeriesIds.put(id.getId(), id);
    }

    Class<?> clazz = DbActivityPoint.class;

    List<String> partitions = null;
    try {
      partitions = partitionLookup.getPartitionRange(clazz, start, end);
      partitions = filterUnavailablePartitions(clazz, partitions);
    } catch (PartitionLookupException e) {
      THROTTLED_LOG.warn("Error looking up partitions for " + clazz +
              " the range {} to {}.", start, end);
      THROTTLED_LOG.warn("Exception:", e);
      return Maps.newHashMap();
    }

    if (partitions.isEmpty()) {
      // No partition covers this range, so we are done.
      return Maps.newHashMap();
    }

    List<DbActivityPoint> result = Lists.newArrayList();
    // false selects the VALUE column of the raw partitions.
    final List<Object[]> qResult = fetchTimeSeriesDataFromPartitions(activitySeriesIds.keySet(),
      metricIds, start, end, partitions, false);

    for (final Object[] o : qResult) {
      final DbActivity id =
          activitySeriesIds.get(((Number) o[0]).longValue());
      result.add(new DbActivityPoint(id,
                                     new Instant(((Number) o[2]).longValue()),
                                     ((Number) o[1]).intValue(),
                                     ((Number) o[3]).doubleValue()));
    }

    Map<DbActivity, Collection<DbActivityPoint>> ret = Maps.newHashMap();
    if (result.isEmpty()) {
      return ret;
    }

    // Organize the results by TS ID; the rows are ordered by series id, so each
    // series is a contiguous range of the result list.
    int startIdx = 0, endIdx = 0;
    DbActivity current = result.get(0).getSeriesId();
    for (int i = 0; i < result.size(); i++) {
      DbActivity nextId = result.get(i).getSeriesId();
      if (nextId.equals(current)) {
         endIdx++;
      } else {
         ret.put(current, result.subList(startIdx, endIdx));
         startIdx = endIdx;
         endIdx++;
         current = nextId;
      }
    }

    ret.put(current, result.subList(startIdx, endIdx));

    return ret;
  }

  /**
   * Writes summary rows into hourly partitions over JDBC. Only DbLongLivedPointHourly is accepted;
   * any other class throws UnsupportedOperationException. Each summary id is cast to
   * DbLongLivedTimeSeriesId when bound.
   */
  public <V extends AbstractDataPointSummarized> void insertSummarizedData(Class<V> destTable,
                                                                           final List<TimeSeriesDataStore.SummarizedWriteEntry> summaries) {
    if (destTable.equals(DbLongLivedPointHourly.class)) {
      Session hem = (Session)em;
      // doWork hands the callback the session's JDBC connection, so the inserts run on the same
      // connection as the session.
      hem.doWork(new Work() {
          @Override
          public void execute(Connection connection) throws SQLException {

            Map<String, StatementAndCount> partitionStmts = Maps.newHashMap();
            Set<String> availablePartitions;
            int count = 0;

            // Fetched once per call, so each summary's partition is checked against this set
            // instead of the database.
            availablePartitions = getAllAvailablePartitions(destTable);

            try {
              for (TimeSeriesDataStore.SummarizedWriteEntry summary : summaries) {

                // Use an Instant in the middle of the time range the summary is denoting.
                long duration = summary.end.getMillis() - summary.start.getMillis();
                // Example: a summary starting at 0 ms and ending at 3,600,000 ms gets a timestamp
                // of 1,800,000 ms, and that midpoint is what picks the partition and fills the
                // middle column.
                Instant ts = summary.start.plus(duration / 2);

                String partition = null;
                try {
                  partition = partitionLookup.getPartition(destTable, ts);
                } catch (PartitionLookupException partitionLookupEx) {
                    THROTTLED_LOG.warn("Error looking up partition for " + destTable +
                      " at time {}", ts);
                    THROTTLED_LOG.warn("Exception:", partitionLookupEx);
                    // A summary whose partition can't be looked up is skipped; the rest of the
                    // list is still written.
                    continue;
                }

                if (!availablePartitions.contains(partition)) {
                  THROTTLED_LOG.warn("Attempted to insert summarized data for time {} into a partition that does not exist: {}", ts.getMillis(), partition);
                  continue;
                }

                // One prepared statement per partition, created the first time that partition
                // appears and reused for every later row in it.
                if (partitionStmts.get(partition) == null) {
                  String insertSql = dbHandler.getHourlyPartitionInsertSql(partition);
                  StatementAndCount partitionStmt = new StatementAndCount(connection.prepareStatement(insertSql));
                  partitionStmts.put(partition, partitionStmt);
                }
                StatementAndCount stmtAndCount = partitionStmts.get(partition);
                final PreparedStatement partitionStmt = stmtAndCount.getStatement();

                // Bind order is series id, metric id, start, midpoint, end, average, minimum,
                // maximum; it must match the column order in the SQL from
                // getHourlyPartitionInsertSql.
                partitionStmt.setLong(1, ((DbLongLivedTimeSeriesId)summary.id).getId());
                partitionStmt.setInt(2, summary.metricID);
                partitionStmt.setLong(3, summary.start.getMillis());
                partitionStmt.setLong(4, ts.getMillis());
                partitionStmt.setLong(5, summary.end.getMillis());
                partitionStmt.setDouble(6, getDoubleToInsert(summary.average));
                partitionStmt.setDouble(7, getDoubleToInsert(summary.minimum));
                partitionStmt.setDouble(8, getDoubleToInsert(summary.maximum));

                // Add the current statement to the batch
                partitionStmt.addBatch();

                // Counts are per partition. Example with a batch size of 500: a partition's 500th
                // and 1000th rows each trigger executeBatch for that partition only.
                stmtAndCount.increment();

                // Check batch size and periodically execute the batch and clear it
                if (stmtAndCount.getCount() % BATCH_INSERT_SIZE == 0) {
                  LOG.trace("Inserted a batch of {} into partition {}",
                    count % BATCH_INSERT_SIZE, partition);
                  partitionStmt.executeBatch();
                }
              }

              // A partition whose count is not a multiple of the batch size still holds rows that
              // have not been executed, so they are flushed here. An exact multiple was already
              // flushed in the loop.
              for (Map.Entry<String, StatementAndCount> e : partitionStmts.entrySet()) {
                String partition = e.getKey();
                if (e.getValue().getCount() % BATCH_INSERT_SIZE != 0) {
                  LOG.trace("Inserted a batch of {} into partition {}",
                    count % BATCH_INSERT_SIZE, partition);
                  e.getValue().getStatement().executeBatch();
                }
              }
            } finally {
              // Statements are closed even when a bind or batch throws; the connection belongs to
              // the session and is left open.
              for (StatementAndCount stmt : partitionStmts.values()) {
                stmt.getStatement().close();
              }
            }
          }
        });
    } else {
      throw new UnsupportedOperationException("Not implemented.");
    }
  }

  /**
   * Finds series ids by name, filtering by category only when the ordinal is non-null and
   * optionally fetching attributes in the same query; distinct removes the duplicate parents a
   * fetch join yields. Several matches are logged, and all are returned.
   */
  public List<DbLongLivedTimeSeriesId> lookupLongLivedTimeSeriesIds(Integer categoryOrdinal,
      String name, boolean fetchAttributes) {

    TypedQuery<DbLongLivedTimeSeriesId> query =
      em.createQuery("SELECT distinct p FROM " + DbLongLivedTimeSeriesId.class.getName() + " p " +
                (fetchAttributes ? " LEFT JOIN FETCH p.rawAttributes" : "") + " WHERE p.name = :name " +
                (null != categoryOrdinal ? "AND p.categoryForDb = :categoryForDb " : ""), DbLongLivedTimeSeriesId.class);
    if (null != categoryOrdinal) {
      query.setParameter("categoryForDb", categoryOrdinal);
    }
    query.setParameter("name", name);

    List<DbLongLivedTimeSeriesId> results = query.getResultList();
    if (results.size() > 1) {
      LOG.warn("lookupLongLivedTimeSeriesId returned more than one result.");
    }
    return results;
  }

  public TimeSeriesMetadataStore.TimeSeriesEntity createTimeSeriesId(Integer categoryOrdinal, String name,
      Map<String, String> attributes) {
    // With a null category the existence check matches the name in any category, so creation fails
    // if that name exists anywhere.
    List<DbLongLivedTimeSeriesId> queryResultList =
      lookupLongLivedTimeSeriesIds(categoryOrdinal, name, false);
    if (!queryResultList.isEmpty()) {
      throw new RuntimeException("Time series id already exists: " + queryResultList.get(0));
    }
    final DbLongLivedTimeSeriesId id = new DbLongLivedTimeSeriesId();
    id.setName(name);
    id.setCategoryForDb(categoryOrdinal);
    id.replaceAttributes(attributes);
    // The new entity is persisted into the current persistence context and returned as the created
    // entity.
    em.persist(id);
    return id;
  }

  /**
   * Requires exactly one match by the type's legacy ordinal and name. Attributes are fetched with
   * the entity, and replaceAttributes changes the managed entity in place; no merge is called.
   */
  public DbLongLivedTimeSeriesId updateTimeSeriesGroupAttributes(
      TimeSeriesEntityType type, String name, Map<String, String> attributes) {
    List<DbLongLivedTimeSeriesId> queryResultList =
      lookupLongLivedTimeSeriesIds(type.getLegacyCategoryOrdinal(), name, true);
    if (queryResultList.isEmpty()) {
      THROTTLED_LOG.info("No time-series ID for " + name + " category " + type.getCategory());
      throw new RuntimeException("Time series id does not exist for " + name + " category "
        + type.getCategory());
    }
    if (queryResultList.size() != 1) {
      throw new RuntimeException("Multiple time-series IDs for  " + name + " category "
        + type.getCategory());
    }

    DbLongLivedTimeSeriesId id = queryResultList.get(0);
    id.replaceAttributes(attributes);
    return id;
  }

  /**
   * Zero or several matches throw before anything is removed, so only an unambiguous entity is
   * deleted.
   */
  public void deleteTimeSeriesId(TimeSeriesMetadataStore.TimeSeriesEntity entity) {
    List<DbLongLivedTimeSeriesId> queryResultList = lookupLongLivedTimeSeriesIds(entity
        .getType().getLegacyCategoryOrdinal(), entity.getName(), true);
    if (queryResultList.isEmpty()) {
      throw new RuntimeException("No time-series entity " + entity.getName() + " type "
          + entity.getType().toString());
    }
    if (queryResultList.size() != 1) {
      throw new RuntimeException("Multiple time-series entities for  " + entity.getName()
          + " type " + entity.getType().toString());
    }
    em.remove(queryResultList.get(0));
  }

  public DbLongLivedTimeSeriesId lookupLongLivedTimeSeriesId(Integer categoryOrdinal, String name,
      boolean fetchAttributes) {
    List<DbLongLivedTimeSeriesId> queryResultList = lookupLongLivedTimeSeriesIds(categoryOrdinal,
        name, fetchAttributes);
    // Returns the first match, or null when none exists.
    return Iterables.getFirst(queryResultList, null);
  }

  /**
   * Each attribute pair adds its own inner join, so a series must carry every given key/value
   * pair. Example: {host=a, role=b} joins a0 with key0/value0 and a1 with key1/value1, and
   * categories become categoryForDb0, categoryForDb1 and so on.
   */
  public List<DbLongLivedTimeSeriesId> searchLongLivedTimeSeriesId(List<Integer> categoryOrdinals,
      Map<String, String> attributes, int limit, boolean fetchAttributes) {

    final StringBuilder queryString = new StringBuilder();
    queryString.append("SELECT p FROM " + DbLongLivedTimeSeriesId.class.getName() + " p");

    for (int i = 0; i < attributes.entrySet().size(); i++) {
      queryString.append(" INNER JOIN p.rawAttributes a" + i + " WITH a" + i + ".attributeKey = :key"
          + i + " AND a" + i + ".value = :value" + i);
      queryString.append("\n");
    }

    if (fetchAttributes) {
      queryString.append(" LEFT JOIN FETCH p.rawAttributes");
    }

    queryString.append(" WHERE p.categoryForDb IN (");
    for (int i = 0; i < categoryOrdinals.size(); i++) {
      queryString.append(":categoryForDb" + i);
      if (i < categoryOrdinals.size() - 1) {
        queryString.append(",");
      }
    }
    queryString.append(")");

    TypedQuery<DbLongLivedTimeSeriesId> query =
        em.createQuery(queryString.toString(), DbLongLivedTimeSeriesId.class);

    int i = 0;
    // Parameters are numbered by iterating the same map again; the order matches the join loop
    // because the map is not changed in between.
    for (Map.Entry<String, String> attr : attributes.entrySet()) {
      query.setParameter("key" + i, attr.getKey());
      query.setParameter("value" + i, attr.getValue());
      i++;
    }

    i = 0;
    for (Integer categoryOrdinal : categoryOrdinals) {
      query.setParameter("categoryForDb" + i, categoryOrdinal);
      i++;
    }

    // At most limit series are returned.
    query.setMaxResults(limit);
    return query.getResultList();
  }

  /**
   * Looks up an activity by exact name with the query marked cacheable; several matches are
   * logged, and the first match or null is returned.
   */
  public TimeSeriesMetadataStore.TimeSeriesEntity lookupActivityTimeSeriesId(String name, boolean fetchAttributes) {
    TypedQuery<DbActivity> query = em.createQuery(
      "SELECT x FROM " + DbActivity.class.getName() + " x WHERE name = :name",
      DbActivity.class);
    query.setParameter("name", name);
    AbstractWrappedEntityManager.setQueryCacheable(query);

    List<DbActivity> res = query.getResultList();
    if (res.size() > 1) {
      LOG.warn("lookupActivityTimeSeriesId returned more than one result.");
    }

    return (TimeSeriesMetadataStore.TimeSeriesEntity) Iterables.getFirst(res, null);
  }

  /**
   * Same as lookupActivityTimeSeriesId, but for attempts.
   */
  public TimeSeriesMetadataStore.TimeSeriesEntity lookupAttemptTimeSeriesId(String name, boolean fetchAttributes) {
    TypedQuery<DbAttempt> query =
      em.createQuery("SELECT x FROM " + DbAttempt.class.getName() + " x WHERE name = :name",
          DbAttempt.class);
    query.setParameter("name", name);
    AbstractWrappedEntityManager.setQueryCacheable(query);

    List<DbAttempt> res = query.getResultList();
    if (res.size() > 1) {
      LOG.warn("lookupAttemptTimeSeriesId returned more than one result.");
    }

    return (TimeSeriesMetadataStore.TimeSeriesEntity) Iterables.getFirst(res, null);
  }

  /**
   * Writes raw points over JDBC into the partition for each entry's timestamp. If an entry's
   * entity does not match clazz, Preconditions throws IllegalStateException partway through, and
   * batches already executed stay written.
   */
  private <U extends MetricDescription> void persistTimeSeriesPointsWithJdbc
    (final List<TimeSeriesDataStore.WriteEntry<U>> bulkVals, final Class<?> clazz) {
    Session hem = (Session)em;
    hem.getSession().doWork(new Work() {
      @Override
      public void execute(Connection connection) throws SQLException {
        Set<String> availablePartitions;
        Map<String, StatementAndCount> partitionStmts = Maps.newHashMap();
        int count = 0;

        availablePartitions = getAllAvailablePartitions(clazz);

        try {
          for (TimeSeriesDataStore.WriteEntry<U> elem : bulkVals) {

            if (clazz.equals(DbLongLivedPoint.class)) {
              Preconditions.checkState(elem.entity instanceof DbLongLivedTimeSeriesId,
                                       "Bulk write contained data for multiple tables");
            } else if (clazz.equals(DbActivityPoint.class)) {
              Preconditions.checkState(elem.entity instanceof DbActivity,
                "Bulk write contained data for multiple tables");
            } else {
              throw new IllegalArgumentException("Unsupported class: " + clazz.getName());
            }
            long seriesId = elem.entity.getId();
            String partition = null;
            // Each entry expands to one row per metric in its values map; the rows share the
            // entry's series id and timestamp and so land in the same partition.
            for (Map.Entry<U, Double> e : elem.values.entrySet()) {
              int metricId = e.getKey().getUniqueMetricId();
              long ts = elem.timestamp.getMillis();

              try {
                partition = partitionLookup.getPartition(clazz, elem.timestamp);
              } catch (PartitionLookupException partitionLookupEx) {
                THROTTLED_LOG.warn("Error looking up partition for " + clazz + " at time {}.",
                  elem.timestamp);
                THROTTLED_LOG.warn("Exception: ", partitionLookupEx);
                // Points whose partition can't be looked up, or whose partition is not available,
                // are skipped rather than failing the write.
                continue;
              }

              if(!availablePartitions.contains(partition)) {
                THROTTLED_LOG.warn("Attempted to insert data for time {} into a partition that does not exist: {}", ts, partition);
                continue;
              }

              // One statement per partition, created on first use and reused for the rest of this
              // call.
              if (partitionStmts.get(partition) == null) {
                StatementAndCount partitionStmt = new StatementAndCount(
                    connection.prepareStatement(dbHandler.getDpPartitionInsertSql(partition)));
                partitionStmts.put(partition, partitionStmt);
              }
              StatementAndCount stmtAndCount = partitionStmts.get(partition);
              PreparedStatement partitionStmt = stmtAndCount.getStatement();

              // Bind order is series id, metric id, timestamp, value; it must match the SQL from
              // getDpPartitionInsertSql.
              partitionStmt.setLong(1, seriesId);
              partitionStmt.setInt(2, metricId);
              partitionStmt.setLong(3, ts);
              partitionStmt.setDouble(4, getDoubleToInsert(e.getValue()));

              // Add the current statement to the batch
              partitionStmt.addBatch();

              stmtAndCount.increment();

              // Check batch size and periodically execute the batch and clear it
              if (stmtAndCount.getCount() % BATCH_INSERT_SIZE == 0) {
                LOG.trace("Inserted a batch of {} into partition {}",
                  count % BATCH_INSERT_SIZE, partition);
                partitionStmt.executeBatch();
              }
            }
          }

          // Flushes the partitions left holding a partial batch, by the same rule as in
          // insertSummarizedData.
          for (Map.Entry<String, StatementAndCount> e : partitionStmts.entrySet()) {
            String partition = e.getKey();
            if (e.getValue().getCount() % BATCH_INSERT_SIZE != 0) {
              LOG.trace("Inserted a batch of {} into partition {}",
                count % BATCH_INSERT_SIZE, partition);
              e.getValue().getStatement().executeBatch();
           }
         }
        } finally {
          // Statements are closed even on failure; the session's connection stays open.
          for (StatementAndCount stmt : partitionStmts.values()) {
            stmt.getStatement().close();
          }
        }
      }
    });
  }

  /**
   * Example: 1e-120 is stored as 0.0, while 1e-90 is kept. NaN is also kept, because the
   * comparison is false for it.
   */
  private double getDoubleToInsert(double input) {
    // Values this close to zero are stored as zero.
    if (Math.abs(input) < 1e-100) {
      return 0.0;
    }
    return input;
  }

  /**
   * The target table is chosen from the first entry's entity type only; an empty list writes
   * nothing. Later entries of another type trip the checks in persistTimeSeriesPointsWithJdbc.
   */
  public <U extends MetricDescription> void persistWithJdbc(final List<TimeSeriesDataStore.WriteEntry<U>> bulkVals) {
    if (bulkVals.isEmpty()) {
      return;
    }

    TimeSeriesDataStore.WriteEntry<U> entry = bulkVals.get(0);
    if (entry.entity instanceof DbActivity) {
      persistTimeSeriesPointsWithJdbc(bulkVals, DbActivityPoint.class);
    } else if (entry.entity instanceof DbLongLivedTimeSeriesId) {
      persistTimeSeriesPointsWithJdbc(bulkVals, DbLongLivedPoint.class);
    } else {
      throw new UnsupportedOperationException("Not implemented.");
    }
  }

  public <U extends MetricDescription> void persistWithJdbc(TimeSeriesMetadataStore.TimeSeriesEntity id,
      Instant timestamp, final Map<U, Double> vals) {
    // Wraps one timestamped set of values in a single-entry list.
    persistWithJdbc(ImmutableList.of(new TimeSeriesDataStore.WriteEntry<U>(id, timestamp, vals)));
  }

  /**
   * Builds a read-only, uncached native query over every row of one raw partition. On MySQL the
   * fetch size is Integer.MIN_VALUE, which the MySQL JDBC driver reads as a request to stream rows
   * instead of loading the whole result.
   */
  public org.hibernate.Query getReadRawDataQuery(String partitionName, int fetchSize) {
    DbType dbType = DbType.getDatabaseType(emf);
    String metricIdColumn = getMetricIdColumn();

    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append("SELECT ID, SERIES_ID, ");
    queryBuilder.append(metricIdColumn);
    queryBuilder.append(", TS, VALUE FROM ");
    queryBuilder.append(partitionName);

    Session hem = (Session)em;
    SQLQuery query = hem.getSession().createSQLQuery(queryBuilder.toString());


    query.setReadOnly(true);
    query.setCacheable(false);
    if (dbType.isMySQL()) {
      query.setFetchSize(Integer.MIN_VALUE);
    } else {
      query.setFetchSize(fetchSize);
    }
    return query;
  }

  /**
   * Pages through series ids in ascending id order. A native query picks up to batchSize ids at or
   * above firstId, then a JPQL query loads those entities with their attributes. Because firstId
   * is inclusive, the next page must start above the last id returned or that id repeats.
   */
  public List<DbLongLivedTimeSeriesId> getTsIds(long firstId, int batchSize) {
    // Only logs; a larger batch still runs and builds an IN list longer than MAX_IN_CLAUSE_SIZE.
    if (batchSize > MAX_IN_CLAUSE_SIZE) {
      THROTTLED_LOG.warn("getTsiIds batch size of " + Integer.toString(batchSize)
          + " is more than the supported " + Integer.toString(MAX_IN_CLAUSE_SIZE));
    }

    StringBuilder queryString = new StringBuilder();
    // Ids are sorted ascending inside the subquery, and setMaxResults limits the outer select to
    // batchSize ids.
    queryString.append("SELECT b.id FROM (");
    queryString.append("SELECT p.id FROM ");
    queryString.append(DatabaseManager.classToTable(DbLongLivedTimeSeriesId.class) + " p");
    queryString.append(" WHERE p.id >= :firstId ");
    queryString.append(" ORDER BY p.id) b");

    Query idQuery = em.createNativeQuery(queryString.toString());
    idQuery.setParameter("firstId", firstId);
    idQuery.setMaxResults(batchSize);

    List<Long> ids = Lists.newArrayList();
    for (Object o : idQuery.getResultList()) {
      ids.add(((Number)o).longValue());
    }

    // With no ids the second query is never built, so an empty IN list can't occur.
    if (ids.isEmpty()) {
      return ImmutableList.of();
    }
    if (LOG.isDebugEnabled()) {
    LOG.debug("Retrieved batch with first id: " + firstId + " and batch size of " +
        batchSize + ". Ids retrieved:" + Joiner.on(", ").join(ids));
    }

    queryString = new StringBuilder();
    // distinct removes the duplicate parents that the attribute fetch join produces, and the
    // result is sorted by id again.
    queryString.append("SELECT distinct p FROM " + DbLongLivedTimeSeriesId.class.getName() + " p");
    queryString.append(" LEFT JOIN FETCH p.rawAttributes");

    queryString.append(" WHERE p.id IN (");
    int ii;
    for (ii = 0; ii < ids.size(); ii++) {
      queryString.append(":id" + ii);
      if (ii < ids.size() - 1) {
        queryString.append(",");
      }
    }
    queryString.append(") ORDER by p.id");

    TypedQuery<DbLongLivedTimeSeriesId> seriesQuery =
        em.createQuery(queryString.toString(), DbLongLivedTimeSeriesId.class);

    for (ii = 0; ii < ids.size(); ii++) {
      seriesQuery.setParameter("id" + ii, ids.get(ii));
    }

    return seriesQuery.getResultList();
  }

  /**
   * Fails if the new name already exists in the entity's category or if the current name has no
   * match. Otherwise it renames the first match in place on the managed entity and returns it.
   */
  public TimeSeriesMetadataStore.TimeSeriesEntity renameTimeSeriesId(TimeSeriesMetadataStore.TimeSeriesEntity entity,
      String newName) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(newName);

    Preconditions.checkNotNull(entity.getType().isLongLived());
    Preconditions.checkNotNull(entity.getType().getLegacyCategoryOrdinal());

    List<DbLongLivedTimeSeriesId> newQueryResultList = lookupLongLivedTimeSeriesIds(entity
        .getType().getLegacyCategoryOrdinal(), newName, false);
    if (!newQueryResultList.isEmpty()) {
      throw new RuntimeException("Time series entity does exists for " + newName + " type "
          + entity.getType().toString());
    }

    List<DbLongLivedTimeSeriesId> existingQueryResultList = lookupLongLivedTimeSeriesIds(entity
        .getType().getLegacyCategoryOrdinal(), entity.getName(), false);
    if (existingQueryResultList.isEmpty()) {
      throw new RuntimeException("Time series entity does not exist for " + entity.getName()
          + " type " + entity.getType().toString());
    }
    DbLongLivedTimeSeriesId id = existingQueryResultList.get(0);
    id.setName(newName);
    return id;
  }

  /**
   * @return whether unsummarized data should be used to compute a query that retrieves
   * the given queryDuration.
   */
  public static boolean useUnsummarizedData(Duration queryDuration) {
    Preconditions.checkNotNull(queryDuration);
    // Example: exactly 12 hours is not shorter than the limit, so summarized data is used; 11
    // hours 59 minutes uses raw data.
    return queryDuration.isShorterThan(MAX_DURATION_FOR_UNSUMMARIZED_DATA);
  }

  /**
   * @return whether the summarized data should be used to compute a query that retrieves
   * the given queryDuration.
   */
  public static boolean useSummarizedData(Duration queryDuration) {
    // Always the opposite of useUnsummarizedData, so exactly one of the two is true for any
    // duration, including the 12-hour boundary.
    return !useUnsummarizedData(queryDuration);
  }

}
