/*
 * Exercises AvroLDBPartition, which stores Avro-encoded records in a LevelDB database under
 * byte-array keys. Each test opens a new database in a fresh temporary directory and writes one
 * query under two keys. It reads the query back by key and by iteration, then reads the stored
 * bytes again with a hand-built reader schema to check how Avro treats fields the writer lacked.
 * The store is closed and its directory deleted after each test.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.tstore.leveldb.AvroLDBPartition;
import com.wellerix.cmon.tstore.leveldb.AvroLDBPartition.LDBIterator;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataWrapper;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.util.Utf8;
import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.node.NullNode;
import org.codehaus.jackson.node.TextNode;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.Options;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestAvroLDBStore {
  private File baseLdbDirectory;
  private AvroLDBPartition<AvroImpalaQuery> store;

  /**
   * createIfMissing together with errorIfExists makes the open fail unless the directory holds no
   * database yet, so each test starts empty. The partition metadata is a Mockito mock and plays no
   * part in the checks.
   */
  @Before
  public void setupStore() throws IOException {
    baseLdbDirectory = Files.createTempDir();

    Options options = new Options();
    options.createIfMissing(true);
    options.errorIfExists(true);

    store = new AvroLDBPartition<AvroImpalaQuery>(
        mock(LDBPartitionMetadataWrapper.class),
        JniDBFactory.factory.open(baseLdbDirectory, options),
        new SpecificDatumWriter(AvroImpalaQuery.class),
        new SpecificDatumReader(AvroImpalaQuery.class));
  }

  /**
   * Closes the database before deleting its files. Both are null-checked because setup may fail
   * before assigning them.
   */
  @After
  public void cleanStore() throws IOException {
    if (store != null) {
      store.close();
    }
    if (baseLdbDirectory != null) {
      FileUtils.deleteQuietly(baseLdbDirectory);
    }
  }

  @Test
  public void testLDBStore() throws Exception {
    ImpalaQuery query = TestImpalaQueryManager.createQuery();

    AvroImpalaQuery avroQuery = query.getAvroImpalaQuery(true);

    // The same record goes under two distinct keys, so the store holds exactly two entries.
    String key1 = "key1";
    store.put(key1.getBytes(), avroQuery);

    String key2 = "nowkey2";
    store.put(key2.getBytes(), avroQuery);

    AvroImpalaQuery getQuery = store.get(key2.getBytes());
    assertNotNull(getQuery);
    assertEquals(getQuery.getQueryId(), avroQuery.getQueryId());

    // Iteration walks both entries. After the second, hasNext is false, and a further next must
    // throw NoSuchElementException rather than return null.
    Iterator<AvroImpalaQuery> it = store.iterator();

    AvroImpalaQuery next = it.next();
    assertNotNull(next);
    assertTrue(it.hasNext());

    AvroImpalaQuery next2 = it.next();
    assertNotNull(next2);
    assertFalse(it.hasNext());

    boolean threwException = false;
    try {
      it.next();
    } catch (NoSuchElementException e) {
      threwException = true;
    }
    assertTrue(threwException);

    // Create another schema for the same type but set the attribute JSON
    // annotations to force the querying side to handle missing fields, null
    // fields, etc.
    Schema schema = Schema.createRecord("AvroImpalaQuery",
        "",
        "com.wellerix.cmon.firehose.nozzle",
        false);
    // The reader schema keeps the record name and namespace of AvroImpalaQuery so Avro can match
    // it to the writer schema. startTimeMillis and queryId are read back from the written data.
    Schema longSchema = Schema.create(Schema.Type.LONG);
    Field field = new Field("startTimeMillis",
        longSchema,
        "",
        null);
    Schema stringSchema = Schema.create(Schema.Type.STRING);
    Field field2 = new Field("queryId",
        stringSchema,
        "",
        null);
    // unknown is absent from the written data, so on read it takes its default, JSON null, which
    // the union with NULL allows.
    Schema unionSchema = Schema.createUnion(Lists.newArrayList(
        Schema.create(Schema.Type.NULL),
        Schema.create(Schema.Type.STRING)));
    Field field3 = new Field("unknown",
        unionSchema,
        "",
        NullNode.getInstance());
    // unknown2 is also absent and defaults to the string defaultString.
    Field field4 = new Field("unknown2",
        stringSchema,
        "",
        TextNode.valueOf("defaultString"));
    schema.setFields(Lists.newArrayList(field, field2, field3, field4));

    // The writer schema comes first and the reader schema second. Avro resolves each stored record
    // against the reader schema, dropping writer fields it does not list and filling missing ones
    // from their defaults.
    DatumReader<GenericRecord> reader =
        new GenericDatumReader<GenericRecord>(AvroImpalaQuery.SCHEMA$, schema);
    LDBIterator it2 = store.iterator(reader);
    GenericRecord impalaRecord = (GenericRecord) it2.next();
    assertNotNull(impalaRecord);
    // The generic reader returns Avro strings as Utf8, hence the cast and toString.
    assertEquals(query.getQueryId(), ((Utf8) impalaRecord.get("queryId")).toString());
    assertEquals(query.getStartTime().getMillis(),
        ((Long) impalaRecord.get("startTimeMillis")).longValue());
    assertNull(impalaRecord.get("unknown"));
    assertEquals("defaultString", impalaRecord.get("unknown2").toString());
  }
}
