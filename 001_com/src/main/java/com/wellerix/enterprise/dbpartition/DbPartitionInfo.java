/*
 * Holds a mutable record of one table partition: its name, its base table, the instant its time
 * range ends, an optional start instant, and its partition type stored as a PartitionType ordinal.
 * The public constructors reject a null name, base table, end time or type. They default the type
 * to PERIODIC and leave the start null when it is not given. The package-private no-argument
 * constructor and the setters perform none of these checks.
 */
package com.wellerix.enterprise.dbpartition;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.joda.time.Instant;

public class DbPartitionInfo {

  private long id;

  private String name;
  private String baseTable;
  private Instant endTimestamp;
  private Instant startTimestamp;

  /**
   * Holds an ordinal, so reordering the PartitionType constants changes how stored values are read
   * back through getByOrdinal.
   */
  private int type;

  DbPartitionInfo() {
  }
  
  public DbPartitionInfo(String name, String baseTable, Instant createTimestamp) {
    // The single instant becomes the end timestamp, and the start stays null.
    this(name, baseTable, createTimestamp, null, 
        PartitionDesignator.PartitionType.PERIODIC);
  }

  public DbPartitionInfo(String name, String baseTable, Instant endTimestamp,
      Instant startTimestamp) {
    this(name, baseTable, endTimestamp, startTimestamp, 
        PartitionDesignator.PartitionType.PERIODIC);
  }
  
  public DbPartitionInfo(String name, String baseTable, Instant endTimestamp,
      Instant startTimestamp, PartitionDesignator.PartitionType type) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(baseTable);
    // The start timestamp is not checked and may be null.
    Preconditions.checkNotNull(endTimestamp);
    Preconditions.checkNotNull(type);

    this.name = name;
    this.baseTable = baseTable;
    this.endTimestamp = endTimestamp;
    this.startTimestamp = startTimestamp;
    this.type = type.ordinal();
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setBaseTable(String baseTable) {
    this.baseTable = baseTable;
  }

  public void setEndTimestamp(Instant endTimestamp) {
    this.endTimestamp = endTimestamp;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getBaseTable() {
    return baseTable;
  }

  public Instant getEndTimestamp() {
    return endTimestamp;
  }

  public Instant getStartTimestamp() {
    return startTimestamp;
  }

  public void setStartTimestamp(Instant startTimestamp) {
    this.startTimestamp = startTimestamp;
  }

  public int getType() {
    return type;
  }

  /**
   * Any int is accepted here, and getByOrdinal returns null for a value with no matching constant.
   */
  public void setType(int type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("name", name).add("baseTable", baseTable)
        .add("endTimestamp", endTimestamp).add("startTimeStamp", startTimestamp)
        .add("type", type).toString();
  }

}
