package com.wellerix.enterprise.dbutil;

import org.hibernate.dialect.HSQLDialect;

/**
 * HSQLDB dialect that lets foreign keys declared with on-delete cascade keep it, as on the other
 * databases.
 */
public class CascadeDeleteHSQLDialect extends HSQLDialect {
  /**
   * With true, Hibernate keeps ON DELETE CASCADE on foreign keys for HSQLDB as well.
   */
  @Override
  public boolean supportsCascadeDelete() {
    return true;
  }
}
