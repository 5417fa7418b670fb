package com.wellerix.nav.analytics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A named column of a {@link DataTable}: the values of one field, one per row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Column<T> {
  @JsonProperty
  private final String name;
  @JsonProperty
  private final List<T> data;

  @JsonCreator
  public Column(@JsonProperty("name") String name, @JsonProperty("data") List<T> data) {
    this.name = name;
    // A missing list becomes an empty mutable one. A given list is kept, not copied, so add writes
    // into it.
    this.data = data == null ? Lists.<T>newArrayList() : data;
  }

  public String getName() {
    return name;
  }

  public List<T> getData() {
    return data;
  }

  /** The number of rows. */
  public int length() {
    return data.size();
  }

  public void add(T value) {
    data.add(value);
  }
}
