/*
 * Gives each HDFS audit column its type; the first six columns match the other audit enums, and
 * values() keeps this declaration order.
 */
package com.wellerix.nav.audit.model;

/**
 * The columns of HDFS_AUDIT_EVENTS, in insert and select order.
 */
public enum HdfsAuditCols implements DbAuditEventColumn {
  SERVICE_NAME(DataType.VAR_CHAR),
  USERNAME(DataType.VAR_CHAR),
  IMPERSONATOR(DataType.VAR_CHAR),
  IP_ADDR(DataType.VAR_CHAR),
  EVENT_TIME(DataType.BIG_INT),
  OPERATION(DataType.VAR_CHAR),
  SRC(DataType.VAR_CHAR),
  DEST(DataType.VAR_CHAR),
  PERMISSIONS(DataType.VAR_CHAR),
  DELEGATION_TOKEN_ID(DataType.VAR_CHAR),
  /**
   * Of these eleven columns, only EVENT_TIME and ALLOWED are not VAR_CHAR.
   */
  ALLOWED(DataType.TINY_INT);

  private final DataType type;

  HdfsAuditCols(DataType type) {
    this.type = type;
  }

  @Override
  public DataType getType() {
    return type;
  }
}
