/*
 * Builds Avro partitions for Impala runtime profile records, pairing the LevelDB handle and
 * metadata with a writer and reader for the generated AvroImpalaRuntimeProfile class.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;

import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.iq80.leveldb.DB;

public class LDBImpalaProfilePartitionFactory
    implements LDBPartitionFactory<AvroLDBPartition<AvroImpalaRuntimeProfile>> {
  @Override
  public AvroLDBPartition<AvroImpalaRuntimeProfile> createPartition(DB partitionDb,
      LDBPartitionMetadataWrapper partitionMetadata) {
    // The reader resolves data written with the partition's stored schema against the current
    // generated schema, so older records stay readable.
    return new AvroLDBPartition<AvroImpalaRuntimeProfile>(partitionMetadata, partitionDb,
          new SpecificDatumWriter<AvroImpalaRuntimeProfile>(AvroImpalaRuntimeProfile.class),
          new SpecificDatumReader<AvroImpalaRuntimeProfile>(partitionMetadata.getRecordSchema(),
          AvroImpalaRuntimeProfile.SCHEMA$));
  }
}
