/*
 * Creates partitions ahead of need. On each run, for every configured entity class and every raw
 * table name, it asks the PartitionDesignator about the partition covering now and the one
 * covering now plus the designator's minimum duration. Each missing partition is created through a
 * fresh PartitionEntityManager in its own transaction. The constructor performs one run right
 * away, and the periodic base service repeats it at half the minimum duration. Runs do nothing
 * when the database type cannot partition.
 */
package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* PartitionService
 * Creates partitions for the appropriate tables at the beginning and on a schedule.
 */
public class PartitionService extends PeriodicEnterpriseService {

  private static final Logger LOG =
      LoggerFactory.getLogger(PartitionService.class);

  private final boolean canPartition;
  private final EntityManagerFactory emf;

  /**
   * Stored by reference, so later changes to the map are seen by later runs. The values are handed
   * to addPeriodicPartition unchanged.
   */
  private final Map<Class<?>, List<String>> classToIndexes;
  private final Map<String, List<String>> serviceToIndexes;
  private final PartitionDesignator partitionDesignator;
  private final Duration period;

  /**
   * Creates future partitions for the provided classes.
   *
   * @param classToIndexes The classes for which partitions should be created, along with
   *     the sets of columns to index for that class.
   */
  public PartitionService(
      EntityManagerFactory emf,
      Map<Class<?>, List<String>> classToIndexes,
      PartitionDesignator designator) {
    this(emf, classToIndexes, new HashMap<String, List<String>>(), designator);
  }

  public PartitionService(
      EntityManagerFactory emf,
      Map<Class<?>, List<String>> classToIndexes,
      Map<String, List<String>> serviceToIndexes,
      PartitionDesignator designator) {
    // Runs twice per minimum partition length; for example, a 24-hour minimum gives a run every 12
    // hours. The designator is used here before the checks below, so a null designator fails at
    // this line with a NullPointerException.
    super(new Duration(designator.getApproximateMinimumDuration().getMillis() / 2),
        PartitionService.class.getName());

    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(classToIndexes);
    Preconditions.checkNotNull(serviceToIndexes);
    Preconditions.checkNotNull(designator);

    this.emf = emf;
    this.classToIndexes = classToIndexes;
    this.serviceToIndexes = serviceToIndexes;
    this.partitionDesignator = designator;
    this.period = designator.getApproximateMinimumDuration();

    DbType dbType = DbType.getDatabaseType(emf);
    this.canPartition = DbType.canHandlePartitioning(dbType);

    // run is called last so every field is already set. A runtime failure is logged and captured,
    // so construction still succeeds and later scheduled runs can retry.
    try {
      run();
    } catch (RuntimeException e) {
      LOG.error("Caught exception during initial partition creation", e);
      captureException(e);
    }
  }

  @Override
  public synchronized void run() {
    if (!canPartition) {
      // Short-circuit if this db cannot partition.
      return;
    }

    LOG.debug("{} run started", this);

    // One instant serves all tables. With a 24-hour period at Monday 10:00, partitions are
    // requested for Monday 10:00 and Tuesday 10:00.
    Instant now = new Instant();
    for (Map.Entry<Class<?>, List<String>> tbl : classToIndexes.entrySet()) {
      // An exception from either call leaves run and skips the remaining tables until the next
      // run.
      addPartition(tbl.getKey(), tbl.getValue(), now);
      addPartition(tbl.getKey(), tbl.getValue(), now.plus(period));
    }

    for (Map.Entry<String, List<String>> tbl : serviceToIndexes.entrySet()) {
      addPartition(tbl.getKey(), tbl.getValue(), now);
      addPartition(tbl.getKey(), tbl.getValue(), now.plus(period));
    }
  }

  private void addPartition(Class<?> tbl, List<String> indexColSets, Instant when) {
    // A non-null result from checkInitialPartitions means nothing is created for this instant.
    if (partitionDesignator.checkInitialPartitions(tbl, when) != null) {
      return;
    }
    // The designator supplies the partition name and end timestamp; periodic partitions have no
    // start time.
    PartitionDesignator.AddPartitionInfo info = partitionDesignator.getAddPartitionInfo(tbl, when);
    PartitionEntityManager tsem = new PartitionEntityManager(emf);
    // Each partition gets its own transaction. A failure rolls it back and is rethrown to run, and
    // the manager is always closed.
    try {
      tsem.begin();
      tsem.addPeriodicPartition(tbl, indexColSets, info.name, info.endTimestamp);
      tsem.commit();
    } catch (RuntimeException e) {
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }
  }

  /**
   * Same steps as the class overload, for tables configured by name.
   */
  private void addPartition(String tableName, List<String> indexColSets, Instant when) {
    if (partitionDesignator.checkInitialPartitions(tableName, when) != null) {
      return;
    }
    PartitionDesignator.AddPartitionInfo info =
        partitionDesignator.getAddPartitionInfo(tableName, when);
    PartitionEntityManager tsem = new PartitionEntityManager(emf);
    try {
      tsem.begin();
      tsem.addPeriodicPartition(tableName, indexColSets, info.name, info.endTimestamp);
      tsem.commit();
    } catch (RuntimeException e) {
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("period", this.period)
        .add("tablesToPartition", classToIndexes)
        .toString();
  }

  @Override
  public void reportState(PrintWriter writer) {
    super.reportState(writer);
    // Prints the boolean computed from the database type; only the class-keyed tables are listed
    // below.
    writer.println("Partitioning is " + canPartition + ".<br>");
    writer.println("Configured tables: " + classToIndexes.toString() + "<br>");
    reportLastException(writer);
  }

  public PartitionDesignator getDesignator() {
    return partitionDesignator;
  }
}
