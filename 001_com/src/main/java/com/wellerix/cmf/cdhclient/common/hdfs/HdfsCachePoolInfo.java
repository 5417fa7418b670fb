/*
 * Holds the name, owner and group of one HDFS cache pool exactly as they were given; it is
 * immutable and has no behaviour of its own.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * One HDFS cache pool.
 */
public class HdfsCachePoolInfo {
  private final String group;
  private final String owner;
  private final String pool;

  public HdfsCachePoolInfo(String group, String owner, String pool) {
    this.group = group;
    this.owner = owner;
    this.pool = pool;
  }

  public String getGroup() {
    return group;
  }

  public String getOwner() {
    return owner;
  }

  public String getPool() {
    return pool;
  }
}
