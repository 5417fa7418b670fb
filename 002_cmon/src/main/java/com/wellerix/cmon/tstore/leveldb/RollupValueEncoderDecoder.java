/*
 * Decodes stored rollup bytes into one of two wrapper types and encodes aggregate points back into
 * bytes with Avro. Version 1 bytes hold a bare single-entity record read by a fixed legacy reader.
 * Later versions hold a RollupDataPoint2 envelope whose value is either a single-entity or a
 * cross-entity record. Encoding always writes that envelope, so newly written bytes never use the
 * version 1 layout.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.ldb.RollupDataPoint;
import com.wellerix.cmon.ldb.RollupDataPoint2;
import com.wellerix.cmon.ldb.RollupXEntityDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.joda.time.Instant;

public class RollupValueEncoderDecoder implements MetricValueEncoderDecoder<AggregateDataPoint> {

  /**
   * Reads with the legacy class's own schema and never consults a stored writer schema.
   */
  private static final SpecificDatumReader<RollupDataPoint> readerVersion1 = new SpecificDatumReader<RollupDataPoint>(RollupDataPoint.class);
  private static final SpecificDatumWriter<RollupDataPoint2> writer = new SpecificDatumWriter<RollupDataPoint2>(RollupDataPoint2.class);

  @Override
  public TimeSeriesDataStore.DataPoint decodeDataPoint(Instant timestamp, byte[] value, long version,
                                   Schema writerSchema) {
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(value);

    BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(value, null);
    try {
      if (version == 1) {
        return new RollupDataPointWrapper(timestamp, readerVersion1.read(null, decoder));
      } else {
        // Created per call so that each value's stored writer schema is resolved against the
        // current envelope schema.
        SpecificDatumReader<RollupDataPoint2> reader = new SpecificDatumReader<RollupDataPoint2>
            (writerSchema, RollupDataPoint2.SCHEMA$);
        RollupDataPoint2 dp = reader.read(null, decoder);
        // Any value that is not a single-entity record is cast to the cross-entity type, so any
        // other type throws ClassCastException.
        if (dp.getValue() instanceof RollupDataPoint) {
          return new RollupDataPointWrapper(timestamp, (RollupDataPoint) dp.getValue());
        } else {
          return new RollupXEntityDataPointWrapper(timestamp, (RollupXEntityDataPoint) dp.getValue());
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public byte[] encodeValue(AggregateDataPoint data,
                            ByteArrayOutputStream baos,
                            BinaryEncoder encoder) {
    Preconditions.checkNotNull(data);
    // Only the two rollup wrappers are accepted, because their records are what the envelope's
    // value can hold. A raw cross-entity wrapper, for instance, fails here with
    // IllegalArgumentException.
    Preconditions.checkArgument(data instanceof RollupXEntityDataPointWrapper || data instanceof RollupDataPointWrapper);
    Preconditions.checkNotNull(baos);
    // The returned bytes are the whole stream, so it must start empty.
    Preconditions.checkArgument(baos.size() == 0);
    Preconditions.checkNotNull(encoder);

    try {
      // Wraps the point's record in the envelope so decoding can tell which of the two record
      // types it holds.
      RollupDataPoint2 point = RollupDataPoint2.newBuilder().setValue(data.getAvro()).build();
      writer.write(point, encoder);
      // Flushing pushes any buffered bytes into the stream before it is copied.
      encoder.flush();
      return baos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
