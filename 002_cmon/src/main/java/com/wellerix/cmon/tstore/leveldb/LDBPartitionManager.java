package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmf.FileUtils2;
import com.wellerix.cmon.ldb.LDBPartitionMetadata;
import com.wellerix.cmon.ldb.LDBPartitionState;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataWrapper.State;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitionManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager of all the partitions for a particular table.
 */
public class LDBPartitionManager<P extends LDBPartition> extends PartitionManager implements Closeable {

  private static Logger LOG = LoggerFactory.getLogger(LDBPartitionManager.class);

  // Messages like "Resource limit exceeded" can appear frequently, and in exactly the same
  // form, which can overwhelm the log file so use a Logger that limits the frequency of
  // such messages.
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  @VisibleForTesting
  public static LDBResourceManager resourceManager;

  @VisibleForTesting
  public static final String PARTITIONS_SUBDIRECTORY = "partitions";

  @VisibleForTesting
  public static final List<LDBPartitionManager<?>> allPartitionManagers =
      Collections.synchronizedList(Lists.<LDBPartitionManager<?>>newArrayList());

  /**
   * Gets all {@link LDBPartitionManager} instances that have been created successfully.
   */
  public static List<LDBPartitionManager<?>> getAllPartitionManagers() {
    return allPartitionManagers;
  }

  private final Counter partitionsCreatedCounter = Metrics
      .newCounter(LDBPartitionMetadataStore.class, "partitions-created");

  private final Counter partitionsExpiredCounter = Metrics
      .newCounter(LDBPartitionMetadataStore.class, "partitions-expired");

  private final Counter initialPartitionsCounter = Metrics
      .newCounter(LDBPartitionMetadataStore.class, "partitions-initial");

  private final Counter creatingPartitionsRecoveredCounter = Metrics
      .newCounter(LDBPartitionMetadataStore.class, "partitions-recovered-creating");

  private final Counter deletingPartitionsRecoveredCounter = Metrics
      .newCounter(LDBPartitionMetadataStore.class, "partitions-recovered-deleting");

  private final Counter resourceLimitExceeded =
      Metrics.newCounter(LDBPartitionManager.class, "resource-limit-exceeded");

  private final static Histogram partitionOpenTimeHistogram =
      Metrics.newHistogram(LDBPartitionManager.class, "partitionOpenTimeMs", true);
  private final static Histogram partitionCreateTimeHistogram =
      Metrics.newHistogram(LDBPartitionManager.class, "partitionCreateTimeMs", true);

  private final DBFactory ldbFactory;
  private final LDBPartitionFactory<P> partitionFactory;
  private final File partitionsDirectory;
  private final LDBPartitionMetadataStore partitionStore;
  private final LDBTableInfo tableInfo;

  /*
   * Concurrency control:
   * Each LDBPartitionMetadataWrapper holds a lock that can be acquired either shared
   * (allowing multiple holders) or exclusive (held by at most one thread at a time, and
   * mutually exclusive with other exclusive and shared holders). Clients hold shared
   * locks while reading or writing partitions; opening, closing and deleting a partition
   * take the exclusive lock.
   */
  private final ConcurrentSkipListMap<Instant, LDBPartitionMetadataWrapper> allPartitions;
  private final ConcurrentMap<LDBPartitionMetadataWrapper, P> openPartitions;

  private final File baseLdbDirectory; // the base directory of the table
  private static Instant globalStartTime = null; // if set, this value is the first timestamp we expect to see

  public static void setGlobalStartTime(Instant firstTimestampToSet) {
    globalStartTime = firstTimestampToSet;
  }

  public static Instant getGlobalStartTime() { return globalStartTime; }

  public static <P extends LDBPartition> LDBPartitionManager<P> createLDBPartitionManager(
      DBFactory ldbFactory,
      LDBPartitionFactory<P> partitionFactory,
      File baseLdbDirectory,
      LDBTableInfo tableInfo,
      Duration managementPeriod) throws IOException {
    Preconditions.checkNotNull(ldbFactory);
    Preconditions.checkNotNull(partitionFactory);
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(tableInfo);
    Preconditions.checkNotNull(managementPeriod);

    String partitionsDirectory = FilenameUtils.concat(
        baseLdbDirectory.getAbsolutePath(),
        PARTITIONS_SUBDIRECTORY);

    LDBPartitionMetadataStore partitionStore =
        LDBPartitionMetadataStore.createInPartitionMetadataSubdirectory(
            baseLdbDirectory.getAbsolutePath());

    LDBPartitionManager<P> partitionManager = new LDBPartitionManager<P>(
        ldbFactory,
        partitionFactory,
        baseLdbDirectory,
        new File(partitionsDirectory),
        partitionStore,
        tableInfo,
        managementPeriod);


    try {
      // Recovery runs before repairPartitions and before the manager is published, so no other
      // thread can reach these partitions yet.
      partitionManager.recoverPartitions();

      // Now that the partition manager is hooked up and all the partitions have been
      // recovered, let the partition policy apply any one-time fixes that need to be done
      // to the partitions. See PartitionPolicy.repairPartitions for details.
      // This must be called after recoverPartitions() but before any partitions can be
      // expired or created.
      tableInfo.getPartitionPolicy().repairPartitions(
          partitionManager,
          partitionManager.getAllPartitionMetadata(),
          tableInfo);

      LDBPartitionConsistencyCheck
          .createForLogging(partitionManager)
          .checkPartitionConsistency();
    } catch (IOException ex) {
      LOG.error("Error creating LDBPartitionManager", ex);
      // On failure the manager is closed and never added to allPartitionManagers. close() also
      // unregisters the table from resourceManager.
      partitionManager.close();
      throw ex;
    } catch (RuntimeException ex) {
      LOG.error("Unexpected error creating LDBPartitionManager", ex);
      partitionManager.close();
      throw ex;
    }

    // The manager is published only after recovery, repair and the consistency check have all
    // succeeded.
    allPartitionManagers.add(partitionManager);

    return partitionManager;
  }

  @VisibleForTesting
  LDBPartitionManager(
      DBFactory ldbFactory,
      LDBPartitionFactory<P> partitionFactory,
      File baseLdbDirectory,
      File partitionsDirectory,
      LDBPartitionMetadataStore partitionStore,
      LDBTableInfo tableInfo,
      Duration managementPeriod) throws IOException {
    super(managementPeriod);
    Preconditions.checkNotNull(ldbFactory);
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(partitionsDirectory);
    Preconditions.checkNotNull(partitionStore);
    Preconditions.checkNotNull(tableInfo);

    this.ldbFactory = ldbFactory;
    this.partitionFactory = partitionFactory;
    this.baseLdbDirectory = baseLdbDirectory;
    this.partitionsDirectory = partitionsDirectory;
    this.partitionStore = partitionStore;
    this.tableInfo = tableInfo;

    allPartitions = new ConcurrentSkipListMap<Instant, LDBPartitionMetadataWrapper>();
    // Only ACTIVE partitions are loaded here. CREATING and DELETING partitions are left for
    // recoverPartitions. Every partition starts closed, because openPartitions is empty.
    List<LDBPartitionMetadata> initialPartitions =
        partitionStore.getPartitionsInState(tableInfo, LDBPartitionState.ACTIVE);

    for (LDBPartitionMetadata partition : initialPartitions) {
      LDBPartitionMetadataWrapper partitionWrapper = new LDBPartitionMetadataWrapper(
          partition);
      LOG.info("Adding initial partition=" + partitionWrapper);
      // Partitions are keyed by start time, so two partitions with the same start time would
      // replace one another.
      allPartitions.put(partitionWrapper.getStartTime(), partitionWrapper);
    }
    initialPartitionsCounter.inc(initialPartitions.size());

    openPartitions = Maps.newConcurrentMap();

    // resourceManager is a static field that must be set before any manager is constructed;
    // otherwise this line throws a NullPointerException.
    resourceManager.register(tableInfo);
  }

  /**
   * Exception that represents an error handling LDB.
   */
  public static class LDBPartitionException extends IOException {

    private static final long serialVersionUID = 3026018868708401821L;

    public LDBPartitionException(String message) {
      super(message);
    }

    public LDBPartitionException(String message, Throwable t) {
      super(message, t);
    }

    public LDBPartitionException(Throwable t) {
      super(t);
    }
  }

  /**
   * Recover partitions that were interrupted while being created or deleted
   */
  private void recoverPartitions() throws IOException {
    // If we experience an error while creating a partition, the LDB directory might not
    // have been fully created yet. So, we can't just open the partition even if the
    // directory exists; it is deleted and created anew.
    List<LDBPartitionMetadata> partitionsInCreatingState =
        partitionStore.getPartitionsInState(tableInfo, LDBPartitionState.CREATING);

    for (LDBPartitionMetadata p : partitionsInCreatingState) {
      LDBPartitionMetadataWrapper partition = new LDBPartitionMetadataWrapper(p);
      LOG.info("Attempting to recover partition in CREATING state: " + partition);
      // A partially written directory cannot be trusted. It is wiped so that CREATE_RECOVERY
      // always starts from an empty LDB.
      FileUtils.deleteDirectory(LDBUtils.getPartitionPath(partitionsDirectory, partition));
      openOrCreatePartitionLDB(partition, OpenOrCreateLdbOptions.CREATE_RECOVERY);
      creatingPartitionsRecoveredCounter.inc();
    }

    List<LDBPartitionMetadata> partitionsInDeletingState =
        partitionStore.getPartitionsInState(tableInfo, LDBPartitionState.DELETING);
    // If we experience an error while deleting a partition, delete the directory and the
    // metadata.
    for (LDBPartitionMetadata p : partitionsInDeletingState) {
      LDBPartitionMetadataWrapper partition = new LDBPartitionMetadataWrapper(p);
      LOG.info("Attempting to finish deleting partition: " + partition);
      deletePartition(partition, true);
      deletingPartitionsRecoveredCounter.inc();
    }
  }

  /**
   *  Get the base directory of the table that the partition manager works in.
   */
  public File getBaseDirectory() {
    return baseLdbDirectory;
  }

  /**
   * How much time does the stored table cover?
   *
   * If more partitions opportunistically get created in the future, this will increase.
   * Returns Duration.ZERO if no partitions exist.
   */
  public Duration getDurationCovered() {
    if (allPartitions.isEmpty()) {
      return Duration.ZERO;
    }
    // The span runs from the oldest start time to now. Gaps between partitions and the end time of
    // the newest partition are ignored.
    Instant start = allPartitions.firstKey();
    // This code generally assumes the latest partition is open and being written to
    // so we'll just assume it goes up to today.
    return new Duration(start, null /* now */);
  }

  /**
   * Closes out all of the open LDB instances and the partition metadata store.
   */
  @Override
  public void close() throws IOException {
    // Each partition is closed under its exclusive lock, so close() waits for any reader still
    // holding a shared lock.
    for (LDBPartitionMetadataWrapper info : allPartitions.values()) {
      closePartition(info);
    }
    resourceManager.unregister(tableInfo);
    partitionStore.close();
  }

  /**
   * Determines whether a partitionMetadata is in set of the most recent
   * NUM_RESERVED_PARTITIONS_PER_TABLE partitions. We keep a small set of reserved
   * partitions open so that data written recently can be flushed out to disk reasonably
   * quickly and won't get stuck waiting for a resource that is in hot demand.
   */
  private boolean isReservedPartition(LDBPartitionMetadataWrapper partitionMetadata) {
    // This is a linear walk over at most NUM_RESERVED_PARTITIONS_PER_TABLE entries, starting from
    // the newest. For example, if the reserved count is 2 and the start times are t1<t2<t3, the
    // check returns true only for t3 and t2.
    Preconditions.checkNotNull(partitionMetadata);

    // Walk from the most recent partitions down (by definition, those are the reserved
    // ones) and compare.
    Iterator<Entry<Instant, LDBPartitionMetadataWrapper>> entries =
        allPartitions.descendingMap().entrySet().iterator();
    int count = 0;
    while (entries.hasNext()) {
      count++;
      if (count > LDBResourceManager.NUM_RESERVED_PARTITIONS_PER_TABLE) {
        return false;
      }
      if (partitionMetadata.equals(entries.next().getValue())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the oldest partition (by definition, the last one) in the set of the most
   * recent NUM_RESERVED_PARTITIONS_PER_TABLE partitions.
   *
   * @return the reserved partition, or null if none is found
   */
  private LDBPartitionMetadataWrapper getOldestReservedPartition() {
    // This returns the NUM_RESERVED_PARTITIONS_PER_TABLE-th newest partition. With a reserved
    // count of 2 and start times t1<t2<t3, it returns t2. With fewer partitions than the reserved
    // count, it returns null.
    Iterator<Entry<Instant, LDBPartitionMetadataWrapper>> entries =
        allPartitions.descendingMap().entrySet().iterator();
    int count = 0;
    while (entries.hasNext()) {
      count++;
      LDBPartitionMetadataWrapper reservedMetadata = entries.next().getValue();
      if (count == LDBResourceManager.NUM_RESERVED_PARTITIONS_PER_TABLE) {
        return reservedMetadata;
      }
    }
    return null;
  }

  /**
   * Gets a partition for the given partitionMetadata, either by opening it if it's closed or
   * returning the existing open partition. On success the shared lock of the partition
   * metadata is left held; callers should call {@code releasePartitions()} on the result
   * rather than closing partitions themselves.
   *
   * @return the partition, or null if the partition has already been deleted (eg via
   *  expiration).
   */
  @VisibleForTesting
  protected P getPartition(LDBPartitionMetadataWrapper partitionMetadata) throws Exception {
    partitionMetadata.acquireSharedLock();
    boolean releaseLock = true;
    try {
      // already expired
      if (partitionMetadata.getState() == State.DELETED) {
        return null;
      }

      // already open
      if (partitionMetadata.getState() == State.OPEN) {
        P partition = openPartitions.get(partitionMetadata);
        Preconditions.checkNotNull(partition);

        // mark the partition as recently used
        if (!isReservedPartition(partitionMetadata)) {
          resourceManager.markPartitionActive(partitionMetadata);
        }

        // The shared lock stays held on return; releasePartitions() gives it back. If this flag is
        // not cleared, the finally block would unlock a partition that the caller is still using.
        releaseLock = false;
        return partition;
      }

      // try and open the new partition
      partitionMetadata.releaseSharedLock();
      releaseLock = false;
      THROTTLED_LOG.info("Opening partition " + partitionMetadata.toString());
      P partition = openOrCreatePartitionLDB(partitionMetadata, OpenOrCreateLdbOptions.OPEN);

      // Mark the partition active so that it moves to the front of the line for potential
      // future partition closes. Calling this function doesn't do any resource allocation.
      // openOrCreatePartitionLDB() may return null if the partitionMetadata is already in
      // the DELETED state. Don't mark those active.
      if (partition != null && !isReservedPartition(partitionMetadata)) {
        resourceManager.markPartitionActive(partitionMetadata);
      }

      return partition;
    } finally {
      // The lock is released only on paths that did not hand it to the caller. That includes an
      // exception thrown while the shared lock is still held.
      if (releaseLock) {
        partitionMetadata.releaseSharedLock();
      }
    }
  }

  /**
   * Create a new partition.
   */
  @VisibleForTesting
  void createPartition(LDBPartitionMetadataWrapper partitionMetadata) throws IOException {
    LOG.info("Creating partition {}", partitionMetadata);
    openOrCreatePartitionLDB(partitionMetadata, OpenOrCreateLdbOptions.CREATE);
    partitionsCreatedCounter.inc();
  }

  /**
   * Options for openOrCreatePartitionLDB. OPEN implies that the partition is being opened
   * because a client would like to read it, as opposed to the partition being created or
   * recovered.
   */
  private static enum OpenOrCreateLdbOptions {OPEN, CREATE, CREATE_RECOVERY}

  private P openOrCreatePartitionLDB(
      LDBPartitionMetadataWrapper partitionMetadata,
      OpenOrCreateLdbOptions options) throws IOException {
    Preconditions.checkNotNull(partitionMetadata);
    Preconditions.checkNotNull(options);

    // Protocol for creating/opening partitions:
    //
    // If the partition is being created or recovered, the oldest reserved partition is
    // locked exclusively and closed first, since the new partition becomes one of the
    // reserved ones.
    //
    // Then an exclusive lock for the current partition is acquired - this prevents deletes
    // from affecting us. If the partition is being opened for read, a shared lock is
    // acquired once the open has completed so the partition doesn't close underneath us.
    LDBPartitionMetadataWrapper oldestReserved = null;
    // The oldest reserved partition is locked and closed before the new partition's lock is taken.
    // The outer finally releases that exclusive lock even when the open or create fails. For OPEN,
    // oldestReserved stays null and nothing is closed.
    try {
      if (OpenOrCreateLdbOptions.OPEN != options) {
        // With fewer than NUM_RESERVED_PARTITIONS_PER_TABLE partitions this is null and nothing is
        // closed. When a partition is created, it is inserted at or after the current newest start
        // time, so the partition found here drops out of the reserved set.
        oldestReserved = getOldestReservedPartition();
        if (oldestReserved != null) {
          oldestReserved.acquireExclusiveLock();
          closePartition(oldestReserved);
        }
      }

      partitionMetadata.acquireExclusiveLock();
      try {
        P partition = getOrOpenInternal(partitionMetadata, options);
        if (partition != null && OpenOrCreateLdbOptions.OPEN == options) {

          // If we're successfully opening a partition, acquire the shared lock so
          // the partition doesn't close due to a resource demand from another
          // table in the system. It is kept after the exclusive lock is released.
          partitionMetadata.acquireSharedLock();
        }
        return partition;
      } finally {
        partitionMetadata.releaseExclusiveLock();
      }
    } finally {
      if (oldestReserved != null) {
        oldestReserved.releaseExclusiveLock();
      }
    }
  }

  /*
   * Get or open a partition identified by a given partition metadata wrapper.  The
   * caller must hold an exclusive lock on `partitionMetadata'.
   */
  private P getOrOpenInternal(
      LDBPartitionMetadataWrapper partitionMetadata,
      OpenOrCreateLdbOptions options) throws IOException {
    Preconditions.checkNotNull(partitionMetadata);
    Preconditions.checkNotNull(options);

    // Make sure we haven't already marked partition as DELETED.
    if (partitionMetadata.getState() == State.DELETED) {
      return null;
    }

    // already open
    P partition = openPartitions.get(partitionMetadata);
    if (partition != null) {
      // A partition found in openPartitions must be in the OPEN state. If this check fails,
      // closePartition or the code above has updated one of the two structures without the other.
      Preconditions.checkState(partitionMetadata.getState() == State.OPEN);
      if (OpenOrCreateLdbOptions.OPEN != options) {
        LOG.warn("Called create partition for " + partitionMetadata.getPartitionName() + " but partition already exists.");
      }
      return partition;
    }

    boolean requested = false;

    // Reserved partitions never request resources from the resource manager, so they are never
    // counted against the table's limit. Only a non-reserved OPEN request can throw
    // LDBResourceLimitExceededException from here.
    if (OpenOrCreateLdbOptions.OPEN == options && !isReservedPartition(partitionMetadata)) {
      resourceManager.requestResourcesForPartition(partitionMetadata, tableInfo, this);
      requested = true;
    }

    Instant start = new Instant();

    // Only a plain CREATE writes CREATING before the directory is made. If the process crashes
    // after this point, recoverPartitions() wipes the directory and recreates it. CREATE_RECOVERY
    // already has the CREATING record, so it skips this write.
    if (OpenOrCreateLdbOptions.CREATE == options) {
      partitionStore.putPartitionWithState(partitionMetadata, LDBPartitionState.CREATING);
    }

    DB db = null;
    try {
      // Note that if we're choosing to open an existing partition rather than create it
      // anew, we only open it if it exists.
      db = LDBUtils.openOrCreatePartitionDB(
          ldbFactory, partitionsDirectory, tableInfo.getLdbOptions(),
          partitionMetadata, OpenOrCreateLdbOptions.OPEN != options);
    } catch (LDBPartitionException e) {
      LOG.error("Failed to open or create partition", e);
      // Release the associated resources
      if (requested) {
        resourceManager.releaseResourcesForPartition(partitionMetadata, tableInfo);
      }
      throw e;
    }

    // The state moves to ACTIVE only after the LDB has opened. A failure before this point leaves
    // CREATING, so the partition is retried on the next recovery. This is also the only place a
    // created partition enters allPartitions.
    if (OpenOrCreateLdbOptions.OPEN != options) {
      // When creating it for the first time, mark the partition as active and add to
      // map.
      partitionStore.putPartitionWithState(partitionMetadata, LDBPartitionState.ACTIVE);
      allPartitions.put(partitionMetadata.getStartTime(), partitionMetadata);
    }

    partition = partitionFactory.createPartition(db, partitionMetadata);
    // The state and the openPartitions entry are set while the exclusive lock is held. Readers can
    // therefore treat the OPEN state as a guarantee that the partition is present in
    // openPartitions.
    partitionMetadata.setState(State.OPEN);
    openPartitions.put(partitionMetadata, partition);

    if (OpenOrCreateLdbOptions.OPEN == options) {
      partitionOpenTimeHistogram.update(new Duration(start, null /* now */).getMillis());
    } else {
      partitionCreateTimeHistogram.update(new Duration(start, null /* now */).getMillis());
    }

    return partition;
  }

  /**
   * Adds the metadata for a successfully migrated partition.
   */
  void addMigratedPartition(LDBPartitionMetadataWrapper partitionMetadata) {
    Preconditions.checkNotNull(partitionMetadata);
    // The partition goes into allPartitions only; nothing is opened and the metadata store is not
    // written.
    allPartitions.put(partitionMetadata.getStartTime(), partitionMetadata);
  }

  /**
   * Checks to see if the underlying database partition directory exists for a
   * given partition metadata.
   */
  boolean partitionDirectoryExists(
      LDBPartitionMetadataWrapper partitionMetadata) {
    Preconditions.checkNotNull(partitionMetadata);
    File directory = LDBUtils.getPartitionPath(partitionsDirectory, partitionMetadata);
    return directory.exists();
  }

  /**
   * Gets the size of the underlying database partition directory for a given partition
   * metadata.
   *
   * @param partitionMetadata a partitionMetadata for the partition to size
   * @return the size in bytes of the partition
   */
  long getPartitionSizeInBytes(LDBPartitionMetadataWrapper partitionMetadata) {
    Preconditions.checkNotNull(partitionMetadata);
    File directory = LDBUtils.getPartitionPath(partitionsDirectory, partitionMetadata);
    return FileUtils2.sizeOfDirectory(directory);
  }

  public LDBPartitionMetadataWrapper getPartitionMetadata(Instant when) {
    Preconditions.checkNotNull(when);
    Entry<Instant, LDBPartitionMetadataWrapper> partitionEntry = allPartitions.floorEntry(when);
    if (partitionEntry == null) {
      return null;
    } else {
      return partitionEntry.getValue();
    }
  }

  /**
   * Gets the partition for a given timestamp.
   * @return the matching partition, or null if it's been expired or hasn't been
   *  created yet
   */
  P getPartition(Instant when) {
    Preconditions.checkNotNull(when);

    Entry<Instant, LDBPartitionMetadataWrapper> partitionEntry = allPartitions.floorEntry(when);
    if (partitionEntry == null) {
      return null;
    }

    LDBPartitionMetadataWrapper partitionMetadata = partitionEntry.getValue();

    // floorEntry gives the last partition starting at or before the given time. That time may
    // still be past the partition's end, which is exclusive; a null end means the partition is
    // open-ended.
    if ((partitionMetadata.getEndTime() != null) &&
        (!when.isBefore(partitionMetadata.getEndTime()))) {
      return null;
    }

    try {
      return getPartition(partitionMetadata);
    } catch (LDBResourceLimitExceededException e) {
      // count resource limit failures and pass them on to the caller
      resourceLimitExceeded.inc();
      THROTTLED_LOG.info("Resource limit exceeded");
      throw e;
    } catch (Exception e) {
      THROTTLED_LOG.error(
          "Error opening partition " + partitionMetadata.getPartitionName() + " in table " + tableInfo.getTableName(), e);
      throw new RuntimeException(e);
    }
  }

  private NavigableMap<Instant, LDBPartitionMetadataWrapper> getPartitionMetadataForRange(Instant start, Instant end) {
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    // start equal to end is allowed and is treated as a single instant.
    Preconditions.checkArgument(start.isBefore(end) || start.isEqual(end));

    if (allPartitions.isEmpty()) {
      return Maps.newTreeMap();
    }

    // O(log(n)) seek by end key
    Entry<Instant, LDBPartitionMetadataWrapper> lastPartitionEntry = allPartitions.floorEntry(end);
    if (lastPartitionEntry == null) {
      return Maps.newTreeMap();
    }
    Instant lastPartitionKey = lastPartitionEntry.getKey();
    LDBPartitionMetadataWrapper lastPartitionMetadata = lastPartitionEntry.getValue();

    // If the last partition in the range doesn't have an end time or the partition's end
    // time is after the start time of the range then the range overlaps with the data
    // and we should return all partitions between the first and the last.
    if (lastPartitionMetadata.getEndTime() != null &&
        !lastPartitionMetadata.getEndTime().isAfter(start)) {
      return Maps.newTreeMap();
    }

    // O(log(n)) seek by start key
    Instant firstPartitionKey = allPartitions.floorKey(start);

    // firstPartitionKey will be null if the start time is before any of
    // our partitions - in this case we really want the firstKey.
    if (firstPartitionKey == null) {
      firstPartitionKey = allPartitions.firstKey();
    }

    // This is a live view of allPartitions rather than a copy, and both bounds are inclusive.
    // Partitions added or removed concurrently may show up in it.
    return allPartitions.subMap(
        firstPartitionKey, true, lastPartitionKey, true);
  }

 /**
   *
   * Both start and end inclusive.
   *
   * @return the newest partition in the range [start, end], or null if the range is empty
   *  or the partition could not be opened
   */
  public P getNewestPartitionInRange(Instant start, Instant end) {
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);

    NavigableMap<Instant, LDBPartitionMetadataWrapper> partitionsInRange =
        getPartitionMetadataForRange(start, end);
    if (partitionsInRange.isEmpty()) {
      return null;
    }
    LDBPartitionMetadataWrapper newestPartition = partitionsInRange.lastEntry().getValue();
    try {
      return getPartition(newestPartition);
    } catch (Exception e) {
      THROTTLED_LOG.error(
          "Error opening partition " + newestPartition.getPartitionName() + " in table " + tableInfo.getTableName(), e);
    }
    return null;
  }

  /**
   * @return the oldest partition metadata in the [start, end], or null if the range is empty
   */
  public LDBPartitionMetadataWrapper getOldestPartitionInRange(Instant start, Instant end) {
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);

    NavigableMap<Instant, LDBPartitionMetadataWrapper> partitionsInRange =
        getPartitionMetadataForRange(start, end);
    if (partitionsInRange.isEmpty()) {
      return null;
    }
    return partitionsInRange.firstEntry().getValue();
  }

  /**
   * Acquire shared locks for the partitions in range [start, end].
   *
   * @return the list of partitions matching the query, which might be empty if no
   *  partitions match the range
   */
  List<P> getPartitionRange(Instant start, Instant end) {
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);

    NavigableMap<Instant, LDBPartitionMetadataWrapper> partitionsInRange =
        getPartitionMetadataForRange(start, end);

    ImmutableList.Builder<P> b = ImmutableList.builder();

    // Each partition returned holds a shared lock. If an exception is thrown partway through, the
    // locks already taken for earlier partitions are released before it is rethrown.
    for (LDBPartitionMetadataWrapper partitionMetadata : partitionsInRange.values()) {
      try {
        // acquires the shared lock
        P partition = getPartition(partitionMetadata);
        // the partition can disappear underneath us during retention
        if (partition != null) {
          b.add(partition);
        } else {
           THROTTLED_LOG.info("Partition deleted underneath us: "
                          + partitionMetadata.getPartitionName());
        }
      } catch (Exception e) {
        THROTTLED_LOG.error(
            "Error opening partition " + partitionMetadata.getPartitionName() + " in table " + tableInfo.getTableName(), e);
        releasePartitions(b.build());
        throw new RuntimeException(e);
      }
    }

    return b.build();
  }

  /**
   * Get an immutable list of all partitions in key order. Returns an empty list
   * not null if no partitions exist.
   */
  @VisibleForTesting
  public ImmutableList<P> getAllPartitions() {
    if (allPartitions.isEmpty()) {
      return ImmutableList.of();
    }

    ImmutableList.Builder<P> b = ImmutableList.builder();
    // Errors are swallowed here, unlike in getPartitionRange, so the list may be missing
    // partitions. Every partition that is returned still holds a shared lock.
    for (LDBPartitionMetadataWrapper partitionMetadata : allPartitions.values()) {
      try {
        // acquires the shared lock
        P partition = getPartition(partitionMetadata);
        if (partition != null) {
          b.add(partition);
        } else {
          THROTTLED_LOG.info("Partition deleted underneath us: " +
              partitionMetadata.getPartitionName());
        }
      } catch (Exception e) {
        // This could mask a real IO error to the client, but it's better not to fail the
        // whole query if the client doesn't need further reads to proceed.
        THROTTLED_LOG.error(
            "Error opening partition " + partitionMetadata.getPartitionName() + " in table " + tableInfo.getTableName(), e);
      }
    }

    return b.build();
  }

  /**
   * Releases shared locks held on the given partitions
   */
  public void releasePartitions(List<P> partitions) {
    // Every element must have been obtained through getPartition, otherwise a shared lock this
    // thread never took would be released.
    for (P partition : partitions) {
      LDBPartitionMetadataWrapper info = partition.getPartitionMetadata();
      info.releaseSharedLock();
    }
  }

  /**
   * Get a mutable list of partition metadata.
   */
  public List<LDBPartitionMetadataWrapper> getAllPartitionMetadata() {
    //we need a mutable list
    return Lists.newArrayList(allPartitions.values());
  }

  /**
   * Gets the most recent partition metadata,
   * or null if no partitions exist.
   */
  LDBPartitionMetadataWrapper getMostRecentPartitionMetadata() {
    Entry<Instant, LDBPartitionMetadataWrapper> lastEntry = allPartitions.lastEntry();
    return (lastEntry == null) ? null : lastEntry.getValue();
  }

  /**
   * Adds the partitions that the current table policy asks for at the given time.
   *
   * @param timestamp - Current time
   */
  protected void addPartitions(Instant timestamp) {
    Preconditions.checkNotNull(timestamp);
    ImmutableList<LDBPartitionMetadataWrapper> partitionsToCreate = tableInfo.getPartitionPolicy()
        .getPartitionsToCreate(this, timestamp, tableInfo);
    createAndAddPartitions(partitionsToCreate);
  }

  /**
   * Add each partition in <code>partitionsToCreate</code>. If one fails to be added
   * other partitions will be added
   * @param partitionsToCreate list of metadata that describes the partitions to be
   *                             created
   */
  @VisibleForTesting
  public void createAndAddPartitions(ImmutableList<LDBPartitionMetadataWrapper> partitionsToCreate) {
    Preconditions.checkNotNull(partitionsToCreate);
    for (LDBPartitionMetadataWrapper partitionMetadata : partitionsToCreate) {
      try {
        createPartition(partitionMetadata);
      } catch (IOException ex) {
        LOG.error("Unable to create partition for table " + tableInfo.getTableName() +
            ", partition=" + partitionMetadata, ex);
      }
    }
  }

  /**
   * Expires old partitions, according to the current table policy.
   *
   * @param timestamp - Timestamp to evaluate expiration policy
   */
  protected void expirePartitions(Instant timestamp) {
    Preconditions.checkNotNull(timestamp);
    ImmutableList<LDBPartitionMetadataWrapper> partitionsToExpire = tableInfo.getPartitionPolicy()
        .getPartitionsToExpire(this, timestamp, tableInfo);
    try {
      expirePartitions(partitionsToExpire);
    } catch (IOException ex) {
      LOG.error("Unable to expire partition(s) for table " + tableInfo.getTableName() +
          " at timestamp=" + timestamp, ex);
    }
  }

  @VisibleForTesting
  public void expirePartitions(ImmutableList<LDBPartitionMetadataWrapper> partitionsToExpire)
      throws IOException {
    Preconditions.checkNotNull(partitionsToExpire);
    for (LDBPartitionMetadataWrapper partitionMetadata : partitionsToExpire) {
      LOG.info("Expiring partition {}", partitionMetadata);
      deletePartition(partitionMetadata);
      partitionsExpiredCounter.inc();
    }
  }

  void deletePartition(LDBPartitionMetadataWrapper partitionMetadata) {
    deletePartition(partitionMetadata, false);
  }

  /**
   * Removes a partition metadata from the local metadata structures,
   * cleans up any resources associated with it and deletes the partition
   * on the local filesystem.
   *
   * Also, updates the metadata store so persistence stays
   * in sync with local state.
   *
   * Acquires an exclusive lock on the partition metadata for the
   * duration of the operation, ensuring there's no contention for
   * resource closes.
   *
   * @param partitionMetadata the partition to delete
   * @param isRecovery whether an interrupted delete is being finished
   */
  private void deletePartition(
      LDBPartitionMetadataWrapper partitionMetadata, boolean isRecovery) {
    Preconditions.checkNotNull(partitionMetadata);

    // Deleting a partition involves removing it from the metadata so other threads
    // don't try to open it, closing the LDB instance (removing it from the open
    // partitions), and deleting the directory. If deleting the directory fails, the
    // partition is still "deleted" from the standpoint of queries, and an error is
    // logged so the partition directory can be cleaned up manually.

    partitionMetadata.acquireExclusiveLock();
    try {
      // A repeated delete, for example from both retention and recovery, returns here without
      // touching the store or the filesystem.
      if (partitionMetadata.getState() == State.DELETED) {
        LOG.warn("Trying to delete a partition that was already marked deleted" +
            partitionMetadata.getPartitionName());
        return;
      }

      // During recovery the metadata store already records DELETING, so the write is skipped.
      if (!isRecovery) {
        // Mark the partition for deletion in the metadata store first so that if we crash
        // in the middle of deleting the partition directory, we can finish it up and not
        // treat the remaining files as a corrupt LDB instance.
        partitionStore.putPartitionWithState(partitionMetadata, LDBPartitionState.DELETING);
      }

      // The entry is removed from allPartitions before the close, so new lookups by time no longer
      // find it. Threads that already hold the wrapper see the DELETED state once the lock is
      // released and get null back.
      allPartitions.remove(partitionMetadata.getStartTime());
      closePartition(partitionMetadata);

      File partitionPath = LDBUtils.getPartitionPath(partitionsDirectory, partitionMetadata);
      try {
        FileUtils.deleteDirectory(partitionPath);
      } catch (IOException ex) {
        // logged without the stack trace; the delete goes on
        LOG.error("Error deleting directory " + partitionPath.getAbsolutePath() +
            " while expiring partition " + partitionMetadata);
      }
      // The metadata record is removed even when deleting the directory failed. Any leftover files
      // are then orphaned and have to be cleaned up by hand.
      partitionStore.deletePartition(partitionMetadata);
      partitionMetadata.setState(State.DELETED);
    } finally {
      partitionMetadata.releaseExclusiveLock();
    }
  }

  /**
   * Closes a partition and releases the associated resources.
   */
  void closePartition(LDBPartitionMetadataWrapper partitionMetadata) {
    Preconditions.checkNotNull(partitionMetadata);
    // The exclusive lock waits for all shared holders, so a partition being read is never closed
    // underneath its reader. This lock is reentrant with the exclusive locks taken in
    // deletePartition and openOrCreatePartitionLDB, both of which call in here while already
    // holding it.
    partitionMetadata.acquireExclusiveLock();
    try {
      // The remove doubles as the check for whether the partition is open. A second close finds
      // nothing and leaves the resource manager untouched, so resources are released at most once.
      P partition = openPartitions.remove(partitionMetadata);
      if (partition != null) {
        try {
          partition.close();
        } catch (IOException e) {
          LOG.error("Error closing partition for expiration " + partitionMetadata);
        }
        // The state becomes CLOSED even if partition.close() threw an exception, so the next
        // getPartition reopens the partition.
        partitionMetadata.setState(State.CLOSED);
        resourceManager.releaseResourcesForPartition(partitionMetadata, tableInfo);
      } else {
        LOG.info("Couldn't close partition because it was already closed by another thread");
      }
    } finally {
      partitionMetadata.releaseExclusiveLock();
    }
  }

  /**
   * Updates the end time of a partition and persists it in the metadata store.
   */
  void updatePartitionEndTime(LDBPartitionMetadataWrapper partitionMetadata,
                                     Instant newEndTime) {

    //allow end time to be set to null
    LOG.info("Updating partition=" + partitionMetadata + ". Setting endTime=" + newEndTime);

    partitionMetadata.setEndTime(newEndTime);
    // The in-memory end time changes before the store is written. If the store write fails, the
    // two disagree until restart. This runs without the partition lock.
    partitionStore.updatePartitionMetadata(partitionMetadata);
  }

  /**
   * Gets the list of partitions matching the given state.
   */
  List<LDBPartitionMetadata> getPartitionsInState(LDBPartitionState state)
      throws IOException {
    Preconditions.checkNotNull(state);
    return partitionStore.getPartitionsInState(getTableName(), state);
  }

  /**
   * Returns a map from partition start time to partition metadata. Mainly for use by
   * management functions that need a view of the partition state.
   * The returned map must <i>not</i> be used for actual <tt>LDB</tt> operations. It is
   * an internal data structure, not a snapshot.
   */
  ConcurrentSkipListMap<Instant, LDBPartitionMetadataWrapper> getAllPartitionsMap() {
    return allPartitions;
  }

  /**
   * Returns a map from partition metadata to open LDB instances. NOT a snapshot.
   */
  ConcurrentMap<LDBPartitionMetadataWrapper, P> getOpenPartitionsMap() {
    return openPartitions;
  }

  /**
   * Get the partition metadata store.
   */
  LDBPartitionMetadataStore getPartitionStore() {
    return partitionStore;
  }

  /**
   * Get the base partitions directory.
   */
  public File getPartitionsDirectory() {
    return partitionsDirectory;
  }

  /**
   * Gets the name of the table for the partitions.
   */
  public String getTableName() {
    return tableInfo.getTableName();
  }

  /**
   * Gets the table info wrapper for table-specific settings/policies/etc.
   */
  LDBTableInfo getTableInfo() {
    return tableInfo;
  }

  /**
   * Sets a table property.
   *
   * @param key The table property key
   * @param value The table property value
   * @param writeSync whether to write the property synchronously
   */
  public void setTableProperty(byte[] key, byte[] value, boolean writeSync) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    partitionStore.setTableProperty(key, value, writeSync);
  }

  /**
   * Retrieves a table property.
   *
   * @return the stored table property, or null if that key's stored
   *  value is null
   * @param key The table property key
   */
  public byte[] getTableProperty(byte[] key) {
    Preconditions.checkNotNull(key);
    return partitionStore.getTableProperty(key);
  }


  /**
   * Writes a "report" for a table to the the writer.
   *
   * @param writer the writer to write to.
   */
  public void reportState(PrintWriter writer) {
    writer.println("<br>");
    writer.println("<br><b> Table: " + tableInfo.getTableName() + "</b></br>");
    writer.println("<br><b> Directory: " + baseLdbDirectory + "</b></br>");
    writer.println("<br><b> Management Period: " + managementPeriod + "</b></br>");
    writer.println("<br><b> Current Schema Version: " + tableInfo.getSchemaVersion() + "</b></br>");
    writer.println("<br><b> Write Buffer: " + tableInfo.getWriteBufferSizeBytes() + "</b></br>");
    writer.println("<br><b> New Partitions Block Size: " + tableInfo.getBlockSize() + "</b></br>");
    writer.println("<br><b> Max file descriptors: " + tableInfo.getNumFileDescriptorsCanUse() + "</b></br>");

    writer.println("<br><b> Partitions </b></br>");
    writer.println("<table border=1 cellpadding=8>");
    writer.println("<tr> <th>Name</th> <th>Start Time</th> <th>End Time</th><th>Schema Version</th><th>Size (MB)</th><th># Entries Written since Restart(M)</th><th>Key Bytes since Restart(MB)</th><th>Value Bytes since Restart(MB)</th><th>Stats</th> </tr>");
    for (LDBPartitionMetadataWrapper metadata : allPartitions.values()) {
      // The shared lock keeps the partition from being closed or deleted while this row is
      // written.
      metadata.acquireSharedLock();

      writer.println("<tr>");
      writer.println("<td>" + metadata.getPartitionName() + "</td>");
      writer.println("<td>" + metadata.getStartTime() + "</td>");
      writer.println("<td>" + metadata.getEndTime() + "</td>");
      writer.println("<td>" + metadata.getSchemaVersion() + "</td>");
      File directory = LDBUtils.getPartitionPath(partitionsDirectory, metadata);
      if (directory.exists()) {
        long sizeInBytes = FileUtils2.sizeOfDirectory(directory);
        writer.println("<td>" + getRoundedDouble(sizeInBytes, 1048576L) + "</td>");
      } else {
        writer.println(String.format("<td>Partition directory %s is missing</td>",
                directory.getAbsolutePath()));
      }

      try {
        // The statistics only exist for open partitions
        if (metadata.getState() != State.OPEN) {
          writer.println("</tr>");
          continue;
        }

        // The partition may have been closed in the meantime, in which case it is no
        // longer in the open partitions map.
        P partition = openPartitions.get(metadata);
        if (partition != null) {
          writer.println("<td>" + getRoundedDouble(partition.getNumValuesWritten(), 1000000L) + "</td>");
          writer.println("<td>" + getRoundedDouble(partition.getKeyBytesWritten(), 1048576L) + "</td>");
          writer.println("<td>" + getRoundedDouble(partition.getValueBytesWritten(), 1048576L) + "</td>");
          String stats = partition.getDbStats();
          if (stats != null) {
            writer.println("<td><pre>" + stats + "</pre></td>");
          } else {
            writer.println("<td></td>");
          }
        } else {
          writer.println("<td></td>");
        }
        writer.println("</tr>");
      } finally {
        metadata.releaseSharedLock();
      }
    }
    writer.println("</table>");
  }

  private double getRoundedDouble(long rawValue, long divisionFactor) {
    // The value is divided as a double and then rounded half-up to two decimals. For example,
    // 1572864 bytes divided by 1048576 gives 1.50 MB, and 1234567 divided by 1000000 gives 1.23.
    BigDecimal decimal = new BigDecimal((double)rawValue / divisionFactor).setScale(2, RoundingMode.HALF_UP);
    return decimal.doubleValue();
  }
}
