/*
 * Base for query filters, holding a required field name and an exclude flag; subclasses add the
 * values they carry and a type name.
 */
package com.wellerix.nav.analytics.filter;

import com.google.common.base.Preconditions;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses can be used to filter the data taken into account when calculating an analytics query.
 */
public abstract class AbstractFilter implements Filter {

  @Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9_]*$", message = "{analytics.query.filter.field.invalid}")
  private final String field;
  private final boolean exclude;

  public AbstractFilter(String field, boolean exclude) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(field), "No field specified in filter");
    this.field = field;
    this.exclude = exclude;
  }

  @Override
  public String getField() {
    return field;
  }

  @Override
  public boolean isExclude() {
    return exclude;
  }

  @Override
  public boolean equals(Object o) {
    return
        this == o ||
            !(o == null || getClass() != o.getClass()) && field.equals(((AbstractFilter) o).field)
                && exclude == ((AbstractFilter) o).exclude;
  }

  @Override
  public int hashCode() {
    // Uses only field, so filters differing in exclude or subclass data collide, which stays
    // consistent with equals.
    return field.hashCode();
  }
}
