/*
 * Gives each of the fourteen Impala audit columns its type; values() keeps this declaration order,
 * which callers take as column positions.
 */
package com.wellerix.nav.audit.model;

/**
 * The columns of IMPALA_AUDIT_EVENTS, in insert and select order.
 */
public enum ImpalaAuditCols implements DbAuditEventColumn {
  SERVICE_NAME(DataType.VAR_CHAR),
  USERNAME(DataType.VAR_CHAR),
  IMPERSONATOR(DataType.VAR_CHAR),
  IP_ADDR(DataType.VAR_CHAR),
  EVENT_TIME(DataType.BIG_INT),
  OPERATION(DataType.VAR_CHAR),
  DATABASE_NAME(DataType.VAR_CHAR),
  TABLE_NAME(DataType.VAR_CHAR),
  OBJECT_TYPE(DataType.VAR_CHAR),
  /**
   * OPERATION_TEXT is the only LONG_TEXT column here.
   */
  OPERATION_TEXT(DataType.LONG_TEXT),
  PRIVILEGE(DataType.VAR_CHAR),
  QUERY_ID(DataType.VAR_CHAR),
  STATUS(DataType.VAR_CHAR),
  /**
   * ALLOWED comes last, as in every audit column enum.
   */
  ALLOWED(DataType.TINY_INT);

  private final DataType type;

  ImpalaAuditCols(DataType type) {
    this.type = type;
  }

  @Override
  public DataType getType() {
    return type;
  }
}
