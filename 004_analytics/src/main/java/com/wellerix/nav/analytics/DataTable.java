/*
 * Holds one named, column-oriented result table that Jackson reads and writes through the name,
 * data and isCursorTable properties. The constructor checks its input, then derives a
 * name-to-column map, the ordered column names and the row count, so later lookups by name are
 * plain map reads. Every column must have the same length, which becomes the table's row count.
 */
package com.wellerix.nav.analytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Returned from analytics queries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataTable {

  @JsonProperty
  private final String name;
  @JsonProperty
  private final List<Column<?>> data;
  private final List<String> colNames;
  private final int numRows;
  /**
   * Keyed by column name; if two columns share a name the later one wins here, while colNames
   * still lists both.
   */
  private final Map<String, Column<?>> colMap;
  @JsonProperty
  private final boolean isCursorTable;

  public DataTable(@JsonProperty("name") String name,
                   @JsonProperty("data") List<Column<?>> data,
                   @JsonProperty("isCursorTable") boolean isCursorTable) {
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(data));
    Preconditions.checkArgument(StringUtils.isNotEmpty(name));
    this.name = name;
    this.data = data;
    this.isCursorTable = isCursorTable;

    this.colMap = Maps.newHashMapWithExpectedSize(data.size());
    for (Column<?> col : this.data) {
      this.colMap.put(col.getName(), col);
    }

    colNames = Lists.newArrayListWithExpectedSize(data.size());
    // -1 marks that no column has been seen yet; since data is non-empty the first column always
    // replaces it, e.g. column lengths 5, 5, 5 give 5 rows, while 5, 4 throws
    // IllegalArgumentException.
    int rowCount = -1;
    for (Column<?> column : data) {
      colNames.add(column.getName());
      if (rowCount < 0) {
        rowCount = column.length();
      } else {
        // All columns must have the same length.
        Preconditions.checkArgument(rowCount == column.length());
      }
    }
    numRows = rowCount;
  }

  public List<String> getColNames() {
    return colNames;
  }

  public List<Column<?>> getData() {
    return data;
  }

  public int getNumCols() {
    return colNames.size();
  }

  public int getNumRows() {
    return numRows;
  }

  public String getName() {
    return name;
  }

  public boolean containsColumn(String columnName) {
    return colMap.containsKey(columnName);
  }

  public Column<?> getColumn(String columnName) {
    return colMap.get(columnName);
  }

  public boolean isCursorTable() {
    return isCursorTable;
  }
}
