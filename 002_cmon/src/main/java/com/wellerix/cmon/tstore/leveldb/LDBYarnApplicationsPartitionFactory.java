package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;

import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.iq80.leveldb.DB;

/**
 * Class for creating partitions of our yarn application table. Since the table is
 * managed as a collection of LevelDB files, we create instances of
 * {@link LDBPartition}s.
 *
 */
public class LDBYarnApplicationsPartitionFactory implements LDBPartitionFactory<AvroLDBPartition<AvroYarnApplication>> {

  @Override
  public AvroLDBPartition<AvroYarnApplication> createPartition(DB partitionDb,
      LDBPartitionMetadataWrapper partitionMetadata) {
    // The reader resolves from the schema recorded in the partition metadata to the current
    // generated schema, so partitions written under an older record schema still decode.
    return new AvroLDBPartition<AvroYarnApplication>(partitionMetadata, partitionDb,
        new SpecificDatumWriter<AvroYarnApplication>(AvroYarnApplication.class),
        new SpecificDatumReader<AvroYarnApplication>(partitionMetadata.getRecordSchema(), AvroYarnApplication.SCHEMA$));
  }

}
