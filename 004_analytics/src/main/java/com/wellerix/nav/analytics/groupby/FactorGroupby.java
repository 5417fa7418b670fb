package com.wellerix.nav.analytics.groupby;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Factor each value of the column's datatype into it's own bin. Not typically used for things like timestamps.
 */
public class FactorGroupby extends Groupby {

  /**
   * Each distinct value of the field forms its own group; no edges are involved.
   */
  public FactorGroupby(@JsonProperty("field") String field, @JsonProperty("displayName") String displayName) {
    super(field, displayName);
  }

  @Override
  public String getType() {
    return "FACTOR";
  }


}
