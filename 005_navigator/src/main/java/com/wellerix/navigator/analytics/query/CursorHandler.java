/*
 * Tracks, per partition table of one base table, which row IDs a client has already received, so
 * that a query can be limited to rows added since. The cursor sent with the request seeds each
 * partition's last seen ID, prepareCursorForNewData reads each partition's current MAX(ID) from
 * the database, and handleCursorFilter turns the pair into an ID range. Partitions passed to
 * keepCursorForTracking are later written out by getNewCursorState, to be sent back as the next
 * request's cursor. The intended order is constructor, prepareCursorForNewData, per-partition
 * filtering and tracking, then getNewCursorState.
 */
package com.wellerix.navigator.analytics.query;

import com.wellerix.nav.analytics.Column;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.navigator.analytics.AnalyticsQueryManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CursorHandler {

  private static final Logger LOG = LoggerFactory.getLogger(CursorHandler.class);

  @VisibleForTesting
  public static final String PARTITION_NAME = "PARTITION_NAME";

  @VisibleForTesting
  public static final String MAX_ID = "MAX_ID";

  /**
   * The cursor from the request
   */
  private DataTable cursorFromRequest;

  /**
   * Holds information about the cursor for the point of time.
   */
  private Map<String, CursorInfo> tableName2CursorInfoMap;

  /**
   * Only partitions added here appear in the returned cursor state, in the order they were added.
   */
  private List<CursorInfo> cursorInfosForTracking;

  /**
   * The base table for which the partitions has been created.
   */
  private String partitionBaseTable;

  private AnalyticsQueryManager analyticsQueryManager;

  public CursorHandler(
      AnalyticsQueryManager analyticsQueryManager,
      String partitionBaseTable, DataTable cursorFromRequest) {
    this.cursorFromRequest = cursorFromRequest;
    this.partitionBaseTable = partitionBaseTable;
    // A null cursor is accepted and means no IDs have been seen yet.
    Preconditions.checkArgument(
        cursorFromRequest == null ||
        cursorFromRequest.getName().equals(partitionBaseTable),
        "Received wrong cursor. The curson does not represent the data from the table %s.",
        partitionBaseTable);
    this.tableName2CursorInfoMap = Maps.newHashMap();
    this.cursorInfosForTracking = Lists.newArrayList();
    this.analyticsQueryManager = analyticsQueryManager;
    if (cursorFromRequest != null) {
      setUpCursorInfoFromRequest(cursorFromRequest);
    }
  }

  /**
   * Each row becomes a CursorInfo whose old and new IDs both equal the stored max ID; if a
   * partition name repeats, the later row replaces the earlier one.
   */
  private void setUpCursorInfoFromRequest(DataTable cursorFromRequest) {
    int numRows = cursorFromRequest.getNumRows();
    if (numRows == 0) {
      LOG.debug("There are no cursor rows from the request.");
      return;
    }
    List<?> partitionData = getPartitionData(cursorFromRequest, numRows);
    List<?> maxIdsData = getMaxIdsData(cursorFromRequest, numRows);
    for (int i = 0; i < numRows; i++) {
      String partitionName = (String) partitionData.get(i);
      Number maxIdObject = (Number) maxIdsData.get(i);
      // A null max ID, as from a partition that had no rows, is read as 0.
      long maxId = maxIdObject == null ? 0 : maxIdObject.longValue();
      CursorInfo cursorInfo = new CursorInfo(maxId, partitionName);
      tableName2CursorInfoMap.put(partitionName, cursorInfo);
    }
  }

  /**
   * Sets the new ID of each listed partition to its current MAX(ID), leaving the ID from the
   * request as the old ID; an empty or null collection does nothing.
   */
  public void prepareCursorForNewData(Collection<String> partitions) {
    Optional<DataTable> cursorFromDatabaseOptional =
        getPartitionStatuses(analyticsQueryManager, partitionBaseTable, partitions);

    if (!cursorFromDatabaseOptional.isPresent()) {
      LOG.debug("There are no new cursor rows from data base.");
      return;
    }

    DataTable cursorFromDatabase = cursorFromDatabaseOptional.get();
    int numRows = cursorFromDatabase.getNumRows();
    if (numRows == 0) {
      LOG.debug("There are no new cursor rows from data base.");
      return;
    }

    List<?> partitionData = getPartitionData(cursorFromDatabase, numRows);
    List<?> maxIdsData = getMaxIdsData(cursorFromDatabase, numRows);

    for (int i = 0; i < numRows; i++) {
      String partitionName = (String) partitionData.get(i);
      Number maxIdObject = (Number) maxIdsData.get(i);
      long maxId = maxIdObject == null ? 0 : maxIdObject.longValue();
      CursorInfo cursorInfo = tableName2CursorInfoMap.get(partitionName);
      // A partition missing from the request cursor starts from old ID 0, so all its rows with
      // positive IDs count as new.
      if (cursorInfo == null) {
        cursorInfo = new CursorInfo(0, partitionName);
        tableName2CursorInfoMap.put(partitionName, cursorInfo);
      }
      cursorInfo.setNewId(maxId);
    }
  }

  public void keepCursorForTracking(String partitionTableName) {
    CursorInfo cursorInfo = tableName2CursorInfoMap.get(partitionTableName);
    cursorInfosForTracking.add(cursorInfo);
  }

  /**
   * The partition must already be in the map, which isCursorFiltersPossible checks. For example,
   * request cursor (P1, 100) and database max 150 give " ID <= 150 AND ID > 100"; the leading
   * space lets the result be appended directly.
   */
  public String handleCursorFilter(String partitionTableName) {
    CursorInfo cursorInfo = tableName2CursorInfoMap.get(partitionTableName);
    return String.format(" ID <= %d AND ID > %d", cursorInfo.newId, cursorInfo.oldId);
  }

  @VisibleForTesting
  Optional<DataTable> getPartitionStatuses(
      AnalyticsQueryManager analyticsQueryManager, String partitionBaseTable,
      Collection<String> partitionsOfInterest) {
    // No query is run when there are no partitions, and the caller then keeps the request's IDs
    // unchanged.
    if (CollectionUtils.isEmpty(partitionsOfInterest)) {
      return Optional.absent();
    }
    SqlAnalyticsHandler.SqlQuery sqlQuery = createPartitionStatusQuery(partitionBaseTable, partitionsOfInterest);
    LOG.debug("Executing the sql Query {} using the parameters {} to get new partition state.",
        sqlQuery.query, sqlQuery.params);
    return Optional.of(analyticsQueryManager.getResults(sqlQuery.query, sqlQuery.params,
        new SqlAnalyticsHandler.AnalyticsResultSetExtractor(partitionBaseTable,
        analyticsQueryManager.getDbType())));
  }

  @VisibleForTesting
  SqlAnalyticsHandler.SqlQuery createPartitionStatusQuery(String partitionBaseTable,
      Collection<String> partitionsOfInterest) {
    List<String> partitionQueries =
        Lists.newArrayListWithExpectedSize(partitionsOfInterest.size());
    // For partitions P1 and P2 this yields "SELECT 'P1' PARTITION_NAME, MAX(ID) MAX_ID FROM P1
    // UNION ALL SELECT 'P2' PARTITION_NAME, MAX(ID) MAX_ID FROM P2 ", one row per partition.
    for (String partition : partitionsOfInterest) {
      partitionQueries.add(
          String.format("SELECT '%s' %s, MAX(ID) %s FROM %s ",
              partition, PARTITION_NAME, MAX_ID, partition));
    }
    // The query's params are left as SqlQuery sets them, since names are embedded directly in the
    // SQL text.
    SqlAnalyticsHandler.SqlQuery sqlQuery = new SqlAnalyticsHandler.SqlQuery();
    sqlQuery.query = Joiner.on(" UNION ALL ").join(partitionQueries).toString();
    return sqlQuery;
  }

  public DataTable getNewCursorState() {
    List<String> partitions = Lists.newArrayListWithExpectedSize(cursorInfosForTracking.size());
    List<Long> maxIds = Lists.newArrayListWithExpectedSize(cursorInfosForTracking.size());
    for (CursorInfo cursorInfo : cursorInfosForTracking) {
      partitions.add(cursorInfo.getPartitionName());
      maxIds.add(cursorInfo.getNewId());
    }
    List<Column<?>> data = ImmutableList.of(
        new Column<String>(PARTITION_NAME, partitions),
        new Column<Long>(MAX_ID, maxIds)
    );
    // The table is named after the base table so that, sent back as a cursor, it passes the
    // constructor's name check.
    return new DataTable(partitionBaseTable, data, true);
  }

  public boolean isCursorFiltersPossible(String partitionName) {
    return tableName2CursorInfoMap.containsKey(partitionName);
  }

  public boolean isCursoryDataProvidedInTheRequest() {
    return cursorFromRequest != null;
  }

  /**
   * The upper-case column name is tried first and then the lower-case one; if neither exists, an
   * empty list stands in, and the row-count check then rejects it, since callers pass a positive
   * count.
   */
  private List<?> getMaxIdsData(DataTable cursor, int expectedNumRows) {
    Column<?> maxIds = cursor.getColumn(MAX_ID);
    if (maxIds == null) {
      maxIds = cursor.getColumn(MAX_ID.toLowerCase());
    }
    List<?> maxIdsData = maxIds == null ? Lists.newArrayList() : maxIds.getData();
    Preconditions.checkArgument(
        expectedNumRows == maxIdsData.size(),
        "Received corrupt cursor state for maxIds. Rows expected: %s. Received Rows: %s.",
        expectedNumRows,
        maxIdsData.size());
    return maxIdsData;
  }

  private List<?> getPartitionData(DataTable cursor, int expectedNumRows) {
    Column<?> partitionNames = cursor.getColumn(CursorHandler.PARTITION_NAME);
    if (partitionNames == null) {
      partitionNames = cursor.getColumn(CursorHandler.PARTITION_NAME.toLowerCase());
    }
    List<?> partitionData = partitionNames == null ? Lists.newArrayList() : partitionNames.getData();
    Preconditions.checkArgument(
        expectedNumRows == partitionData.size(),
        "Received corrupt cursor state for partitions. Rows expected: %s. Received Rows: %s.",
        expectedNumRows,
        partitionData.size());
    return partitionData;
  }

  /**
   * Holds one partition's ID window: oldId is the last ID the client has seen, newId the highest
   * ID now present; both start equal.
   */
  static class CursorInfo {
    private long oldId;
    private long newId;
    private String partitionName;

    public CursorInfo(long oldId, String partitionName) {
      this.oldId = oldId;
      this.newId = oldId;
      this.partitionName = partitionName;
    }

    public long getNewId() {
      return newId;
    }

    public String getPartitionName() {
      return partitionName;
    }

    /**
     * True only after setNewId raised the new ID above the old one.
     */
    public boolean isNewDataAvailable() {
      return newId > oldId;
    }

    public void setNewId(long newId) {
      this.newId = newId;
    }
  }
}
