/*
 * Gives the Oracle statement set, changing only how tables are dropped.
 */
package com.wellerix.enterprise.dbutil;

import javax.persistence.EntityManagerFactory;

public class OracleStatement extends DbSqlStatement {

  public OracleStatement(EntityManagerFactory emf, String schemaPath) {
    super(emf, schemaPath);
  }

  @Override
  DbType getDbType() {
    return DbType.ORACLE;
  }

  @Override
  String drop(String table) {
    // CASCADE CONSTRAINTS also drops foreign keys that reference the table, and PURGE bypasses the
    // recycle bin.
    return "DROP TABLE " + table + " CASCADE CONSTRAINTS PURGE";
  }
}
