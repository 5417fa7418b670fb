/*
 * Shared JUnit fixture for activity-tree database tests: once per subclass it sets up persistence,
 * an ActivityAndAttemptStore and the database type. On databases that can partition, it takes the
 * designator from the store's partition service and creates partitions covering WHEN for each
 * table in tblDefinition. After the class, partitioned databases get their tables reset. Static
 * helpers build unsaved activities, attributes, last metric values and metric values for tests to
 * persist.
 */
package com.wellerix.cmon.tree;

import com.wellerix.cmon.FirehoseEntityManagerUtils;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.DbActivityAttribute;
import com.wellerix.cmon.tree.db.DbActivityLastMetricValue;
import com.wellerix.cmon.tree.db.DbAttempt;
import com.wellerix.cmon.tree.db.DbAttemptLastMetricValue;
import com.wellerix.cmon.tree.db.MetricValueForDb;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionEntityManager;
import com.wellerix.enterprise.dbpartition.PartitionService;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base class for tests that involve the activity monitoring tree
 */
public class BaseActivityTreeTest {

  protected static EntityManagerFactory emf;

  protected static DbType dbType;

  protected static ActivityAndAttemptStore activityAndAttemptStore;

  protected static PartitionDesignator partitionDesignator;

  protected static final double EPSILON = 0.000001;

  /**
   * Fixed once when the class loads, three hours before that moment; partitions are created for
   * this instant and minute(n) offsets from it.
   */
  protected static final Instant WHEN = new Instant().minus(Duration.standardHours(3));

  /**
   * Maps each entity class to the index column names handed to addPeriodicPartition for it;
   * ImmutableMap keeps this insertion order, so partitions are added in this order.
   */
  protected final static ImmutableMap<Class<?>, List<String>> tblDefinition =
      ImmutableMap.<Class<?>, List<String>>of(
          DbActivityLastMetricValue.class, ImmutableList.of("ACTIVITY_ID"),
          DbAttemptLastMetricValue.class, ImmutableList.of("ATTEMPT_ID"),
          DbAttempt.class, ImmutableList.of("ACTIVITY_ID", "NAME"));

  @BeforeClass
  public static void createEmf() {
    emf = FirehoseEntityManagerUtils.setupPersistence();
    activityAndAttemptStore = new ActivityAndAttemptStore(emf, CMONConfiguration.getSingleton());
    dbType = DbType.getDatabaseType(emf);

    // Create partitions if needed and create the partition designator
    if (DbType.canHandlePartitioning(dbType)) {
      final PartitionService srv = activityAndAttemptStore.createPartitionService();
      partitionDesignator = srv.getDesignator();
      createPartitionsForTime(WHEN);
    } else {
      // A plain designator keeps the field non-null for subclasses when the database cannot
      // partition; no partitions are created then.
      partitionDesignator = new PartitionDesignator();
    }
  }

  @AfterClass
  public static void cleanupPartitions() {
    final DbType dbType = DbType.getDatabaseType(emf);
    if (DbType.canHandlePartitioning(dbType)) {
      FirehoseEntityManagerUtils.resetTables(emf);
    }
  }

  protected static void createPartitionsForTime(Instant when) {
    createPartitionsForTime(when, emf, partitionDesignator);
  }

  /**
   * All partitions are added in one transaction: a runtime exception rolls back and is rethrown,
   * and the manager is closed in every case. Public so callers with their own factory and
   * designator can reuse it; both must be non-null.
   */
  public static void createPartitionsForTime(Instant when, EntityManagerFactory emfToUse, PartitionDesignator partitionDesignatorToUse) {
    Preconditions.checkNotNull(emfToUse);
    Preconditions.checkNotNull(partitionDesignatorToUse);
    final PartitionEntityManager tsem = new PartitionEntityManager(emfToUse);
    try {
      tsem.begin();

      for (Iterator<?> iterator = tblDefinition.entrySet().iterator(); iterator.hasNext(); ) {
        // The iterator is wildcard-typed, so each entry is cast back to the map's entry type.
        final Map.Entry<Class<?>, List<String>> entry = (Map.Entry<Class<?>, List<String>>) iterator.next();
        final Class<?> clazz = entry.getKey();

        // Create the partition.
        final PartitionDesignator.AddPartitionInfo info = partitionDesignatorToUse.getAddPartitionInfo(clazz, when);
        tsem.addPeriodicPartition(clazz, entry.getValue(), info.name, info.endTimestamp);
      }

      tsem.commit();
    } catch (RuntimeException e) {
      tsem.rollback();
      throw e;
    } finally {
      tsem.close();
    }
  }

  /**
   * Offset from WHEN in minutes, e.g. minute(-5) is five minutes before it and minute(0) is WHEN
   * itself.
   */
  protected static Instant minute(int n) {
    return WHEN.plus(Duration.standardMinutes(n));
  }

  protected static DbActivityLastMetricValue activityLmv(DbActivity activity, MetricEnum metric, double value) {
    DbActivityLastMetricValue lmv = new DbActivityLastMetricValue();
    lmv.setActivity(activity);
    lmv.setMetric(metric);
    lmv.setValue(value);
    // Stamped with the current time, not WHEN.
    lmv.setTimestamp(new Instant());
    return lmv;
  }

  protected static DbActivityAttribute activityAttr(DbActivity activity, MetricEnum metric, String value) {
    DbActivityAttribute attr = new DbActivityAttribute();
    attr.setActivity(activity);
    attr.setMetric(metric);
    attr.setStringAttribute(value);
    return attr;
  }

  protected static DbActivity activity(
      String serviceName, String name, Instant begin, Instant end, MetricSchema.ActivityType activityType) {
    DbActivity activity = new DbActivity();
    activity.setServiceName(serviceName);
    activity.setName(name);
    activity.setBegin(begin);
    activity.setEnd(end);
    // Stored as the enum's ordinal, so the value depends on the declaration order in
    // MetricSchema.ActivityType.
    activity.setActivityType(activityType.ordinal());
    return activity;
  }

  public static <T> MetricValueForDb<T> makeMvForDb(MetricEnum metricEnum, T value) {
    return MetricValueForDb.of(metricEnum, null, value, true);
  }
}
