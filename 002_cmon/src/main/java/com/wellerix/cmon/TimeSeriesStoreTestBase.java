/*
 * A JUnit base class that builds a fresh raw time-series store and subject record store before
 * each test and tears them down afterwards. Setup resets the static LDB partition-manager state,
 * sets up persistence and creates a per-test temporary directory. A system property then picks
 * either a SQL-backed store or an LDB store with single-partition tables and a mocked rollup
 * manager. Cleanup closes what was opened, deletes the directory, resets tables when partitioning
 * is supported and clears subject record caches. A static factory also supplies a mocked
 * PollingScmProxy that knows three services and resolves any host or role key.
 */
package com.wellerix.cmon;

import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.tstore.PartitioningTimeSeriesStore;
import com.wellerix.cmon.tstore.db.DbTimeSeriesStore;
import com.wellerix.cmon.tstore.db.TimeSeriesEntityCache;
import com.wellerix.cmon.tstore.leveldb.LDBBasicPartition;
import com.wellerix.cmon.tstore.leveldb.LDBBasicPartitionFactory;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBResourceManager;
import com.wellerix.cmon.tstore.leveldb.LDBSingletonPartitionPolicy;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.cmon.tstore.leveldb.LDBTableInfo;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesRawStreamTable;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesRawTypeTable;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesRollupManager;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBUtils;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.wellerix.enterprise.dbpartition.EntityManagerUtils;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.SortedMap;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.io.FileUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.mockito.Mockito;

public class TimeSeriesStoreTestBase {

  // System property that, when set, switches the tests from the LDB-based
  // implementation to the db-based implementation.
  static final String TEST_SQLDB_FLAG =
      "com.wellerix.TimeSeriesStoreTestBase.SQLdb";

  /**
   * Set up in initializeTimeSeriesStore and used both to build the SQL store and to reset tables
   * during cleanup.
   */
  protected EntityManagerFactory emf;
  /**
   * Always true for the LDB harness; for the SQL store it depends on the database type. Cleanup
   * resets tables only when it is true.
   */
  private boolean supportsPartitioning;

  /**
   * Supplies the running test method's name, which becomes part of the temporary directory path
   * under /dev/shm.
   */
  @Rule
  public TestName name = new TestName();

  /**
   * Holds a DbTimeSeriesStore or an LDBTimeSeriesStore, depending on createSqlStore(). Cleanup
   * closes it only in the LDB case.
   */
  protected PartitioningTimeSeriesStore rawTStore;
  protected File baseLdbDirectory;
  public LDBSubjectRecordStore ldbSubjectRecordStore;
  /**
   * A static mock that createForTesting overwrites on every call, so it always belongs to the most
   * recently built LDB store.
   */
  private static LDBTimeSeriesRollupManager rollupManager;        
  
  /** PollingScmProxy to use for most unit tests */
  protected PollingScmProxy scmProxy;
  /**
   * These names are the keys of the mocked services map and the arguments the work-list stubs
   * match on.
   */
  public static final String YARN_SERVICE = "YARN-1";
  public static final String IMPALA_SERVICE = "IMPALA-TEST-SERVICE";
  public static final String HDFS_SERVICE = "hdfs-1";
  
  /** Creates a mocked PollingScmProxy whose descriptor knows a few services,
   *  mgmt roles, hosts and roles.
   */ 
  public static PollingScmProxy createScmProxy(){
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    // Every lookup below is stubbed on this one descriptor mock; calls that are not stubbed return
    // Mockito defaults (null, false or empty).
    doReturn(descriptor).when(scmProxy).getScmDescriptor();
    
    // Set up some mock services
    ReadOnlyServiceDescriptor hdfs = mock(ReadOnlyServiceDescriptor.class);
    doReturn(HDFS_SERVICE).when(hdfs).getName();
    doReturn(MonitoringTypes.HDFS_SUBJECT_TYPE.toString()).when(hdfs).getServiceType();
    doReturn(CdhReleases.CDH5_0_0).when(hdfs).getServiceVersion();
    
    ReadOnlyServiceDescriptor impala = mock(ReadOnlyServiceDescriptor.class);
    doReturn(IMPALA_SERVICE).when(impala).getName();
    doReturn(MonitoringTypes.IMPALA_SUBJECT_TYPE.toString()).when(impala).getServiceType();
    doReturn(CdhReleases.CDH5_0_0).when(impala).getServiceVersion();
    // Only this exact service, type, version and key combination returns ALL; any other argument
    // set gets the mock default.
    doReturn(Work.WorkListSetting.ALL).when(descriptor).getWorkListSettingForService(IMPALA_SERVICE,
        MonitoringTypes.IMPALA_SUBJECT_TYPE.toString(), CdhReleases.CDH5_0_0,
        Work.WorkType.IMPALA_QUERY.getAdminVisibilitySettingsKey());
    
    ReadOnlyServiceDescriptor yarn = mock(ReadOnlyServiceDescriptor.class);
    doReturn(YARN_SERVICE).when(yarn).getName();
    doReturn(MonitoringTypes.YARN_SUBJECT_TYPE.toString()).when(yarn).getServiceType();
    doReturn(CdhReleases.CDH5_0_0).when(yarn).getServiceVersion();

    doReturn(Work.WorkListSetting.ALL).when(descriptor).getWorkListSettingForService(YARN_SERVICE,
        MonitoringTypes.YARN_SUBJECT_TYPE.toString(), CdhReleases.CDH5_0_0,
        Work.WorkType.YARN_APPLICATION.getAdminVisibilitySettingsKey());

    // A TreeMap orders services by String.compareTo, where uppercase sorts before lowercase, so
    // iteration goes IMPALA-TEST-SERVICE, YARN-1, hdfs-1.
    SortedMap<String, ReadOnlyServiceDescriptor> services = Maps.newTreeMap();
    services.put(IMPALA_SERVICE, impala);
    services.put(HDFS_SERVICE, hdfs);
    services.put(YARN_SERVICE, yarn);

    doReturn(services).when(descriptor).getServices();
    
    // Set up some mock mgmt roles
    ReadOnlyRoleDescriptor navigator = mock(ReadOnlyRoleDescriptor.class);
    Mockito.when(navigator.getName()).thenReturn("my_mgmt-NAVIGATOR-1");
    // Stubbed for exact role type names only; any other name passed to
    // findMgmtServiceSingletonRole returns null.
    Mockito.when(descriptor.findMgmtServiceSingletonRole("NAVIGATOR")).thenReturn(navigator);

    ReadOnlyRoleDescriptor navigatorMetadataServer = mock(ReadOnlyRoleDescriptor.class);
    Mockito.when(navigatorMetadataServer.getName()).thenReturn("my_mgmt-NAVIGATORMETASERVER-1");
    Mockito.when(descriptor.findMgmtServiceSingletonRole("NAVIGATORMETASERVER")).thenReturn(navigatorMetadataServer);

    ReadOnlyRoleDescriptor telemetrypublisher = mock(ReadOnlyRoleDescriptor.class);
    Mockito.when(telemetrypublisher.getName()).thenReturn("my_mgmt-TELEMETRYPUBLISHER-1");
    Mockito.when(descriptor.findMgmtServiceSingletonRole("TELEMETRYPUBLISHER")).thenReturn(telemetrypublisher);
    
    ReadOnlyHostDescriptor host = mock(ReadOnlyHostDescriptor.class);
    @SuppressWarnings("unchecked")
    SortedMap<?, ?> hosts = (SortedMap<?, ?>) mock(SortedMap.class);
    doReturn(hosts).when(descriptor).getHosts();
    doReturn(host).when(hosts).get(Mockito.any());
    
    ReadOnlyRoleDescriptor role = mock(ReadOnlyRoleDescriptor.class);
    @SuppressWarnings("unchecked")
    SortedMap<?, ?> roles = (SortedMap<?, ?>) mock(SortedMap.class);
    doReturn(roles).when(descriptor).getRoles();
    doReturn(role).when(roles).get(Mockito.any());
    
    // Every service, rack and cluster name counts as active, and each service reports only the
    // NO_NAMESERVICE placeholder.
    doReturn(true).when(descriptor).isActiveServiceOrNameService(anyString());
    doReturn(ImmutableSet.of(ReadOnlyScmDescriptorPlus.NO_NAMESERVICE)).when(descriptor).getNameServices(Mockito.any(ReadOnlyServiceDescriptor.class));
    
    doReturn(true).when(descriptor).isActiveRack(anyString());
    
    doReturn(true).when(descriptor).isActiveCluster(anyString());
    
    return scmProxy;
  }

  /**
   * Identifies the partition rollup granularity to test. Subclasses can
   * override as desired.
   */
  protected PartitionDesignator.PartitionRollup getDefaultPartitionRollup() {
    // Only the SQL branch passes this through EntityManagerUtils.getPartitionRollup; the LDB
    // branch ignores it.
    return PartitionDesignator.PartitionRollup.DAILY;
  }

  public File getTempLDBDirectory() {
    return getTempLDBDirectory(name);
  }

  /**
   * Under /dev/shm the File is only named, not created, and nanoTime keeps repeated runs of the
   * same method apart. Otherwise Guava creates a new temp directory on disk.
   */
  public static File getTempLDBDirectory(TestName name) {
    // Prefer the in-memory filesystem when it is available
    if (new File("/dev/shm").exists()) {
      return new File("/dev/shm/" + name.getMethodName() + System.nanoTime());
    } else {
      return Files.createTempDir();
    }
  }
  
  @BeforeClass
  public static void beforeClass() {
    // We should only have to call this once in this entire classloader,
    // but by putting it here, we guarantee that this must be called before
    // any Message object is accessed (in particular, Message schemas).
    MonitoringTypes.touch();
  }

  /**
   * The static partition-manager reset runs before any store is built. The scm proxy is built last
   * from mocks alone and does not depend on the stores.
   */
  @Before
  public void initializeTimeSeriesStore() throws IOException {
    // Clear the partition manager list so that we don't accidentally try to
    // close partition managers left open from a previous test run. We
    // instantiate a new resource manager so that it knows all the appropriate
    // resources available.
    LDBPartitionManager.allPartitionManagers.clear();
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    // Pins the global start time to the epoch, the same instant WorkStoreTestBase later passes to
    // forcePartitionManagement.
    LDBPartitionManager.setGlobalStartTime(new Instant(0));

    // now, start everybody up!
    emf = FirehoseEntityManagerUtils.setupPersistence();

    baseLdbDirectory = getTempLDBDirectory();

    // A large size limit for the subject record store.
    String subjectDir = baseLdbDirectory.getAbsolutePath() + "/subject_store";
    // (1L << 31) * 10 evaluates to 21,474,836,480. The long literal keeps the shift from producing
    // a negative int.
    ldbSubjectRecordStore = LDBSubjectRecordStore.create("application", subjectDir,
        (1L << 31) * 10, 10000L, new Duration(300L), new Duration(60000L));
    ldbSubjectRecordStore.forcePartitionManagement(Instant.now());

    if (createSqlStore()) {
      // using SQL store
      DbType dbType = DbType.getDatabaseType(emf);
      supportsPartitioning = DbType.canHandlePartitioning(dbType);
      rawTStore = DbTimeSeriesStore.create(
          emf,
          EntityManagerUtils.getPartitionRollup(emf, getDefaultPartitionRollup()));
    } else {
      // using LDB test harness

      supportsPartitioning = true;
      
      // Force cache with max_size =1. 
      ReadOnlyScmDescriptorPlus mockDescriptor = mock(ReadOnlyScmDescriptorPlus.class);
      // This descriptor is a separate bare mock, unrelated to the scmProxy built at the end of
      // setup.
      TimeSeriesEntityCache cache = new TimeSeriesEntityCache(mockDescriptor, 1);
      LDBTimeSeriesMetadataStore mdStore = new LDBTimeSeriesMetadataStore(baseLdbDirectory.getAbsolutePath(), cache);
      rawTStore = createForTesting(mdStore, baseLdbDirectory);
      // Unlike the SQL branch, the LDB store has partition management forced at the current time
      // before any test uses it.
      rawTStore.forcePartitionManagement(Instant.now());
    }

    // Initialize the Translator messages.
    Translator.initializeMessages(SupportedLocale.ENGLISH);
    
    scmProxy = createScmProxy();
  }

  /**
   * Creates an LDB-based TimeSeriesStore suitable for testing.
   * @throws IOException if it fails to create the LDB partitions.
   */
  public static LDBTimeSeriesStore createForTesting(LDBTimeSeriesMetadataStore mdStore, File baseLdbDirectory)
      throws IOException {
    
    // Passed unchanged to both the stream table and the type table, so the two tables are
    // configured alike.
    int numEntries = 2;
    
    // streams and types each on a single partition
    LDBTableInfo tsTable =
        new LDBTableInfo("application", "stream", new LDBSingletonPartitionPolicy(),
            numEntries, LDBTableInfo.TableConfigType.RAW_TS, LDBUtils.SCHEMA_TEST_ONLY);
    // Stream partitions live directly in baseLdbDirectory and type partitions in its
    // ts-entity-type subdirectory, which keeps the two managers' directories apart. Both managers
    // get Duration.ZERO.
    LDBPartitionManager<LDBBasicPartition> pm =
        LDBPartitionManager.createLDBPartitionManager(
            JniDBFactory.factory,
            new LDBBasicPartitionFactory(), baseLdbDirectory, tsTable, Duration.ZERO);
    LDBTableInfo tsTypeTable =
        new LDBTableInfo("application", "type", new LDBSingletonPartitionPolicy(),
            numEntries, LDBTableInfo.TableConfigType.RAW_TS, LDBUtils.SCHEMA_TEST_ONLY);
    LDBPartitionManager<LDBBasicPartition> typePM =
        LDBPartitionManager.createLDBPartitionManager(
            JniDBFactory.factory,
            new LDBBasicPartitionFactory(),
            new File(baseLdbDirectory.getAbsolutePath(), "ts-entity-type"),
            tsTypeTable, Duration.ZERO);
    
    LDBTimeSeriesRawStreamTable rawStreamTable = new LDBTimeSeriesRawStreamTable(pm, tsTable);
    
    // The rollup manager reports an empty rollup-table map, so the store is built only over the
    // raw stream and type tables.
    rollupManager = mock(LDBTimeSeriesRollupManager.class);
    
    Mockito.doReturn(ImmutableMap.of()).when(rollupManager).getAllRollupTables();
    
    LDBTimeSeriesStore tstore =
        new LDBTimeSeriesStore("application", rawStreamTable,
            LDBTimeSeriesRawTypeTable.create(typePM, mdStore), null, null, mdStore, rollupManager);
    // The metadata cache is initialized only after the store that shares mdStore has been
    // constructed.
    mdStore.initializeCache();
    return tstore;
  }

  /**
   * Each step is null-checked, so cleanup still runs when setup stopped partway. The LDB store is
   * closed before its directory is deleted.
   */
  @After
  public void cleanupTimeSeriesStore() throws IOException {
    if (!createSqlStore() && rawTStore != null) {
      rawTStore.close();
    } 
    if (ldbSubjectRecordStore != null) {
      ldbSubjectRecordStore.close();
    }
    if (baseLdbDirectory != null) {
      FileUtils.deleteDirectory(baseLdbDirectory);
    }
    if (supportsPartitioning) {
      // Tables are reset only when partitioning is supported. This holds for every LDB run and for
      // SQL runs only on databases that can partition.
      EntityManagerUtils.resetTables(emf);
    }
    KaiserSubjectRecordFactory.clearCaches();
  }

  protected boolean createSqlStore() {
    // Called in both setup and cleanup; the two calls see the same choice as long as the property
    // does not change during a test.
    return (System.getProperty(TEST_SQLDB_FLAG) != null);
  }
}
