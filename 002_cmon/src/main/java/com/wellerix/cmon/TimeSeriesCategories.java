package com.wellerix.cmon;

import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableSet;

/**
 * The categories assigned to time series streams processed by CMON.
 */
public enum TimeSeriesCategories {
  /**
   * The metrics that belong to each role.
   */
  ROLE(true),

  /**
   * The metrics that belong to the HDFS DataNode or NameNode directory.
   */
  DIRECTORY(true),

  /**
   * The health checks that belong to a host.
   */
  HOST(true),

  /**
   * The file system metrics for a host.
   */
  FILESYSTEM(true),

  /**
   * A service. Health checks, MapReduce roll-ups, etc.
   */
  SERVICE(true),

  /**
   * A MapReduce attempt.
   */
  ATTEMPT(false),

  /**
   * A MapReduce activity.
   */
  ACTIVITY(false),

  /**
   * A network interface.
   */
  NETWORK_INTERFACE(true),

  /**
   * A disk.
   */
  DISK(true),

  /**
   * A cluster.
   */
  CLUSTER(true),

  /**
   * Flume context types.
   */
  FLUME_SOURCE(true), FLUME_CHANNEL(true), FLUME_SINK(true),

  /**
   * HBase tables
   */
  HTABLE(true);

  /**
   * The names of all valid categories, used to check whether a category is
   * valid.
   */
  public static final ImmutableSet<String> validCategories;

  static {
    ImmutableSet.Builder<String> b = ImmutableSet.builder();
    for (TimeSeriesCategories t : TimeSeriesCategories.values()) {
      // toString() is not overridden, so each entry is the constant's name, such as
      // "NETWORK_INTERFACE". Renaming a constant changes which strings count as valid.
      b.add(t.toString());
    }
    validCategories = b.build();
  }

  /**
   * Only ATTEMPT and ACTIVITY are false; every other category is long-lived.
   */
  private final boolean isLongLived;

  private TimeSeriesCategories(boolean isLongLived) {
    this.isLongLived = isLongLived;
  }

  /**
   * Convenience method that indicates whether or not a time series category is
   * long-lived.
   */
  public boolean isLongLived() {
    return isLongLived;
  }

  /**
   * Converts a {@code ContextType} to a {@code TimeSeriesCategories}.
   */
  public static TimeSeriesCategories
      fromAvroContextType(ContextType contextType) {
    // Switching on a null contextType throws NullPointerException before any case is tried.
    switch (contextType) {
      case ROLE:
        return ROLE;
      case DIRECTORY:
        return DIRECTORY;
      case HOST:
        return HOST;
      case NETWORK_INTERFACE:
        return NETWORK_INTERFACE;
      case DISK:
        return DISK;
      case FILESYSTEM:
        return FILESYSTEM;
      case SERVICE:
        return SERVICE;
      case ATTEMPT:
        return ATTEMPT;
      case ACTIVITY:
        return ACTIVITY;
      case FLUME_SOURCE:
        return FLUME_SOURCE;
      case FLUME_CHANNEL:
        return FLUME_CHANNEL;
      case FLUME_SINK:
        return FLUME_SINK;
      case CLUSTER:
        return CLUSTER;
      case HTABLE:
        return HTABLE;
      // A ContextType value with no case above, including one added later to the Avro type, fails
      // here at runtime rather than mapping silently.
      default:
        throw new UnsupportedOperationException(
            "Context type not yet implemented: " + contextType);
    }
  }

  /**
   * Converts a {@code TimeSeriesCategories} to a {@code ContextType}.
   */
  public ContextType toAvroContextType() {
    // This must stay the inverse of fromAvroContextType, so a category survives a round trip
    // through ContextType unchanged.
    switch (this) {
      case ROLE:
        return ContextType.ROLE;
      case DIRECTORY:
        return ContextType.DIRECTORY;
      case HOST:
        return ContextType.HOST;
      case NETWORK_INTERFACE:
        return ContextType.NETWORK_INTERFACE;
      case DISK:
        return ContextType.DISK;
      case FILESYSTEM:
        return ContextType.FILESYSTEM;
      case SERVICE:
        return ContextType.SERVICE;
      case ACTIVITY:
        return ContextType.ACTIVITY;
      case FLUME_SOURCE:
        return ContextType.FLUME_SOURCE;
      case FLUME_CHANNEL:
        return ContextType.FLUME_CHANNEL;
      case FLUME_SINK:
        return ContextType.FLUME_SINK;
      case CLUSTER:
        return ContextType.CLUSTER;
      case ATTEMPT:
        return ContextType.ATTEMPT;
      case HTABLE:
          return ContextType.HTABLE;
      // Every constant has a case today, so this is reached only if a constant is added without
      // one.
      default:
        throw new UnsupportedOperationException("Unavailable.");
    }
  }

  /**
   * Converts a {@code SubjectType} to a {@code TimeSeriesCategories}.
   */
  public static TimeSeriesCategories fromHealthTestSubjectType(SubjectType type) {
      // Checks run host, then role, then service, so a subject type that answers true to more than
      // one maps to the first match.
      if (type.isHostSubjectType()) {
          return TimeSeriesCategories.HOST;
      } else if (type.isRoleSubjectType()) {
          return TimeSeriesCategories.ROLE;
      } else if (type.isServiceSubjectType()) {
          return TimeSeriesCategories.SERVICE;
      } else {
          // Any other subject type has no category here, so callers must handle a null result.
          return null;
      }
  }
}
