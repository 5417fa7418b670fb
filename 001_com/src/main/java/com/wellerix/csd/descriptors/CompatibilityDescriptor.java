package com.wellerix.csd.descriptors;

/**
 * The CDH versions a service descriptor works with.
 */
public class CompatibilityDescriptor {
  /**
   * Null when the descriptor gives no CDH version range.
   */
  private VersionRange cdhVersion;

  public VersionRange getCdhVersion() {
    return cdhVersion;
  }

  public void setCdhVersion(VersionRange cdhVersion) {
    this.cdhVersion = cdhVersion;
  }

  /** A range of versions as written in the descriptor; either end may be absent. */
  public static class VersionRange {
    /**
     * Versions are kept as written; nothing here parses or compares them.
     */
    private String min;
    private String max;

    public String getMin() {
      return min;
    }

    public void setMin(String min) {
      this.min = min;
    }

    public String getMax() {
      return max;
    }

    public void setMax(String max) {
      this.max = max;
    }
  }
}
