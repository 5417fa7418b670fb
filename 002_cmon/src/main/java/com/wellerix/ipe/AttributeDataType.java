package com.wellerix.ipe;

/**
 * The type of a work attribute, which decides how its filters parse values and how its
 * histograms are built.
 */
public enum AttributeDataType {
  /**
   * Declaration order sets ordinal() and compareTo, so reordering changes both.
   */
  STRING,
  NUMBER,
  BOOLEAN,
  BYTES,
  BYTES_PER_SECOND,
  BYTE_SECONDS,
  MILLISECONDS
}
