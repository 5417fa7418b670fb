/*
 * Builds Avro-backed partitions holding YARN application details, wrapping each opened LevelDB
 * handle and its metadata in an AvroLDBPartition.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;

import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.iq80.leveldb.DB;

public class LDBYarnAppDetailsPartitionFactory implements LDBPartitionFactory<AvroLDBPartition<AvroYarnApplicationDetails>> {

  @Override
  public AvroLDBPartition<AvroYarnApplicationDetails> createPartition(
      DB partitionDb, LDBPartitionMetadataWrapper partitionMetadata) {
    // The reader takes the partition's stored record schema as the writer schema and the generated
    // class schema as the reader schema, so Avro schema resolution can read records written under
    // an older schema.
    return new AvroLDBPartition<AvroYarnApplicationDetails>(
        partitionMetadata,
        partitionDb,
        new SpecificDatumWriter<AvroYarnApplicationDetails>(AvroYarnApplicationDetails.class),
        new SpecificDatumReader<AvroYarnApplicationDetails>(
            partitionMetadata.getRecordSchema(), AvroYarnApplicationDetails.SCHEMA$));
  }

}
