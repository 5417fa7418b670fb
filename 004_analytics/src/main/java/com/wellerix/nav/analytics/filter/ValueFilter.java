/*
 * Filter carrying a non-empty collection of values for its field, reported with the type VALUE.
 */
package com.wellerix.nav.analytics.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

/**
 * Filters based on a list of values.
 */
public class ValueFilter extends AbstractFilter {

  private final Collection<?> values;

  public ValueFilter(@JsonProperty("field") String field, @JsonProperty("values") Collection<?> values,
                     @JsonProperty("exclude") boolean exclude) {
    super(field, exclude);
    // Runs after the base constructor, so a missing field is reported before missing values; a
    // null or empty collection throws.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(values), "No values specified in value filter");
    this.values = values;
  }

  @Override
  public String getType() {
    return "VALUE";
  }

  public Collection<?> getValues() {
    return values;
  }

  @Override
  public boolean equals(Object o) {
    // values cannot be null here because the constructor rejects that, and the cast is reached
    // only after super.equals confirmed the same class.
    return
        super.equals(o) && values.equals(((ValueFilter) o).values);
  }

  @Override
  public int hashCode() {
    return super.hashCode() + 31 * values.hashCode();
  }
}
