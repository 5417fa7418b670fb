package com.wellerix.cmf.protocol.firehose.status;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;

/**
 * The status record of one subject, kept as the Avro record it is stored as (Avro binary, schema
 * of the NozzleHealthIPC protocol). The getters and setters of the subclasses read and change that
 * record in place.
 */
public abstract class AbstractSubjectStatus {

  protected final SpecificRecord record;

  protected AbstractSubjectStatus(SpecificRecord record) {
    // A null record fails here rather than later, in encode or a getter.
    Preconditions.checkNotNull(record);
    this.record = record;
  }

  public byte[] encode() {
    return encodeRecord(record);
  }

  /**
   * Returns the record of the given class: the status record itself or the one nested in it, for
   * example the AvroRoleStatus inside an AvroNameNodeStatus. Changes to it change this status.
   */
  public <T extends SpecificRecord> T getAvroRecord(Class<T> recordClass) {
    // Depth-first, in schema field order. The first match is returned, so a class that appears
    // twice yields the outer or earlier one.
    SpecificRecord found = find(record, recordClass);
    Preconditions.checkArgument(found != null,
        "No %s in %s", recordClass.getSimpleName(), record.getClass().getSimpleName());
    return recordClass.cast(found);
  }

  private static SpecificRecord find(SpecificRecord r, Class<? extends SpecificRecord> recordClass) {
    // isInstance, so a subclass of recordClass also matches.
    if (recordClass.isInstance(r)) {
      return r;
    }
    for (Schema.Field field : r.getSchema().getFields()) {
      Object value = r.get(field.pos());
      // Only fields whose value is itself a record are searched. Records inside arrays or maps are
      // never found.
      if (value instanceof SpecificRecord) {
        SpecificRecord found = find((SpecificRecord) value, recordClass);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  protected static byte[] encodeRecord(SpecificRecord record) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // A null reuse argument makes a new encoder. The flush is needed because the binary encoder
      // buffers, and without it the array could be short.
      BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
      new SpecificDatumWriter<SpecificRecord>(record.getSchema()).write(record, encoder);
      encoder.flush();
      return out.toByteArray();
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  protected static <T extends SpecificRecord> T decodeRecord(byte[] bytes, Schema schema) {
    try {
      // The bytes must have been written with this same schema, since it is used as the writer
      // schema. IOException is rethrown unchecked.
      return new SpecificDatumReader<T>(schema).read(null,
          DecoderFactory.get().binaryDecoder(bytes, null));
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }
}
