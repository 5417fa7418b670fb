/*
 * Builds Avro partitions for Impala query records, pairing the LevelDB handle and metadata with an
 * AvroImpalaQuery writer and reader.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;

import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.iq80.leveldb.DB;

public class LDBImpalaQueryPartitionFactory implements LDBPartitionFactory<AvroLDBPartition<AvroImpalaQuery>> {
  @Override
  public AvroLDBPartition<AvroImpalaQuery> createPartition(DB partitionDb,
      LDBPartitionMetadataWrapper partitionMetadata) {
      // The reader uses the partition's recorded schema as writer schema and the generated class
      // schema as reader schema.
      return new AvroLDBPartition<AvroImpalaQuery>(partitionMetadata, partitionDb,
          new SpecificDatumWriter<AvroImpalaQuery>(AvroImpalaQuery.class),
          new SpecificDatumReader<AvroImpalaQuery>(partitionMetadata.getRecordSchema(),
          AvroImpalaQuery.SCHEMA$));
  }
}
