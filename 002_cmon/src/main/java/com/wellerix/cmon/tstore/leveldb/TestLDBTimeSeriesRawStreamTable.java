/*
 * Tests for LDBTimeSeriesRawStreamTable, a LevelDB-backed table of raw metric values. Before each
 * test, setupTable builds a fresh table in a new temporary directory, and afterwards cleanupTable
 * closes it and deletes that directory. Most tests write points through writeBulk or write and
 * read them back through read. They check values, which metrics come back, per-metric counts,
 * timestamp order, the read limit warning, and conversion of data stored under schema version 1.
 * The other tests call the static encodeMetricKey and RawMetricEncoderDecoder directly to check
 * the key layout, key byte order and the value round trip. The static MAX_DATAPOINTS_TO_READ and
 * the partition schema version are changed inside tests and restored in finally blocks.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.ldb.RawDataPointV1;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;
import com.google.common.primitives.UnsignedBytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.avro.io.EncoderFactory;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Testing LDBTimeSeriesRawStreamTable
 */
public class TestLDBTimeSeriesRawStreamTable {
  /**
   * The tolerance is written as a float literal and widened to double, so it is close to, but not
   * exactly, 1e-5. That is still far finer than the 0.1 steps between the test values.
   */
  private static final double EPSILON = 0.00001f;

  /**
   * Fields are reassigned by setupTable before every test, so no table or directory is shared
   * between tests.
   */
  private LDBTableInfo tableInfo;
  private LDBTimeSeriesRawStreamTable table;
  private File baseLdbDirectory;

  @BeforeClass
  public static void beforeClass() {
    // Touching MonitoringTypes ensures that the metrics get loaded.
    MonitoringTypes.touch();
  }

  /**
   * This utility method helps setup a table to be tested.
   */
  @Before
  public void setupTable() throws IOException {
    // Static state of LDBPartitionManager is set before the manager is built, so each test starts
    // from a new resource manager. With the global start time at the epoch, timestamps such as
    // 1982 used below fall after it.
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    LDBPartitionManager.setGlobalStartTime(new Instant(0));
    baseLdbDirectory = Files.createTempDir();
    // Uses a singleton partition policy, the RAW_TS config type and the test-only schema; the
    // table is rooted in the temp directory passed to the factory below.
    tableInfo = new LDBTableInfo("application", "table1", new LDBSingletonPartitionPolicy(),
            2L, LDBTableInfo.TableConfigType.RAW_TS, LDBUtils.SCHEMA_TEST_ONLY);
    final LDBPartitionManager<LDBBasicPartition> partitionManager = LDBPartitionManager.createLDBPartitionManager(JniDBFactory.factory,
            new LDBBasicPartitionFactory(), baseLdbDirectory, tableInfo, Duration.ZERO);
    table = new LDBTimeSeriesRawStreamTable(partitionManager, tableInfo);
    // Make sure we have a default partition
    table.forcePartitionManagement(Instant.now());
  }


  /**
   * This utility method removes the data between tests.
   */
  @After
  public void cleanupTable() throws IOException {
    // The null check covers a setupTable that threw before the table was assigned; the directory
    // is still removed.
    if (table != null) {
      table.close();
    }
    // Runs after close so the table's files are no longer in use when they are deleted.
    FileUtils.deleteDirectory(baseLdbDirectory);
  }

  /**
   * Here we exercise writeBulk
   */
  @Test
  public void testWriteBulk() throws IOException {
    // Create 500 time series and write three metrics for each at a single timestamp.
    List<TimeSeriesDataStore.GenericWriteEntry<TestLDBTimeSeriesRawStreamTable.DummyMetrics, RawDataPoint>> bulkVals = Lists.newArrayList();
    // All 500 entries share this one timestamp; the reads below use a window from one millisecond
    // before it to one millisecond after it.
    Instant when = new Instant(new DateTime(1982, 1, 1, 0, 0, 0, 0));
    // Entity ids run 0 to 499, and each entity gets A=0.1, B=0.2 and C=0.3, so every read must
    // find exactly those values.
    for (int nGroups = 0; nGroups < 500; nGroups++) {
      TimeSeriesMetadataStore.TimeSeriesEntity id = createTimeSeriesEntity(nGroups);

      EnumMap<TestLDBTimeSeriesRawStreamTable.DummyMetrics, RawDataPoint> vals = Maps.newEnumMap(TestLDBTimeSeriesRawStreamTable.DummyMetrics.class);
      vals.put(TestLDBTimeSeriesRawStreamTable.DummyMetrics.A, createRawDataPoint(0.1));
      vals.put(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B, createRawDataPoint(0.2));
      vals.put(TestLDBTimeSeriesRawStreamTable.DummyMetrics.C, createRawDataPoint(0.3));
      bulkVals.add(new GenericWriteEntryImpl(id, when, vals));
    }

    // All 1500 points go through one writeBulk call, and nothing is written any other way before
    // the reads.
    table.writeBulk(bulkVals);

    // Now do a read of all of the stuff we wrote.
    Set<TestLDBTimeSeriesRawStreamTable.DummyMetrics> metricSet = ImmutableSet.of(TestLDBTimeSeriesRawStreamTable.DummyMetrics.A, TestLDBTimeSeriesRawStreamTable.DummyMetrics.B,
            TestLDBTimeSeriesRawStreamTable.DummyMetrics.C);
    for (TimeSeriesDataStore.GenericWriteEntry<TestLDBTimeSeriesRawStreamTable.DummyMetrics, RawDataPoint> elem : bulkVals) {
      // Each entity is read on its own so that a mix-up between series would surface as a wrong or
      // missing value.
      Map<TestLDBTimeSeriesRawStreamTable.DummyMetrics, List<TimeSeriesDataStore.DataPoint>> readResult =
              table.read(elem.getId(), when.minus(1L), when.plus(1L), metricSet).getStreams(elem.getId()).getResults();

      // Only the first point of each list is checked; one point per metric is expected at this
      // timestamp.
      Assert.assertEquals(0.1, readResult.get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.A).iterator().next().getValue(),
              EPSILON);
      Assert.assertEquals(0.2, readResult.get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B).iterator().next().getValue(),
              EPSILON);
      Assert.assertEquals(0.3, readResult.get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.C).iterator().next().getValue(),
              EPSILON);
    }
  }

  /**
   * Here we exercise write() and read() for time series reads.
   */
  @Test
  public void testTimeSeriesRead() {
    // id2 is never written and is used to check that an unwritten series comes back with empty
    // lists.
    TimeSeriesMetadataStore.TimeSeriesEntity id1 = createTimeSeriesEntity(1L);
    TimeSeriesMetadataStore.TimeSeriesEntity id2 = createTimeSeriesEntity(2L);
    TimeSeriesMetadataStore.TimeSeriesEntity id3 = createTimeSeriesEntity(3L);

    Instant birthday = new Instant(new DateTime(1982, 1, 1, 1, 0, 0, 0));
    Set<TestLDBTimeSeriesRawStreamTable.DummyMetrics> allMetrics = ImmutableSet.of(TestLDBTimeSeriesRawStreamTable.DummyMetrics.A, TestLDBTimeSeriesRawStreamTable.DummyMetrics.B,
            TestLDBTimeSeriesRawStreamTable.DummyMetrics.C);

    // Check that initial reads are empty
    for (List<TimeSeriesDataStore.DataPoint> points:
            table.read(id1, new Instant(0), Instant.now(), allMetrics).getStreams(id1).getResults().values()) {
      // Every metric list must be empty before anything is written; if the map had no entries,
      // this loop would assert nothing.
      Assert.assertEquals(0, points.size());
    }

    final int POINTS = 10;
    Instant ts = birthday;
    for (int i = 0; i < POINTS; i++) {
      // The timestamp advances before the write, so points land at birthday plus 1 through 10
      // minutes and none lands at birthday itself.
      ts = ts.plus(Duration.standardMinutes(1));
      EnumMap<TestLDBTimeSeriesRawStreamTable.DummyMetrics, RawDataPoint> vals = Maps.newEnumMap(TestLDBTimeSeriesRawStreamTable.DummyMetrics.class);
      vals.put(TestLDBTimeSeriesRawStreamTable.DummyMetrics.A, createRawDataPoint(0.1 + i));
      vals.put(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B, createRawDataPoint(0.2 + i));
      // C is written only on even i (0, 2, 4, 6, 8), giving 5 C points for id1 against 10 each for
      // A and B.
      if (i % 2 == 0) {
        vals.put(TestLDBTimeSeriesRawStreamTable.DummyMetrics.C, createRawDataPoint(0.3 + i));
      }
      table.write(id1, ts, vals);
      // id3 receives only the even iterations, so it has 5 B and 5 C points.
      if (i % 2 == 0) {
        table.write(id3, ts, vals);
      }
    }

    // Check that reads with some metrics only return those metrics
    Set<TestLDBTimeSeriesRawStreamTable.DummyMetrics> BandC = ImmutableSet.of(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B, TestLDBTimeSeriesRawStreamTable.DummyMetrics.C);

    // Nothing was written at the starting instant itself
    Assert.assertTrue("Should have no results from before relevant period",
            table.read(id1, birthday, birthday, BandC).getStreams(id1).getResults().get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B).isEmpty());
    // The window from birthday to birthday plus 12 minutes covers all ten write times.
    Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<TestLDBTimeSeriesRawStreamTable.DummyMetrics>>
            readMultipleIds = table.read(Arrays.asList(id1, id2, id3),
            birthday, birthday.plus(Duration.standardMinutes(12)), BandC).getReadResults();
    Assert.assertEquals(readMultipleIds.get(id1).getResults().get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B).size(), 10);
    Assert.assertEquals(readMultipleIds.get(id1).getResults().get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.C).size(), 5);
    // The entry for id2 must exist with an empty B list; a missing entry would make get return
    // null and isEmpty throw.
    Assert.assertTrue(readMultipleIds.get(id2).getResults().get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B).isEmpty());
    Assert.assertEquals(readMultipleIds.get(id3).getResults().get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B).size(), 5);
    Assert.assertEquals(readMultipleIds.get(id3).getResults().get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.C).size(), 5);

    // Read everything written for B and C on id1
    Map<TestLDBTimeSeriesRawStreamTable.DummyMetrics, List<TimeSeriesDataStore.DataPoint>> fullReadOfBAndC =
            table.read(id1, birthday, birthday.plus(Duration.standardMinutes(12)), BandC)
              .getStreams(id1).getResults();

    // Only the two requested metrics appear, so A is left out even though it was written.
    Assert.assertEquals("Two metrics are in play",
      2, fullReadOfBAndC.size());

    Assert.assertEquals(10, fullReadOfBAndC.get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B).size());
    Assert.assertEquals(5, fullReadOfBAndC.get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.C).size());
    // Points come back in ascending time: index 0 is at plus 1 minute and index POINTS-1 (9) is at
    // plus 10 minutes.
    Assert.assertEquals(birthday.plus(Duration.standardMinutes(1)), fullReadOfBAndC.get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B).get(0).getTimestamp());
    Assert.assertEquals(birthday.plus(Duration.standardMinutes(POINTS)), fullReadOfBAndC.get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B).get(POINTS-1).getTimestamp());

    Assert.assertEquals("Timestamp should be second step",
      birthday.plus(Duration.standardMinutes(2)), Iterables.get(fullReadOfBAndC.get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B), 1).getTimestamp());
    // Index 1 was written at i=1, so B's value there is 0.2 + 1 = 1.2.
    Assert.assertEquals("B value check",
      1.2, Iterables.get(fullReadOfBAndC.get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B), 1).getValue(), 0.001d);
  }


  /**
   * Tests the encoding for metrics
   */
  @Test
  public void testEncodingValue() {
    // Encoding and then decoding each value must give back the same double.
    RawMetricEncoderDecoder encoder = new RawMetricEncoderDecoder();

    // The values cover zero, sign, the extremes, NaN and infinity; JUnit's delta assertEquals
    // treats two NaNs or two equal infinities as equal, so those cases pass only on an exact round
    // trip.
    final double[] values = new double[] { 0.0, 1.0, -1.0, Double.MAX_VALUE, Double.MIN_VALUE,
            Double.NaN, Double.POSITIVE_INFINITY, Math.PI
    };
    for (double testValue : values) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The encoder writes into baos through the Avro binary encoder and returns the encoded
      // bytes.
      byte[] encoded = encoder.encodeValue(createRawDataPoint(testValue), baos,
              EncoderFactory.get().binaryEncoder(baos, null));

      // Decoding the transformed values results in final values.
      final double decodedValue = encoder.decodeDataPoint(
          new Instant(0), encoded, LDBTimeSeriesTypeTable.SCHEMA_VERSION, RawDataPoint.SCHEMA$).getValue();
      Assert.assertEquals(testValue + " != decode(encode(" + testValue + ")", testValue,
          decodedValue, 0.0001);
    }
  }

  /**
   * We test encoding with a known key and with random keys.
   */
  @Test
  public void testKeyEncodingComparision() {
    // First a fixed seed, then a time-based one
    testKeyEncodingComparison(1369798000003l);

    // The time-based seed is printed so that a failing run can be repeated by passing the same
    // seed to testKeyEncodingComparison.
    long seed = Instant.now().getMillis();
    System.out.println("Test encoding key seed: " + seed);
    testKeyEncodingComparison(seed);
  }

  /**
   * Test that comparing the original ids produces the same results as
   * comparing the encoded ids.
   *
   * @param seed
   *          Seed for the random ids.
   */
  protected void testKeyEncodingComparison(long seed) {
    // We will generate some random ids. We will assure that the ordering of random ids
    // is the same as the ordering of encoded random ids
    Random rand = new Random(seed);
    // Ids are made non-negative because, for the big-endian layout checked in testEncodingKey,
    // signed order matches unsigned byte order only when the sign bit is clear.
    long tsid1 = Math.abs(rand.nextLong());
    long tsid2 = Math.abs(rand.nextLong());
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The metric id and timestamp stay fixed so that only the series id differs between the two
    // keys; baos is reset between calls because encodeMetricKey writes into the stream it is
    // given.
    byte[] key1 = LDBTimeSeriesRawStreamTable.encodeMetricKey(baos, tsid1, 0, new Instant(0));
    baos.reset();
    byte[] key2 = LDBTimeSeriesRawStreamTable.encodeMetricKey(baos, tsid2, 0, new Instant(0));
    checkOrderPreserved(tsid1, tsid2, key1, key2);

    // We do the same for metric ids.
    int metric1 = Math.abs(rand.nextInt());
    // The int metric ids are widened to long when passed to checkOrderPreserved, which does not
    // change their order.
    int metric2 = Math.abs(rand.nextInt());
    baos.reset();
    key1 = LDBTimeSeriesRawStreamTable.encodeMetricKey(baos, 0, metric1, new Instant(0));
    baos.reset();
    key2 = LDBTimeSeriesRawStreamTable.encodeMetricKey(baos, 0, metric2, new Instant(0));
    checkOrderPreserved(metric1, metric2, key1, key2);

    // Timestamp is a descending key, so make sure it's also consistent
    long ts1 = Math.abs(rand.nextLong());
    long ts2 = Math.abs(rand.nextLong());
    baos.reset();
    key1 = LDBTimeSeriesRawStreamTable.encodeMetricKey(baos, 0, 0, new Instant(ts1));
    baos.reset();
    key2 = LDBTimeSeriesRawStreamTable.encodeMetricKey(baos, 0, 0, new Instant(ts2));
    // The arguments are swapped to check that descending order. For example, with ts1=5 and ts2=3
    // the call compares 3 with 5, which is negative, so the key for ts1=5 must sort before the key
    // for ts2=3.
    checkOrderPreserved(ts2, ts1, key1, key2);
  }

  /**
   * Check that the encoded ids order bytes in the same order as the unencoded ids.
   */
  protected void checkOrderPreserved(long id1, long id2, byte[] key1, byte[] key2) {
      // check that order is the same as the original key
      int idsCompared = Longs.compare(id1, id2);
      // Bytes are compared as unsigned, so a byte such as 0x80 sorts after 0x7f.
      int keysCompared = UnsignedBytes.lexicographicalComparator().compare(key1, key2);

      // Each of the three outcomes of the id comparison requires the key comparison to have the
      // same sign.
      if (idsCompared < 0) {
        Assert.assertTrue(expectedCompareString(id1, id2, key1, key2),
                keysCompared < 0);
      } else if (idsCompared > 0) {
        Assert.assertTrue(expectedCompareString(id1, id2, key1, key2),
                keysCompared > 0);
      } else {
        Assert.assertTrue(expectedCompareString(id1, id2, key1, key2),
                keysCompared == 0);
      }
  }

  /**
   * The failure message shows both keys in hex so that the byte that breaks the order can be seen.
   */
  private String expectedCompareString(long id1, long id2, byte[] key1, byte[] key2) {
    return "Expected compare(" + id1 + "," + id2 + ") ==" +
            "compare(" + Hex.encodeHexString(key1) + "," + Hex.encodeHexString(key2) + ")";
  }

  /**
   * Test encoding of a key.
   */
  @Test
  public void testEncodingKey() throws IOException {
    long tsid = 1001;
    int metricId = 2002;
    Instant ts = Instant.now();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The key is read back with DataInputStream, which is big-endian: an 8-byte series id, then a
    // 4-byte metric id, then an 8-byte timestamp.
    byte[] key = LDBTimeSeriesRawStreamTable.encodeMetricKey(baos, tsid, metricId, ts);

    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(key));

    long keySeriesId = dis.readLong();
    int keyMetricId = dis.readInt();
    // The stored timestamp is passed through reverseLong, and reversing it again must give back
    // the original milliseconds; this is the descending order that testKeyEncodingComparison
    // checks.
    long keyTimestampMs = LDBUtils.reverseLong(dis.readLong());

    Assert.assertEquals(tsid, keySeriesId);
    Assert.assertEquals(metricId, keyMetricId);
    Assert.assertEquals(ts.getMillis(), keyTimestampMs);
  }

  /**
   * Uses the host entity type by default; testLimits also uses the role type.
   */
  private TimeSeriesMetadataStore.TimeSeriesEntity createTimeSeriesEntity(final long id) {
    return createTimeSeriesEntity(id, MonitoringTypes.HOST_ENTITY_TYPE);
  }

  private TimeSeriesMetadataStore.TimeSeriesEntity createTimeSeriesEntity(final long id,
       final TimeSeriesEntityType type) {
    // Builds a minimal entity whose name is the decimal id, with no attributes; it does not
    // override equals, so two entities with the same id are distinct map keys.
    return new TimeSeriesMetadataStore.TimeSeriesEntity() {

      @Override
      public String getName() {
        return Long.toString(id);
      }

      @Override
      public long getId() {
        return id;
      }

      @Override
      public Map<String, String> getAttributes() {
        return ImmutableMap.of();
      }

      @Override
      public TimeSeriesEntityType getType() {
        return type;
      }
    };
  }

  /**
   * Dummy metrics for testing
   */
  enum DummyMetrics implements MetricDescription {
    /**
     * These ids are the metric ids placed in the key; A's id of 1 is what testReadOldSchema writes
     * under.
     */
    A(1),
    B(2),
    C(3);

    private final int id;

    DummyMetrics(int id) {
      this.id = id;
    }

    /** {@inheritDoc} */
    @Override
    public int getUniqueMetricId() {
      return id;
    }
  }

  /**
   * Assert that reads stop at the data point limit and report a warning.
   */
  @Test
  public void testLimits() {
    List<TimeSeriesDataStore.GenericWriteEntry<TestLDBTimeSeriesRawStreamTable.DummyMetrics, RawDataPoint>> bulkVals = Lists.newArrayList();

    // The limit is static and shared, so it is saved here and restored in finally; otherwise later
    // tests would run with a limit of one.
    long oldMaxBytesToReadVal = LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ;
    try {
      // Allow at most one data point per read.
      LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ = 1;

      Instant when = new Instant();
      TimeSeriesMetadataStore.TimeSeriesEntity entity = createTimeSeriesEntity((long) 1, MonitoringTypes.HOST_ENTITY_TYPE);
      // Both entities share id 1 but differ in type, and both are written at the same instant.
      TimeSeriesMetadataStore.TimeSeriesEntity entity2 = createTimeSeriesEntity((long) 1, MonitoringTypes.ROLE_ENTITY_TYPE);
      EnumMap<TestLDBTimeSeriesRawStreamTable.DummyMetrics, RawDataPoint> vals = Maps.newEnumMap(TestLDBTimeSeriesRawStreamTable.DummyMetrics.class);
      vals.put(TestLDBTimeSeriesRawStreamTable.DummyMetrics.A, createRawDataPoint(0.1));
      vals.put(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B, createRawDataPoint(0.2));
      vals.put(TestLDBTimeSeriesRawStreamTable.DummyMetrics.C, createRawDataPoint(0.3));
      bulkVals.add(new GenericWriteEntryImpl(entity, when, vals));
      bulkVals.add(new GenericWriteEntryImpl(entity2, when, vals));

      table.writeBulk(bulkVals);

      Set<TestLDBTimeSeriesRawStreamTable.DummyMetrics> metricSet = ImmutableSet.of(TestLDBTimeSeriesRawStreamTable.DummyMetrics.A, TestLDBTimeSeriesRawStreamTable.DummyMetrics.B,
              TestLDBTimeSeriesRawStreamTable.DummyMetrics.C);
      // With a limit of one point, the read of entity stops after A's point. B and C are still
      // present as keys, with empty lists, and the results carry READ_LIMIT_REACHED.
      TimeSeriesDataStore.ReadResults<TestLDBTimeSeriesRawStreamTable.DummyMetrics> results = table.read(ImmutableList.of(entity), when.minus(1L), when.plus(1L), metricSet);
      Map<TimeSeriesMetadataStore.TimeSeriesEntity, TimeSeriesDataStore.ReadResult<TestLDBTimeSeriesRawStreamTable.DummyMetrics>> readResult = results.getReadResults();
      Assert.assertEquals(1, readResult.size());
      TimeSeriesDataStore.ReadResult<TestLDBTimeSeriesRawStreamTable.DummyMetrics> tsId0Result = readResult.get(entity);
      Assert.assertEquals(3, tsId0Result.getResults().size());
      Assert.assertEquals(1, tsId0Result.getResults().get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.A).size());
      Assert.assertEquals(0, tsId0Result.getResults().get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.B).size());
      Assert.assertEquals(0, tsId0Result.getResults().get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.C).size());
      Assert.assertEquals(TimeSeriesDataStore.ReadResults.Warning.READ_LIMIT_REACHED, results.getWarning());

      // skip B
      metricSet = ImmutableSet.of(TestLDBTimeSeriesRawStreamTable.DummyMetrics.A, TestLDBTimeSeriesRawStreamTable.DummyMetrics.C);
      // Reading both entities with A and C returns only entity: A's single point uses up the
      // limit, C is empty and entity2 gets no entry at all.
      results = table.read(ImmutableList.of(entity, entity2),  when.minus(1L), when.plus(1L),  metricSet);
      readResult = results.getReadResults();
      Assert.assertEquals(1, readResult.size());
      TimeSeriesDataStore.ReadResult<TestLDBTimeSeriesRawStreamTable.DummyMetrics> tsId1Result = readResult.get(entity);
      Assert.assertEquals(2, tsId1Result.getResults().size());
      Assert.assertEquals(0, tsId1Result.getResults().get(TestLDBTimeSeriesRawStreamTable.DummyMetrics.C).size());
      Assert.assertEquals(TimeSeriesDataStore.ReadResults.Warning.READ_LIMIT_REACHED, results.getWarning());
    } finally {
      LDBTimeSeriesTable.MAX_DATAPOINTS_TO_READ = oldMaxBytesToReadVal;
    }
  }

  /**
   * Only the value is set on the builder; every point written in these tests is built here.
   */
  public static RawDataPoint createRawDataPoint(double val) {
    return RawDataPoint.newBuilder().setValue(val).build();
  }

  /**
   * Testing reading with an old schema version.
   */
  @Test
  public void testReadOldSchema() {
    // Both variables are declared outside the try so that the finally block can restore the
    // version and release the partition.
    LDBBasicPartition partition = null;
    Long originalVersion = null;
    try {
      Instant now = new Instant();
      final TimeSeriesMetadataStore.TimeSeriesEntity tsId = createTimeSeriesEntity(1L,
          MonitoringTypes.HOST_ENTITY_TYPE);

      // Gets the partition that setupTable forced into existence for the current time.
      partition = table.partitionManager.getPartition(Instant.now());
      originalVersion = partition.getPartitionMetadata().getSchemaVersion();
      // Set the schema version to 1
      partition.getPartitionMetadata().metadata.setSchemaVersion(1L);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The key is for series 1, metric A, at now, so the read below must find it in a window of
      // one millisecond on each side.
      byte[] metricKey = LDBTimeSeriesStreamTable.encodeMetricKey(baos,
          tsId.getId(), DummyMetrics.A.getUniqueMetricId(), now);
      // Write old schema version data point directly to the db
      partition.put(metricKey, AvroUtil.specificToBinary(
        RawDataPointV1.newBuilder().setValue(5.0).build()));
      // Test that we can read it and convert it to the new schema
      TimeSeriesDataStore.ReadResults<DummyMetrics> results =
          table.read(ImmutableList.of(tsId), now.minus(1L), now.plus(1L),
          ImmutableSet.of(DummyMetrics.A));

      Assert.assertEquals(1, results.getReadResults().size());
      List<TimeSeriesDataStore.DataPoint> dataPoints =
          results.getReadResults().get(tsId).getResults().get(DummyMetrics.A);
      // Exactly one point must come back, carrying the stored value 5.0 and the key's timestamp,
      // which shows the old record was converted.
      Assert.assertEquals(1, dataPoints.size());
      Assert.assertEquals(5.0, dataPoints.get(0).getValue(), 1.0e-4d);
      Assert.assertEquals(now, dataPoints.get(0).getTimestamp());

    } finally {
      if (partition != null) {
        // Restore the schema version
        partition.getPartitionMetadata().metadata.setSchemaVersion(originalVersion);
        // Releases the partition only after its schema version is restored, so the table is back
        // in its original state before cleanupTable closes it.
        table.partitionManager.releasePartitions(ImmutableList.of(partition));
      }
    }
  }
}
