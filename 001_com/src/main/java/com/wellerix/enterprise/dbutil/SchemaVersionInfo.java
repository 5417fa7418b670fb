package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

/**
 * Which table records the schema version, by version: a schema may have moved its version
 * record from one table to another at some version.
 */
public class SchemaVersionInfo {
  private final RangeMap<Integer, String> tables;

  private SchemaVersionInfo(RangeMap<Integer, String> tables) {
    this.tables = tables;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The table that records {@code version}, or null. */
  String getTable(int version) {
    // Null when no added range covers the version.
    return tables.get(version);
  }

  /** The tables, newest versions first. */
  Iterable<String> getTablesNewestFirst() {
    // Ordered by range, descending, so the table for the highest versions comes first.
    return tables.asDescendingMapOfRanges().values();
  }

  public static class Builder {
    private final ImmutableRangeMap.Builder<Integer, String> builder = ImmutableRangeMap.builder();

    /** One table for every version. */
    public Builder add(String table) {
      // Range.all() covers every int, so any further add overlaps it and the builder rejects it.
      return add(Range.<Integer>all(), table);
    }

    public Builder add(Range<Integer> versions, String table) {
      Preconditions.checkNotNull(table);
      // The builder rejects empty ranges and ranges that overlap ones already added.
      builder.put(versions, table);
      return this;
    }

    public SchemaVersionInfo build() {
      return new SchemaVersionInfo(builder.build());
    }
  }
}
