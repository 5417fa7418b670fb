/*
 * Exercises the Hive metastore canary against a hand-written MetastoreClient whose public fields
 * pick which metastore call throws and record what the canary created. setUp builds a spied
 * descriptor with fixed answers for the canary database name, metastore URI and monitoring
 * principal. It also builds a spied canary subclass whose getCdhTask hands out a mock task, and a
 * mocked Hadoop factory on cdhContext that always returns the client. Each test sets client or
 * task behavior, runs doWork and then postWork, and reads back the recorded MetastoreCanaryResult
 * within VALIDITY_WINDOW. Static result caches are cleared after every test so results never carry
 * over.
 */
package com.wellerix.cmon.firehose.polling.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.hive.AlreadyExistsException;
import com.wellerix.cmf.cdhclient.common.hive.Catalog;
import com.wellerix.cmf.cdhclient.common.hive.Database;
import com.wellerix.cmf.cdhclient.common.hive.MetaException;
import com.wellerix.cmf.cdhclient.common.hive.MetastoreClient;
import com.wellerix.cmf.cdhclient.common.hive.NoSuchObjectException;
import com.wellerix.cmf.cdhclient.common.hive.Partition;
import com.wellerix.cmf.cdhclient.common.hive.Table;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.CdhTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.hive.MetastoreCanaryResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Test cases for {@link HiveMetastoreCanary}
 */
public class HiveMetastoreCanaryTest extends KaiserTestBase {
  /**
   * Read once from the configuration singleton and used as the maximum age when reading back the
   * canary result, so the result written during a test must fall inside the configured canary
   * interval.
   */
  private static final Duration VALIDITY_WINDOW =
      CMONConfiguration.getSingleton().getHiveMetastoreCanaryInterval();
  /**
   * Passed as the default argument and also returned by the stubbed getHiveMetastoreCanaryDbName,
   * so the canary creates exactly this database unless a test changes the stub.
   */
  private static final String DB_TO_CREATE = "test_canary_db_to_create";
  /**
   * The tests use it only to be non-null; testNoUriResult replaces it with null to drive the
   * no-URI path.
   */
  private static final String METASTORE_URI = "thrift://foo.bar";

  /**
   * Mock implementation of {@link MetastoreClient}.  Behavior controlled
   * by member elements of the instance.
   */
  private static class ClientWithBehavior implements MetastoreClient {
    /**
     * When one of these is non-null, the matching method throws it before recording anything, so a
     * failed create leaves the recorded object null.
     */
    public MetaException throwOnCreateDb;
    public MetaException throwOnGetDb;
    public MetaException throwOnCreateTable;
    public MetaException throwOnGetTable;
    public MetaException throwOnDropTable;
    public MetaException throwOnDropDb;
    public MetaException throwOnCreatePartition;
    /**
     * The two cleanup variants are checked only on the branch where the ignore-unknown flag is
     * true, so they fail the cleanup drop without touching the main drop.
     */
    public MetaException throwOnDropTableOnCleanup;
    public MetaException throwOnDropDbOnCleanup;

    // CDH7
    public MetaException throwOnCreateCat;
    public MetaException throwOnGetCat;
    public MetaException throwOnDropCat;
    /**
     * While false, all three catalog methods throw UnsupportedOperationException, so
     * testGoodResult can only pass with OK if the canary does not use catalogs then.
     */
    public boolean isCdh7 = false;

    /**
     * The get, create-table, drop and add-partition methods assert against these, so calls must
     * follow creation order; getDatabase before createDatabase dereferences a null dbCreated and
     * fails.
     */
    public Database dbCreated;
    public Table tableCreated;
    public Catalog catalogCreated;
    /**
     * Starts empty for each client; the success tests expect exactly two partitions here after one
     * doWork.
     */
    public List<Partition> partitionsCreated = Lists.newArrayList();
    /**
     * Set only on the ignore-unknown branch, so they show that a cleanup drop was issued even when
     * it then threw.
     */
    public boolean cleanUpTableCalled;
    public boolean cleanUpDbCalled;

    @Override
    public void createDatabase(Database db) throws AlreadyExistsException,
        MetaException {

      // Checked before any recording, so a failing create leaves dbCreated null.
      if (null != throwOnCreateDb) {
        throw throwOnCreateDb;
      }

      dbCreated = db;
    }

    @Override
    public Database getDatabase(String catName, String dbName) throws NoSuchObjectException,
        MetaException {
      if (null != throwOnGetDb) {
        throw throwOnGetDb;
      }
      // A name mismatch raises an AssertionError rather than a MetaException, which surfaces as a
      // test failure, not as a canary result.
      assertEquals(dbCreated.getName(), dbName);
      return dbCreated;
    }

    @Override
    public void createTable(Table tbl) throws AlreadyExistsException, MetaException  {
      if (null != throwOnCreateTable) {
        throw throwOnCreateTable;
      }
      // The table must belong to the database created earlier; tableCreated is recorded only after
      // that check passes.
      assertEquals(dbCreated.getName(), tbl.getDbName());
      tableCreated = tbl;
    }

    @Override
    public Table getTable(String catName, String dbName, String tableName) throws NoSuchObjectException,
        MetaException {
      if (null != throwOnGetTable) {
        throw throwOnGetTable;
      }
      assertEquals(dbCreated.getName(), dbName);
      assertEquals(tableCreated.getTableName(), tableName);
      return tableCreated;
    }

    /**
     * The ignoreUnknownTab flag separates two calls: false is the canary's main drop, checked for
     * names and deleteData true; true is cleanup. throwOnDropTable is tested first, so it fails
     * both.
     */
    @Override
    public void dropTable(String catName, String dbName, String tableName, boolean deleteData,
        boolean ignoreUnknownTab) throws MetaException, NoSuchObjectException {
      if (null != throwOnDropTable) {
        throw throwOnDropTable;
      }

      if (!ignoreUnknownTab) {
        assertEquals(dbCreated.getName(), dbName);
        assertEquals(tableCreated.getTableName(), tableName);
        assertTrue(deleteData);
        assertFalse(ignoreUnknownTab);
      } else {
        // Set before the cleanup exception is thrown, so the flag is true even when the cleanup
        // fails.
        cleanUpTableCalled = true;

        if (null != throwOnDropTableOnCleanup) {
          throw throwOnDropTableOnCleanup;
        }
      }
    }

    @Override
    public void dropDatabase(String catName, String dbName, boolean deleteData,
        boolean ignoreUnknownDb, boolean cascade)
        throws NoSuchObjectException, MetaException {
      // Like dropTable, this check runs before the branch, so it makes both the main and the
      // cleanup database drop throw.
      if (null != throwOnDropDb) {
        throw throwOnDropDb;
      }
      // The main drop must be non-cascading with deleteData true, so the fake only accepts it if
      // the table was dropped by its own call.
      if (!ignoreUnknownDb) {
        assertEquals(dbCreated.getName(), dbName);
        assertTrue(deleteData);
        assertFalse(ignoreUnknownDb);
        assertFalse(cascade);
      } else {
        // Recorded before the optional throw, as in dropTable.
        cleanUpDbCalled = true;
        if (null != throwOnDropDbOnCleanup) {
          throw throwOnDropDbOnCleanup;
        }
      }
    }

    @Override
    public Partition addPartition(Partition partition) throws AlreadyExistsException,
        MetaException {
      if (null != throwOnCreatePartition) {
        throw throwOnCreatePartition;
      }
      assertEquals(dbCreated.getName(), partition.getDbName());
      assertEquals(tableCreated.getTableName(), partition.getTableName());
      // The number of partition values must equal the number of partition keys on the recorded
      // table, for example one value for a table with one key.
      assertEquals(tableCreated.getPartitionKeys().size(), partition.getValues().size());
      partitionsCreated.add(partition);
      return partition;
    }

    @Override
    public void createCatalog(Catalog catalog) throws AlreadyExistsException, MetaException {
      // Only reachable in CDH7 mode; the created catalog is recorded for the name checks in
      // testGoodResultWithCdh7.
      if (!isCdh7) { throw new UnsupportedOperationException(); }
      if (null != throwOnCreateCat) { throw throwOnCreateCat; }
      catalogCreated = catalog;
    }

    @Override
    public Catalog getCatalog(String catName) throws NoSuchObjectException, MetaException {
      if (!isCdh7) { throw new UnsupportedOperationException(); }
      if (null != throwOnGetCat) { throw throwOnGetCat; }
      // getCatalog asserts against catalogCreated, so it must follow a successful createCatalog.
      assertEquals(catalogCreated.getName(), catName);
      return catalogCreated;
    }

    @Override
    public void dropCatalog(String catName, boolean ifExists) throws NoSuchObjectException, MetaException {
      if (!isCdh7) { throw new UnsupportedOperationException(); }
      if (null != throwOnDropCat) { throw throwOnDropCat; }
      // With ifExists true, any catalog name is accepted and nothing is asserted.
      if (!ifExists) {
        assertEquals(catalogCreated.getName(), catName);
      }
    }

    /**
     * No-op; the client holds no resources.
     */
    @Override
    public void close() throws IOException {
    }
  }

  /**
   * Overrides getCdhTask to count its calls and return one mock CdhTask per instance. Tests stub
   * that task's runTask to control the outcome of home-directory creation.
   */
  private static class MetastoreCanaryWithBehavior extends HiveMetastoreCanary {
    CdhTask cdhTask = mock(CdhTask.class);
    /**
     * Read directly by tests to check how often doWork asked for a task.
     */
    int getCdhTaskCallNum = 0;

    public MetastoreCanaryWithBehavior(ReadOnlyServiceDescriptor hiveService,
          ReadOnlyRoleDescriptor metastore,
          ReadOnlyScmDescriptorPlus descriptor,
          TimeSeriesStore tstore,
          CMONConfiguration config) {
      super(hiveService, metastore, descriptor, tstore, config);
    }

    @Override
    protected CdhTask getCdhTask(ReadOnlyServiceDescriptor hdfsService) {
      getCdhTaskCallNum++;
      return cdhTask;
    }
  }

  private ReadOnlyServiceDescriptor service;
  private ReadOnlyRoleDescriptor metastore;
  private FirehoseClientConfiguration hadoopConfig;
  private MetastoreCanaryWithBehavior canary;
  private ClientWithBehavior client;
  private TimeSeriesMetadataStore.TimeSeriesEntity metastoreTsid;
  private Instant when;
  private ReadOnlyScmDescriptorPlus spyDescriptor;
  private ReadOnlyScmDescriptorPlus descriptorPlus;

  @Before
  public void setUp() throws Exception {
    // KaiserTestBase supplies the descriptor and adds a Hive service, giving the service and
    // metastore role names looked up below.
    ScmDescriptor descriptor = createScmDescriptor();
    KaiserTestBase.addHiveServiceToDescriptor(descriptor);
    service = descriptor.getServices().get("HIVE-1");
    metastore = service.getRoles().get("HIVE-1-HIVEMETASTORE-1");

    hadoopConfig = Mockito.mock(FirehoseClientConfiguration.class);
    client = new ClientWithBehavior();

    descriptorPlus = new ReadOnlyScmDescriptorPlus(descriptor);
    // A spy delegates to the real descriptor for anything not stubbed; doReturn-when is used so
    // the real methods are not invoked while stubbing.
    spyDescriptor = Mockito.spy(descriptorPlus);
    // The stub matches only these exact arguments; a call with any other default or config key
    // falls through to the real descriptor.
    Mockito.doReturn(DB_TO_CREATE)
        .when(spyDescriptor).getHiveMetastoreCanaryDbName(
              metastore, DB_TO_CREATE,
              "smon_derived_configs_safety_valve");
    // The version argument comes from the unspied descriptorPlus, so it matches what the spy would
    // compute for the same role.
    Mockito.doReturn(METASTORE_URI)
        .when(spyDescriptor).getConfigForRole(
            metastore.getName(), "HIVE",
            metastore.getRoleType(),
            descriptorPlus.getVersion(metastore),
            "hive.metastore.uri");

    // A non-null principal lets doWork go on to request the home-directory task.
    Mockito.doReturn("hue").when(spyDescriptor).getSmonPrincipal();

    // The canary is a spy, and tests read its cdhTask and getCdhTaskCallNum fields directly;
    // Mockito copies field values into the spy, so both refer to the mock task and the counter
    // that the override updates.
    canary = Mockito.spy(new MetastoreCanaryWithBehavior(
        service, metastore, spyDescriptor,
        tStore, CMONConfiguration.getSingleton()));

    // Always return a mocked, successful future, unless a test case changes the behavior.
    Mockito.doReturn(getFutureWithBehavior(true, null))
      .when(canary.cdhTask).runTask(Matchers.anyObject());

    // Series entity of the metastore role, used by testNoRunResult to read the canary duration
    // metric.
    metastoreTsid = TimeSeriesEntityBuilder.getOrCreateRole(
        tStore, metastore, service, descriptorPlus.getHost(metastore));
    // Any configuration passed to getMetastoreClient yields the same client, so tests inspect the
    // exact object the canary used.
    CdhHadoopObjectFactory factory = Mockito.mock(CdhHadoopObjectFactory.class);
    Mockito.doReturn(client).when(factory).getMetastoreClient(Matchers.anyObject());
    // cdhContext comes from the base class; routing its factory here makes the canary reach the
    // fake client.
    Mockito.doReturn(factory).when(cdhContext).getHadoopFactory();
    // Taken at the end of setUp as the lower bound of the time range read back in testNoRunResult.
    when = Instant.now();
  }

  /**
   * KaiserSubjectRecordFactory keeps results in static caches; without clearing, a test could read
   * the previous test's canary result.
   */
  @After
  public void cleanUp() {
    // Clear out any cached data
    KaiserSubjectRecordFactory.clearCaches();
  }

  /**
   * postWork without a prior doWork must still record FAIL_UNKNOWN and write exactly one
   * CANARY_DURATION point with value 0.
   */
  @Test
  public void testNoRunResult() {
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_UNKNOWN,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));

    // Joda Instant.plus(long) adds milliseconds, so the read covers one second after setUp
    // finished.
    TimeSeriesDataStore.ReadResult<MetricEnum> metrics =
        tStore.read(metastoreTsid, when, when.plus(1000), ImmutableSet.of(MetricEnum.CANARY_DURATION));
    assertEquals(1, metrics.getResults().size());
    assertNotNull(metrics.getResults().get(MetricEnum.CANARY_DURATION));
    final List<TimeSeriesDataStore.DataPoint> dps = metrics.getResults().get(MetricEnum.CANARY_DURATION);
    // The single point must equal 0 within a tolerance of 1e-5.
    assertEquals(0, Iterables.getOnlyElement(dps).getValue(), 1e-5);
  }

  /**
   * With no metastore URI, the run yields FAIL_UNKNOWN, yet start and end times are still set.
   */
  @Test
  public void testNoUriResult() throws Exception {
    Mockito.doReturn(null).when(spyDescriptor).getConfigForRole(
        metastore.getName(), "HIVE",
        metastore.getRoleType(),
        descriptorPlus.getVersion(metastore),
        "hive.metastore.uri");

    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);

    assertEquals(MetastoreCanaryResult.FAIL_UNKNOWN,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * A failed database create maps to FAIL_CREATE_DB, and cleanup drops of both table and database
   * are still issued.
   */
  @Test
  public void testFailOnCreateDb() throws Exception {
    client.throwOnCreateDb = new MetaException("Create Db Boom!");
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_CREATE_DB,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
        metastore.getName(), VALIDITY_WINDOW));

    // Make sure clean up was still called
    assertTrue(client.cleanUpTableCalled);
    assertTrue(client.cleanUpDbCalled);
  }

  /**
   * Failure reading the database back maps to FAIL_GET_DB.
   */
  @Test
  public void testFailOnGetDb() throws Exception {
    client.throwOnGetDb = new MetaException("Get Db Boom!");
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_GET_DB,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
        metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * Failure creating the table maps to FAIL_CREATE_TABLE.
   */
  @Test
  public void testFailOnCreateTable() throws Exception {
    client.throwOnCreateTable = new MetaException("Create Table Boom!");
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_CREATE_TABLE,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
        metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * Failure reading the table back maps to FAIL_GET_TABLE.
   */
  @Test
  public void testFailOnGetTable() throws Exception {
    client.throwOnGetTable = new MetaException("Get Table Boom!");
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_GET_TABLE,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
        metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * throwOnDropTable also fires on the cleanup drop, yet the expected result is the main step's
   * FAIL_DROP_TABLE.
   */
  @Test
  public void testFailOnDropTable() throws Exception {
    client.throwOnDropTable = new MetaException("Drop Table Boom!");
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_DROP_TABLE,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
        metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * Database drop failure maps to FAIL_DROP_DB; the cleanup database drop throws as well.
   */
  @Test
  public void testFailOnDropDb() throws Exception {
    client.throwOnDropDb = new MetaException("Drop Db Boom!");
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_DROP_DB,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
        metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * Partition add failure maps to FAIL_CREATE_PARTITION.
   */
  @Test
  public void testFailOnAddPartition() throws Exception {
    client.throwOnCreatePartition = new MetaException("Add partition boom!");
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_CREATE_PARTITION,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * Full pass in non-CDH7 mode: OK, two partitions added, and no catalog recorded.
   */
  @Test
  public void testGoodResult() throws Exception {
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.OK,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
    assertEquals(2, client.partitionsCreated.size());
    assertNull(client.catalogCreated); // CDH6, but should not mess with catalogs.
  }

  /**
   * The generated name must be non-blank, at most 128 characters, and free of hyphens; the name is
   * passed as the assertion message so a failure shows it.
   */
  @Test
  public void testDbName() {
    String dbName = canary.getDatabaseNameToCreate(metastore, spyDescriptor);
    assertFalse(StringUtils.isBlank(dbName));
    assertTrue(dbName.length() <= 128);
    assertFalse(dbName, dbName.contains("-"));
  }

  /**
   * getCdhTask is requested on every doWork, not once per canary: the count goes 0, then 1, then
   * 2.
   */
  @Test
  public void testHomeDirCreationAlwaysCalled() throws Exception {
    assertEquals(0, canary.getCdhTaskCallNum);
    canary.doWork(hadoopConfig, false);
    assertEquals(1, canary.getCdhTaskCallNum);

    // Run again; make sure we call the method to create a home directory again.
    canary.doWork(hadoopConfig, false);
    assertEquals(2, canary.getCdhTaskCallNum);
  }

  /**
   * A task future yielding TRUE leads to OK.
   */
  @Test
  public void testResultsOnSuccessfulHomeDirCreation() throws Exception {
    Future<Boolean> future = getFutureWithBehavior(Boolean.TRUE, null);
    Mockito.doReturn(future).when(canary.cdhTask).runTask(Matchers.anyObject());

    canary.doWork(hadoopConfig, false);
    assertEquals(1, canary.getCdhTaskCallNum);
    canary.postWork(hadoopConfig);

    assertEquals(MetastoreCanaryResult.OK,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * A task future yielding FALSE leads to FAIL_CREATE_DIRECTORY_DEPENDENCY.
   */
  @Test
  public void testResultsOnFailureHomeDirCreation() throws Exception {
    Future<Boolean> future = getFutureWithBehavior(Boolean.FALSE, null);
    Mockito.doReturn(future).when(canary.cdhTask).runTask(Matchers.anyObject());

    canary.doWork(hadoopConfig, false);
    assertEquals(1, canary.getCdhTaskCallNum);
    canary.postWork(hadoopConfig);

    assertEquals(MetastoreCanaryResult.FAIL_CREATE_DIRECTORY_DEPENDENCY,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * Another non-null principal still gets a task and OK, so the outcome does not depend on the
   * principal name.
   */
  @Test
  public void testResultsDifferentPrincipalConfigured() throws Exception {
    Mockito.doReturn("mgmt_principal").when(spyDescriptor).getSmonPrincipal();

    Future<Boolean> future = getFutureWithBehavior(Boolean.TRUE, null);
    Mockito.doReturn(future).when(canary.cdhTask).runTask(Matchers.anyObject());

    canary.doWork(hadoopConfig, false);
    assertEquals(1, canary.getCdhTaskCallNum);
    canary.postWork(hadoopConfig);

    assertEquals(MetastoreCanaryResult.OK,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * With a null result and no exception, get() fails in checkNotNull with a NullPointerException;
   * the expected result is FAIL_CREATE_DIRECTORY_DEPENDENCY.
   */
  @Test
  public void testResultsOnBogusHomeDirCreation() throws Exception {
    Future<Boolean> future = getFutureWithBehavior(null, null);
    Mockito.doReturn(future).when(canary.cdhTask).runTask(Matchers.anyObject());

    canary.doWork(hadoopConfig, false);
    assertEquals(1, canary.getCdhTaskCallNum);
    canary.postWork(hadoopConfig);

    assertEquals(MetastoreCanaryResult.FAIL_CREATE_DIRECTORY_DEPENDENCY,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * get() throws a plain Exception, which must map to the same dependency failure.
   */
  @Test
  public void testResultsOnExceptionHomeDirCreation() throws Exception {
    Future<Boolean> future = getFutureWithBehavior(null,
        new Exception("Boom!"));
    Mockito.doReturn(future).when(canary.cdhTask).runTask(Matchers.anyObject());

    canary.doWork(hadoopConfig, false);
    assertEquals(1, canary.getCdhTaskCallNum);
    canary.postWork(hadoopConfig);

    assertEquals(MetastoreCanaryResult.FAIL_CREATE_DIRECTORY_DEPENDENCY,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * get() throws an ExecutionException wrapping a cause, which must also map to the dependency
   * failure.
   */
  @Test
  public void testResultsOnExecutionExceptionHomeDirCreation() throws Exception {
    Future<Boolean> future = getFutureWithBehavior(null,
        new ExecutionException(new Exception("Boom!")));
    Mockito.doReturn(future).when(canary.cdhTask).runTask(Matchers.anyObject());

    canary.doWork(hadoopConfig, false);
    assertEquals(1, canary.getCdhTaskCallNum);
    canary.postWork(hadoopConfig);

    assertEquals(MetastoreCanaryResult.FAIL_CREATE_DIRECTORY_DEPENDENCY,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * A failing table cleanup leaves the result OK, and the database cleanup is still attempted
   * after it.
   */
  @Test
  public void testGoodResultWithFailureToCleanUpTable() throws Exception {
    client.throwOnDropTableOnCleanup = new MetaException("Boom Table Cleanup!");
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.OK,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
    assertEquals(2, client.partitionsCreated.size());
    assertTrue(client.cleanUpTableCalled);
    assertTrue(client.cleanUpDbCalled);
  }

  /**
   * A failing database cleanup leaves the result OK.
   */
  @Test
  public void testGoodResultWithFailureToCleanUpDb() throws Exception {
    client.throwOnDropDbOnCleanup = new MetaException("Boom Db Cleanup!");
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.OK,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
    assertEquals(2, client.partitionsCreated.size());
    assertTrue(client.cleanUpTableCalled);
    assertTrue(client.cleanUpDbCalled);
  }

  /**
   * Both cleanup drops fail, the result stays OK, and both are still issued.
   */
  @Test
  public void testGoodResultWithFailureToCleanUpTableAndDb() throws Exception {
    client.throwOnDropDbOnCleanup = new MetaException("Boom Db Cleanup!");
    client.throwOnDropTableOnCleanup = new MetaException("Boom Table Cleanup!");
    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.OK,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
    assertEquals(2, client.partitionsCreated.size());
    assertTrue(client.cleanUpTableCalled);
    assertTrue(client.cleanUpDbCalled);
  }

  /**
   * With no principal, no CdhTask is ever requested, count 0, and the result is
   * FAIL_CREATE_DIRECTORY_DEPENDENCY. The canary is rebuilt after the stub changes so the new
   * instance starts with the null principal already in place.
   */
  @Test
  public void testFailureToDetermineSmonPrincipal() throws Exception {
    Mockito.doReturn(null).when(spyDescriptor).getSmonPrincipal();
    canary = Mockito.spy(new MetastoreCanaryWithBehavior(
        service, metastore, spyDescriptor,
        tStore, CMONConfiguration.getSingleton()));
    canary.doWork(hadoopConfig, false);
    assertEquals(0, canary.getCdhTaskCallNum);
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_CREATE_DIRECTORY_DEPENDENCY,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * In CDH7 mode, a catalog is created, and the database, table and first partition all carry its
   * name.
   */
  @Test
  public void testGoodResultWithCdh7() throws Exception {
    client.isCdh7 = true;

    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.OK,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));

    assertNotNull(client.catalogCreated);
    assertNotNull(client.dbCreated);
    assertNotNull(client.tableCreated);
    assertEquals(2, client.partitionsCreated.size());

    assertEquals(client.dbCreated.getCatalogName(), client.catalogCreated.getName());
    assertEquals(client.tableCreated.getCatalogName(), client.catalogCreated.getName());
    assertEquals(client.partitionsCreated.get(0).getCatalogName(), client.catalogCreated.getName());
  }

  /**
   * Catalog create failure maps to FAIL_CREATE_CAT.
   */
  @Test
  public void testFailOnCreateCat() throws Exception {
    client.isCdh7 = true;
    client.throwOnCreateCat = new MetaException("Create Cat Boom!");

    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_CREATE_CAT,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * Catalog read-back failure maps to FAIL_GET_CAT.
   */
  @Test
  public void testFailOnGetCat() throws Exception {
    client.isCdh7 = true;
    client.throwOnGetCat = new MetaException("Get Cat Boom!");

    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_GET_CAT,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * Catalog drop failure maps to FAIL_DROP_CAT.
   */
  @Test
  public void testFailOnDropCat() throws Exception {
    client.isCdh7 = true;
    client.throwOnDropCat = new MetaException("Drop Cat Boom!");

    canary.doWork(hadoopConfig, false);
    assertNotNull(canary.getStartTime());
    assertNotNull(canary.getEndTime());
    canary.postWork(hadoopConfig);
    assertEquals(MetastoreCanaryResult.FAIL_DROP_CAT,
        KaiserSubjectRecordFactory.getMetastoreCanaryResult(
            metastore.getName(), VALIDITY_WINDOW));
  }

  /**
   * Builds a mock Future whose get() throws throwOnGet if it is set, or else returns futureResult;
   * a null result with no exception makes get() throw NullPointerException. Only the no-argument
   * get() is stubbed.
   */
  private Future<Boolean> getFutureWithBehavior(final Boolean futureResult,
      final Exception throwOnGet) throws ExecutionException, InterruptedException {
    Future<Boolean> ret = mock(Future.class);
    Mockito.doAnswer(new Answer() {
      @Override
      public Boolean answer(InvocationOnMock invocation) throws Throwable {
        if (null != throwOnGet) {
          throw throwOnGet;
        }
        Preconditions.checkNotNull(futureResult);
        return futureResult;
      }
    }).when(ret).get();
    return ret;
  }
}
