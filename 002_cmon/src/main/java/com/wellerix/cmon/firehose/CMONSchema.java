/*
 * Gathers the monitoring schema's shared definitions: int constants used as field keys, enums for
 * contexts, process states, attempt statuses, task types and activity types, and one MetricSchema
 * loaded from the schema.json resource. Because SINGLETON is a static field, the first use of
 * CMONSchema triggers the load. A failed load throws during class initialization, so the class
 * cannot be used afterwards. AttemptStatus and ActivityType fill ordinal lookup maps in static
 * blocks, so stored ints can be turned back into enum values.
 */
package com.wellerix.cmon.firehose;

import java.util.EnumSet;
import java.util.HashMap;

public class CMONSchema {

  /**
   * Each constant in this class has a distinct value. The groups below are not numbered in order,
   * and the job-only and activity-only keys sit in the 1000 and 2000 ranges, apart from the
   * smaller shared keys.
   */
  public static final int MAP_SLOTS_USED = 3;
  public static final int REDUCE_SLOTS_USED = 5;

  public static final int ATTEMPT_STATUS = 15;
  public static final int PHASE = 16;
  public static final int PROGRESS = 17;

  public static final int PROCESS_STATE = 24;
  public static final int ID = 45;
  public static final int TASK_TYPE = 52;

  public static final int START_TIME = 10;
  public static final int FINISH_TIME = 11;
  public static final int MAP_INPUT_RECORDS = 30;
  public static final int MAP_OUTPUT_RECORDS = 31;
  public static final int MAP_OUTPUT_BYTES = 35;
  public static final int REDUCE_INPUT_RECORDS = 38;
  public static final int REDUCE_OUTPUT_RECORDS = 39;
  public static final int REDUCE_INPUT_GROUPS = 41;
  public static final int DURATION = 44;

  /* Only for jobs */
  public static final int INPUT_DIR = 1000;
  public static final int OUTPUT_DIR = 1001;
  public static final int MAPPER = 1002;
  public static final int REDUCER = 1004;
  public static final int QUEUE_NAME = 1005;

  /* Only for activities */
  public static final int PARENT_ID = 2001;
  public static final int ACTIVITY_TYPE = 2002;
  public static final int ACTIVITY_NAME = 2003;
  public static final int USER = 2004;
  public static final int GROUP = 2005;
  public static final int HOST = 2006;
  public static final int SUBMIT_TIME = 2007;
  public static final int ACTIVITY_STATUS = 2008;
  public static final int PRIORITY = 2009;
  public static final int NUM_DESIRED_MAPS = 2010;
  public static final int NUM_DESIRED_REDUCES = 2011;
  public static final int MAP_PROGRESS = 2012;
  public static final int REDUCE_PROGRESS = 2013;
  public static final int OOZIE_JOB_ID = 2014;
  public static final int PIG_JOB_ID = 2015;
  public static final int HIVE_JOB_ID = 2016;
  public static final int HIVE_QUERY_STRING = 2017;
  public static final int PIG_INP_SIGNATURES = 2018;
  /* Additional for attempts */
  public static final int TT_NAME = 46;

  /* Fairscheduler additions */
  public static final int FAIRSCHED_DEMAND = 47;
  public static final int FAIRSCHED_FAIRSHARE = 48;
  public static final int FAIRSCHED_MINSHARE = 49;
  public static final int FAIRSCHED_RUNNINGTASKS = 50;
  public static final int FAIRSCHED_WEIGHT =  51;

  public enum MetricContextEnum {
    HOST, ATTEMPT, ACTIVITY, CLUSTER
  }

  public enum ProcessState {
    RUNNING, SLEEPING, WAITING_FOR_DISK, ZOMBIED, TRACE_STOPPED, PAGING
  }

  /*
   * An attempt status is the status of an execution attempt.
   */
  public enum AttemptStatus {
    RUNNING,
    SUCCEEDED,
    FAILED,
    UNASSIGNED,
    KILLED,
    COMMIT_PENDING,
    FAILED_UNCLEAN,
    KILLED_UNCLEAN,
    CMF_SUCCEEDED, // Succeeded with the status from Cloudera Management Foundation
    CMF_UNKNOWN;  // if we don't know the status from Cloudera Management Foundation

    /**
     * True for FAILED, KILLED, SUCCEEDED and both CMF values. CMF_UNKNOWN therefore counts as
     * finished, while COMMIT_PENDING and the two UNCLEAN statuses do not.
     */
    public boolean isCompleted() {
      return COMPLETED_STATUS.contains(this);
    }

    /**
     * These are attempt statuses that indicate the attempt is completed
     */
    public static final EnumSet<AttemptStatus> COMPLETED_STATUS = EnumSet.of(FAILED, KILLED, SUCCEEDED,
        CMF_SUCCEEDED,
        CMF_UNKNOWN);

    /**
     * Filled by the static block below, which runs after this field is assigned, so the map is
     * complete once the enum class is initialized.
     */
    protected final static HashMap<Integer, AttemptStatus> ORDINAL_MAP =
      new HashMap<Integer,AttemptStatus>();

    /**
     * Keys are ordinals, so reordering the constants changes the result. For example,
     * getByOrdinal(1) gives SUCCEEDED, and getByOrdinal(10) gives null because the ten constants
     * use 0 to 9.
     */
    public static AttemptStatus getByOrdinal(int idx) {
      return ORDINAL_MAP.get(idx);
    }

    static {
        for (AttemptStatus val : EnumSet.allOf(AttemptStatus.class)) {
          ORDINAL_MAP.put(val.ordinal(), val);
      }
    }
  }

  public enum TaskType {
    MAP, REDUCE, JOB_SETUP, JOB_CLEANUP, TASK_CLEANUP
  }

  public enum ActivityType {
    OOZIE, PIG, HIVE, MR, STREAMING;

    protected final static HashMap<Integer, ActivityType> ORDINAL_MAP =
      new HashMap<Integer, ActivityType>();

    /**
     * Same scheme as AttemptStatus: getByOrdinal(3) gives MR, and any index past 4 gives null.
     */
    public static ActivityType getByOrdinal(int idx) {
      return ORDINAL_MAP.get(idx);
    }

    static {
      for (ActivityType val : EnumSet.allOf(ActivityType.class)) {
        ORDINAL_MAP.put(val.ordinal(), val);
      }
    }

  }

  public static final String NAME = "CMONSchema";
  static final String SCHEMA_FILE = "schema.json";

  private final static MetricSchema SINGLETON = initializeMetricSchema();

  /**
   * Runs once, from the SINGLETON initializer. Turning a false result from initialize into an
   * exception means getSingleton never hands out a schema whose getters would fail their
   * initialized check.
   */
  private static MetricSchema initializeMetricSchema() {
    MetricSchema ms = new MetricSchema(NAME, SCHEMA_FILE);
    if (!ms.initialize()) {
      throw new RuntimeException("Failed to initialize metric schema: " +
          SCHEMA_FILE);
    }
    return ms;
  }

  public static MetricSchema getSingleton() {
    return SINGLETON;
  }

}
