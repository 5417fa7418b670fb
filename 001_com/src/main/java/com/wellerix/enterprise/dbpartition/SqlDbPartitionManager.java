package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages time-based partitions of SQL database tables.
 *
 */
public class SqlDbPartitionManager extends PartitionManager 
                        implements PartitionLookup<Class<?>, String>  {
  private static Logger LOG = 
      LoggerFactory.getLogger(SqlDbPartitionManager.class);;
  /**
   * Used only for the SQLException warning in expirePartitions, which can recur every management
   * period. It wraps LOG with a 30-minute window.
   */
  private static Logger THROTTLED_LOG = 
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));;
      
   /**
    * Information about how to partition a table.
    * 
    * This partitioning is designed for tables with an 'insertTimestamp' column, 
    * which describes when a row was inserted. 
    * 
    * The 'indexes' list is a template of the indexed to be built for this 
    * table. The insertTimestamp column should be included in an index if 
    * you wish that column to be searchable. The code will add a partition 
    * index on this column in addition to the ones specified in this list.
    * 
    * The 'rollup' specifies how long a period each partition represents.
    * 
    * The 'expirationPeriod' is a period of time. Data older than this will
    * be dropped. Set to null if data should be retained forever.
    */
  public static class SqlDbPartitionInfo {
    public final ImmutableList<String> indexes;
    public final PartitionDesignator.PartitionRollup rollup;
    public final Duration expirationPeriod;
      
    /**
     * No extra indexes and a null expiration, so expirePartitions never drops this table's
     * partitions.
     */
    public SqlDbPartitionInfo(PartitionDesignator.PartitionRollup rollup) {
      this(ImmutableList.<String>of(), rollup, null);
    }
    
    /**
     * indexes and rollup must not be null. expiration may be null, meaning rows are kept forever.
     */
    public SqlDbPartitionInfo(ImmutableList<String> indexes, 
                     PartitionDesignator.PartitionRollup rollup, Duration expiration) {
      Preconditions.checkNotNull(indexes);
      Preconditions.checkNotNull(rollup);
      this.indexes = indexes;
      this.rollup = rollup;
      this.expirationPeriod = expiration;
    }
  }
  
  private final EntityManagerFactory emf;
  private final ImmutableMap<Class<?>, SqlDbPartitionInfo> partitionConfiguration;
  private final PartitionDesignator partitionDesignator;
  private final boolean supportsPartitioning;
  /**
   * Volatile so reportState sees the values last written by expirePartitions. It holds only the
   * most recent non-empty list from one table, not every table's drops.
   */
  private volatile List<String> lastPartitionsDropped;
  private volatile Instant lastSuccessfulDrop;
  
  /**
   * Create a new SqlDbPartitionManager.
   * 
   * @param emf EntityManagerFactory for JPA connections.
   * 
   * @param partitionConfiguration a map describing the configuration for each
   *    partitioned table.
   *    
   * @param existingPartitions the partitions that already exist prior to
   *    the setup of this manager. This may be an empty list if no partitions 
   *    exist yet.
   * 
   * @param managementPeriod How often to check whether new partitions should be 
   *    added or existing ones dropped.
   */
  public SqlDbPartitionManager(EntityManagerFactory emf, 
                          ImmutableMap<Class<?>, SqlDbPartitionInfo> partitionConfiguration,
                          ImmutableList<DbPartitionInfo> existingPartitions, 
                          Duration managementPeriod) {
    this(emf, partitionConfiguration, 
        createPartitionDesignator(partitionConfiguration, existingPartitions), 
        managementPeriod);
  }

  @VisibleForTesting
  protected SqlDbPartitionManager(EntityManagerFactory emf, 
                         ImmutableMap<Class<?>, SqlDbPartitionInfo> partitionConfiguration,
                         PartitionDesignator partitionDesignator, 
                         Duration managementPeriod) {
    super(managementPeriod);
    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(partitionConfiguration);
    Preconditions.checkNotNull(partitionDesignator);
    this.emf = emf;
    this.partitionConfiguration = partitionConfiguration;
    this.partitionDesignator = partitionDesignator;
    // Partition support is decided once, here. If it is false, addPartitions and expirePartitions
    // do nothing, but getPartition and getPartitionRange still answer through the designator.
    DbType dbType = DbType.getDatabaseType(emf);
    this.supportsPartitioning = DbType.canHandlePartitioning(dbType);
  }
  
  /**
   * Only each table's rollup reaches the designator. Indexes and expiration stay in
   * partitionConfiguration for addPartition and expirePartitions.
   */
  protected static PartitionDesignator createPartitionDesignator(
      Map<Class<?>, SqlDbPartitionInfo> partitionConfiguration,
      List<DbPartitionInfo> existingPartitions) {
    Preconditions.checkNotNull(partitionConfiguration);
    Preconditions.checkNotNull(existingPartitions);
    Map<Class<?>, PartitionDesignator.PartitionRollup> classRollups = Maps.newHashMap();
    for (Map.Entry<Class<?>, SqlDbPartitionInfo> e : partitionConfiguration.entrySet()) {
      classRollups.put(e.getKey(), e.getValue().rollup);
    }
    return new PartitionDesignator(classRollups, existingPartitions);
  }
  
  /**
   * Figure out which partition the given class and timestamp live in.
   */
  @Override
  public String getPartition(Class<?> clazz, Instant timestamp) {
    Preconditions.checkNotNull(clazz);
    Preconditions.checkNotNull(timestamp);
    return partitionDesignator.getPartition(clazz, timestamp);
  }
  
  @Override
  public String getPartition(String baseTableName, Instant timestamp) {
    Preconditions.checkNotNull(baseTableName);
    Preconditions.checkNotNull(timestamp);
    return partitionDesignator.getPartition(baseTableName, timestamp);
  }

  /**
   * Get all partitions required to cover the range specified by the 
   * given start and end time.
   * 
   * This will be used if you are trying to search instances of the
   * given class, and want to ensure that only necessary partitions
   * are queried.
   * 
   * @param clazz An entity class corresponding to one of the tables
   *    the partition manager knows about.
   * @param start The start of the range.
   * @param end The end of the range.
   * 
   * @return a list of the names of the partitions.
   */
  @Override
  public List<String> getPartitionRange(Class<?> clazz, Instant start, Instant end) {
    Preconditions.checkNotNull(clazz);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    return partitionDesignator.getPartitionRange(clazz, start, end);
  }

  /**
   * Add partitions for all the known tables we keep time series data for.
   * 
   * For each table, makes sure that the partitions covering the given
   * timestamp and the timestamp one management period later exist, so that
   * needed partitions are available in advance.
   * 
   * Does nothing if the database does not support partitioning.
   */
  @Override
  protected void addPartitions(Instant timestamp) {
    Preconditions.checkNotNull(timestamp);
    if (!supportsPartitioning) {
        return;
    }
    for (Map.Entry<Class<?>, SqlDbPartitionInfo> tblCfg : partitionConfiguration.entrySet()) {
      addPartition(tblCfg.getKey(), tblCfg.getValue().indexes, timestamp);
      // Also ensuring the partition one management period ahead means it exists before rows are
      // written into it. For example, with a one-hour period at 10:30, the partitions covering
      // 10:30 and 11:30 are both made.
      addPartition(tblCfg.getKey(), tblCfg.getValue().indexes, timestamp
          .plus(managementPeriod));
    }
  }
  
  /**
   * Check which partitions we have, look for partitions which are so old
   * they may be dropped, and drop them.
   */
  @Override
  protected void expirePartitions(Instant timestamp) {
    Preconditions.checkNotNull(timestamp);
    if (!supportsPartitioning) {
      return;
    }
    // All tables share one transaction, committed after the loop. A SQLException from any table
    // rolls back every drop made in this run.
    PartitionEntityManager pem = new PartitionEntityManager(emf);
    try {
      pem.begin();
      for (Map.Entry<Class<?>, SqlDbPartitionInfo> entry : partitionConfiguration
          .entrySet()) {
        // A null expirationPeriod means keep forever, so the table is skipped.
        if (entry.getValue().expirationPeriod == null) {
          continue;
        }
        List<String> partitionsDropped = pem.dropPartitions(entry.getKey(),
            entry.getValue().expirationPeriod);
        // Empty results leave the previous values alone, so the report shows the last run that
        // actually dropped something.
        if (!partitionsDropped.isEmpty()) {
          this.lastPartitionsDropped = partitionsDropped;
          lastSuccessfulDrop = new Instant();
        }
      }
      pem.commit();
    } catch (RuntimeException e) {
      // Assume that any runtime errors should not be squelched.
      pem.rollback();
      throw e;
    } catch (SQLException e) {
      // If a SQL error occurs, just log a warning. The next management
      // period will try again.
      THROTTLED_LOG.warn("SQLException while dropping partitions", e);
      pem.rollback();
    } finally {
      pem.close();
    }
  }

  /**
   * Add the partition to the given table that would correspond to the given
   * time.
   * 
   * Does nothing if the timestamp already maps to an initial partition.
   * 
   * @param tbl Entity class of the table to add the partition to.
   * @param when The timestamp which defines the partition.
   */
  private void addPartition(Class<?> tbl, List<String> indexColSets, Instant when) {
    // Partitions already known to the designator from existingPartitions are not created again.
    if (partitionDesignator.checkInitialPartitions(tbl, when) != null) {
      // Already exists
      return;
    }
    PartitionDesignator.AddPartitionInfo info = partitionDesignator.getAddPartitionInfo(tbl, when);
    // Each added partition gets its own transaction, so earlier partitions stay committed if a
    // later one fails. A RuntimeException stops addPartitions for the remaining tables.
    PartitionEntityManager tsem = new PartitionEntityManager(emf);
    try {
      tsem.begin();
      tsem.addPeriodicPartition(tbl, indexColSets, info.name, info.endTimestamp);
      tsem.commit();
    } catch (RuntimeException e) {
      // Assume that any runtime errors should not be squelched.
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }
  }
  
  @Override
  public void reportState(PrintWriter writer) {
    super.reportState(writer);
    // The report is HTML-fragment text, with lines ended by "<br>".
    writer.println((supportsPartitioning ? "Using" : "NOT using") + " Partitioning.<br>");
    for (Map.Entry<Class<?>, SqlDbPartitionInfo> entry : partitionConfiguration
        .entrySet()) {
      // getStandardHours truncates, so an expiration of 90 minutes is shown as 1.
      writer.println("Table: "
          + entry.getKey().getName()
          + " Rollup: "
          + entry.getValue().rollup
          + " Indexes: "
          + Joiner.on("; ").join(entry.getValue().indexes)
          + " Hours to Store: "
          + (entry.getValue().expirationPeriod == null ? "forever"
              : entry.getValue().expirationPeriod.getStandardHours())
          + "<br>");
    }
    // Stays null until some run drops at least one partition.
    if (lastPartitionsDropped != null) {
      writer.print("Last partitions dropped: " + lastPartitionsDropped.toString()
          + "<br>");
      if (lastSuccessfulDrop != null) {
        writer.print("Time of last drop (where tables got removed): "
            + lastSuccessfulDrop);
      }
    } else {
      writer.print("No partitions have been dropped yet");
    }
  }
}
