/*
 * Gives the MySQL statement set, switching foreign-key checks through FOREIGN_KEY_CHECKS.
 */
package com.wellerix.enterprise.dbutil;

import javax.persistence.EntityManagerFactory;

public class MySqlStatement extends DbSqlStatement {

  public MySqlStatement(EntityManagerFactory emf, String schemaPath) {
    super(emf, schemaPath);
  }

  @Override
  DbType getDbType() {
    return DbType.MYSQL;
  }

  @Override
  public java.util.Collection<DbStatement> disableConstraints() {
    // FOREIGN_KEY_CHECKS is a session variable, so the matching enable statement must run on the
    // same connection to take effect.
    return convertToDbStatement(java.util.Collections.singletonList("SET FOREIGN_KEY_CHECKS = 0"));
  }

  @Override
  public java.util.Collection<DbStatement> enableConstraints() {
    return convertToDbStatement(java.util.Collections.singletonList("SET FOREIGN_KEY_CHECKS = 1"));
  }
}
