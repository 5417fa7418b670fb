package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* PartitionExpirationService
 *
 * Periodically removes partitions for the tables that have expired.
 */
public class PartitionExpirationService extends PeriodicEnterpriseService {

  private static final Logger LOG =
      LoggerFactory.getLogger(PartitionExpirationService.class);

  /**
   * Fixed at construction; on databases without partitioning, run does nothing at all.
   */
  private final boolean supportsPartitioning;

  private final EntityManagerFactory emf;
  private final ImmutableMap<Class<?>, Duration> classPartitionedTables;
  private final ImmutableMap<String, Duration> servicePartitionedTables;

  private List<String> lastPartitionsDropped;
  private Instant lastSuccessfulDrop;

  /**
   * Deletes any old partitions saved in the database for partitioned tables.
   * The classPartitionedTables should contain a map from the class of the entity to partition
   * to the approximate maximum lifetime for records in that table.
   *
   * @param emf Entity manager factory
   * @param classPartitionedTables Map of classes to their approximate maximum lifetime
   * @param expirationInterval How often to run the table sweep.
   */
  public PartitionExpirationService(EntityManagerFactory emf,
      Map<Class<?>, Duration> classPartitionedTables,
      Duration expirationInterval) {
    this(emf, classPartitionedTables, new HashMap<String, Duration>(), expirationInterval);
  }

  public PartitionExpirationService(EntityManagerFactory emf,
      Map<Class<?>, Duration> classPartitionedTables,
      Map<String, Duration> servicePartitionedTables,
      Duration expirationInterval) {
    super(expirationInterval, PartitionExpirationService.class.getName());

    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(classPartitionedTables);
    Preconditions.checkNotNull(servicePartitionedTables);
    Preconditions.checkNotNull(expirationInterval);

    this.emf = emf;
    // The maps are copied, so later changes to the caller's maps do not change which tables are
    // swept.
    this.classPartitionedTables = ImmutableMap.<Class<?>, Duration>builder()
        .putAll(classPartitionedTables).build();
    this.servicePartitionedTables = ImmutableMap.<String, Duration>builder()
        .putAll(servicePartitionedTables).build();

    DbType dbType = DbType.getDatabaseType(emf);
    this.supportsPartitioning =
        DbType.canHandlePartitioning(dbType);
  }

  @Override
  public synchronized void run() {
    if (!supportsPartitioning) {
      return;
    }

    LOG.debug("{} run started", this);

    PartitionEntityManager pem = new PartitionEntityManager(emf);
    boolean errorOccured = false;
    try {
      pem.begin();

      // Every table is dropped in one transaction; a failure on any table rolls back all of them.
      for (Map.Entry<Class<?>, Duration> entry : classPartitionedTables.entrySet()) {
        // Tables keyed by entity class
        List<String> partitionsDropped = pem.dropPartitions(entry.getKey(), entry.getValue());
        if (!partitionsDropped.isEmpty()) {
          // Records only the most recent non-empty drop, so a later empty sweep leaves the last
          // report in place.
          lastPartitionsDropped = partitionsDropped;
          lastSuccessfulDrop = new Instant();
        }
      }

      for (Map.Entry<String, Duration> entry : servicePartitionedTables.entrySet()) {
        // Tables keyed by table name
        List<String> partitionsDropped = pem.dropPartitions(entry.getKey(), entry.getValue());
        if (!partitionsDropped.isEmpty()) {
          lastPartitionsDropped = partitionsDropped;
          lastSuccessfulDrop = new Instant();
        }
      }

      pem.commit();
    } catch (Exception ex) {
      LOG.warn("Exception while dropping partitions", ex);
      captureException(ex);
      // Rollback comes before close so the failed transaction is not left open on the manager.
      pem.rollback();
      errorOccured = true;
    } finally {
      pem.close();
    }

    if (errorOccured) {
      // The removal of all of these partitions occurs together with all the cleanup calls
      // inside of a single transaction. If this fails, then it is possible that all cleanups
      // are skipped. To avoid preventing cleanup, we do the cleanup tasks one-by-one.
      dropPartitionsOneByOne();
    }
  }

  @VisibleForTesting
  public void dropPartitionsOneByOne() {
    for (Map.Entry<Class<?>, Duration> entry : classPartitionedTables.entrySet()) {
      PartitionEntityManager pem = new PartitionEntityManager(emf);
      try {
        pem.begin();
        List<String> partitionsDropped = pem.dropPartitions(entry.getKey(), entry.getValue());
        if (!partitionsDropped.isEmpty()) {
          lastPartitionsDropped = partitionsDropped;
          lastSuccessfulDrop = new Instant();
        }
        pem.commit();
      } catch (Exception ex) {
        LOG.warn("Exception while dropping partition for {}",
            entry.getKey().getSimpleName(), ex);
        captureException(ex);
        pem.rollback();
      } finally {
        pem.close();
      }
    }

    for (Map.Entry<String, Duration> entry : servicePartitionedTables.entrySet()) {
      PartitionEntityManager pem = new PartitionEntityManager(emf);
      try {
        pem.begin();
        List<String> partitionsDropped = pem.dropPartitions(entry.getKey(), entry.getValue());
        if (!partitionsDropped.isEmpty()) {
          lastPartitionsDropped = partitionsDropped;
          lastSuccessfulDrop = new Instant();
        }
        pem.commit();
      } catch (Exception ex) {
        LOG.warn("Exception while dropping partition for {}", entry.getKey(), ex);
        captureException(ex);
        pem.rollback();
      } finally {
        pem.close();
      }
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("classPartitionedTables", classPartitionedTables)
        .toString();
  }

  @Override
  public void reportState(PrintWriter writer) {
    super.reportState(writer);
    writer.println((supportsPartitioning ? "Using" : "NOT using") + " Partitioning.<br>");
    for (Map.Entry<Class<?>, Duration> entry : classPartitionedTables.entrySet()) {
      writer.println("Table: " + entry.getKey().getName()
          + " Hours to Store: " + entry.getValue().getStandardHours() + "<br>");
    }

    if (lastPartitionsDropped != null) {
      writer.print("Last partitions dropped: " + lastPartitionsDropped.toString() + "<br>");
      writer.print("Time of last drop (where tables got removed): " + lastSuccessfulDrop);
    } else {
      writer.print("No partitions have been dropped yet");
    }
    reportLastException(writer);
  }

  /* Is there a delete being run */
  public boolean isDeleting() {
    return super.isRunning();
  }
}
