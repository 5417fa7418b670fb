package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.apache.avro.Schema;
import org.iq80.leveldb.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores metatada information about a table.
 *
 */
public class LDBTableInfo {
  private static Logger LOG = LoggerFactory.getLogger(LDBTableInfo.class);

  /**
   * Categories of tables, used to look up the tuning settings of a table
   * in the configuration.
   */
  public static enum TableConfigType {
    /**
     * Each constant selects a group of LevelDB tuning settings in CMONConfiguration.
     */
    RAW_TS,
    ROLLUP_TS,
    SUBJECT_STORE,
    WORK_SUMMARY,
    WORK_DETAILS,
    WORK_INDEX
  }

  private final String applicationName;
  private final String tableName;
  /**
   * Replaced through setPartitionPolicy; every other field is fixed at construction.
   */
  private LDBPartitionPolicy partitionPolicy; // non-final because it can be replaced
  private final Options ldbOptions;
  private final long schemaVersion;
  private final String currentRecordSchema;
  private final LDBTimeSeriesRollup rollup;

  /**
   * Defaults the rollup to LDBTimeSeriesRollup.RAW.
   */
  public LDBTableInfo(String applicationName, String tableName, LDBPartitionPolicy partitionPolicy,
      long schemaVersion, TableConfigType tableType, String currentRecordSchema) {
    this(applicationName, tableName, partitionPolicy, schemaVersion, tableType,
        currentRecordSchema, LDBTimeSeriesRollup.RAW);
  }

  /**
   * Builds fresh Options from the configuration singleton for each call, using per-table limits
   * for open files, write buffer size and block size.
   */
  public static Options getOptionsForTable(String tableName, TableConfigType tableType) {
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(tableType);

    Options options = new Options();

    // The open-file limit is set per table, so the file descriptors used by all open tables depend
    // on these values.
    int numFileDescriptorsCanUse =
        CMONConfiguration.getSingleton().getLDBNumFileDescriptorsCanUse(tableName, tableType);
    options.maxOpenFiles(numFileDescriptorsCanUse);

    int writeBufferSizeBytes =
        CMONConfiguration.getSingleton().getLDBWriteBufferSizeBytes(tableName, tableType);
    options.writeBufferSize(writeBufferSizeBytes);

    int blockSize = CMONConfiguration.getSingleton().getLDBBlockSizeBytes(tableName, tableType);
    options.blockSize(blockSize);

    // Checksums are never verified.
    options.verifyChecksums(false);

    return options;
  }

  public LDBTableInfo(String applicationName, String tableName, LDBPartitionPolicy partitionPolicy,
      long schemaVersion, TableConfigType tableType, String currentRecordSchema,
      LDBTimeSeriesRollup rollup) {
    Preconditions.checkNotNull(applicationName);
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(partitionPolicy);
    Preconditions.checkNotNull(tableType);
    Preconditions.checkNotNull(rollup);

    this.applicationName = applicationName;
    this.tableName = tableName;
    this.partitionPolicy = partitionPolicy;
    // The options are computed once here, so later configuration changes do not reach this table.
    this.ldbOptions = getOptionsForTable(tableName, tableType);
    this.rollup = rollup;

    // The getters read back from ldbOptions, so these log lines show the values actually applied.
    LOG.info("Max open files for " + tableName + ": " + getNumFileDescriptorsCanUse());
    LOG.info("Write buffer size for " + tableName + ": " + getWriteBufferSizeBytes());
    LOG.info("Block size for " + tableName + ": " + getBlockSize());

    this.schemaVersion = schemaVersion;
    // This may be null; schemaChanged then reports a change whenever a partition has a stored
    // record schema.
    this.currentRecordSchema = currentRecordSchema;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("tableName", getTableName())
        .add("partitionPolicy", getPartitionPolicy()).add("ldbOptions", getLdbOptions())
        .add("schemaVersion", schemaVersion).add("currentRecordSchema", currentRecordSchema)
        .toString();
  }

  /**
   * Change the partition policy.
   */
  void setPartitionPolicy(LDBPartitionPolicy partitionPolicy) {
    // No null check here, unlike in the constructor.
    this.partitionPolicy = partitionPolicy;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getTableName() {
    return tableName;
  }

  /**
   * @return The current schema version for the table.
   */
  public long getSchemaVersion() {
    return schemaVersion;
  }

  public int getNumFileDescriptorsCanUse() {
    return ldbOptions.maxOpenFiles();
  }

  public int getWriteBufferSizeBytes() {
    return ldbOptions.writeBufferSize();
  }

  public int getBlockSize() {
    return ldbOptions.blockSize();
  }

  public String getCurrentRecordSchema() {
    return currentRecordSchema;
  }

  public LDBTimeSeriesRollup getRollup() {
    return rollup;
  }

  /**
   * @return The partition policy for the table.
   */
  protected LDBPartitionPolicy getPartitionPolicy() {
    return partitionPolicy;
  }

  /**
   * @return The basic leveldb options for the table (to be used as defaults).
   */
  protected Options getLdbOptions() {
    return ldbOptions;
  }

  /**
   * Determine if the current Table's schema version is different than the
   * partitions version.
   *
   * @param partitionMetadata wrapper around the
   * {@link LDBPartitionMetadata} to use for getting the info
   * @return true if the partition's schema does not match the current table
   * schemas)
   */
  public boolean schemaChanged(LDBPartitionMetadataWrapper partitionMetadata) {
    Preconditions.checkNotNull(partitionMetadata);

    Schema oldSchema = partitionMetadata.getRecordSchema();

    // A partition is considered changed if its version differs, or if it has a stored record
    // schema whose string form differs from the current one. A partition with no stored schema is
    // judged on version alone.
    return partitionMetadata.getSchemaVersion() != getSchemaVersion()
        || (oldSchema != null && !oldSchema.toString().equals(getCurrentRecordSchema()));
  }

  /**
   * Determine if a partition is read-only.
   *
   * @param partitionMetadata wrapper around the
   * {@link LDBPartitionMetadata} to use for getting the info
   *
   * @return true if the partition is read only.
   */
  public boolean isPartitionReadOnly(LDBPartitionMetadataWrapper partitionMetadata) {
    Preconditions.checkNotNull(partitionMetadata);

    // The cached flag in the metadata takes precedence; schemaChanged is evaluated only when no
    // flag is stored yet.
    Boolean readOnly = partitionMetadata.isReadOnly();
    if (readOnly != null) {
      return readOnly.booleanValue();
    }

    readOnly = schemaChanged(partitionMetadata);

    // Stores the computed result so later calls return it without comparing schemas again.
    partitionMetadata.setReadOnly(readOnly);

    return readOnly;
  }

}
