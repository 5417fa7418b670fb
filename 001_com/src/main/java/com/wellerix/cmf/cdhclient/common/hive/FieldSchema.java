package com.wellerix.cmf.cdhclient.common.hive;

/**
 * A column of a metastore table: name, type and comment.
 */
public class FieldSchema {
  private final String name;
  private final String type;
  private final String comment;

  /**
   * Immutable once built. Any of the three may be null, since nothing is checked.
   */
  public FieldSchema(String name, String type, String comment) {
    this.name = name;
    this.type = type;
    this.comment = comment;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getComment() {
    return comment;
  }
}
