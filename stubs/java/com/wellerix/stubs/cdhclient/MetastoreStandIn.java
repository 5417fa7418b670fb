/*
 * Keeps one metastore per lower-cased host and port in a process-wide map, so every client made
 * for the same first URI shares its contents. Each Client call locks that metastore while it reads
 * or changes it. The nested catalogs map holds the names and partitions, while catalogObjects and
 * databaseObjects hold the objects as they were created. The catalog hive has no stored object, so
 * getCatalog builds one that carries only its name.
 */
package com.wellerix.stubs.cdhclient;

import com.wellerix.cmf.cdhclient.common.hive.AlreadyExistsException;
import com.wellerix.cmf.cdhclient.common.hive.Catalog;
import com.wellerix.cmf.cdhclient.common.hive.Database;
import com.wellerix.cmf.cdhclient.common.hive.MetaException;
import com.wellerix.cmf.cdhclient.common.hive.MetastoreClient;
import com.wellerix.cmf.cdhclient.common.hive.NoSuchObjectException;
import com.wellerix.cmf.cdhclient.common.hive.Partition;
import com.wellerix.cmf.cdhclient.common.hive.Table;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Hive metastore and its client (not part of the product): the catalogs,
 * databases, tables and partitions of one metastore, kept in this process's memory, one metastore
 * per URI that the client configuration's {@code hive.metastore.uris} names (thrift://host:port).
 * Names are case-insensitive, as the metastore's are; the catalog {@code hive} exists from the
 * start. A missing object fails with {@link NoSuchObjectException}, a second one of a name with
 * {@link AlreadyExistsException}, dropping a catalog or database that still holds objects (without
 * cascade) with {@link MetaException}.
 */
class MetastoreStandIn {
  private static final String DEFAULT_CATALOG = "hive";
  private static final Map<String, MetastoreStandIn> METASTORES = Maps.newHashMap();

  /** catalog -> database -> table -> partition values. */
  private final Map<String, Map<String, Map<String, TableEntry>>> catalogs = Maps.newHashMap();
  private final Map<String, Catalog> catalogObjects = Maps.newHashMap();
  private final Map<String, Database> databaseObjects = Maps.newHashMap();

  private static class TableEntry {
    final Table table;
    final Map<List<String>, Partition> partitions = Maps.newHashMap();

    TableEntry(Table table) {
      this.table = table;
    }
  }

  private MetastoreStandIn() {
    // The catalog hive starts with no databases in it, unlike a Hive metastore, which also creates
    // the database default when it starts.
    catalogs.put(DEFAULT_CATALOG, Maps.<String, Map<String, TableEntry>>newHashMap());
  }

  /** A client of the metastore of the configuration's first URI. */
  static MetastoreClient client(Map<String, String> conf) throws MetaException {
    String uris = conf.get("hive.metastore.uris");
    if (uris == null || uris.trim().isEmpty()) {
      throw new MetaException("No hive.metastore.uris in the client configuration");
    }
    URI uri;
    try {
      uri = URI.create(uris.split(",")[0].trim());
    } catch (IllegalArgumentException e) {
      throw new MetaException("Invalid metastore URI " + uris + ": " + e.getMessage());
    }
    if (!"thrift".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0) {
      throw new MetaException("Not a metastore URI (thrift://host:port): " + uri);
    }
    final MetastoreStandIn metastore;
    synchronized (METASTORES) {
      String key = uri.getHost().toLowerCase() + ":" + uri.getPort();
      if (!METASTORES.containsKey(key)) {
        METASTORES.put(key, new MetastoreStandIn());
      }
      metastore = METASTORES.get(key);
    }
    return metastore.new Client();
  }

  private static String key(String name) {
    return name == null ? null : name.toLowerCase();
  }

  private static String catalogOf(String catName) {
    return catName == null ? DEFAULT_CATALOG : key(catName);
  }

  private Map<String, Map<String, TableEntry>> catalog(String catName)
      throws NoSuchObjectException {
    Map<String, Map<String, TableEntry>> cat = catalogs.get(catalogOf(catName));
    if (cat == null) {
      throw new NoSuchObjectException("catalog " + catName + " not found");
    }
    return cat;
  }

  private Map<String, TableEntry> database(String catName, String dbName)
      throws NoSuchObjectException {
    Map<String, TableEntry> db = catalog(catName).get(key(dbName));
    if (db == null) {
      throw new NoSuchObjectException("database " + catName + "." + dbName + " not found");
    }
    return db;
  }

  private TableEntry table(String catName, String dbName, String tableName)
      throws NoSuchObjectException {
    TableEntry table = database(catName, dbName).get(key(tableName));
    if (table == null) {
      throw new NoSuchObjectException(
          "table " + catName + "." + dbName + "." + tableName + " not found");
    }
    return table;
  }

  private class Client implements MetastoreClient {
    @Override
    public void createCatalog(Catalog catalog) throws AlreadyExistsException, MetaException {
      synchronized (MetastoreStandIn.this) {
        if (catalog.getName() == null) {
          throw new MetaException("A catalog needs a name");
        }
        if (catalogs.containsKey(key(catalog.getName()))) {
          throw new AlreadyExistsException("catalog " + catalog.getName() + " already exists");
        }
        catalogs.put(key(catalog.getName()), Maps.<String, Map<String, TableEntry>>newHashMap());
        catalogObjects.put(key(catalog.getName()), catalog);
      }
    }

    @Override
    public Catalog getCatalog(String catName) throws NoSuchObjectException {
      synchronized (MetastoreStandIn.this) {
        catalog(catName);
        Catalog cat = catalogObjects.get(catalogOf(catName));
        if (cat == null) {
          cat = new Catalog();
          cat.setName(DEFAULT_CATALOG);
        }
        return cat;
      }
    }

    @Override
    public void dropCatalog(String catName, boolean ifExists)
        throws NoSuchObjectException, MetaException {
      synchronized (MetastoreStandIn.this) {
        if (!catalogs.containsKey(catalogOf(catName))) {
          if (ifExists) {
            return;
          }
          throw new NoSuchObjectException("catalog " + catName + " not found");
        }
        if (DEFAULT_CATALOG.equals(catalogOf(catName))) {
          throw new MetaException("The default catalog cannot be dropped");
        }
        if (!catalogs.get(catalogOf(catName)).isEmpty()) {
          throw new MetaException("catalog " + catName + " is not empty");
        }
        catalogs.remove(catalogOf(catName));
        catalogObjects.remove(catalogOf(catName));
      }
    }

    @Override
    public void createDatabase(Database db) throws AlreadyExistsException, MetaException {
      synchronized (MetastoreStandIn.this) {
        Map<String, Map<String, TableEntry>> cat = catalogs.get(catalogOf(db.getCatalogName()));
        if (cat == null) {
          throw new MetaException("catalog " + db.getCatalogName() + " not found");
        }
        if (cat.containsKey(key(db.getName()))) {
          throw new AlreadyExistsException("database " + db.getName() + " already exists");
        }
        cat.put(key(db.getName()), Maps.<String, TableEntry>newHashMap());
        databaseObjects.put(catalogOf(db.getCatalogName()) + "." + key(db.getName()), db);
      }
    }

    @Override
    public Database getDatabase(String catName, String dbName) throws NoSuchObjectException {
      synchronized (MetastoreStandIn.this) {
        database(catName, dbName);
        return databaseObjects.get(catalogOf(catName) + "." + key(dbName));
      }
    }

    /**
     * deleteData is ignored, so only the in-memory entries go. A Hive metastore also deletes the
     * data of the managed tables that it drops.
     */
    @Override
    public void dropDatabase(String catName, String dbName, boolean deleteData,
        boolean ignoreUnknownDb, boolean cascade) throws NoSuchObjectException, MetaException {
      synchronized (MetastoreStandIn.this) {
        Map<String, TableEntry> db;
        try {
          db = database(catName, dbName);
        } catch (NoSuchObjectException e) {
          if (ignoreUnknownDb) {
            return;
          }
          throw e;
        }
        if (!db.isEmpty() && !cascade) {
          throw new MetaException("database " + dbName + " is not empty");
        }
        catalog(catName).remove(key(dbName));
        databaseObjects.remove(catalogOf(catName) + "." + key(dbName));
      }
    }

    @Override
    public void createTable(Table tbl) throws AlreadyExistsException, MetaException {
      synchronized (MetastoreStandIn.this) {
        Map<String, TableEntry> db;
        try {
          db = database(tbl.getCatalogName(), tbl.getDbName());
        } catch (NoSuchObjectException e) {
          throw new MetaException(e.getMessage());
        }
        if (db.containsKey(key(tbl.getTableName()))) {
          throw new AlreadyExistsException("table " + tbl.getTableName() + " already exists");
        }
        db.put(key(tbl.getTableName()), new TableEntry(tbl));
      }
    }

    @Override
    public Table getTable(String catName, String dbName, String tableName)
        throws NoSuchObjectException {
      synchronized (MetastoreStandIn.this) {
        Table t = table(catName, dbName, tableName).table;
        return Table.newTable(t.getColumns(), t.getCatalogName(), t.getDbName(), t.getTableName(),
            t.getPartitionKeys());
      }
    }

    /**
     * deleteData is ignored, so only the in-memory entry is removed. A Hive metastore also deletes
     * a managed table's data.
     */
    @Override
    public void dropTable(String catName, String dbName, String tableName, boolean deleteData,
        boolean ignoreUnknownTab) throws NoSuchObjectException {
      synchronized (MetastoreStandIn.this) {
        try {
          table(catName, dbName, tableName);
        } catch (NoSuchObjectException e) {
          if (ignoreUnknownTab) {
            return;
          }
          throw e;
        }
        database(catName, dbName).remove(key(tableName));
      }
    }

    @Override
    public Partition addPartition(Partition partition)
        throws AlreadyExistsException, MetaException {
      synchronized (MetastoreStandIn.this) {
        TableEntry table;
        try {
          table = table(partition.getCatalogName(), partition.getDbName(),
              partition.getTableName());
        } catch (NoSuchObjectException e) {
          throw new MetaException(e.getMessage());
        }
        if (partition.getValues().size() != table.table.getPartitionKeys().size()) {
          throw new MetaException("partition values " + partition.getValues() + " do not match the "
              + table.table.getPartitionKeys().size() + " partition keys of " + partition.getTableName());
        }
        if (table.partitions.containsKey(partition.getValues())) {
          throw new AlreadyExistsException("partition " + partition.getValues() + " already exists");
        }
        table.partitions.put(partition.getValues(), partition);
        return partition;
      }
    }

    @Override
    public void close() {
    }
  }
}
