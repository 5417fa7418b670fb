/*
 * Gives the PostgreSQL statement set, with cascading truncate and drop.
 */
package com.wellerix.enterprise.dbutil;

import javax.persistence.EntityManagerFactory;

public class PostgresqlStatement extends DbSqlStatement {

  public PostgresqlStatement(EntityManagerFactory emf, String schemaPath) {
    super(emf, schemaPath);
  }

  @Override
  DbType getDbType() {
    return DbType.POSTGRESQL;
  }

  @Override
  String truncate(String table) {
    // CASCADE also truncates tables that refer to this one by foreign key.
    return "TRUNCATE TABLE " + table + " CASCADE";
  }

  @Override
  String drop(String table) {
    // IF EXISTS turns a missing table into no error; CASCADE also removes dependent objects such
    // as foreign keys and views.
    return "DROP TABLE IF EXISTS " + table + " CASCADE";
  }
}
