package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.UnmodifiableIterator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.WriteBatch;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An avro implementation of LDBPartition. The public interface accepts ordinary Avro
 * datum readers and writers, then serializes the results behind the scenes. This
 * class is thread-safe.
 *
 * @param <T> - the type of datum that this partition will consume. This must at the
 * very least implement IndexedRecord.
 */
public class AvroLDBPartition<T extends IndexedRecord> extends LDBPartition {

  private static Logger LOG = LoggerFactory.getLogger(AvroLDBPartition.class);

  // Throttled logger to be used for sparse warnings, e.g., when we can't close a write batch.
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));

  private final DatumWriter<T> writer;
  private final DatumReader<T> reader;

  private final AtomicLong keyBytesWritten = new AtomicLong(0);
  private final AtomicLong valueBytesWritten = new AtomicLong(0);
  private final AtomicLong numValuesWritten = new AtomicLong(0);

  /**
   * Constructor.
   *
   * @param partitionMetadata - the metadata for this partition.
   * @param db - a DB object which is open and referencing the
   *             appropriate on-disk files for this partition.
   * @param writer - the writer that this partition should use on writes.
   * @param reader - the reader that this partition should use on reads.
   */
  public AvroLDBPartition(LDBPartitionMetadataWrapper partitionMetadata,
      DB db, DatumWriter<T> writer, DatumReader<T> reader) {
    super(partitionMetadata, db);
    Preconditions.checkNotNull(writer);
    Preconditions.checkNotNull(reader);
    this.writer = writer;
    this.reader = reader;
  }

  /**
   * Serialize the input data and then put the value in the LDB backend.
   *
   * @param key - the key for the data.
   * @param input - the data to put; the datum writer for this partition will serialize it.
   * @throws Exception - on any exception thrown by checks or writes.
   */
  public void put(byte[] key, T input) throws Exception {
    Preconditions.checkState(isOpen);
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(input);

    // Each put writes its own one-entry batch. The batch is always closed in the finally block,
    // and a failure to close is only logged.
    WriteBatch batch = db.createWriteBatch();
    try {
      byte[] value = serialize(input, null /* no encoder to reuse */);
      // The counters are incremented before db.write(). A write that fails still counts its bytes
      // and its value.
      keyBytesWritten.addAndGet(key.length);
      valueBytesWritten.addAndGet(value.length);
      numValuesWritten.incrementAndGet();
      batch.put(key, value);
      db.write(batch);
    } finally {
      try {
        batch.close();
      } catch (IOException e) {
        THROTTLED_LOG.warn("Unable to close WriteBatch, error: " + e.getMessage(), e);
      }
    }
  }

  public T get(byte[] key) {
    Preconditions.checkState(isOpen);
    Preconditions.checkNotNull(key);

    byte[] value = db.get(key);
    // Null means the key is absent. deserialize() also returns null when the stored bytes cannot
    // be decoded, so callers cannot tell these two cases apart.
    if (value == null) return null;
    return deserialize(value);
  }

  /**
   * Iterate over the contents of the partition.
   *
   * NOTE: the iterator itself should be closed after use. This doesn't close the partition!
   *
   * TODO: look into making this an AutoClosable, so the close can be done automatically
   * by a try resources block.
   *
   * @return the iterator
   */
  public LDBIterator<T> iterator() {
    Preconditions.checkState(isOpen);
    return new LDBIterator<T>(reader);
  }

  /**
   * Iterate over the contents of the partition, with a custom reader.
   *
   * @param reader - the custom reader.
   * @return the iterator
   */
  public <R extends IndexedRecord> LDBIterator<R> iterator(DatumReader<R> reader) {
    Preconditions.checkState(isOpen);
    Preconditions.checkNotNull(reader);
    return new LDBIterator<R>(reader);
  }

  /**
   * Iterator over the contents of the partition, de-serializing each value.
   */
  public class LDBIterator<U extends IndexedRecord> extends UnmodifiableIterator<U> {

    private final DBIterator iter;
    private DatumReader<U> iteratorDatumReader;

    /**
     * This iterator keeps one decoder and reuses it for every value it returns.
     */
    private BinaryDecoder decoder = null;

    /**
     * @param reader the reader used to de-serialize the values
     */
    private LDBIterator(DatumReader<U> reader) {
      Preconditions.checkNotNull(reader);
      // The DB iterator holds native resources until close() is called. Nothing here closes it
      // automatically.
      iter = db.iterator();
      iter.seekToFirst();
      this.iteratorDatumReader = reader;
    }

    public void close() {
      try {
        iter.close();
      } catch (IOException e) {
        LOG.warn("Error closing iterator", e);
      }
    }

    @Override
    public boolean hasNext() {
      return iter.hasNext();
    }

    /* (non-Javadoc)
     * @see com.google.common.collect.UnmodifiableIterator#next()
     */
    @Override
    public U next() {
      Map.Entry<byte[], byte[]> entry = iter.next();
      // The decoder stored on the iterator is reused for each value. Returned records are read
      // with a null reuse target, so each one is a new object.
      return deserialize(entry.getValue(), this /* iter */, iteratorDatumReader);
    }
  }

  /**
   * Serialize a generic Avro created object into a byte array.
   *
   * Note: it is important to manage the binary encoder well. If the encoder is closed,
   * calls to write on the DatumWriter will throw NPEs. It looks like this is part of the
   * design (and normal), but it may be wise to watch. The encoder can be flushed, but it
   * has no general close() exposed.
   *
   * @param record - the record to serialize
   * @param encoder - binary encoder to be reused. If null, a new binary encoder is created.
   * @return the bytes in the record
   * @throws Exception - on serialization failure
   */
  private byte[] serialize(T record, BinaryEncoder encoder) throws Exception {
    Preconditions.checkNotNull(record);
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    // Passing a null encoder creates a fresh one. Each call writes into a new stream, so the
    // returned bytes hold exactly this one record.
    encoder = EncoderFactory.get().binaryEncoder(bao, encoder);
    writer.write(record, encoder);
    // Without flush(), buffered bytes would be missing from toByteArray().
    encoder.flush();
    bao.close();

    return bao.toByteArray();
  }

  private T deserialize(byte[] value) {
    return deserialize(value, null, reader);
  }

  /**
   * De-serialize.
   *
   * @param value - the bytes to deserialize
   * @param iterator - an existing LDBIterator; if this is provided, the decoder on the
   * iterator will be re-used, per the avro guidelines.
   * @param reader - the reader used to de-serialize the value
   * @return the new record, or null if it could not be read.
   */
  private <V extends IndexedRecord> V deserialize(byte[] value, LDBIterator<V> iterator, DatumReader<V> reader) {
    Preconditions.checkNotNull(value);
    Preconditions.checkNotNull(reader);
    BinaryDecoder decoderToUse;
    if (iterator == null) {
      // Without an iterator, a new decoder is used each time. This keeps get() free of shared
      // state, so concurrent calls cannot interfere.
      decoderToUse = DecoderFactory.get().binaryDecoder(value, null /* no decoder to reuse */);
    } else {
      iterator.decoder = DecoderFactory.get().binaryDecoder(value, iterator.decoder);
      decoderToUse = iterator.decoder;
    }

    try {
      return reader.read(null, decoderToUse);
    } catch (Exception e) {
      LOG.warn("Error deserializing avro record", e);
    }
    return null;
  }

  @Override
  public long getKeyBytesWritten() {
    return keyBytesWritten.get();
  }

  @Override
  public long getValueBytesWritten() {
    return valueBytesWritten.get();
  }

  @Override
  public long getNumValuesWritten() {
    return numValuesWritten.get();
  }
}
