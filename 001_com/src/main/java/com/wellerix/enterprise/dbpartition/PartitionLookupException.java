package com.wellerix.enterprise.dbpartition;

/**
 * This error signals that there was a problem when attempting to find the partition for
 * a request, such as conflicting meta data about the partitions and data requested, or
 * an invalid time range (Jan 31st to Jan 1st.)
 */
public class PartitionLookupException extends Exception {

  /**
   * Fixed so serialized forms stay compatible.
   */
  private static final long serialVersionUID = 102535320050380186L;

  /**
   * Thrown for metadata conflicts or an invalid range where the start is after the end.
   */
  public PartitionLookupException(String msg) {
    super(msg);
  }

  public PartitionLookupException(String msg, Throwable err) {
    super(msg, err);
  }

  public PartitionLookupException(Throwable err) {
    super(err);
  }
}
