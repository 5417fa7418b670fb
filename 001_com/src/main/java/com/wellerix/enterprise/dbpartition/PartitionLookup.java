package com.wellerix.enterprise.dbpartition;

import java.util.List;

import org.joda.time.Instant;

/**
 * A utility to get partition keys given other keys, such as timestamp or batch id.
 * @param <T> Partitioning key type
 * @param <P> Partition type
 */
public interface PartitionLookup<T, P> {

  /**
   * Return the partitions for the provided key at the provided timestamp. This is useful,
   * for instance, to find which partition has the desired data.
   */
  public P getPartition(T key, Instant time) throws PartitionLookupException;

  /**
   * Return the partitions for the provided timeseries name and timestamp.
   */
  public P getPartition(String name, Instant time) throws PartitionLookupException;

  /**
   * Returns the partitions that contain data for the provided key that happened in between
   * start and end, inclusive.
   */
  public List<P> getPartitionRange(T key, Instant start, Instant end) throws PartitionLookupException;
}
