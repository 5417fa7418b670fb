/*
 * Loads one MetricSchema from the schema.json resource when the class is initialized and hands out
 * that same instance to every caller, and groups enums for metric contexts, process states,
 * attempt statuses, activity types and task types. Two of the enums map numeric ordinals back to
 * constants.
 */
package com.wellerix.cmon;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Schema of all Hadoop metrics and attributes
 */
public class CMONSchema {

  public static final String NAME = "CMONSchema";
  static final String SCHEMA_FILE = "schema.json";

  /**
   * Built during class initialization, so a load failure surfaces as an
   * ExceptionInInitializerError on first use of the class rather than from getSingleton.
   */
  private static final MetricSchema SINGLETON = initializeMetricSchema();

  private static MetricSchema initializeMetricSchema() {
    try {
      return MetricSchema.createFromSchemaResource(SCHEMA_FILE);
    } catch (NoSuchAlgorithmException | IOException | RuntimeException e) {
      throw new RuntimeException("Failed to initialize metric schema: " + SCHEMA_FILE, e);
    }
  }

  public static MetricSchema getSingleton() {
    return SINGLETON;
  }
  /**
   * Enum used to differentiate between HOST, ATTEMPT, ACTIVITY, CLUSTER
   */
  public static enum MetricContextEnum {
    HOST,
    ATTEMPT,
    ACTIVITY,
    CLUSTER
  }

  /**
   * An enumeration of process state strings.
   */
  public static enum ProcessState {
    RUNNING,
    SLEEPING,
    WAITING_FOR_DISK,
    ZOMBIED,
    TRACE_STOPPED,
    PAGING;
  }

  /**
   * An enum representing the different possible states for an attempt.
   */
  public static enum AttemptStatus {

    RUNNING,
    SUCCEEDED,
    FAILED,
    UNASSIGNED,
    KILLED,
    COMMIT_PENDING,
    FAILED_UNCLEAN,
    KILLED_UNCLEAN,
    CMF_SUCCEEDED,
    CMF_UNKNOWN;

    /**
     * RUNNING, UNASSIGNED, COMMIT_PENDING and the two UNCLEAN states are left out, so isCompleted
     * is false for them.
     */
    public static final EnumSet<AttemptStatus> COMPLETED_STATUS =
      EnumSet.of(FAILED, KILLED, SUCCEEDED, CMF_SUCCEEDED, CMF_UNKNOWN);

    /**
     * Keyed by declaration position, so inserting or reordering constants changes which constant
     * each number returns.
     */
    protected static final HashMap<Integer, AttemptStatus> ORDINAL_MAP = new HashMap<Integer, AttemptStatus>();

    static {
      for (AttemptStatus val : EnumSet.allOf(AttemptStatus.class)) {
        ORDINAL_MAP.put(val.ordinal(), val);
      }
    }

    /**
     * Returns null for any index outside 0 to 9; for example 1 gives SUCCEEDED and 8 gives
     * CMF_SUCCEEDED.
     */
    public static AttemptStatus getByOrdinal(final int idx) {
      return ORDINAL_MAP.get(idx);
    }

    public boolean isCompleted() {
      return COMPLETED_STATUS.contains(this);
    }
  }

  public static enum ActivityType {
    OOZIE,
    PIG,
    HIVE,
    MR,
    STREAMING;

    protected static final HashMap<Integer, ActivityType> ORDINAL_MAP = new HashMap<Integer, ActivityType>();

    static {
      for (ActivityType val : EnumSet.allOf(ActivityType.class)) {
        ORDINAL_MAP.put(val.ordinal(), val);
      }
    }

    /**
     * Returns null for any index outside 0 to 4; for example 2 gives HIVE.
     */
    public static ActivityType getByOrdinal(final int idx) {
      return ORDINAL_MAP.get(idx);
    }
  }

  /**
   * Enum for TaskType
   */
  public static enum TaskType {
    MAP,
    REDUCE,
    JOB_SETUP,
    JOB_CLEANUP,
    TASK_CLEANUP;
  }
}
