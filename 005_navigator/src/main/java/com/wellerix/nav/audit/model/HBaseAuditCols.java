/*
 * Gives each HBase audit column its type; values() yields them in declaration order, so moving a
 * constant shifts every later column.
 */
package com.wellerix.nav.audit.model;

/**
 * The columns of HBASE_AUDIT_EVENTS, in insert and select order.
 */
public enum HBaseAuditCols implements DbAuditEventColumn {
  SERVICE_NAME(DataType.VAR_CHAR),
  USERNAME(DataType.VAR_CHAR),
  IMPERSONATOR(DataType.VAR_CHAR),
  IP_ADDR(DataType.VAR_CHAR),
  EVENT_TIME(DataType.BIG_INT),
  OPERATION(DataType.VAR_CHAR),
  TABLE_NAME(DataType.VAR_CHAR),
  FAMILY(DataType.VAR_CHAR),
  QUALIFIER(DataType.VAR_CHAR),
  /**
   * ALLOWED is the only TINY_INT column, and EVENT_TIME the only BIG_INT.
   */
  ALLOWED(DataType.TINY_INT);

  private final DataType type;

  HBaseAuditCols(DataType type) {
    this.type = type;
  }

  @Override
  public DataType getType() {
    return type;
  }
}
