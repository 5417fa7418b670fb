package com.wellerix.nav.analytics.groupby;

import java.util.List;

/**
 * A bin groups values together into ranges based on the bin's boundaries. We don't just use ranges because the intervals may not be uniform.
 */
public abstract class Bin extends Groupby {

  private final OtherBinOption other;

  public Bin(String field, String displayName, OtherBinOption other) {
    super(field, displayName);
    this.other = other;
  }

  public OtherBinOption getOther() {
    return other;
  }

  /**
   * Returns the edges that mark bin boundaries. If length N, there are N-1 bins. In the case of time binning,
   * edges will be things like [2 Jul 1999, 6 Jul 1999]
   *
   * @return List of points that mark the edge of bins.
   */
  public abstract List<?> getEdges();

  @Override
  public boolean equals(Object o) {
    // Enum constants are singletons, so identity comparison is enough; a null option equals only
    // null.
    return
        super.equals(o) && other == ((Bin) o).other;
  }

  @Override
  public int hashCode() {
    // A null other adds nothing to the hash.
    return 31 * super.hashCode() + (other != null ? other.hashCode() : 0);
  }
}
