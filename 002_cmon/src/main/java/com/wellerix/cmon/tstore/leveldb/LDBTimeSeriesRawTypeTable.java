package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * The LDB implementation of a TSTypeTable.
 */
public class LDBTimeSeriesRawTypeTable extends LDBTimeSeriesTypeTable<RawDataPoint> {

  /**
   * Create a new LDBTimeSeriesRawTypeTable.
   *
   * @param application Application name.
   * @param baseLdbDirectory Base directory where LevelDB collection tables are stored.
   * @param managementPeriod Expected duration between two successive calls to manage().
   * @param mdStore Metadata store for the series table.
   * @param totalSizeInBytes The total size limit, in bytes, for this table.
   * @param partitionCreationBufferMs In milliseconds, the time buffer before the end of the current
   *          partition after which the partition manager can start creating the new partition.
   * @param ldbTsStartTime Time counter where the whole TSDB was created.
   * @param tablename TSDB table name
   * @return new instance of the raw TS table.
   *
   * @throws IOException Failing to create new raw time series table.
   */

  public static LDBTimeSeriesRawTypeTable create(String application,
      String baseLdbDirectory, Duration managementPeriod, LDBTimeSeriesMetadataStore mdStore,
      long totalSizeInBytes, long partitionCreationBufferMs, Instant ldbTsStartTime, String tablename)
      throws IOException {
    Preconditions.checkNotNull(application);
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(managementPeriod);
    Preconditions.checkNotNull(mdStore);
    Preconditions.checkNotNull(ldbTsStartTime);
    // Only the other arguments are null-checked here.
    Preconditions.checkNotNull(partitionCreationBufferMs > 0);

    LDBSizeBasedPartitionPolicy policy = new LDBSizeBasedPartitionPolicy(totalSizeInBytes,
        partitionCreationBufferMs, tablename, LDBTableInfo.TableConfigType.RAW_TS);
    // The partitions start at the whole TSDB's start time, which the caller passes in rather than
    // having it read from table properties.
    policy.setInitialPartitionStartTime(ldbTsStartTime);

    LDBTableInfo tsTable = new LDBTableInfo(application, tablename,
        policy,
        SCHEMA_VERSION, LDBTableInfo.TableConfigType.RAW_TS, RawDataPoint.SCHEMA$.toString());

    // The partition manager is created only after the table info, including its policy, is
    // complete.
    return create(baseLdbDirectory, tsTable, managementPeriod, mdStore);
  }

  /**
   * Create a new LDBTimeSeriesRawTypeTable.
   *
   * @param baseLdbDirectory Base directory where LevelDB collection tables are stored.
   * @param tsTable Time series table information.
   * @param managementPeriod Expected duration between two successive calls to manage().
   * @param mdStore Metadata store for the series table.
   *
   * @return new instance of the raw TS table.
   *
   * @throws IOException Failing to create new raw time series table.
   */

  static LDBTimeSeriesRawTypeTable create(String baseLdbDirectory,
      LDBTableInfo tsTable, Duration managementPeriod, LDBTimeSeriesMetadataStore mdStore)
      throws IOException {
    Preconditions.checkNotNull(baseLdbDirectory);
    Preconditions.checkNotNull(tsTable);
    Preconditions.checkNotNull(managementPeriod);
    Preconditions.checkNotNull(mdStore);

    // The type table lives under the "type" subdirectory of the base LDB directory, separate from
    // the stream table.
    String rawTableSubdirectory = FilenameUtils.concat(baseLdbDirectory,
        "type");
    LDBPartitionManager<LDBBasicPartition> partitionManager = LDBPartitionManager
        .createLDBPartitionManager(JniDBFactory.factory,
        new LDBBasicPartitionFactory(), new File(rawTableSubdirectory),
        tsTable, managementPeriod);

    // The raw type table always pairs with the raw encoder and the RAW rollup.
    return new LDBTimeSeriesRawTypeTable(partitionManager, new RawMetricEncoderDecoder(),
        mdStore);
  }

  /**
   * Create LDB Time Series raw type table.
   */
  @VisibleForTesting
  public static LDBTimeSeriesRawTypeTable create(LDBPartitionManager<LDBBasicPartition> partitionManager,
      LDBTimeSeriesMetadataStore mdStore) {
    Preconditions.checkNotNull(partitionManager);
    Preconditions.checkNotNull(mdStore);

    // This uses an existing partition manager, so no directory is opened and no table info is
    // built here.
    return new LDBTimeSeriesRawTypeTable(partitionManager, new RawMetricEncoderDecoder(),
        mdStore);
  }

  LDBTimeSeriesRawTypeTable(LDBPartitionManager<LDBBasicPartition> partitionManager,
      MetricValueEncoderDecoder<RawDataPoint> encoderDecoder, LDBTimeSeriesMetadataStore mdStore) {
    super(partitionManager, encoderDecoder, mdStore, LDBTimeSeriesRollup.RAW);
  }

  @Override
  public <U extends MetricDescription> TimeSeriesDataStore.ReadResults<U> read(
      List<TimeSeriesMetadataStore.TimeSeriesEntity> seriesIds,
      Instant start, Instant end, Set<U> metrics, Duration timeout,
      boolean onlyGetLastValue) {
    Preconditions.checkNotNull(seriesIds);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(timeout);

    // some counters are published each X minutes. That means that the counters with less frequencies
    // can happen after the start+timeframe
    final Instant adjustedStart = start.minus(TimeSeriesHelper.getLongestCounterCollectionFrequency(metrics));

    // The conversion step gets the caller's start, while super.read gets the widened one.
    return convertResultsToRawDataPointResults(start,
        super.read(seriesIds, adjustedStart, end, metrics, timeout, onlyGetLastValue));
  }
}
