package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.ldb.RollupDataPoint2;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * LDB Time series table to store the rollups in a single partition set.
 */
public class LDBTimeSeriesStreamRollupTable extends LDBTimeSeriesStreamTable<AggregateDataPoint> {

  /**
   * Table property keys for the last rollup times.
   */
  static byte[] LAST_ROLLUP_TIME_KEY = "__ROLLUP_LAST_TIME__".getBytes(Charsets.UTF_8);
  /**
   * This is kept separate from the last rollup time, so rollup progress over migrated data is
   * tracked on its own.
   */
  static byte[] LAST_MIGRATED_DATA_ROLLUP_TIME_KEY =
      "__ROLLUP_MIGRATED_DATA_LAST_TIME__".getBytes(Charsets.UTF_8);

  /**
   * Create a new rollup Stream LDB time series table.
   */
  public static LDBTimeSeriesStreamRollupTable create(String application, String baseLdbDirectory,
          LDBTimeSeriesRollup rollup, String rollupName,
          long totalSizeInBytes, long partitionCreationBufferMs, Duration managementPeriod)
          throws IOException {
    Preconditions.checkNotNull(application);

    // Each rollup gets its own table name, subdirectory and size-based policy.
    LDBTableInfo rollupTableInfo = new LDBTableInfo(application,
        rollupName,
        new LDBSizeBasedPartitionPolicy(totalSizeInBytes, partitionCreationBufferMs,
            rollupName, LDBTableInfo.TableConfigType.ROLLUP_TS),
        2L,
        LDBTableInfo.TableConfigType.ROLLUP_TS,
        RollupDataPoint2.SCHEMA$.toString(), rollup);

    // The subdirectory is named after the rollup, so two rollups with the same name would share a
    // directory.
    String rollupSubdirectory = FilenameUtils.concat(baseLdbDirectory, rollupName);
    LDBPartitionManager<LDBBasicPartition> partitionManager = LDBPartitionManager
        .createLDBPartitionManager(JniDBFactory.factory, new LDBBasicPartitionFactory(),
            new File(rollupSubdirectory), rollupTableInfo, managementPeriod);

    return new LDBTimeSeriesStreamRollupTable(partitionManager, rollupTableInfo, rollup);
  }

  /**
   * Create new LDB time series rollup stream table.
   */
  public LDBTimeSeriesStreamRollupTable(LDBPartitionManager<LDBBasicPartition> partitionManager,
      LDBTableInfo tableInfo, LDBTimeSeriesRollup rollup) {
    super(partitionManager, new RollupValueEncoderDecoder(), tableInfo, rollup);
  }

  /**
   * Get the last stream series rollup table time for which rollups have been generated.
   *
   * @return Last rollup table time, null if rollup table was never initialized.
  */
  public Instant getLastRollupTime() {
    byte[] value = partitionManager.getTableProperty(LAST_ROLLUP_TIME_KEY);
    // Null means rollups have never been generated for this table.
    if (value == null) {
      return null;
    } else {
      return new Instant(Longs.fromByteArray(value));
    }
  }

  /**
   * Sets the last rollup time starting at which rollups will be computed.
   *
   * @param rollupTime New rollup table time.
   */
  void setLastRollupTime(Instant rollupTime) {
    Preconditions.checkNotNull(rollupTime);
    // Stored as big-endian epoch milliseconds without a forced sync, so the latest value may be
    // lost on a crash and an earlier time read back.
    partitionManager.setTableProperty(LAST_ROLLUP_TIME_KEY,
            Longs.toByteArray(rollupTime.getMillis()), false);
  }

  /**
   * Get the last stream series rollup table time for which rollups have been generated for migrated data.
   *
   * @return Last rollup table time, null if rollup table was never initialized.
   */
  public Instant getLastMigratedDataRollupTime() {
    // Null means no rollup has been done for migrated data yet.
    byte[] value = partitionManager.getTableProperty(LAST_MIGRATED_DATA_ROLLUP_TIME_KEY);
    if (value == null) {
      return null;
    } else {
      return new Instant(Longs.fromByteArray(value));
    }
  }

  /**
   * Sets the last rollup time starting at which rollups will be computed for migrated data.
   *
   * @param rollupTime New rollup table time.
   */
  void setLastMigratedDataRollupTime(Instant rollupTime) {
    Preconditions.checkNotNull(rollupTime);
    // Not synced; this matches the handling of the last rollup time.
    partitionManager.setTableProperty(
            LAST_MIGRATED_DATA_ROLLUP_TIME_KEY, Longs.toByteArray(rollupTime.getMillis()), false);
  }
}
