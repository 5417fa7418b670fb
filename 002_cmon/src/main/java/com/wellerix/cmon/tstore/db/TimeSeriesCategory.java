/*
 * DbLongLivedTimeSeriesId stores a category as its ordinal and restores it with values()[n], so
 * constant order is part of the stored data.
 */
package com.wellerix.cmon.tstore.db;

/** A list of names that describe the type of a time-series. */
public enum TimeSeriesCategory {
  /**
   * ROLE is ordinal 0; inserting a constant anywhere but the end would shift every later stored
   * number.
   */
  ROLE,
  DIRECTORY,
  HOST,
  FILESYSTEM,
  SERVICE,
  ATTEMPT,
  ACTIVITY,
  NETWORK_INTERFACE,
  DISK,
  CLUSTER,
  FLUME_SOURCE,
  FLUME_CHANNEL,
  FLUME_SINK,
  HTABLE,
  USER,
  YARN_POOL,
  IMPALA_QUERY,
  DEPRECATED_IMPALA_QUERY_STREAM,
  DEPRECATED_YARN_APPLICATION_STREAM,
  TIME_SERIES_TABLE,
  HREGION,
  SOLR_COLLECTION,
  SOLR_SHARD,
  SOLR_REPLICA,
  RACK,
  HNAMESPACE,
  HDFS_CACHE_POOL,
  HDFS_CACHE_DIRECTIVE,
  YARN_APPLICATION,
  IMPALA_DAEMON_POOL,
  IMPALA_POOL,
  CMSERVER,
  FLUME_SOURCE_TIER,
  FLUME_CHANNEL_TIER,
  FLUME_SINK_TIER
}
