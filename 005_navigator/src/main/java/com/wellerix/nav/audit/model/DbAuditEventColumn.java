package com.wellerix.nav.audit.model;

/**
 * A column of an audit event table (besides its ID).
 */
public interface DbAuditEventColumn {
  /** The column name. */
  String name();

  /**
   * The column's type, set by each per-service column enum.
   */
  DataType getType();
}
