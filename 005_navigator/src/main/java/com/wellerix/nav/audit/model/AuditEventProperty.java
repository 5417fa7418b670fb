/*
 * Describes one column of a generic audit event table, read from JSON, and serves it as a
 * DbAuditEventColumn under its upper-cased name.
 */
package com.wellerix.nav.audit.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * A column of a generic audit event table, as its {@link AuditEventModel} describes it.
 */
public class AuditEventProperty implements DbAuditEventColumn {
  private final String columnName;
  private final DataType type;
  private final int size;
  private final boolean nullable;
  private final boolean autoIncrement;

  @JsonCreator
  public AuditEventProperty(@JsonProperty("columnName") String columnName,
      @JsonProperty("type") DataType type,
      @JsonProperty("size") int size,
      @JsonProperty("nullable") boolean nullable,
      @JsonProperty("autoIncrement") boolean autoIncrement) {
    // Upper-casing makes "user_id" and "USER_ID" the same column; a null name fails with
    // NullPointerException.
    this.columnName = Preconditions.checkNotNull(columnName).toUpperCase();
    // A missing type fails here too.
    this.type = Preconditions.checkNotNull(type);
    // The size is stored as given, with no range check.
    this.size = size;
    this.nullable = nullable;
    this.autoIncrement = autoIncrement;
  }

  public String getColumnName() {
    return columnName;
  }

  @Override
  public String name() {
    return columnName;
  }

  @Override
  public DataType getType() {
    return type;
  }

  /** The length of a VAR_CHAR column. */
  public int getSize() {
    return size;
  }

  public boolean isNullable() {
    return nullable;
  }

  public boolean isAutoIncrement() {
    return autoIncrement;
  }
}
