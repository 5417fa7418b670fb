package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * The statements that create, empty and drop the tables of a test schema. The create scripts are
 * the {@code .sql} files of the database's sub-folder of the schema folder, in name order.
 */
public abstract class DbSqlStatement {

  /** One SQL statement, run through an entity manager. */
  public static class DbStatement {
    private final String sql;

    public DbStatement(String sql) {
      this.sql = Preconditions.checkNotNull(sql);
    }

    public void execute(EntityManager em) {
      em.createNativeQuery(sql).executeUpdate();
    }

    public String getSql() {
      return sql;
    }

    @Override
    public String toString() {
      return sql;
    }
  }

  protected final EntityManagerFactory emf;
  private final String schemaPath;

  protected DbSqlStatement(EntityManagerFactory emf, String schemaPath) {
    this.emf = emf;
    this.schemaPath = schemaPath;
  }

  abstract DbType getDbType();

  static String folderOf(DbType type) {
    // HSQL is called mem in properties files, but its scripts are in the hsql folder.
    return type.getDbPropertiesValue().equals("mem") ? "hsql" : type.getDbPropertiesValue();
  }

  /** The folder of this database's scripts. */
  public String getSchemaPath() {
    return schemaPath + "/" + folderOf(getDbType());
  }

  /** The create scripts. */
  public Iterable<String> getCreateCommands() {
    // Without a schema folder there are no create scripts.
    if (schemaPath == null) {
      return ImmutableList.of();
    }
    try {
      List<String> files = Lists.newArrayList();
      // Plain string order, so numbers need zero padding: 10_b.sql sorts before 2_a.sql.
      for (String name : Ordering.natural().sortedCopy(DbUtil.listFolder(getSchemaPath()))) {
        if (name.endsWith(".sql")) {
          // The entries are paths of script files, not SQL text.
          files.add(getSchemaPath() + "/" + name);
        }
      }
      return files;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Empties every table of the schema. */
  public Collection<DbStatement> getTruncateCommands() {
    List<String> sql = Lists.newArrayList();
    for (String table : getTables()) {
      sql.add(truncate(table));
    }
    return convertToDbStatement(sql);
  }

  /** Drops what an earlier run left, before the create scripts run. */
  public Collection<DbStatement> getCleanupCommands() {
    return getDropCommands();
  }

  /** Drops every table of the schema. */
  public Collection<DbStatement> getDropCommands() {
    List<String> sql = Lists.newArrayList();
    for (String table : getTables()) {
      sql.add(drop(table));
    }
    return convertToDbStatement(sql);
  }

  /**
   * Empty here: nothing runs before or after the truncate and drop statements.
   */
  public Collection<DbStatement> disableConstraints() {
    return ImmutableList.of();
  }

  public Collection<DbStatement> enableConstraints() {
    return ImmutableList.of();
  }

  String truncate(String table) {
    return "TRUNCATE TABLE " + table;
  }

  String drop(String table) {
    return "DROP TABLE " + table;
  }

  /** The schema (owner) of the tables, as the JDBC metadata names it. */
  protected String getSchema() {
    // Opens a new connection on every call.
    try (Connection conn = DbUtil.connect(emf)) {
      return conn.getSchema();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /** The tables of the schema. */
  List<String> getTables() {
    List<String> tables = Lists.newArrayList();
    // Only type TABLE is listed, so views are neither emptied nor dropped. A null schema from the
    // driver means tables of every schema are listed.
    try (Connection conn = DbUtil.connect(emf);
         ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), conn.getSchema(), null,
             new String[] {"TABLE"})) {
      while (rs.next()) {
        tables.add(rs.getString("TABLE_NAME"));
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    return tables;
  }

  protected Collection<DbStatement> convertToDbStatement(Collection<String> sql) {
    List<DbStatement> statements = Lists.newArrayList();
    for (String s : sql) {
      statements.add(new DbStatement(s));
    }
    return statements;
  }
}
