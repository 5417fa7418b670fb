/*
 * Gives the HSQL statement set: foreign-key checks are switched off and on with one database-wide
 * command each, and no create or cleanup commands are produced.
 */
package com.wellerix.enterprise.dbutil;

import javax.persistence.EntityManagerFactory;

public class HsqlStatement extends DbSqlStatement {

  public HsqlStatement(EntityManagerFactory emf, String schemaPath) {
    super(emf, schemaPath);
  }

  @Override
  DbType getDbType() {
    return DbType.HSQL;
  }

  @Override
  public java.util.Collection<DbStatement> disableConstraints() {
    // The setting applies to the whole database rather than one session, so enableConstraints must
    // follow to turn checking back on.
    return convertToDbStatement(
        java.util.Collections.singletonList("SET DATABASE REFERENTIAL INTEGRITY FALSE"));
  }

  @Override
  public java.util.Collection<DbStatement> enableConstraints() {
    return convertToDbStatement(
        java.util.Collections.singletonList("SET DATABASE REFERENTIAL INTEGRITY TRUE"));
  }

  /** The schema is made by Hibernate (hbm2ddl), not by scripts. */
  @Override
  public Iterable<String> getCreateCommands() {
    return java.util.Collections.emptyList();
  }

  @Override
  public java.util.Collection<DbStatement> getCleanupCommands() {
    return java.util.Collections.emptyList();
  }
}
