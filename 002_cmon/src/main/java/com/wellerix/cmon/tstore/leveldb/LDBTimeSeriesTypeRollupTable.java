/*
 * Builds a leveldb rollup time series table for one rollup. create sets up a size-based partition
 * policy, describes the table with its schema version, RollupDataPoint2 schema text and rollup,
 * and puts its partitions in a subdirectory named after the rollup under the base directory. The
 * resulting partition manager and table info go to the constructor. The constructor pairs them
 * with a rollup value encoder, the metadata store and the rollup in the parent table, and keeps
 * the table info for getTableInfo.
 */
package com.wellerix.cmon.tstore.leveldb;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.ldb.RollupDataPoint2;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;

/**
 * On disk, leveldb timeseries type rollup tables may look like this:
 * <pre>
 *   /var/lib/cloudera-host-monitor/ts/role/
 *     ├──sum
 *     │   ├──3600000
 *     │   │  ├──1325133076245 (LDBTimeSeriesTypeTable "partition")
 *     │   │  └──1325133316293
 *     │   └──86400000
 *     └──average
 *         ├──60000
 *         └──3600000
 * </pre>
 *
 * where the contents of ./average/3600000 could be a partition for
 * aggregated 1 hour roles average values.
 *
 * @see LDBTimeSeriesTypeTable
 */
public class LDBTimeSeriesTypeRollupTable extends LDBTimeSeriesTypeTable<AggregateDataPoint> {

  private final LDBTableInfo tableInfo;

  /*
   * Creates the class and the leveldb structure to support it.
   */
  public static LDBTimeSeriesTypeRollupTable create(
      String application,
      String baseLdbDirectory,
      LDBTimeSeriesRollup rollup,
      String rollupName,
      Duration managementPeriod,
      LDBTimeSeriesMetadataStore mdStore,
      long totalSizeInBytes,
      long partitionCreationBufferMs)
      throws IOException {
    checkNotNull(application);
    checkNotNull(baseLdbDirectory);
    checkNotNull(rollupName);
    checkNotNull(managementPeriod);
    checkNotNull(mdStore);
    checkNotNull(partitionCreationBufferMs > 0);

    // The total size budget and creation buffer passed to create go only to this policy, tagged
    // with the same rollup name and ROLLUP_TS type as the table info below.
    LDBSizeBasedPartitionPolicy partitionPolicy =
        new LDBSizeBasedPartitionPolicy(totalSizeInBytes,
                                        partitionCreationBufferMs,
                                        rollupName,
                                        LDBTableInfo.TableConfigType.ROLLUP_TS);
    LDBTableInfo tsTable = new LDBTableInfo(
        application,
        rollupName,
        partitionPolicy,
        SCHEMA_VERSION,
        LDBTableInfo.TableConfigType.ROLLUP_TS,
        RollupDataPoint2.SCHEMA$.toString(),
        rollup);

    // Each rollup name gets its own directory, so two rollups with the same name would share
    // partitions.
    String rollupTableSubdirectory = FilenameUtils.concat(baseLdbDirectory, rollupName);
    // Partitions are opened through the leveldbjni factory inside that rollup subdirectory.
    LDBPartitionManager<LDBBasicPartition> partitionManager =
        LDBPartitionManager.<LDBBasicPartition>createLDBPartitionManager(
            JniDBFactory.factory,
            new LDBBasicPartitionFactory(),
            new File(rollupTableSubdirectory),
            tsTable,
            managementPeriod);

    return new LDBTimeSeriesTypeRollupTable(partitionManager, tsTable, mdStore, rollup);
  }

  public LDBTimeSeriesTypeRollupTable(
      LDBPartitionManager<LDBBasicPartition> partitionManager,
      LDBTableInfo tsTable,
      LDBTimeSeriesMetadataStore mdStore,
      LDBTimeSeriesRollup rollup) {
    // Every table built through this constructor encodes values with a new
    // RollupValueEncoderDecoder, and callers cannot supply a different one.
    super(partitionManager,
        new RollupValueEncoderDecoder(),
        mdStore,
        rollup);

    checkNotNull(tsTable);
    tableInfo = tsTable;
  }

  public LDBTableInfo getTableInfo() {
    return tableInfo;
  }
}
