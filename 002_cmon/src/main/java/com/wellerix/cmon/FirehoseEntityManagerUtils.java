/*
 * Builds the EntityManagerFactory for the "firehose" persistence context in tests and registers it
 * with the FhDatabaseManager singleton. It then creates daily partitions for the long-lived point
 * table. The no-argument setupPersistence picks three instants around the current time and passes
 * them to the list version. The partition helpers hand fixed entity classes to the inherited
 * createPartitions and dropPartitions.
 */
package com.wellerix.cmon;

import com.wellerix.cmon.tstore.db.DbLongLivedPoint;
import com.wellerix.cmon.tstore.db.DbLongLivedPointHourly;
import com.wellerix.enterprise.dbpartition.EntityManagerUtils;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbutil.DbCommonBaseTest;
import com.wellerix.enterprise.util.EntityManagerFactoryHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * A class containing utilities to assist with setting up and managing
 * a {@link EntityManagerFactory} instance, used only for testing.
 *
 */
public class FirehoseEntityManagerUtils extends EntityManagerUtils {
  public static final String PERSISTENCE_CONTEXT = "firehose";
  /**
   * Resolves to "TestingMySQLDB.firehose".
   */
  public static final String MYSQL_PERSISTENCE_UNIT = "TestingMySQLDB." + PERSISTENCE_CONTEXT;

  public static EntityManagerFactory setupPersistence(List<Instant> dailyPartitionInstants) {
    // A null list throws NullPointerException here, before any factory is created; an empty list
    // is allowed and only skips partitioning.
    Preconditions.checkNotNull(dailyPartitionInstants);
    // Create the EMF
    EntityManagerFactory emf = DbCommonBaseTest.createEMF(PERSISTENCE_CONTEXT);

    // Initialize the database manager, unwrapping the hibernate EMF when available
    if (emf instanceof EntityManagerFactoryHelper) {
      // A helper wrapper supplies its underlying Hibernate factory as the second argument; a plain
      // factory is passed for both roles.
      FhDatabaseManager.getSingleton().initializeForTesting(emf, ((EntityManagerFactoryHelper) emf).getHibernateEmf());
    } else {
      FhDatabaseManager.getSingleton().initializeForTesting(emf, emf);
    }

    if (!dailyPartitionInstants.isEmpty()) {
      createLongLivedPartitions(emf, PartitionDesignator.PartitionRollup.DAILY, dailyPartitionInstants);
    }
    return emf;
  }

  public static EntityManagerFactory setupPersistence() {
    // Produces three instants centered on the current time, one DAILY rollup interval apart: now
    // minus the interval, now, and now plus the interval.
    Instant now = Instant.now();
    DateTime nowDate = new DateTime(now);
    return setupPersistence(Lists.newArrayList(new Instant[]{
        new Instant(nowDate.minus(PartitionDesignator.PartitionRollup.DAILY.getInterval())),
        now,
        new Instant(nowDate.plus(PartitionDesignator.PartitionRollup.DAILY.getInterval()))
    }));
  }

  public static void createLongLivedPartitions(EntityManagerFactory emf,
                                               PartitionDesignator.PartitionRollup rollup,
                                               List<Instant> instants) {
    // not all emf include long lived table
    if (FhDatabaseManager.classToTable(DbLongLivedPoint.class) != null) {
      createPartitions(emf, rollup, instants, DbLongLivedPoint.class);
    }
  }


  public static void createHourlyPartitions(EntityManagerFactory emf,
                                            PartitionDesignator.PartitionRollup rollup,
                                            List<Instant> instants) {
    // Unlike the long-lived variant, no table mapping is checked here, and the rollup argument is
    // passed through rather than fixed to hourly.
    createPartitions(emf, rollup, instants, DbLongLivedPointHourly.class);
  }

  public static void dropPartitions(EntityManagerFactory emf, Duration hoursToPreserve) throws SQLException {
      // Drops partitions of both long-lived tables in one inherited call, passing hoursToPreserve
      // through; any SQLException propagates to the caller.
      dropPartitions(emf, hoursToPreserve, ImmutableList.<Class<?>>of(DbLongLivedPoint.class,
              DbLongLivedPointHourly.class));
  }
}
