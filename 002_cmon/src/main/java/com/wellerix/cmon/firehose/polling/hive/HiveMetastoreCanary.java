/*
 * Runs a health check against one Hive Metastore and records the outcome and how long the check
 * took. The check creates the principal's home directory through an HDFS task and points the
 * client configuration at this metastore. It then opens a metastore client, drops leftovers, and
 * creates and reads back a catalog (when supported), a database, a table and optional partitions,
 * dropping whatever it fetched in a finally block. The result field is shared by all steps: the
 * first failure sets it, later drop failures never override it, and postWork turns a missing
 * result into a failure code before publishing it with the run's duration.
 */
package com.wellerix.cmon.firehose.polling.hive;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.hive.AlreadyExistsException;
import com.wellerix.cmf.cdhclient.common.hive.Catalog;
import com.wellerix.cmf.cdhclient.common.hive.Database;
import com.wellerix.cmf.cdhclient.common.hive.FieldSchema;
import com.wellerix.cmf.cdhclient.common.hive.MetaException;
import com.wellerix.cmf.cdhclient.common.hive.MetastoreClient;
import com.wellerix.cmf.cdhclient.common.hive.NoSuchObjectException;
import com.wellerix.cmf.cdhclient.common.hive.Partition;
import com.wellerix.cmf.cdhclient.common.hive.Table;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractCdhWorkUsingClientConfigs;
import com.wellerix.cmon.firehose.polling.CdhTask;
import com.wellerix.cmon.firehose.polling.CdhTaskType;
import com.wellerix.cmon.firehose.polling.CreateDirectoryTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.hive.MetastoreCanaryResult;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the logic of a canary task that assesses the
 * state of a single Hive Metastore.
 */
public class HiveMetastoreCanary extends AbstractCdhWorkUsingClientConfigs<Object> {
  /**
   * Returned by getUserToImpersonate whenever the client configuration is not secure.
   */
  @VisibleForTesting public static final String HUE_PRINCIPAL_NAME = "hue";
  private static final Logger LOG = LoggerFactory.getLogger(HiveMetastoreCanary.class);
  /**
   * Wraps LOG with a 15-minute duration and is used for all warnings here, since the canary
   * repeats the same failures run after run.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));
  /**
   * Fixed table name used for creation, lookup, drop and the initial cleanup, so every run of
   * every metastore uses the same table name inside its own per-metastore database.
   */
  public static final String CM_TEST_TABLE = "CM_TEST_TABLE";

  private final ReadOnlyServiceDescriptor hiveService;
  private final ReadOnlyRoleDescriptor metastore;
  private final ReadOnlyScmDescriptorPlus descriptor;
  private final TimeSeriesStore tstore;
  private final CMONConfiguration config;

  /**
   * Catalog and database names are suffixed with the metastore name, so two metastores checked at
   * once never touch each other's objects.
   */
  private final String databaseToCreate;
  /**
   * This URI and catalogUri stay null when no SMON principal is known; the create steps that read
   * them are only reached after createPrincipalHomeDir has confirmed the principal and home
   * directory are non-null.
   */
  private final String databaseUri;
  private final String catalogToCreate;
  private final String catalogUri;
  /**
   * Set by doWorkWithClientConfig; postWork fills in whichever is still missing so the duration
   * can always be computed.
   */
  private Instant startTime;
  private Instant endTime;
  /**
   * Null means no outcome recorded yet. Create and get steps overwrite it and stop the run, while
   * drop steps only set it when still null, so the first failure wins.
   */
  private MetastoreCanaryResult result;
  /**
   * Zero makes createPartitions return at once without calling the metastore; a negative value
   * also creates nothing because the loop never runs.
   */
  private final int numPartitionsToCreate;
  /**
   * When null, the constructor leaves the home directory and both URIs null, and
   * createPrincipalHomeDir then fails the run with FAIL_CREATE_DIRECTORY_DEPENDENCY.
   */
  private final String smonPrincipal;
  private final String smonPrincipalHomeDir;

  /**
   * Constructor
   * @param hiveService the Hive service that this Metastore runs under.
   * @param metastore the Hive Metastore to assess.
   * @param descriptor an instance of {@link ReadOnlyScmDescriptorPlus} that
   *                   contains information about this Metastore and its config.
   * @param tstore a {@link TimeSeriesStore} used to store results of the assessment.
   * @param config the SMON configuration
   */
  public HiveMetastoreCanary(ReadOnlyServiceDescriptor hiveService, ReadOnlyRoleDescriptor metastore,
                             ReadOnlyScmDescriptorPlus descriptor, TimeSeriesStore tstore, CMONConfiguration config) {
    super(hiveService);
    Preconditions.checkNotNull(hiveService);
    Preconditions.checkNotNull(metastore);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(config);

    this.hiveService = hiveService;
    this.descriptor = descriptor;
    this.tstore = tstore;
    this.config = config;
    this.metastore = metastore;

    // These helpers read the config field, so config must be assigned above before they are
    // called.
    databaseToCreate = getDatabaseNameToCreate(metastore, descriptor);
    catalogToCreate = getCatalogNameToCreate(metastore, descriptor);

    smonPrincipal = descriptor.getSmonPrincipal();
    if (null != smonPrincipal) {
      // The home directory must be assigned before getDatabaseUri and getCatalogUri run, because
      // getCanaryWorkingDir reads it; catalogToCreate must likewise already be set for
      // getCatalogUri.
      smonPrincipalHomeDir = descriptor.getHomeDirectoryForPrincipal(hiveService,
        smonPrincipal, "smon_derived_configs_safety_valve");
      databaseUri = getDatabaseUri(metastore, descriptor);
      catalogUri = getCatalogUri(descriptor);
    } else {
      smonPrincipalHomeDir = null;
      databaseUri = null;
      catalogUri = null;
    }

    // Partition count comes from the descriptor, with the monitor configuration value as the
    // default.
    numPartitionsToCreate = descriptor.getHiveMetastoreCanaryNumPartitionsToCreate(metastore,
      config.getHiveMetastoreCanaryNumPartitionsToCreate(), "smon_derived_configs_safety_valve");
  }

  /**
   *
   * @param metastore the Hive Metastore to assess.
   * @param descriptor an instance of {@link ReadOnlyScmDescriptorPlus} that
   *                   contains information about this Metastore and its config.
   * @return the name of the catalog
   */
  @VisibleForTesting String getCatalogNameToCreate(ReadOnlyRoleDescriptor metastore,
                                                   ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(metastore);
    Preconditions.checkNotNull(descriptor);
    final String baseName = descriptor.getHiveMetastoreCanaryCatalogName(metastore,
      config.getHiveMetastoreCanaryCatalogName(), "smon_derived_configs_safety_valve");
    // Hyphens become underscores; for example a base name "canary" and metastore "hive-ms-1" give
    // "canary_hive_ms_1".
    return String.format("%s_%s", baseName, metastore.getName().replaceAll("-", "_"));
  }

  /**
   * @param metastore the Hive Metastore to assess.
   * @param descriptor an instance of {@link ReadOnlyScmDescriptorPlus} that
   *                   contains information about this Metastore and its config.
   * @return the name of the database
   */
  @VisibleForTesting String getDatabaseNameToCreate(ReadOnlyRoleDescriptor metastore,
                                                    ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(metastore);
    Preconditions.checkNotNull(descriptor);
    final String baseName = descriptor.getHiveMetastoreCanaryDbName(metastore,
      config.getHiveMetastoreCanaryDbName(), "smon_derived_configs_safety_valve");
    // Same naming rule as the catalog, with the database base name in front of the underscored
    // metastore name.
    return String.format("%s_%s", baseName, metastore.getName().replaceAll("-", "_"));
  }

  /**
   *
   * @param metastore the Hive Metastore to assess.
   * @param descriptor an instance of {@link ReadOnlyScmDescriptorPlus} that
   *                   contains information about this Metastore and its config.
   * @return the URI of the database
   */
  @VisibleForTesting String getDatabaseUri(ReadOnlyRoleDescriptor metastore,
                                           ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(metastore);
    Preconditions.checkNotNull(descriptor);
    // Nests the database under the catalog directory; for example home "/home/p", location "loc",
    // catalog "cat_ms_1" and metastore "ms-1" give "/home/p/loc/cat_ms_1/ms_1".
    return String.format("%s/%s", getCatalogUri(descriptor), metastore.getName().replaceAll("-", "_"));
  }

  /**
   * @param descriptor an instance of {@link ReadOnlyScmDescriptorPlus} that
   *                   contains information about this Metastore and its config.
   * @return the URI of the catalog.  Will be in the canary work experiment
   * directory.
   */
  String getCatalogUri(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);
    // Reads the catalogToCreate field rather than recomputing it, so it only gives a full path
    // after the constructor has set that field.
    return String.format("%s/%s", getCanaryWorkingDir(descriptor), catalogToCreate);
  }

  /**
   * @param descriptor the SCM descriptor.
   * @return the experiment working (scratch) directory.
   */
  String getCanaryWorkingDir(ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(descriptor);
    // The configured database location, relative to the principal's home directory.
    return String.format("%s/%s", smonPrincipalHomeDir, descriptor.getHiveMetastoreCanaryDbLocationUri(hiveService,
      config.getHiveMetastoreCanaryDbLocationUri(), "smon_derived_configs_safety_valve"));
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {
    // Nothing to do before the work.
  }

  /**
   * During a single canary run, we create a catalog, a database,
   * a table with complex types, and partitions in that table if partitions are enabled.
   * Since we don't know which step failed on a previous run, leftovers are dropped
   * before they are created again.
   *
   * @throws Exception because catching all Exceptions
   */
  @Override
  public Void doWorkWithClientConfig(FirehoseClientConfiguration hadoopConf,
                                     boolean isNewClientState) throws Exception {

    Preconditions.checkNotNull(hadoopConf);
    // Recorded before any step so postWork can measure even a run that fails early.
    startTime = Instant.now();

    // Initialized in case we fail before we get that far.
    MetastoreClient client = null;
    Catalog cat = null;
    Database db = null;
    Table tbl = null;
    // Cleared so an outcome left from an earlier run cannot mask this run's result or block the
    // drop steps from recording theirs.
    result = null;

    try {
      // Make home directory for canary principal.
      if (!createPrincipalHomeDir()) {
        // Each early return leaves result already set by the failing step; the finally block still
        // runs, but with nothing fetched there is nothing to drop.
        return null;
      }

      if (!setMetastoreUri(hadoopConf)) {
        return null;
      }
      // The client is built from the configuration only after setMetastoreUri has added the
      // metastore URI to it.
      client = CdhContext.getCurrentContext().getHadoopFactory().getMetastoreClient(hadoopConf.asStringMap());
      // Leftovers from an interrupted run are removed first; otherwise the create calls below
      // would hit AlreadyExistsException and fail the run.
      cleanUpFromPreviousRuns(client);
      try {
        if (!createCat(client)) {
          return null;
        }
        cat = getCat(client);
        if (null == cat) {
          return null;
        }
      } catch (UnsupportedOperationException ex) {
        // Catalogs are not supported by this client; continue without one.
      }
      if (!createDb(client)) {
        return null;
      }
      db = getDb(client);
      if (null == db) {
        return null;
      }

      if (!createTable(db, client)) {
        return null;
      }
      tbl = getTable(db, client);
      if (null == tbl) {
        return null;
      }

      // numPartitionsToCreate is positive if we are enabled
      createPartitions(tbl, client);

    } finally {
      // Only objects that were fetched back are dropped, and in reverse order of creation: table,
      // then database, then catalog.
      if (null != tbl) {
        dropTable(tbl, client);
      }
      if (null != db) {
        dropDb(db, client);
      }
      if (null != cat) {
        dropCat(cat, client);
      }
      // Commons IO closeQuietly ignores a null client and swallows close errors, so cleanup never
      // throws from here.
      IOUtils.closeQuietly(client);
      endTime = Instant.now();
    }
    // OK is recorded only when no step set a result. An exception escaping the try skips this
    // line, leaving result null for postWork to map to FAIL_UNKNOWN.
    if (null == result) { result = MetastoreCanaryResult.OK; }
    return null;
  }

  /**
   * Create the home directory that will be used by this canary's principal.
   * @return true if successful, false if not.
   */
  private boolean createPrincipalHomeDir() {
    // Both the principal and its home directory are required; the else branch covers either being
    // null.
    if ((null != smonPrincipal) && (null != smonPrincipalHomeDir)) {
      // The directory is created through the HDFS service Hive depends on; without one the run
      // fails before any metastore call.
      final ReadOnlyServiceDescriptor service = descriptor.getHiveHdfsDependentService(hiveService);
      if (null == service) {
        THROTTLED_LOG.warn("Could not find dependent hdfs service for: " + hiveService.getName());
        result = MetastoreCanaryResult.FAIL_CREATE_DIRECTORY_DEPENDENCY;
        return false;
      }

      // Permissions come from the descriptor with the default read from the CMONConfiguration
      // singleton, not from the injected config field.
      final CreateDirectoryTask task = new CreateDirectoryTask(service, descriptor, tstore,
        smonPrincipalHomeDir, smonPrincipal, smonPrincipal,
        descriptor.getHiveMetastoreCanaryPrincHomeDirPermissions(hiveService,
          CMONConfiguration.getSingleton().getHiveMetastoreCanaryPrincHomeDirPermissions(),
          "smon_derived_configs_safety_valve"));
      final CdhTask runner = getCdhTask(service);
      try {
        // Only a true value from the task counts as success; a false value or any exception from
        // running or waiting on it falls through to FAIL_CREATE_DIRECTORY_DEPENDENCY.
        if (runner.runTask(task).get()) {
          return true;
        }
      } catch (Exception ex) {
        THROTTLED_LOG.warn("Could not create hue home directory for metastore " + metastore.getName(), ex);
      }

      result = MetastoreCanaryResult.FAIL_CREATE_DIRECTORY_DEPENDENCY;
      return false;
    } else {
      THROTTLED_LOG.warn("Could not determine home directory for smon principal: " + smonPrincipal);
      result = MetastoreCanaryResult.FAIL_CREATE_DIRECTORY_DEPENDENCY;
      return false;
    }
  }

  /**
   * Abstractly instantiates a CdhTask. Done like this for tests.
   * @return the {@link CdhTask}
   */
  @VisibleForTesting
  protected CdhTask getCdhTask(final ReadOnlyServiceDescriptor hdfsService) {
    // Tests override this to supply a stub task runner; the task is tagged with the metastore's
    // name.
    return new CdhTask(CdhTaskType.HIVE_CREATE_DIR_TASK, metastore.getName(), hdfsService,
        descriptor, config);
  }

  /**
   * @param hadoopConf used to anchor uri
   * @return true if successful. false if we couldn't make the hadoop conf because HMS knob was missing
   */
  private boolean setMetastoreUri(FirehoseClientConfiguration hadoopConf) {
    Preconditions.checkNotNull(hadoopConf);
    // The URI is read from the role's "hive.metastore.uri" setting for the metastore's version and
    // copied into the client configuration under "hive.metastore.uris".
    String metastoreUri = descriptor.getConfigForRole(metastore.getName(),
      "HIVE", metastore.getRoleType(), descriptor.getVersion(metastore),
      "hive.metastore.uri");
    if (null == metastoreUri) {
      THROTTLED_LOG.warn("Could not determine metastore uri for " + metastore.getName());
      result = MetastoreCanaryResult.FAIL_UNKNOWN;
      return false;
    }
    // Changes the caller's configuration, which doWorkWithClientConfig then turns into the
    // client's settings.
    hadoopConf.setProperty("hive.metastore.uris", metastoreUri);
    return true;
  }

  private boolean createCat(MetastoreClient client) {
    Preconditions.checkNotNull(client);
    final Catalog catalog = new Catalog();
    catalog.setName(catalogToCreate);
    catalog.setLocationUri(catalogUri);

    try {
      client.createCatalog(catalog);
      return true;
    } catch (AlreadyExistsException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": catalog already exists");
    } catch (MetaException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ":Failed to create catalog ", ex);
    }
    // A catalog that already exists and a server-side error both give FAIL_CREATE_CAT; any other
    // exception propagates to the caller.
    result = MetastoreCanaryResult.FAIL_CREATE_CAT;
    return false;
  }

  private Catalog getCat(MetastoreClient client) {
    Preconditions.checkNotNull(client);
    try {
      return client.getCatalog(catalogToCreate);
    } catch (MetaException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ":Failed to retrieve catalog ", ex);
    } catch (NoSuchObjectException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": No catalog found", ex);
    }
    // Both lookup errors give FAIL_GET_CAT and a null catalog, which makes the caller stop.
    result = MetastoreCanaryResult.FAIL_GET_CAT;
    return null;
  }

  private void dropCat(Catalog cat, MetastoreClient client) {
    Preconditions.checkNotNull(cat);
    Preconditions.checkNotNull(client);
    try {
      // Drop errors never stop the run; they only record FAIL_DROP_CAT when no earlier failure
      // exists.
      client.dropCatalog(cat.getName(), false);
    } catch (NoSuchObjectException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Failed to drop catalog. Catalog does not exist", ex);
      // If something else failed, we want to use that result instead.
      if (null == result) { result = MetastoreCanaryResult.FAIL_DROP_CAT; }
    } catch (MetaException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Failed to drop catalog", ex);
      if (null == result) { result = MetastoreCanaryResult.FAIL_DROP_CAT; }
    }
  }

  private boolean createDb(MetastoreClient client) {
    Preconditions.checkNotNull(client);
    final Database db = new Database();
    db.setName(databaseToCreate);
    db.setLocationUri(databaseUri);
    db.setDescription("Service Monitor Metastore Canary Test Database");
    // The catalog name is set even when the client has no catalog support and no catalog was
    // created.
    db.setCatalogName(catalogToCreate);
    try {
      client.createDatabase(db);
      return true;
    } catch (AlreadyExistsException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": database already exists");
    } catch (MetaException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ":Failed to create database ", ex);
    }
    // Same mapping as for catalogs: an existing database or a MetaException gives FAIL_CREATE_DB.
    result = MetastoreCanaryResult.FAIL_CREATE_DB;
    return false;
  }

  private Database getDb(MetastoreClient client) {
    Preconditions.checkNotNull(client);
    try {
      // Looked up by catalog and database name together, matching how createDb placed it.
      return client.getDatabase(catalogToCreate, databaseToCreate);
    } catch (MetaException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ":Failed to retrieve database ", ex);
    } catch (NoSuchObjectException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": No database found", ex);
    }
    result = MetastoreCanaryResult.FAIL_GET_DB;
    return null;
  }

  private boolean createTable(Database db, MetastoreClient client) {
    Preconditions.checkNotNull(db);
    Preconditions.checkNotNull(client);
    List<FieldSchema> cols = Lists.newArrayList();
    cols.add(new FieldSchema("s", "string", "test string"));
    cols.add(new FieldSchema("f", "float", "test float"));
    // Add a complex type to make sure value serialization doesn't blow up.
    final String complexType = String.format("%s<%s<%s,%s<p1:%s,p2:%s>>>", "array",
      "map", "string", "struct", "int", "int");
    cols.add(new FieldSchema("a", complexType, "test complex type"));
    List<FieldSchema> partitionKeys = Lists.newArrayList();
    // Two partition keys; createPartitions supplies one string and one integer value per partition
    // in this order.
    partitionKeys.add(new FieldSchema("p1", "string", "partition-key-1"));
    partitionKeys.add(new FieldSchema("p2", "int", "partition-key-2"));

    Table tbl = Table.newTable(cols, catalogToCreate, db.getName(), CM_TEST_TABLE, partitionKeys);
    try {
      client.createTable(tbl);
      return true;
    } catch (AlreadyExistsException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Table already exists in db");
    } catch (MetaException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Failed to create table", ex);
    }
    result = MetastoreCanaryResult.FAIL_CREATE_TABLE;
    return false;
  }

  private Table getTable(Database db, MetastoreClient client) {
    Preconditions.checkNotNull(db);
    Preconditions.checkNotNull(client);
    try {
      Table ret = client.getTable(catalogToCreate, db.getName(), CM_TEST_TABLE);
      // The fetched table's name is overwritten with the constant before it is returned to the
      // caller.
      ret.setTableName(CM_TEST_TABLE);
      return ret;
    } catch (MetaException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Failed to retrieve table", ex);
    } catch (NoSuchObjectException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": No table named " + CM_TEST_TABLE +
        " found in database ", ex);
    }
    // Both lookup errors give FAIL_GET_TABLE and null, so the run stops and no table is dropped.
    result = MetastoreCanaryResult.FAIL_GET_TABLE;
    return null;
  }

  private List<Partition> createPartitions(Table tbl, MetastoreClient client) {
    Preconditions.checkNotNull(tbl);
    Preconditions.checkNotNull(client);
    if (0 == numPartitionsToCreate) {
      return Lists.newArrayList();
    }
    // for the logging
    String partLoc = null;
    try {
      List<Partition> ret = Lists.newArrayList();
      for (int ii = 0; ii < numPartitionsToCreate; ii++) {
        partLoc = "part" + ii;
        // Values match the key types: for ii = 0 the values are "p0" and "420" with location
        // "part0"; for ii = 12 they are "p12" and "4212".
        List<String> values = Lists.newArrayList("p" + ii, "42" + ii);
        Partition partition = Partition.newPartition(tbl, values, partLoc);
        // Partitions are added one at a time, so a failure leaves the earlier partitions in place
        // for the table drop to handle.
        ret.add(client.addPartition(partition));
      }
      return ret;
    } catch (AlreadyExistsException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Partition " + partLoc + " already exists");
    } catch (MetaException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Failed to create partition(s) for table " + CM_TEST_TABLE, ex);
    }
    // Overwrites result even though the caller keeps going; the later drop steps then leave this
    // failure in place.
    result = MetastoreCanaryResult.FAIL_CREATE_PARTITION;
    return null;
  }

  private void dropDb(Database db, MetastoreClient client) {
    Preconditions.checkNotNull(db);
    Preconditions.checkNotNull(client);
    try {
      // Uses the catalog name stored on the fetched database rather than the field, so the drop
      // targets the object that was read back.
      client.dropDatabase(db.getCatalogName(), db.getName(), true, false, false);
    } catch (NoSuchObjectException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Failed to drop database. Database does not exist", ex);
      // If something else failed, we want to use that result instead.
      if (null == result) {
        result = MetastoreCanaryResult.FAIL_DROP_DB;
      }
    } catch (MetaException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Failed to drop database", ex);
      if (null == result) {
        result = MetastoreCanaryResult.FAIL_DROP_DB;
      }
    }
  }

  private void dropTable(Table tbl, MetastoreClient client) {
    Preconditions.checkNotNull(tbl);
    Preconditions.checkNotNull(client);
    try {
      // The table is addressed by its stored catalog and database names plus the fixed table name.
      client.dropTable(tbl.getCatalogName(), tbl.getDbName(), CM_TEST_TABLE, true, false);
    } catch (MetaException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Failed to drop table ", ex);
      if (null == result) {
        result = MetastoreCanaryResult.FAIL_DROP_TABLE;
      }
    } catch (NoSuchObjectException ex) {
      THROTTLED_LOG.warn("Metastore " + metastore.getName() + ": Failed to drop table. Table does not exist", ex);
      if (null == result) {
        result = MetastoreCanaryResult.FAIL_DROP_TABLE;
      }
    }
  }

  /**
   * Each drop has its own try so one failure does not skip the rest. Errors are only logged at
   * info and never touch result, since the objects usually do not exist. Children are dropped
   * before parents: table, database, then catalog.
   */
  private void cleanUpFromPreviousRuns(MetastoreClient client) {
    try {
      client.dropTable(catalogToCreate, databaseToCreate, CM_TEST_TABLE, true, true);
    } catch (Exception ex) {
      THROTTLED_LOG.info("Metastore " + metastore.getName() + ": Failed to drop table during initial cleanup", ex);
    }

    try {
      client.dropDatabase(catalogToCreate, databaseToCreate, true, true, true);
    } catch (Exception ex) {
      THROTTLED_LOG.info("Metastore " + metastore.getName() + ": Failed to drop database during initial cleanup", ex);
    }

    try {
      client.dropCatalog(catalogToCreate, true);
    } catch (Exception ex) {
      THROTTLED_LOG.info("Metastore " + metastore.getName() + ": Failed to drop catalog during initial cleanup", ex);
    }
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    // If the work never started, start and end are both set to now, so the recorded duration is
    // zero.
    if (null == startTime) {
      startTime = endTime = Instant.now();
    } else if (null == endTime) {
      endTime = Instant.now();
    }
    // Reached when the work never ran or an exception escaped it before any outcome was recorded.
    if (null == result) {
      result = MetastoreCanaryResult.FAIL_UNKNOWN;
    }
    KaiserSubjectRecordFactory.setMetastoreCanaryResult(metastore.getName(),  result);
    TimeSeriesMetadataStore.TimeSeriesEntity metastoreEntity =
      TimeSeriesEntityBuilder.getOrCreateRole(tstore, metastore, hiveService, descriptor.getHost(metastore));
    // The duration is stored in milliseconds at the start time; for example an end 1,250 ms after
    // the start writes 1250.0.
    tstore.write(metastoreEntity, startTime, ImmutableMap.of(MetricEnum.CANARY_DURATION,
      Double.valueOf(new Duration(startTime, endTime).getMillis())));
  }

  /**
   * In non-secure clusters, we impersonate Hue.
   */
  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    Preconditions.checkNotNull(conf);
    // Returns no user when the configuration is secure, so no impersonation takes place.
    if (conf.isSecure()) {
      // No impersonation in a secure cluster.
      return null;
    } else {
      return HUE_PRINCIPAL_NAME;
    }
  }

  /**
   * Test-only accessors for the timestamps set by the work and postWork.
   */
  @VisibleForTesting Instant getStartTime() { return startTime; }
  @VisibleForTesting Instant getEndTime() { return endTime; }
}
