/*
 * Measures, by printed wall-clock times, how fast an ImpalaQueryManager backed by LevelDB stores
 * answers completed and executing query requests. It also times three ways of scanning the first
 * stored partition: raw LevelDB iteration, Avro decoding with a narrowed reader schema, and the
 * partition's own iterator. main wires the stores and a manager whose SCM proxy is a Mockito mock,
 * then runs each step whose static flag is set, in a fixed order. Loading completed queries is off
 * by default, so the read steps work on whatever already sits in the LevelDB directory. Each step
 * times itself with a Joda Duration whose null end instant means now.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.WorkResponse;
import com.wellerix.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.AvroLDBPartition;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBResourceManager;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DBIterator;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.mockito.Mockito;

/** This class is used for local testing and debugging to test performance of Impala monitoring
 * It loads a bunch of queries into level-db and tests the performance of various querying operations.
 */
public class ImpalaMonitoringMicrobenchmark {
  /**
   * Passed both to the loaders and to every query call, so the reads target the service the
   * loaders wrote under.
   */
  private static final String SERVICE_NAME = "IMPALA1";
  private static final String FRONT_END_HOST_ID = "myHost";

  /**
   * Compile-time switches read by main; being static final booleans, changing one requires
   * recompiling.
   */
  private static final boolean clearOldData = false;
  private static final boolean loadNewCompletedQueries = false;

  private static final boolean testReadCompleted = true;
  private static final boolean testReadExecuting = true;
  private static final boolean testDirectLevelDBIteration = true;
  private static final boolean testReadSchemaIteration = true;
  private static final boolean testOurIterator = true;

  /**
   * LevelDB directory shared by the partition metadata store and both work stores; the system
   * property benchmark.ldb.dir overrides the default path.
   */
  private static final String lvlDbDir = System.getProperty("benchmark.ldb.dir", "/home/benchuser/ldb1");

  /**
   * loadProfiles stops after exactly this many profiles, even if that means reading the log
   * directory several times.
   */
  private static final int MAX_HISTORICAL_QUERIES = 1000;
  /**
   * Count of executing queries that loadExecutingQueries creates; it must be at least 1000 for the
   * assertion in testGetExecutingQueriesPerformance to hold.
   */
  private static final int MAX_EXECUTING_QUERIES = 10000;

  private static final String logDirectory = "/home/benchuser/impala-demo-data/csi-logs";

  /**
   * Issues five getCompletedQueries calls, each with offset 0 and a page of 5, varying only the
   * histogram attributes and the filter, and prints a time for every call after the first.
   */
  private void testGetQueriesPerformance(ImpalaQueryManager queryManager) throws IOException {

    Instant createTimeStart = new Instant();
    System.out
        .println("Create duration - note that it includes profile parse time: "
            + new Duration(createTimeStart, null).getMillis());
    // Untimed first call, so the timed calls below exclude whatever one-off cost the first query
    // pays; its window starts at epoch millisecond 100, the later ones at 20.
    WorkResponse<ImpalaQuery> response =
        queryManager.getCompletedQueries(new Instant(100),
            new Instant(), 0, 5, "rowsProduced > 2000", SERVICE_NAME, null,
            CmonAvroUtil.buildHistogramRequest(ImmutableList.of("rowsProduced")), null);

    Instant start = new Instant();
    response =
        queryManager.getCompletedQueries(new Instant(20),
            new Instant(), 0, 5, "rowsProduced > 2000", SERVICE_NAME, null,
            CmonAvroUtil.buildHistogramRequest(ImmutableList.of("rowsProduced")), null);
    System.out.println("Basic duration: " + new Duration(start, null).getMillis());
    System.out.println("Over " + response.getScanned() + " queries");

    start = new Instant();
    // Requests the same numeric histogram three times, separating the cost of histogram count from
    // that of attribute variety.
    response =
        queryManager.getCompletedQueries(new Instant(20),
            new Instant(), 0, 5, "rowsProduced > 2000", SERVICE_NAME, null,
            CmonAvroUtil.buildHistogramRequest(
                ImmutableList.of("rowsProduced", "rowsProduced", "rowsProduced")), null);

    System.out.println("Three numeric histograms: " + new Duration(start, null).getMillis());

    start = new Instant();
    // Mixes a numeric attribute with a string one, so the extra cost of a string histogram shows
    // against the single numeric case above.
    response =
        queryManager.getCompletedQueries(new Instant(20),
            new Instant(), 0, 5, "rowsProduced > 2000", SERVICE_NAME, null,
            CmonAvroUtil.buildHistogramRequest(ImmutableList.of("rowsProduced", "user")), null);
    System.out.println("One numeric, one string histogram: "
        + new Duration(start, null).getMillis());


    start = new Instant();
    // The filter ORs three identical user clauses with the rowsProduced clause, timing how added
    // clauses in the filter string raise cost.
    response =
        queryManager.getCompletedQueries(new Instant(20),
            new Instant(), 0, 5, "user = \"random\" or "+
                                 "user =\"random\" or "+
                                 "user = \"random\" or "+
                                 "rowsProduced > 2000", SERVICE_NAME, null,
            CmonAvroUtil.buildHistogramRequest(ImmutableList.of("rowsProduced")), null);

    System.out.println("Three filters: " + new Duration(start, null).getMillis());

    System.out.println("Finished get completed queries performance tests\n");
  }

  /**
   * The assertion expects a full page of 1000, so at least 1000 executing queries must match
   * rowsProduced >= 0. main calls loadExecutingQueries first to supply 10000 candidates.
   */
  public void testGetExecutingQueriesPerformance(ImpalaQueryManager queryManager)
      throws IOException {
    System.out.println("Testing executing queries performance for 10000 queries");
    // Untimed call with a 5-item page, mirroring the warm-up in the completed-query test.
    WorkResponse<ImpalaQuery> response = queryManager.getExecutingQueries(
          new Instant(100),
          new Instant(),
          0,
          5,
          "rowsProduced > 2000",
          SERVICE_NAME,
          null);

    Instant start = new Instant();
    response = queryManager.getExecutingQueries(new Instant(100),
        new Instant(), 0, 1000, "rowsProduced >= 0", SERVICE_NAME, null);
    System.out.println("Queries Executing Perf: " + new Duration(start, null).getMillis());
    Assert.assertEquals(1000L, response.getItems().size());

    System.out.println("Finished executing queries performance tests\n");
  }

  /**
   * Builds MAX_EXECUTING_QUERIES updates whose first argument runs from 100 to 10099 (i + 100 for
   * i from 0 to 9999) and hands them all to updateQueries in one call.
   */
  public void loadExecutingQueries(ImpalaQueryManager queryManager) {
    List<AgentAvroImpalaRuntimeProfile> updates = Lists.newArrayList();

    for (int i = 0; i < MAX_EXECUTING_QUERIES; ++ i) {
      updates.add(TestImpalaQueryManager.createQueryUpdate(i + 100, null));
    }

    Instant start = new Instant();
    // The updates go in the first list of the combined update with the second list empty, the
    // reverse of loadProfiles, which puts its profiles second.
    queryManager.updateQueries(
        TestImpalaQueryManager.createQueryUpdate(updates, ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            SERVICE_NAME),
        FRONT_END_HOST_ID);
    System.out.println(String.format("Spent %s(ms) loading executing queries",
        new Duration(start, (Instant) null).getMillis()));
  }

  /**
   * Steps over every key-value pair of the first partition without decoding, giving a floor for
   * the decoded scans below.
   */
  private void testDirectLevelDBIteration(LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> impalaStore) throws IOException {
    LDBPartitionManager<AvroLDBPartition<AvroImpalaQuery>> partitionManager = impalaStore.getTable().partitionManager;
    AvroLDBPartition<AvroImpalaQuery> partition = null;

    try {
      partition = partitionManager.getAllPartitions().get(0);
      DBIterator it = partition.db.iterator();
      it.seekToFirst();

      Instant start = new Instant();
      while (it.hasNext()) {
        it.next();
      }
      System.out.println("Raw iteration time: " + new Duration(start, null).getMillis());

    } finally {
      // Release is guarded because get(0) throws when there are no partitions, leaving partition
      // null.
      if (partition != null) {
        partitionManager.releasePartitions(ImmutableList.of(partition));
      }
    }
  }

  /**
   * Times Avro decoding of every value in the first partition when only four fields are wanted.
   */
  private void testReadSchemaPerformance(LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> impalaStore) throws IOException {
    LDBPartitionManager<AvroLDBPartition<AvroImpalaQuery>> partitionManager = impalaStore.getTable().partitionManager;
    AvroLDBPartition<AvroImpalaQuery> partition = null;

    try {
      partition = partitionManager.getAllPartitions().get(0);
      DBIterator it = partition.db.iterator();
      it.seekToFirst();

      // The reader record uses the same full name as AvroImpalaQuery, which Avro schema resolution
      // needs in order to read the writer record into it.
      Schema topLevelSchema =
          Schema.createRecord("AvroImpalaQuery", "", "com.wellerix.cmon.firehose.nozzle", false);
      Schema longSchema = Schema.create(Schema.Type.LONG);
      // No default value is given (null here means none), so each of these four fields must exist
      // in the writer schema or resolution fails.
      Schema.Field startTimeField = new Schema.Field("startTimeMillis", longSchema, "", null);
      Schema.Field endTimeField = new Schema.Field("endTimeMillis", longSchema, "", null);
      Schema stringSchema = Schema.create(Schema.Type.STRING);
      Schema.Field userField = new Schema.Field("user", stringSchema, "", null);
      Schema.Field serviceNameField = new Schema.Field("serviceName", stringSchema, "", null);

      topLevelSchema.setFields(Lists.newArrayList(startTimeField,
          endTimeField, userField, serviceNameField));

      // Writer schema first, reader schema second: values are parsed with the full AvroImpalaQuery
      // layout, and fields outside the four are skipped rather than built.
      DatumReader<GenericRecord> vreader = new GenericDatumReader<GenericRecord>(
          AvroImpalaQuery.SCHEMA$, topLevelSchema);

      Instant start = new Instant();
      GenericRecord old = null;
      BinaryDecoder decoder = null;
      while (it.hasNext()) {
        Map.Entry<byte[], byte[]> entry = it.next();
        // Passing the previous decoder and record back in lets Avro reuse them, so the loop mostly
        // measures decoding rather than per-entry allocation.
        decoder = DecoderFactory.get().binaryDecoder(
            entry.getValue(),
            decoder);
        old = vreader.read(old, decoder);
      }
      System.out.println("Read schema performance: " + new Duration(start, null).getMillis());

    } finally {
      if (partition != null) {
        impalaStore.getTable().partitionManager.releasePartitions(ImmutableList.of(partition));
      }
    }
  }

  /**
   * Walks the same first partition through its own LDBIterator for comparison with the raw and
   * narrowed-schema scans; unlike them it declares no IOException.
   */
  private void testOurPartitionIterator(LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> impalaStore) {
    AvroLDBPartition<AvroImpalaQuery> partition = null;
    try {
      partition = impalaStore.getTable().partitionManager.getAllPartitions().get(0);
      AvroLDBPartition.LDBIterator it = partition.iterator();

      Instant start = new Instant();
      while (it.hasNext()) {
        it.next();
      }
      System.out.println("Partition manager iteration time: " +
          new Duration(start, null).getMillis());

    } finally {
      if (partition != null) {
        impalaStore.getTable().partitionManager.releasePartitions(ImmutableList.of(partition));
      }
    }
  }

  /**
   * Reads the whole log directory again on each pass until MAX_HISTORICAL_QUERIES profiles are
   * added. With 300 profiles in the directory and the limit of 1000, the passes add 300, 300, 300
   * and then 100, when the inner break fires. That makes four updateQueries calls and loads some
   * profiles more than once.
   */
  private void loadProfiles(ImpalaQueryManager queryManager) throws Exception {
    System.out.println("Loading data into the Impala query manager");

    int profilesAdded = 0;

    Instant start = new Instant();
    do {
      ImpalaQueryUtils.EncodedProfilesInfo profilesInfo =
          ImpalaQueryUtils.extractEncodedProfilesFromLogDirectory(logDirectory,
              SERVICE_NAME, true);

      List<AgentAvroImpalaRuntimeProfile> avroAgentMessages = Lists.newArrayList();
      for (byte[] encodedProfile : profilesInfo.encodedProfiles) {
        // Only the compressed runtime profile bytes are set; the encoded bytes are wrapped here,
        // not parsed.
        avroAgentMessages.add(AgentAvroImpalaRuntimeProfile.newBuilder()
            .setCompressedRuntimeProfile(
                ByteBuffer.wrap(encodedProfile))
                .build());
        ++profilesAdded;
        if (profilesAdded >= MAX_HISTORICAL_QUERIES) {
          break;
        }
      }
      queryManager.updateQueries(
          TestImpalaQueryManager.createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), avroAgentMessages, SERVICE_NAME), FRONT_END_HOST_ID);

    } while (profilesAdded < MAX_HISTORICAL_QUERIES);

    System.out.println("Load time: " + new Duration(start, null).getMillis());
  }

  /**
   * Messages, the static LevelDB resource manager and the global start time are set before any
   * store is created. Partition management starts before the manager is used. The finally block
   * stops and closes both work stores before closing the metadata store.
   */
  public static void main(String[] args) throws Exception {
    Translator.initializeMessages(SupportedLocale.ENGLISH);
    ImpalaMonitoringMicrobenchmark benchmark = new ImpalaMonitoringMicrobenchmark();
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    LDBPartitionManager.setGlobalStartTime(new Instant(0));

    LDBPartitionMetadataStore partitionStore = new LDBPartitionMetadataStore(JniDBFactory.factory,
        lvlDbDir);

    LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> impalaStore =
        LDBWorkStoreFactory.createImpalaWorkSummaryStore(lvlDbDir);

    LDBWorkDetailsStore<AvroImpalaRuntimeProfile> profilesStore =
        LDBWorkStoreFactory.createImpalaWorkDetailsStore(lvlDbDir);

    try {
      impalaStore.startPartitionManagement();
      profilesStore.startPartitionManagement();

      ReadOnlyScmDescriptorPlus descriptor =
          Mockito.mock(ReadOnlyScmDescriptorPlus.class);
      PollingScmProxy scmProxy = Mockito.mock(PollingScmProxy.class);
      // The mocked proxy hands back a mocked descriptor, so the manager can fetch a descriptor
      // without a running SCM.
      Mockito.doReturn(descriptor).when(scmProxy).getScmDescriptor();

      ImpalaQueryManager queryManager = new ImpalaQueryManager(null,
          Mockito.mock(TimeSeriesStore.class),
          impalaStore,
          profilesStore,
          scmProxy,
          Duration.standardMinutes(2),
          10000,
          Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS,
          Constants.DEFAULT_IMPALA_QUERY_STATES,
          Constants.DEFAULT_IMPALA_QUERY_TYPES,
          1000,
          10,
          Constants.DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES,
          Constants.DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES);

      if (loadNewCompletedQueries) {
        benchmark.loadProfiles(queryManager);
      }

      // With the default flags every read step runs, in this order, against data already in
      // lvlDbDir, since loading completed queries is off.
      if (ImpalaMonitoringMicrobenchmark.testReadCompleted) {
        benchmark.testGetQueriesPerformance(queryManager);
      }

      if (testReadExecuting) {
        benchmark.loadExecutingQueries(queryManager);
        benchmark.testGetExecutingQueriesPerformance(queryManager);
      }

      if (ImpalaMonitoringMicrobenchmark.testDirectLevelDBIteration) {
        benchmark.testDirectLevelDBIteration(impalaStore);
      }

      if (ImpalaMonitoringMicrobenchmark.testReadSchemaIteration) {
        benchmark.testReadSchemaPerformance(impalaStore);
      }

      if (testOurIterator) {
        benchmark.testOurPartitionIterator(impalaStore);
      }

    } finally {
      impalaStore.stopPartitionManagement();
      impalaStore.close();
      profilesStore.stopPartitionManagement();
      profilesStore.close();

      partitionStore.close();
    }
  }
}
