/*
 * Bin defined by an explicit, caller-given list of edges, which need not be evenly spaced;
 * equality and hashing add the edge list to the base comparison of class, field, display name and
 * other option.
 */
package com.wellerix.nav.analytics.groupby;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * For the user to explicitly define a bin that has bins that are not uniformly spaced.
 */
public class IrregularBin extends Bin {

  private final List<?> edges;

  public IrregularBin(@JsonProperty("field") String field,
                      @JsonProperty("displayName") String displayName,
                      @JsonProperty("edges") List<?> edges,
                      @JsonProperty("other") OtherBinOption other) {
    super(field, displayName, other);
    // At least two edges are required, since N edges bound N-1 bins; e.g. [0, 10, 50] gives two
    // bins, while a single edge, an empty list or null throws IllegalArgumentException.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(edges) && edges.size() > 1, "The interval set was not specified for irregular bins on " + field);
    this.edges = edges;
  }

  @Override
  public List<?> getEdges() {
    return edges;
  }

  @Override
  public String getType() {
    return "IRREGULAR_BIN";
  }

  @Override
  public boolean equals(Object o) {
    return
        super.equals(o) && edges.equals(((IrregularBin) o).edges);
  }

  @Override
  public int hashCode() {
    return edges.hashCode() + 31 * super.hashCode();
  }
}
