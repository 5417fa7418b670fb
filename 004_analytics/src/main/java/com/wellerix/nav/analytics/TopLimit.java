/*
 * Holds an optional offset and an optional limit for a query's results, requiring at least one of
 * them. The constructor's checks let equals and hashCode dereference whichever value is present
 * without null checks.
 */
package com.wellerix.nav.analytics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Limits the results of an analytics query.
 */
public class TopLimit {

  private final Integer offset;
  private final Integer limit;

  public TopLimit(@JsonProperty("offset") Integer offset, @JsonProperty("limit") Integer limit) {
    Preconditions.checkArgument(offset==null || offset>=0, "Offset must be non-negative");
    Preconditions.checkArgument(limit==null || limit>0, "Limit must be positive");
    // So offset 0 with no limit is accepted, while limit 0, offset -1, or both null throws
    // IllegalArgumentException.
    Preconditions.checkArgument(offset!=null || limit!=null, "Limit and offset cannot both be null");
    this.offset = offset;
    this.limit = limit;
  }

  public Integer getOffset() {
    return offset;
  }

  public Integer getLimit() {
    return limit;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;

    TopLimit o = (TopLimit) other;

    // When limit is null the constructor guarantees offset is non-null, and vice versa, so only
    // the present value is dereferenced.
    if (limit == null) {
      return o.limit == null && offset.equals(o.offset);
    } else if (offset == null) {
      return o.offset == null && limit.equals(o.limit);
    }

    return limit.equals(o.limit) && offset.equals(o.offset);
  }

  @Override
  public int hashCode() {
    if (limit == null) {
      return offset.hashCode();
    } else if (offset == null) {
      return limit.hashCode();
    }
    return 31 * offset.hashCode() + limit.hashCode();
  }
}
