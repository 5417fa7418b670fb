/*
 * Dumps the raw stream data points of one entity to standard output, for a set of metrics within a
 * time range, reading from a LevelDB time-series directory. The constructor turns the parsed
 * arguments into Joda instants and small entity and metric objects that carry only ids. run then
 * checks the directory layout and the schema file, loads the metric schema, opens the raw stream
 * table with partition settings from the configuration singleton, prints each metric's points and
 * closes the table.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesRawStreamTable;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesTable;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fusesource.leveldbjni.internal.NativeDB;
import org.joda.time.Instant;

public class TsRawStreamReadCommand {

  private final String tsDirectory;
  private final Instant startTime;
  private final Instant endTime;
  private final TimeSeriesMetadataStore.TimeSeriesEntity entityId;
  private final Set<MetricDescription> metricIds;
  private final String schemaPath;

  public TsRawStreamReadCommand(LDBStoreTool.TsRawStreamReadCommandArgs tsRawStreamReadCommandArgs) {
    Preconditions.checkNotNull(tsRawStreamReadCommandArgs);
    Preconditions.checkNotNull(tsRawStreamReadCommandArgs.tsDirectory);

    this.tsDirectory = tsRawStreamReadCommandArgs.tsDirectory;
    this.startTime = new Instant(tsRawStreamReadCommandArgs.startTime);
    this.endTime = new Instant(tsRawStreamReadCommandArgs.endTime);
    this.entityId = new Entity(tsRawStreamReadCommandArgs.entityId);
    // The set is sized from the argument list, and each int id is wrapped in a Metric that exposes
    // only that id.
    this.metricIds = Sets.newHashSetWithExpectedSize(tsRawStreamReadCommandArgs.metricIds
        .size());
    for (int metricId : tsRawStreamReadCommandArgs.metricIds) {
      metricIds.add(new Metric(metricId));
    }
    this.schemaPath = tsRawStreamReadCommandArgs.schemaPath;
  }

  public LDBStoreTool.ErrorCode run() throws IOException, NoSuchAlgorithmException {
    File tsDir = new File(this.tsDirectory);
    if (!tsDir.isDirectory()) {
      System.out.println("Specified path must be a directory: "
          + this.tsDirectory);
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    // The raw stream table is created below under the "stream" name, so this subdirectory must
    // already exist inside the time-series directory.
    File streamDir = new File(tsDir, "stream");
    if (!streamDir.exists() || !streamDir.isDirectory()) {
      System.out.println("Specified path must have a stream "
          + "subdirectory: " + tsDirectory);
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    File schemaFile = new File(this.schemaPath);
    if (!schemaFile.exists()) {
      System.out.println("Schema file specified does not exist: "
          + schemaPath);
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    // The metric schema is loaded from the given file through a static call, before the table is
    // opened and read.
    MetricSchema.initializeFromInputStream(new FileInputStream(schemaPath));

    CMONConfiguration conf = CMONConfiguration.getSingleton();
    LDBTimeSeriesRawStreamTable rawStreamTable;
    try {
      // Partition period, raw-rollup partition size and creation buffer all come from the
      // configuration singleton. A native database failure is reported through handleDBException
      // and ends the command with INTERNAL_ERROR.
      rawStreamTable = LDBTimeSeriesRawStreamTable.create("application",
          this.tsDirectory,
          conf.getTsPartitionManagementPeriod(),
          conf.getTotalTsRollupPartitionSize(LDBTimeSeriesRollup.RAW),
          conf.getTimeBasedPartitionCreationBuffer(),
          "stream");
    } catch (NativeDB.DBException e) {
      LDBStoreTool.handleDBException(e);
      return LDBStoreTool.ErrorCode.INTERNAL_ERROR;
    }

    try {
      // Reads the requested metrics between startTime and endTime with no timeout, then keeps only
      // the streams belonging to this entity.
      final TimeSeriesDataStore.ReadResult<MetricDescription> res = rawStreamTable.read(this.entityId,
          this.startTime, this.endTime, this.metricIds, LDBTimeSeriesTable.NO_TIMEOUT)
          .getStreams(this.entityId);

      for (Map.Entry<MetricDescription, List<TimeSeriesDataStore.DataPoint>> metric2points : res.getResults()
          .entrySet()) {
        System.out.println("Metric=" + metric2points.getKey().getUniqueMetricId());

        // A metric whose list is empty still gets its "Metric=" header line, followed by "No
        // data".
        if (metric2points.getValue().isEmpty()) {
          System.out.println("No data");
        }

        for (TimeSeriesDataStore.DataPoint dp : metric2points.getValue()) {
          System.out.printf("  timestamp=%s, value=%f%n", dp.getTimestamp(),
              dp.getValue());
        }
      }
    } finally {
      // Closing in finally releases the table even when the read or the printing throws.
      rawStreamTable.close();
    }

    return LDBStoreTool.ErrorCode.SUCCESS;
  }

  /**
   * Entity that carries only an id for the read call. Its name, attributes and type accessors
   * throw UnsupportedOperationException.
   */
  private static class Entity implements TimeSeriesMetadataStore.TimeSeriesEntity {
    private final long entityId;

    public Entity(long entityId) {
      this.entityId = entityId;
    }

    @Override
    public long getId() {
      return entityId;
    }

    @Override
    public String getName() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> getAttributes() {
      throw new UnsupportedOperationException();
    }

    @Override
    public TimeSeriesEntityType getType() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Metric description that holds just the unique metric id taken from the arguments.
   */
  private static class Metric implements MetricDescription {
    private final int id;

    public Metric(int id) {
      this.id = id;
    }

    @Override
    public int getUniqueMetricId() {
      return id;
    }

  }

}
