package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmf.FileUtils2;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.Constants;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The resource manager for LDB.  This manages the limited amounts of resources LDB has.
 * This includes file descriptors and memory buffers.
 */
public class LDBResourceManager extends PeriodicEnterpriseService {

  private static Logger LOG = LoggerFactory.getLogger(LDBResourceManager.class);

  private static final Histogram markPartitionTime =
      Metrics.newHistogram(LDBResourceManager.class, "markPartitionLockTimeMs", true);

  private static final Histogram reservePartitionsSuccessTime =
      Metrics.newHistogram(LDBResourceManager.class, "reservePartitionsSuccessTimeMs", true);

  private static final Histogram reservePartitionsFailTime =
      Metrics.newHistogram(LDBResourceManager.class, "reservePartitionsFailTimeMs", true);

  private static final Histogram partitionsClosed =
      Metrics.newHistogram(LDBResourceManager.class, "partitionsClosed", true);

  // amount of ram we estimate that we use per file descriptor
  private static final long MEMORY_USED_PER_FD = 2L * 1024L * 1024L; // 2MB

  // the number of partitions to reserve per table
  public static final int NUM_RESERVED_PARTITIONS_PER_TABLE = CMONConfiguration.getSingleton().getReservedPartitionsPerTable();

  // the default maximum amount of file descriptors we think we can allocate
  private static final int DEFAULT_MAX_FILE_DESCRIPTORS = CMONConfiguration.getSingleton().getDefaultMaxFileDescriptors();
  // the overhead file descriptors is how many file descriptors we can't really count for partition reservation.
  private static final int OVERHEAD_FILE_DESCRIPTORS = CMONConfiguration.getSingleton().getOverheadFileDescriptors();

  // keeps track of the last time that we tried to close old partitions
  @VisibleForTesting
  protected Instant lastPartitionsClose = null;

  // how often we try to unlock partitions that have not been used recently
  private static final Duration CLOSE_OLD_PARTITIONS_FREQUENCY = CMONConfiguration.getSingleton().getCloseOldPartitionsFrequency();

  // the target percentage of file descriptors we are trying to keep freed up
  private static final double TARGET_PERCENT_FREE_PARTITIONS = CMONConfiguration.getSingleton().getTargetPercentFreePartitions();

  // the moment before we start closing partitions, how old does it have to be to try closing
  @VisibleForTesting
  static Duration CLOSE_OLD_PARTITIONS_BUFFER = CMONConfiguration.getSingleton().getCloseOldPartitionsBuffer();

  /**
   * The maximum number of file descriptors LDB may use
   */
  private final long maxFileDescriptors;

  // this is used to forcibly limit the amount of file descriptors consumed by LDB
  // if this goes to 0, PartitionManagers will not be able to open new partitions
  // an exception will be thrown, preempting us from running more than X file descriptors
  // X is determined by a function that looks at the ulimit and the amount of memory we can allocate
  @VisibleForTesting
  public long fileDescriptorsAvailable;

  // this is used to find all the partitions that are currently open and
  // automatically close them down the road - map from metadata to resource metadata
  private final ConcurrentMap<LDBPartitionMetadataWrapper, PartitionResourceMetadata> openPartitions;

  // open partitions ordered from least to most recently used, guarded by its own lock
  private final LinkedList<PartitionResourceMetadata> partitionsLru;

  /**
   * Per-open-partition bookkeeping; lastAccessTime is volatile because markPartitionActive updates
   * it without holding the manager's lock.
   */
  private static class PartitionResourceMetadata {
    final LDBPartitionMetadataWrapper metadata;
    final LDBPartitionManager<?> partitionManager;
    volatile Instant lastAccessTime;

    private PartitionResourceMetadata(LDBPartitionMetadataWrapper metadata,
        LDBPartitionManager<?> partitionManager) {
      Preconditions.checkNotNull(metadata);
      Preconditions.checkNotNull(partitionManager);
      this.metadata = metadata;
      this.partitionManager = partitionManager;
      lastAccessTime = new Instant();
    }
  }
  private LDBTimeSeriesStore store = null;
  private String roleName = null;
  private String roleType = null;
  private String hostId = null;
  private String hostname = null;

  public LDBResourceManager() {
    super(Constants.LDB_RESOURCE_METRICS_WRITE_FREQUENCY, LDBResourceManager.class.getName());
    openPartitions = Maps.newConcurrentMap();
    partitionsLru = Lists.newLinkedList();

    // figure out how many file descriptors can be allocated based on the process open files limit
    long fileDescriptorsBasedOnUlimit = getMaxFileDescriptors() - OVERHEAD_FILE_DESCRIPTORS;

    // figure out how many file descriptors we can allocate based on the amount of memory we can use
    long firehoseNonHeapMemory = CMONConfiguration.getSingleton().getFirehoseNonHeapMemoryBytes();
    // For example 1 GB of non-heap memory divided by 2 MB per descriptor allows 512 descriptors.
    long maxFileDescriptorsBasedOnMemory = firehoseNonHeapMemory / MEMORY_USED_PER_FD;

    // just be sane and use the lesser of the two values
    fileDescriptorsAvailable = Math.min(fileDescriptorsBasedOnUlimit,
        maxFileDescriptorsBasedOnMemory);
    // The starting budget is kept as the ceiling that closeInactivePartitions measures its
    // free-space target against.
    maxFileDescriptors = fileDescriptorsAvailable;
    LOG.info("Setting maximum open fds to: " + maxFileDescriptors);
  }

  /**
   * Matches the "Max open files" row of /proc/self/limits and captures its first number, the soft
   * limit.
   */
  private static final Pattern pattern = Pattern.compile("Max open files[ ]*(\\d+).*$");

  public void setLDBTimeSeriesStore(LDBTimeSeriesStore store, String roleName, String roleType,
      String hostId, String hostname) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(hostname);
    // May be set only once.
    Preconditions.checkState(this.store == null);
    this.store = store;
    this.roleName = roleName;
    this.roleType = roleType;
    this.hostId = hostId;
    this.hostname = hostname;
  }

  /**
   * Any failure, including a non-Linux system without /proc, falls back to the configured default.
   */
  private long getMaxFileDescriptors() {
    String command = "cat /proc/self/limits";

    try {
      // run the command and read the output
      Process process = Runtime.getRuntime().exec(command);
      BufferedReader input = new BufferedReader(new InputStreamReader(
          process.getInputStream(), "UTF-8"));
      String line = null;

      // we'll only ever see one matching line against the regex
      while ((line = input.readLine()) != null) {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
          long maxDescriptors = Long.parseLong(matcher.group(1));
          LOG.info("Max file descriptors: " + maxDescriptors);
          return maxDescriptors;
        }
      }

      // if we didn't find a match, this is broken - wait for the process
      // and fall through to the default
      process.wait(Duration.standardSeconds(5L).getMillis());
    } catch (Exception e) {
      LOG.warn("Error determining the maximum number of file descriptors", e);
    }

    // if the limit couldn't be read, we'll err to a default value
    return DEFAULT_MAX_FILE_DESCRIPTORS;
  }

  /**
   *  Register a table.  This takes note of how to allocate resources for the table.
   *
   * @param tableInfo table info
   */
  public synchronized void register(LDBTableInfo tableInfo) {
    Preconditions.checkNotNull(tableInfo);

    // this will take space from how many file descriptors we can allocate
    fileDescriptorsAvailable -= (NUM_RESERVED_PARTITIONS_PER_TABLE * tableInfo.getNumFileDescriptorsCanUse());

    // count each reserved partition's write buffer twice, in units of MEMORY_USED_PER_FD
    fileDescriptorsAvailable -= ((NUM_RESERVED_PARTITIONS_PER_TABLE * 2) *
                                (tableInfo.getWriteBufferSizeBytes() / MEMORY_USED_PER_FD));

    // Registration fails once the reservations would use up the whole budget; the subtraction has
    // already been applied at that point.
    Preconditions.checkState(fileDescriptorsAvailable > 0L);
  }

  /**
   * Unregisters a table from the LDB resource manager.
   * This should be called whenever a table is removed from LDB entirely
   *
   * @param tableInfo
   */
  public synchronized void unregister(LDBTableInfo tableInfo) {
    Preconditions.checkNotNull(tableInfo);

    // open file descriptors that aren't used anymore are file descriptors that are available again
    fileDescriptorsAvailable += (NUM_RESERVED_PARTITIONS_PER_TABLE *
        tableInfo.getNumFileDescriptorsCanUse());
    // give back what register took for the write buffers
    fileDescriptorsAvailable += ((NUM_RESERVED_PARTITIONS_PER_TABLE * 2) *
        (tableInfo.getWriteBufferSizeBytes() / MEMORY_USED_PER_FD));
  }

  /**
   * Requests resources for the use of this particular partition.
   * This method will attempt to reclaim resources if they are needed.  If the appropriate
   * resources cannot be allocated, a LDBResourceLimitExceededException will be thrown.
   *
   * @param metadata
   * @param partitionManager
   */
  public synchronized void requestResourcesForPartition(
      LDBPartitionMetadataWrapper metadata,
      LDBTableInfo tableInfo,
      LDBPartitionManager<?> partitionManager) {
    // Callers must already hold the partition's exclusive lock.
    Preconditions.checkState(metadata.hasExclusiveLock());
    Preconditions.checkNotNull(metadata);
    Preconditions.checkNotNull(partitionManager);
    Preconditions.checkNotNull(tableInfo);

    // if this partition is already registered, we shouldn't have been in here
    if (openPartitions.containsKey(metadata)) {
      return;
    }

    Instant start = new Instant();

    // if we are running low on file descriptors, try to aggressively close the old ones
    if (fileDescriptorsAvailable < tableInfo.getNumFileDescriptorsCanUse()) {
      // Aggressive mode ignores recent use, so even recently touched partitions may be closed to
      // make room.
      closeInactivePartitions(true);
    }

    if (fileDescriptorsAvailable >= tableInfo.getNumFileDescriptorsCanUse()) {
      // if we have enough file descriptors for this partition, we can register him
      PartitionResourceMetadata rmMetadata =
          new PartitionResourceMetadata(metadata, partitionManager);

      // update metadata tracking
      openPartitions.put(metadata, rmMetadata);

      // update the lru metadata tracking
      synchronized (partitionsLru) {
        partitionsLru.add(rmMetadata);
      }

      fileDescriptorsAvailable -= tableInfo.getNumFileDescriptorsCanUse();
      reservePartitionsSuccessTime.update(
          new Duration(start, null).getMillis());
    } else {
      // we don't have enough file descriptors for this one
      reservePartitionsFailTime.update(
          new Duration(start, null).getMillis());
      // Thrown when even the aggressive close pass freed too few descriptors.
      throw new LDBResourceLimitExceededException();
    }
  }

  /**
   * Discard the datastructures for a partition
   *
   * @param metadata
   */
  public synchronized void releaseResourcesForPartition(
      LDBPartitionMetadataWrapper metadata,
      LDBTableInfo tableInfo) {
    Preconditions.checkState(metadata.hasExclusiveLock());
    Preconditions.checkNotNull(metadata);
    Preconditions.checkNotNull(tableInfo);

    // Removing from the map first makes a second release of the same partition a no-op, so
    // descriptors are never returned twice.
    PartitionResourceMetadata rmMetadata = openPartitions.remove(metadata);

    if (rmMetadata != null) {
      // stop tracking this partition
      synchronized (partitionsLru) {
        partitionsLru.remove(rmMetadata);
      }
      // free up its resources
      fileDescriptorsAvailable += tableInfo.getNumFileDescriptorsCanUse();
    }
  }

  /**
   * Here is where we close off any partitions that are not recently used.  This allows us
   * to gain control of file descriptors and memory back from older partitions that are not
   * actively being used.
   * The aggressive flag will cause us to ignore if the partition is being used recently.
   * @param aggressive
   */
  private synchronized void closeInactivePartitions(boolean aggressive) {
    int numClosed = 0;
    int count = 0;
    // figure out how many partitions we'd like to try and clean out if we are less than X percent free
    long partitionsToTryToClose = (long)(maxFileDescriptors * TARGET_PERCENT_FREE_PARTITIONS) - fileDescriptorsAvailable;

    try {
      // count tracks partitions examined, not closed, so partitions whose lock is busy still use
      // up attempts.
      while (count < partitionsToTryToClose) {
        PartitionResourceMetadata rmMetadata = null;
        synchronized(partitionsLru) {
          // Each examined entry is rotated to the tail so the same head entry is not picked again
          // in this pass.
          rmMetadata = partitionsLru.poll();
          if (rmMetadata == null) {
            return;
          } else {
            // put it back at the end
            partitionsLru.add(rmMetadata);
          }
        }

        count++;
        // test if we should we keep going
        // we do not want to be trying to close partitions that have been recently used
        if (!aggressive && rmMetadata.lastAccessTime.isAfter(Instant.now().minus(CLOSE_OLD_PARTITIONS_BUFFER))) {
          // if the partition has been used recently, stop looking for things to close since
          // this list is sorted with least recently used first
          return;
        } else {
          // this is an old partition that may be closeable
          // hold it for the duration of this test
          if (rmMetadata.metadata.tryAcquireExclusiveLock()) {
            try {
              rmMetadata.partitionManager.closePartition(rmMetadata.metadata);
              // it was definitely removed in the close path
              // due to a callback in wrapped metadata
              Preconditions.checkState(!openPartitions.containsKey(rmMetadata.metadata));
              Preconditions.checkState(!partitionsLru.contains(rmMetadata));
              numClosed++;
            } finally {
              // release the one held
              rmMetadata.metadata.releaseExclusiveLock();
            }
          }
        }
      }
    } finally {
      partitionsClosed.update(numClosed);
      LOG.info("Closed: " + numClosed + " partitions");
    }
  }

  /**
   * Writes metrics of partitions on disk and closes down old partitions to conserve
   * resources
   */
  public void run() {
    writePartitionMetrics();

    // this may be called multiple times.  if it is, wait until this amount of time before closing down a partition
    if (lastPartitionsClose == null || lastPartitionsClose.plus(CLOSE_OLD_PARTITIONS_FREQUENCY).isBeforeNow()) {
      lastPartitionsClose = new Instant();
      closeInactivePartitions(false);
    }
  }

  private void writePartitionMetrics() {
    if (store == null) {
      // we aren't logging to a time series store, just bail
      return;
    }

    // write metrics for self instrumentation
    for (LDBPartitionManager<?> manager : LDBPartitionManager.getAllPartitionManagers()) {

      // use disk space used as capacity
      File baseDirectory = manager.getBaseDirectory();
      long size = FileUtils2.sizeOfDirectory(baseDirectory);

      // find out the duration covered
      Duration timeCovered = manager.getDurationCovered();

      TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateTimeSeriesTable(store, roleName,
          roleType, hostId, hostname,
          manager.getTableInfo().getApplicationName(), manager.getTableInfo().getRollup(),
          manager.getTableName(), baseDirectory.getAbsolutePath());

      // Records disk usage and covered time for each manager as self-monitoring metrics.
      store.write(entity, Instant.now(), ImmutableMap.of(
          MetricEnum.CAPACITY_USED, (double)size,
          MetricEnum.DURATION_COVERED, (double)timeCovered.getStandardSeconds()
          ));
    }
  }

  /**
   * Mark a partition as accessed so we can avoid closing it
   *
   * @param metadata
   */
  public void markPartitionActive(LDBPartitionMetadataWrapper metadata) {
    Preconditions.checkNotNull(metadata);
    Instant start = new Instant();
    PartitionResourceMetadata rmMetadata = openPartitions.get(metadata);
    Preconditions.checkNotNull(rmMetadata);
    rmMetadata.lastAccessTime = Instant.now();

    synchronized(partitionsLru) {
      // Moving to the tail keeps the list ordered from least to most recently used, which
      // closeInactivePartitions relies on.
      partitionsLru.remove(rmMetadata);
      partitionsLru.add(rmMetadata);
    }

    markPartitionTime.update(new Duration(start, null).getMillis());
  }

  @Override
  public void reportState(PrintWriter writer) {
    Preconditions.checkNotNull(writer);
    writer.println("<br>");
    writer.println("<br><b> Max File Descriptors: " +
        maxFileDescriptors + "</b></br>");
    writer.println("<br><b> File Descriptors Available: " +
        fileDescriptorsAvailable + "</b></br>");
    // peek at the LRU to find age of oldest yet-to-be-closed partition
    synchronized(partitionsLru) {
      // The head is the least recently used open partition.
      if (partitionsLru.isEmpty()) {
        writer.println("<br><b> Last partition used: none</b></br>");
      } else {
        writer.println("<br><b> Last partition used: " +
            partitionsLru.peek().lastAccessTime + "</b></br>");
      }
    }
  }
}
