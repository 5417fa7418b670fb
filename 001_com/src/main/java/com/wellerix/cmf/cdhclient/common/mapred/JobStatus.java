/*
 * Immutable record of one MR1 job's id, phase progress, run state, start time, user, priority,
 * scheduling info and name. The run state is a plain int that matches one of the five constants,
 * not an enum.
 */
package com.wellerix.cmf.cdhclient.common.mapred;

/**
 * The status of an MR1 job as its JobTracker reports it.
 */
public class JobStatus {
  /**
   * Run-state codes 1 to 5. The constructor does not check the value, so an int outside this range
   * is kept as it is.
   */
  public static final int RUNNING = 1;
  public static final int SUCCEEDED = 2;
  public static final int FAILED = 3;
  public static final int PREP = 4;
  public static final int KILLED = 5;

  public enum JobPriority {
    VERY_HIGH,
    HIGH,
    NORMAL,
    LOW,
    VERY_LOW
  }

  private final JobID jobId;
  private final float mapProgress;
  private final float reduceProgress;
  private final float cleanupProgress;
  private final float setupProgress;
  private final int runState;
  private final long startTime;
  private final String user;
  private final JobPriority priority;
  private final String schedulingInfo;
  private final String jobName;

  /**
   * The four float progress values come in the order map, reduce, cleanup, setup. HueJobStatus
   * starts with setup instead, so copying between the two must reorder them.
   */
  public JobStatus(JobID jobId, float mapProgress, float reduceProgress, float cleanupProgress,
      float setupProgress, int runState, long startTime, String user, JobPriority priority,
      String schedulingInfo, String jobName) {
    this.jobId = jobId;
    this.mapProgress = mapProgress;
    this.reduceProgress = reduceProgress;
    this.cleanupProgress = cleanupProgress;
    this.setupProgress = setupProgress;
    this.runState = runState;
    this.startTime = startTime;
    this.user = user;
    this.priority = priority;
    this.schedulingInfo = schedulingInfo;
    this.jobName = jobName;
  }

  public JobID getJobId() {
    return jobId;
  }

  /**
   * One of {@link #RUNNING}, {@link #SUCCEEDED}, {@link #FAILED}, {@link #PREP},
   * {@link #KILLED}.
   */
  public int getRunState() {
    return runState;
  }
}
