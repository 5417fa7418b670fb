/*
 * Jackson builds each selected field from JSON, and the display name falls back to the field.
 */
package com.wellerix.nav.analytics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * A field read as it is (without grouping) by an analytics query, reported under a display name.
 */
public class Select {
  /**
   * Both values must be a letter followed by letters, digits or underscores, checked only when a
   * bean validator runs.
   */
  @Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9_]*$", message = "{analytics.query.select.field.invalid}")
  private final String field;
  @Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9_]*$", message = "{analytics.query.select.displayName.invalid}")
  private final String displayName;

  @JsonCreator
  public Select(@JsonProperty("field") String field,
                @JsonProperty("displayName") String displayName) {
    // A null or empty field fails here with IllegalArgumentException.
    Preconditions.checkArgument(StringUtils.isNotEmpty(field), "No field specified in select");
    this.field = field;
    // Field "size" with a null or "" display name reports as "size".
    this.displayName = StringUtils.isEmpty(displayName) ? field : displayName;
  }

  public String getField() {
    return field;
  }

  public String getDisplayName() {
    return displayName;
  }
}
