/*
 * Builds the LevelDB-backed summary and details stores for Impala queries and YARN applications,
 * each in two forms: one that reads the directory, total partition size, partition creation buffer
 * and management period from a CMONConfiguration, and a test form that takes only a directory and
 * fixes the other values. Every method pairs a store with an application name, a table name
 * constant, a partition factory and the Avro schema string of its record type, and summary stores
 * also receive a converter. Impala and YARN stores share the configured time-based partition
 * creation buffer but use separate management periods. All methods are static and keep no state,
 * so each call constructs a new store.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.tstore.leveldb.LDBImpalaProfilePartitionFactory;
import com.wellerix.cmon.tstore.leveldb.LDBImpalaQueryPartitionFactory;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.cmon.tstore.leveldb.LDBYarnAppDetailsPartitionFactory;
import com.wellerix.cmon.tstore.leveldb.LDBYarnApplicationsPartitionFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.joda.time.Duration;

/**
 * Factory for creating workSummaryStore and detailStore tables.  The actual
 * parameters that go into creating the table are also determined here.
 */
public class LDBWorkStoreFactory {

  /**
   * Impala table names; the profiles details store receives both the profiles name and the
   * profiles end-time name.
   */
  public static final String IMPALA_QUERIES_TABLE_NAME = "queries";
  public static final String IMPALA_PROFILES_TABLE_NAME = "profiles";
  public static final String IMPALA_PROFILES_END_TIME_TABLE_NAME =
      "profiles_end_time";

  /**
   * YARN table names; the details store pairs "application_details" with "applications_end_time",
   * so the two names differ in more than the suffix.
   */
  public static final String YARN_APPLICATIONS_TABLE_NAME = "applications";
  public static final String YARN_APP_DETAILS_TABLE_NAME =
      "application_details";
  public static final String YARN_APP_DETAILS_END_TIME_TABLE_NAME =
      "applications_end_time";

  /**
   * Directory, total partition size and management period come from the Impala-specific
   * configuration getters, while the partition creation buffer is the value shared with the YARN
   * stores.
   */
  public static LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery>
  createImpalaWorkSummaryStore(
      CMONConfiguration conf) throws IOException {
    return new LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery>(
        conf.getImpalaQueriesStoreDirectory(),
        "impala-query-monitoring",
        IMPALA_QUERIES_TABLE_NAME,
        conf.getImpalaQueriesTotalPartitionsSize(),
        conf.getTimeBasedPartitionCreationBuffer(),
        conf.getImpalaPartitionManagementPeriod(),
        new LDBImpalaQueryPartitionFactory(),
        new ImpalaQueryConverter(),
        AvroImpalaQuery.SCHEMA$.toString());
  }

  @VisibleForTesting
  public static LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery>
  createImpalaWorkSummaryStore(String queriesStoreDirectory)
      throws IOException {
    // The L suffixes keep the arithmetic in long: 10 × 1024 × 1024 × 1024 = 10,737,418,240, which
    // is above Integer.MAX_VALUE (2,147,483,647) and would overflow if computed as int. The 60,000
    // buffer and the 300-second (five-minute) management period are fixed regardless of any
    // configuration.
    return new LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery>(
        queriesStoreDirectory,
        "impala-query-monitoring",
        IMPALA_QUERIES_TABLE_NAME,
        10L * 1024L * 1024L * 1024L, // 10Gb for tests
        60L * 1000L, // 1 minute for tests
        Duration.standardSeconds(300),
        new LDBImpalaQueryPartitionFactory(),
        new ImpalaQueryConverter(),
        AvroImpalaQuery.SCHEMA$.toString());
  }

  public static LDBWorkSummaryStore<YarnApplication,AvroYarnApplication>
  createYarnWorkSummaryStore(
      CMONConfiguration conf,
      List<YarnCounterDescription> counterDescriptions) throws IOException {
    // A null configuration or counter list fails here with NullPointerException, before any store
    // is constructed.
    Preconditions.checkNotNull(conf);
    Preconditions.checkNotNull(counterDescriptions);
    // The counter descriptions go only to YarnApplicationConverter; the store itself receives just
    // the converter.
    return new LDBWorkSummaryStore<YarnApplication,AvroYarnApplication>(
        conf.getYarnApplicationsStoreDirectory(),
        "yarn-application-monitoring",
        YARN_APPLICATIONS_TABLE_NAME,
        conf.getYarnApplicationsTotalPartitionsSize(),
        conf.getTimeBasedPartitionCreationBuffer(),
        conf.getYarnPartitionManagementPeriod(),
        new LDBYarnApplicationsPartitionFactory(),
        new YarnApplicationConverter(counterDescriptions),
        AvroYarnApplication.SCHEMA$.toString());
  }

  @VisibleForTesting
  public static LDBWorkSummaryStore<YarnApplication,AvroYarnApplication>
  createYarnWorkSummaryStore(
      String applicationsStoreDirectory,
      List<YarnCounterDescription> counterDescriptions) throws IOException {
    Preconditions.checkNotNull(applicationsStoreDirectory);
    Preconditions.checkNotNull(counterDescriptions);
    // Uses the same fixed 10 GiB size, 60,000 buffer and 300-second period as the Impala test
    // store, so tests of both kinds run under identical partitioning settings.
    return new LDBWorkSummaryStore<YarnApplication,AvroYarnApplication>(
        applicationsStoreDirectory,
        "yarn-application-monitoring",
        YARN_APPLICATIONS_TABLE_NAME,
        10L * 1024L * 1024L * 1024L, // 10Gb for tests
        60L * 1000L, // 1 minute for tests
        Duration.standardSeconds(300),
        new LDBYarnApplicationsPartitionFactory(),
        new YarnApplicationConverter(counterDescriptions),
        AvroYarnApplication.SCHEMA$.toString());
  }

  public static LDBWorkDetailsStore<AvroImpalaRuntimeProfile>
  createImpalaWorkDetailsStore(
      CMONConfiguration conf) throws IOException {
    // Details stores take no converter; besides the main table name they receive the end-time
    // table name, and their records are stored under the AvroImpalaRuntimeProfile schema.
    return new LDBWorkDetailsStore<AvroImpalaRuntimeProfile>(
        conf.getImpalaProfilesStoreDirectory(),
        "impala-query-monitoring",
        IMPALA_PROFILES_TABLE_NAME,
        IMPALA_PROFILES_END_TIME_TABLE_NAME,
        conf.getImpalaProfilesTotalPartitionsSize(),
        conf.getTimeBasedPartitionCreationBuffer(),
        conf.getImpalaPartitionManagementPeriod(),
        new LDBImpalaProfilePartitionFactory(),
        AvroImpalaRuntimeProfile.SCHEMA$.toString());
  }

  @VisibleForTesting
  public static LDBWorkDetailsStore<AvroImpalaRuntimeProfile>
  createImpalaWorkDetailsStore(
      String profilesStoreDirectory) throws IOException {
    return new LDBWorkDetailsStore<AvroImpalaRuntimeProfile>(
        profilesStoreDirectory,
        "impala-query-monitoring",
        IMPALA_PROFILES_TABLE_NAME,
        IMPALA_PROFILES_END_TIME_TABLE_NAME,
        10L * 1024L * 1024L * 1024L, // 10Gb for tests
        60L * 1000L, // 1 minute for tests
        Duration.standardSeconds(300),
        new LDBImpalaProfilePartitionFactory(),
        AvroImpalaRuntimeProfile.SCHEMA$.toString());
  }

  public static LDBWorkDetailsStore<AvroYarnApplicationDetails>
  createYarnWorkDetailsStore(
      CMONConfiguration conf) throws IOException {
    // Uses the YARN management period, the same one as the YARN summary store, while its directory
    // and size budget come from their own application-details getters.
    return new LDBWorkDetailsStore<AvroYarnApplicationDetails>(
        conf.getYarnAppDetailsStoreDirectory(),
        "yarn-application-monitoring",
        YARN_APP_DETAILS_TABLE_NAME,
        YARN_APP_DETAILS_END_TIME_TABLE_NAME,
        conf.getYarnAppDetailsTotalPartitionsSize(),
        conf.getTimeBasedPartitionCreationBuffer(),
        conf.getYarnPartitionManagementPeriod(),
        new LDBYarnAppDetailsPartitionFactory(),
        AvroYarnApplicationDetails.SCHEMA$.toString());
  }

  @VisibleForTesting
  public static LDBWorkDetailsStore<AvroYarnApplicationDetails>
  createYarnWorkDetailsStore(
      String appDetailsStoreDirectory) throws IOException {
    // Test variant with the same fixed size, buffer and period as the other test factories; only
    // the directory varies between calls.
    return new LDBWorkDetailsStore<AvroYarnApplicationDetails>(
        appDetailsStoreDirectory,
        "yarn-application-monitoring",
        YARN_APP_DETAILS_TABLE_NAME,
        YARN_APP_DETAILS_END_TIME_TABLE_NAME,
        10L * 1024L * 1024L * 1024L, // 10Gb for tests
        60L * 1000L, // 1 minute for tests
        Duration.standardSeconds(300),
        new LDBYarnAppDetailsPartitionFactory(),
        AvroYarnApplicationDetails.SCHEMA$.toString());
  }
}
