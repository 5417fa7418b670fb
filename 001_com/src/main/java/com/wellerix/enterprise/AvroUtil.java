/*
 * Turns Avro specific records into binary or pretty-printed UTF-8 JSON and reads them back, all in
 * memory. Each public method builds a datum writer or reader from a schema or record class. It
 * pairs that with an encoder or decoder from the shared EncoderFactory or DecoderFactory, and
 * wraps any IOException in a RuntimeException. The byte-array and stream readers both pass a fresh
 * decoder to one private method that builds the reader from the record class.
 */
package com.wellerix.enterprise;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonEncoder;
import org.apache.avro.io.parsing.Symbol;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecordBase;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Static helper functions
 * Convert between JSON and binary Avro data formats
 * and write Java objects to either format via Avro
 */
public class AvroUtil {
  public static byte[] specificToBinary(final SpecificRecordBase data) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      SpecificDatumWriter<SpecificRecordBase> writer =
          new SpecificDatumWriter<SpecificRecordBase>(data.getSchema());
      // A null reuse argument yields a new encoder. It buffers output, so the flush below must
      // happen before toByteArray or the array may be short or empty.
      BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(baos, null);
      writer.write(data, encoder);
      encoder.flush();
      return baos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static <T extends SpecificRecordBase> T specificFromBinary(
      Class<T> klass, InputStream data) {
    // Wraps the stream in a new decoder, with null meaning none is reused, and delegates to the
    // class-based reader.
    return specificFromBinary(klass, DecoderFactory.get().binaryDecoder(data, (BinaryDecoder) null));
  }
  public static <T extends SpecificRecordBase> T specificFromBinary(
      Class<T> klass, byte[] data) {
    return specificFromBinary(klass, DecoderFactory.get().binaryDecoder(data, (BinaryDecoder) null));
  }

  private static <T extends SpecificRecordBase> T specificFromBinary(
      Class<T> klass, BinaryDecoder decoder) {
    try {
      SpecificDatumReader<T> reader = new SpecificDatumReader<T>(klass);
      // A null reuse object makes the reader allocate a fresh instance of T for each call.
      return reader.read(null, decoder);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static <T extends SpecificRecordBase> T specificFromBinary(
      Schema old, Schema current, byte[] data) {
    BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(data, (BinaryDecoder) null);
    try {
      // Resolves bytes written with the old (writer) schema into the current (reader) schema, so
      // fields added with defaults or dropped since then are handled.
      SpecificDatumReader<T> reader = new SpecificDatumReader<T>(old, current);
      return reader.read(null, decoder);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static String specificToJson(final SpecificRecordBase data) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      JsonGenerator g = new JsonFactory().
          createJsonGenerator(baos, JsonEncoding.UTF8);
      // Indents the output for readability. This only changes whitespace, not the JSON content.
      g.useDefaultPrettyPrinter();

      SpecificDatumWriter<SpecificRecordBase> writer =
          new SpecificDatumWriter<SpecificRecordBase>(data.getSchema());
      // Order matters on exit: the encoder is flushed into the generator, then the generator into
      // baos. Skipping either flush can leave the returned string truncated.
      JsonEncoder jsonEncoder = EncoderFactory.get().jsonEncoder(data.getSchema(), g);
      writer.write(data, jsonEncoder);
      jsonEncoder.flush();
      g.flush();

      return baos.toString("UTF-8");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Takes the schema explicitly, so the data need not be a SpecificRecordBase, for example a
   * generic or plain object matching the schema.
   */
  public static <T> String specificToJson(Schema schema, T data) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      JsonGenerator g = new JsonFactory().
          createJsonGenerator(baos, JsonEncoding.UTF8);
      g.useDefaultPrettyPrinter();

      SpecificDatumWriter<T> writer = new SpecificDatumWriter<T>(schema);
      JsonEncoder jsonEncoder = EncoderFactory.get().jsonEncoder(schema, g);
      writer.write(data, jsonEncoder);
      jsonEncoder.flush();
      g.flush();

      return baos.toString("UTF-8");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static <T> T specificFromJson(Schema schema, String json) {
    SpecificDatumReader<T> reader = new SpecificDatumReader<T>(schema);
    try {
      // The input must be in Avro's JSON encoding for this schema, the form the specificToJson
      // methods produce.
      return reader.read(null, DecoderFactory.get().jsonDecoder(schema, json));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Forces loading of Symbol and its action subclasses that can appear
   * in Avro parsing grammars.
   */
  public static void ensureAvroClassesLoaded() throws ClassNotFoundException {
    // Class.forName initializes each named class, so these grammar symbol classes are loaded now
    // rather than on demand during a later parse.
    Class.forName(Symbol.class.getName());
    Class.forName(Symbol.FieldOrderAction.class.getName());
    Class.forName(Symbol.DefaultStartAction.class.getName());
    Class.forName(Symbol.ErrorAction.class.getName());
    Class.forName(Symbol.FieldAdjustAction.class.getName());
    Class.forName(Symbol.ResolvingAction.class.getName());
    Class.forName(Symbol.SkipAction.class.getName());
    Class.forName(Symbol.UnionAdjustAction.class.getName());
    Class.forName(Symbol.WriterUnionAction.class.getName());
  }
}
