package com.wellerix.cmon.kaiser;

/**
 * An enum that captures the various types of metric collection failures for
 * file based metrics collection. Provides associated integer value.
 */
public enum FileMetricsCollectionStatus {
  /**
   * The values are fixed integers, and callers store or compare them; never renumber them or swap
   * them for ordinal().
   */
  UNKNOWN(0),
  GOOD(1),
  FILE_NOT_FOUND(2),
  PARSE_FAILURE(3),
  SAMPLE_STALE(4);

  // The integer value that is associated with each one of the above.
  public final int value;

  FileMetricsCollectionStatus(int value) {
    this.value = value;
  }
}
