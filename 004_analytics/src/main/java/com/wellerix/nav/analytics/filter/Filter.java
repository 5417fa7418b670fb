package com.wellerix.nav.analytics.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Restricts the rows an analytics query takes into account, on one field.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type")
@JsonSubTypes({
    // The JSON "type" property picks the implementation: VALUE or RANGE.
    @JsonSubTypes.Type(value = ValueFilter.class, name = "VALUE"),
    @JsonSubTypes.Type(value = RangeFilter.class, name = "RANGE")
})
@JsonIgnoreProperties("type")
public interface Filter {
  String getField();

  /** True when the matching rows are left out rather than kept. */
  boolean isExclude();

  String getType();
}
