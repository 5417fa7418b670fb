/*
 * Base for the ways a query groups rows by a field, read polymorphically from JSON where the
 * "type" property picks FactorGroupby, RegularBin or IrregularBin. Each instance keeps a required
 * field and a display name that falls back to the field when blank. Subclasses supply getType, and
 * equality compares class, field and display name.
 */
package com.wellerix.nav.analytics.groupby;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Preconditions;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Tells how to group by one or more fields, from which later counts can be computed.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type")
@JsonSubTypes({
    // These names are the JSON type ids; FactorGroupby and IrregularBin return the matching string
    // from getType.
    @JsonSubTypes.Type(value = FactorGroupby.class, name = Groupby.FACTOR),
    @JsonSubTypes.Type(value = RegularBin.class, name = Groupby.REGULAR_BIN),
    @JsonSubTypes.Type(value = IrregularBin.class, name = Groupby.IRREGULAR_BIN)
})
@JsonIgnoreProperties("type")
public abstract class Groupby {

  public static final String FACTOR = "FACTOR";
  public static final String REGULAR_BIN = "REGULAR_BIN";
  public static final String IRREGULAR_BIN = "IRREGULAR_BIN";

  @Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9_]*$", message = "{analytics.query.groupby.field.invalid}")
  private final String field;
  @Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9_]*$", message = "{analytics.query.groupby.displayName.invalid}")
  private final String displayName;

  public Groupby(String field, String displayName) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(field));
    this.field = field;
    // A null or empty displayName becomes the field, e.g. field "country" with no display name
    // gives displayName "country", so the @Pattern on displayName then checks the field's value.
    if (StringUtils.isEmpty(displayName)) {
      displayName = field;
    }
    this.displayName = displayName;
  }

  public String getField() {
    return field;
  }

  public String getDisplayName() {
    return displayName;
  }

  public abstract String getType();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Groupby groupby = (Groupby) o;

    return displayName.equals(groupby.displayName) && field.equals(groupby.field);
  }

  @Override
  public int hashCode() {
    // getType is mixed in so groupbys of different kinds with the same field and display name tend
    // to hash differently.
    return getType().hashCode() + 31 * (field.hashCode() + 31 * displayName.hashCode());
  }

}
