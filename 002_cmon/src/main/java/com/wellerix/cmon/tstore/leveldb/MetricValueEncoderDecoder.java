package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;

import java.io.ByteArrayOutputStream;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.joda.time.Instant;

/**
 * Pairs the encoding of a value of type D into LevelDB bytes with the decoding of those bytes back
 * into a data point. Bytes written by one implementation must be decoded by the same one.
 */
public interface MetricValueEncoderDecoder<D> {
  /**
   *
   * Decode the binary value bytes according to algorithm corresponding to the encoder
   * which was used
   * @param timestamp Timestamp for the data point being decoded
   * @param valueBytes Bytes which contain encoded value
   * @param timeOffset the time offset which is used for hour data fixup
   * @param schema The schema which was used to encode the data. We take this in because the decoder
   *               may want to optimize based on the schema.
   * @return DataPoint decoded from the bytes passed in
   */
  public TimeSeriesDataStore.DataPoint decodeDataPoint(Instant timestamp, byte[] valueBytes,
      long timeOffset, Schema schema);

  /**
   * Encodes the passed in value into the passed in binary encoder according to a specific algorithm
   * The encoder is the wrapper around the bytes which have been passed in as well
   * @param value The Value which needs to be encoded
   * @param bos The entity where we serialize into, just passed on to the BinaryEncoder
   * @param encoder This is the actual interface we send the data to
   * @return An array of encoded bytes for the value of type D. The return value is simply for convenience reasons
   */
  public byte[] encodeValue(D value, ByteArrayOutputStream bos, BinaryEncoder encoder);
}
