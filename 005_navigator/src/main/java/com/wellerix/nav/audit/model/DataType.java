package com.wellerix.nav.audit.model;

/**
 * The column types of audit event tables.
 */
public enum DataType {
  /**
   * Each audit column constant carries one of these as its type.
   */
  VAR_CHAR, LONG_TEXT, INTEGER, BIG_INT, TINY_INT
}
