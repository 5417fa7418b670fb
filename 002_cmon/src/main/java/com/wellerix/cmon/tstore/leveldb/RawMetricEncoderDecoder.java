/*
 * Converts stored byte values into time-series data points, and raw points back into bytes, using
 * Avro binary encoding. decodeDataPoint chooses how to read by the stored version number. Version
 * 1 bytes go through a fixed legacy reader and always give a plain point. Any other version is
 * read by resolving the stored writer schema against the current RawDataPoint schema, and the
 * decoded value decides which point type comes back. encodeValue writes through the caller's
 * encoder but returns the caller's stream, so the encoder must write into that stream.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.ldb.RawDataPointV1;
import com.wellerix.cmon.ldb.RawXEntityDataPoint;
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

/**
 * A {@link com.wellerix.cmon.tstore.leveldb.MetricValueEncoderDecoder} for
 * decoding legacy {@link RawDataPointV1} values and for decoding and encoding
 * {@link RawDataPoint}s, whose value is either a double or a
 * {@link RawXEntityDataPoint}.
 */
public class RawMetricEncoderDecoder implements MetricValueEncoderDecoder<RawDataPoint> {

  /**
   * Shared reader built from the legacy class, so it reads with that class's own schema and does
   * no resolution against a stored writer schema.
   */
  private static final SpecificDatumReader<RawDataPointV1> readerVersion1 = new
      SpecificDatumReader<RawDataPointV1>(RawDataPointV1.class);
  /**
   * Always writes the current RawDataPoint schema, so encodeValue never produces the version 1
   * layout.
   */
  private static final SpecificDatumWriter<RawDataPoint> writer = new
      SpecificDatumWriter<RawDataPoint>(RawDataPoint.class);


  @Override
  public TimeSeriesDataStore.DataPoint decodeDataPoint(Instant timestamp, byte[] value, long version,
      Schema writerSchema) {
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(value);
    Preconditions.checkNotNull(writerSchema);
    // Passing null as the reuse argument gives a fresh decoder over exactly these bytes on every
    // call.
    BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(value, null);

    try {
      if (version == 1) {
        return new TimeSeriesDataStore.DataPointImpl(timestamp,
            readerVersion1.read(null, decoder).getValue());
      } else {
        // Built on each call because the writer schema comes with each stored value. Resolving it
        // against RawDataPoint.SCHEMA$ returns the value in the current record shape.
        SpecificDatumReader<RawDataPoint> reader = new SpecificDatumReader<RawDataPoint>
            (writerSchema, RawDataPoint.SCHEMA$);
        RawDataPoint dp = reader.read(null, decoder);
        // The value holds either a cross-entity record or a double. Cross-entity records keep
        // their min, max and entity statistics in a wrapper. Anything else is cast to Double, so
        // any other type throws ClassCastException.
        if (dp.getValue() instanceof RawXEntityDataPoint) {
          return new RawXEntityDataPointWrapper(timestamp, (RawXEntityDataPoint) dp.getValue());
        } else {
          return new TimeSeriesDataStore.DataPointImpl(timestamp, (Double) dp.getValue());
        }
      }
    } catch (IOException e) {
      // Read failures, such as truncated bytes, reach callers as an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  @Override
  public byte[] encodeValue(RawDataPoint data,
                            ByteArrayOutputStream baos,
                            BinaryEncoder encoder) {
    Preconditions.checkNotNull(data);
    Preconditions.checkNotNull(baos);
    // toByteArray returns everything in the stream, so any bytes already there would end up in
    // front of the encoded value.
    Preconditions.checkArgument(baos.size() == 0);
    Preconditions.checkNotNull(encoder);

    try {
      writer.write(data, encoder);
      // The binary encoder may buffer output, and without the flush the returned array could be
      // missing the tail of the record.
      encoder.flush();
      return baos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
