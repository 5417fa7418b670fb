package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to implement an elastic tstore. It accepts a set of partition managers for
 * which the elastic behavior is implemented, and relies on the registered tables to collaborate
 * by respecting the partition policy contract implemented in this class.
 *
 * See LDBSizeBasedPartitionPolicy for the individual table's size settings.
 *
 * The current solution is based on the assumption that the set of registered tables is fixed
 * at runtime, and the aggregation of the allowed individual sizes would not exceed the overall
 * size of the underlying disk.
 *
 * For example, let the underlying disk size be D(1000) units. This can support partition
 * creation to succeed no matter how the partitions load balance across multiple tables,
 * but the choice of each table's partition size and maxAllowableSize could lead to
 * unwanted behavior:
 *
 * For example, 4 tables:
 * A(maxSize = 500, partitionSize = 10)
 * B(maxSize = 400, partitionSize = 10)
 * C(maxSize = 80, partitionSize = 10)
 * D(maxSize = 20, partitionSize = 10)
 *
 * As long as the total usage is <= 1000 units, both the partition creation and
 * expiration will succeed all the time.
 *
 * However, if the parameters are set to:
 *
 * A(maxSize = 800, partitionSize = 10)
 * B(maxSize = 200, partitionSize = 10)
 * C(maxSize = 80, partitionSize = 10)
 * D(maxSize = 20, partitionSize = 10)
 *
 * In the case that B is written more frequently than C and D but it writes less in
 * total, B might eventually fill out its max allowed partitions but never be notified
 * to discard them in order to make room for the active partition.
 */
public class LDBSizeBasedElasticDelegatingPartitionPolicy
    implements LDBPartitionPolicy, LDBDelegatingPartitionPolicy {
  /**
   * The throttled logger wraps this one, so both write to the same category.
   */
  private static Logger LOG = LoggerFactory.getLogger(LDBSizeBasedElasticDelegatingPartitionPolicy.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardDays(1));

  /**
   * This is a list of pointers to the partition managers of all the tables that are being
   * delegated by this policy. When a table is chosen for expiration, the corresponding
   * LPM is notified in order to clean up the physical files.
   */
  private Map<String, LDBPartitionManager> managerMap = new HashMap<>();

  /**
   * This tracks pointer to each table's individual policy so it could be used to aggregate
   * size settings across all the tables.
   */
  private Map<String, LDBSizeBasedPartitionPolicy> policyMap = new HashMap<>();

  /**
   * Tracks the local max allowed total size for all
   * registered tables.
   *
   * This requires that the size parameter for
   * all the tables would add up to =< total disk space.
   */
  private long allTablesSizeAllowed;

  /**
   * Must run while the table still holds its own size-based policy: registration reads that
   * policy, then swaps in this delegating one.
   */
  @Override
  public void registerTable(LDBTimeSeriesTable table) {
    // install the policy in the table:
    table.getPartitionManager().
        getTableInfo().
        setPartitionPolicy(registerPartitionManager(table.getPartitionManager()));
  }

  /**
   * Registering the same table name twice replaces the map entries but adds its size to
   * allTablesSizeAllowed again, so the shared limit grows. The cast fails with ClassCastException
   * unless the table's current policy is an LDBSizeBasedPartitionPolicy.
   */
  private LDBPartitionPolicy registerPartitionManager(LDBPartitionManager manager) {
    String tableName = manager.getTableInfo().getTableName();
    LDBSizeBasedPartitionPolicy origPolicy =
        (LDBSizeBasedPartitionPolicy) manager.getTableInfo().getPartitionPolicy();
    managerMap.put(tableName, manager);
    policyMap.put(tableName, origPolicy);
    // The shared limit is the sum of every registered table's own limit, e.g. 500 + 400 + 80 + 20
    // = 1000.
    allTablesSizeAllowed += origPolicy.getMaxTotalSizeInBytes();
    LOG.debug("Registered table {} with size limit {}",
        tableName, origPolicy.getMaxTotalSizeInBytes());
    return this;
  }

  /**
   * Creation is left to the table's own size policy. Only expiration is shared across tables.
   */
  @Override
  public <P extends LDBPartition> ImmutableList<LDBPartitionMetadataWrapper> getPartitionsToCreate(
      LDBPartitionManager<P> partitionManager,
      Instant timestamp,
      LDBTableInfo tableInfo) {
    LOG.debug("Delegating getPartitionsToCreate for table {}, thread: {}",
        tableInfo.getTableName(), Thread.currentThread().getId());
    LDBPartitionPolicy policy = policyMap.get(tableInfo.getTableName());
    if (policy == null) {
      throw new IllegalArgumentException(String.format("getPartitionsToCreate was called on an unregistered table: %s", tableInfo.getTableName()));
    }
    return policy.getPartitionsToCreate(partitionManager, timestamp, tableInfo);
  }

  @Override
  public <P extends LDBPartition> ImmutableList<LDBPartitionMetadataWrapper> getPartitionsToExpire(
      LDBPartitionManager<P> partitionManager,
      Instant timestamp,
      LDBTableInfo tableInfo) {
    String currTableName = tableInfo.getTableName();
    LOG.debug("getPartitionsToExpire table: {}, thread: {}", currTableName,
        Thread.currentThread().getId());
    ImmutableList.Builder<LDBPartitionMetadataWrapper> builder = ImmutableList.builder();
    LDBSizeBasedPartitionPolicy policy = policyMap.get(currTableName);
    if (policy == null) {
      throw new IllegalArgumentException(String.format("getPartitionsToExpire was called on an unregistered table: %s", tableInfo.getTableName()));
    }
    Long currTableSizeAllowed = policy.getMaxTotalSizeInBytes();

    // Sizes are measured from disk on every call. They are not cached, so a call costs one size
    // lookup per partition of every table.
    TableUsage currTableUsage = calculateTableSize(managerMap.get(currTableName));

    // if the current table is using more than allowed, let's see if running
    // expiration is needed:
    if (currTableUsage.totalSizeInBytes > currTableSizeAllowed) {
      // Let's see the sizes of all other tables, and see if in aggregate
      // they exceed the total allowed:
      long allButCurrentTotalSizeInBytes = managerMap.keySet().stream()
          .filter((e) -> !e.equals(currTableName))
          // compute the current size of each other table
          .mapToLong((e) -> calculateTableSize(managerMap.get(e)).getTotalSizeInBytes())
          .sum();
      long allTablesSize = currTableUsage.getTotalSizeInBytes() + allButCurrentTotalSizeInBytes;

      // A table over its own limit keeps its extra partitions while the other tables leave enough
      // spare room for it.
      if (allTablesSize > allTablesSizeAllowed) {
        LOG.debug("Table {} disk usage info: currTableSize: {}, currTableSizeAllowed: {}, allTablesSize: {}, allTablesSizeAllowed: {}", currTableName, currTableUsage.getTotalSizeInBytes(), currTableSizeAllowed, allTablesSize, allTablesSizeAllowed);
        // Need to purge enough bytes:
        Long extraBytesToChop = Math.min(currTableUsage.totalSizeInBytes - currTableSizeAllowed,
            allTablesSize - allTablesSizeAllowed);
        builder.addAll(chopPartitions(currTableUsage, extraBytesToChop));
      } else {
        LOG.debug("Table {}: total disk usage of {} bytes does not exceeded total limit of {} bytes, no expiration is needed.", currTableName, allTablesSize, allTablesSizeAllowed);
      }
    } else {
      LOG.debug("Table {} disk usage of {} bytes does not exceed individual limit of {} bytes, no expiration is needed.", currTableName, currTableUsage.getTotalSizeInBytes(), currTableSizeAllowed);
    }
    return builder.build();
  }


  /**
   * Repair is left entirely to the table's own policy.
   */
  @Override
  public <P extends LDBPartition> void repairPartitions(
      LDBPartitionManager<P> partitionManager,
      List<LDBPartitionMetadataWrapper> initialPartitions,
      LDBTableInfo tableInfo) {
    LOG.debug("Delegating repairPartitions for table {}, thread: {}",
        tableInfo.getTableName(), Thread.currentThread().getId());
    LDBPartitionPolicy policy = policyMap.get(tableInfo.getTableName());
    if (policy == null) {
      throw new IllegalArgumentException(String.format("repairPartitions was called on an unregistered table: %s", tableInfo.getTableName()));
    }
    policy.repairPartitions(partitionManager, initialPartitions, tableInfo);
  }

  /**
   * Partitions are added in the order getAllPartitionMetadata returns them. chopPartitions depends
   * on that order being oldest first.
   */
  @VisibleForTesting
  static TableUsage calculateTableSize(LDBPartitionManager partitionManager) {
    TableUsage tableUsage = new TableUsage(partitionManager.getTableName());
    List<LDBPartitionMetadataWrapper> partitions =
        partitionManager.getAllPartitionMetadata();
    for (LDBPartitionMetadataWrapper partition : partitions) {
      Long size = 0L;
      // A missing directory counts as 0 bytes but is still listed, so it can be chosen for expiry
      // without freeing any space.
      if (!partitionManager.partitionDirectoryExists(partition)) {
        File missingDir = LDBUtils.getPartitionPath(partitionManager.getPartitionsDirectory(), partition);
        THROTTLED_LOG.warn("Partition {} directory {} does not exist.",
            partition.getPartitionName(), missingDir.getAbsolutePath());
      } else {
        size = partitionManager.getPartitionSizeInBytes(partition);
      }
      tableUsage.addPartition(size, partition);
    }
    return tableUsage;
  }

  /**
   * This method takes care of deciding which partitions to un-register in order to
   * free up enough bytes.
   *
   * @param tableUsage - this is the entire usage of all partitions of a given table
   * @param bytesToChop - this is a specification of how many bytes to free up
   * @return the partitions to expire, oldest first
   */
  @VisibleForTesting
  static List<LDBPartitionMetadataWrapper> chopPartitions(TableUsage tableUsage, Long bytesToChop) {
    // Whole partitions are removed, so more than bytesToChop can be freed. For example, partitions
    // of 10, 10 and 10 bytes with bytesToChop 15 expire the first two and free 20. A zero or
    // negative bytesToChop expires nothing.
    Long bytesChopped = 0L;
    List<LDBPartitionMetadataWrapper> partitionsChopped = new LinkedList<>();
    // removes the oldest first:
    while(bytesToChop > bytesChopped && !tableUsage.getPartitions().isEmpty()) {
      // remove the least recent persistent partition:
      Pair<Long, LDBPartitionMetadataWrapper> partitionInfo = tableUsage.getPartitions().removeFirst();
      bytesChopped += partitionInfo.getValue0();
      partitionsChopped.add(partitionInfo.getValue1());
    }

    LOG.debug("Expiring {} partitions from table {} (bytesChopped: {}, bytesToChop {})", partitionsChopped.size(), tableUsage.getTableName(), bytesChopped, bytesToChop);

    return partitionsChopped;
  }

  /**
   * Bundles info about a particular table T. Other than T's name, it knows 2 things:
   * - the total size that all the partitions of T currently use in bytes
   * - the list of T's partitions
   */
  @VisibleForTesting
  static class TableUsage {
    private String tableName;
    /**
     * Always equals the sum of the sizes in partitions as added. chopPartitions removes entries
     * without lowering it.
     */
    private Long totalSizeInBytes = 0L;
    /**
     * Each entry pairs a partition's size in bytes with its metadata, kept in insertion order.
     */
    private Deque<Pair<Long, LDBPartitionMetadataWrapper>> partitions;

    public TableUsage(String tableName) {
      partitions = new ArrayDeque<>();
      this.tableName = tableName;
    }

    TableUsage addPartition(Long size, LDBPartitionMetadataWrapper partitionMetadataWrapper) {
      Pair<Long, LDBPartitionMetadataWrapper> partition = new Pair<>(size, partitionMetadataWrapper);
      this.totalSizeInBytes += size;
      partitions.add(partition);
      return this;
    }

    public String getTableName() {
      return tableName;
    }

    public Long getTotalSizeInBytes() {
      return totalSizeInBytes;
    }

    public Deque<Pair<Long, LDBPartitionMetadataWrapper>> getPartitions() {
      return partitions;
    }
  }
}
