/*
 * Immutable snapshot of one reported job: its id, profile, status, priority, requested map and
 * reduce counts, and three times. All fields are set once in the constructor and read through
 * getters, and no value is checked, so nulls pass through.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

/**
 * A job as its job tracker reports it. Times are epoch milliseconds: the start (submit) time,
 * the launch time, and the finish time, which is 0 while the job runs.
 */
public class HueJobInProgress {

  public enum HueJobPriority {
    VERY_HIGH,
    HIGH,
    NORMAL,
    LOW,
    VERY_LOW
  }

  private final HueJobId jobId;
  private final HueJobProfile profile;
  private final HueJobStatus jobStatus;
  private final HueJobPriority priority;
  private final int desiredMaps;
  private final int desiredReduces;
  private final long startTime;
  private final long launchTime;
  private final long finishTime;

  /**
   * The times come in the order start, launch, finish. All three are long, so the compiler won't
   * catch a swapped pair.
   */
  public HueJobInProgress(HueJobId jobId, HueJobProfile profile, HueJobStatus jobStatus,
      HueJobPriority priority, int desiredMaps, int desiredReduces, long startTime,
      long launchTime, long finishTime) {
    this.jobId = jobId;
    this.profile = profile;
    this.jobStatus = jobStatus;
    this.priority = priority;
    this.desiredMaps = desiredMaps;
    this.desiredReduces = desiredReduces;
    this.startTime = startTime;
    this.launchTime = launchTime;
    this.finishTime = finishTime;
  }

  public HueJobId getJobId() {
    return jobId;
  }

  public HueJobProfile getProfile() {
    return profile;
  }

  public HueJobStatus getJobStatus() {
    return jobStatus;
  }

  public HueJobPriority getPriority() {
    return priority;
  }

  public int getDesiredMaps() {
    return desiredMaps;
  }

  public int getDesiredReduces() {
    return desiredReduces;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getLaunchTime() {
    return launchTime;
  }

  /**
   * Because the finish time is 0 while the job runs, finish minus start is only a duration once it
   * is non-zero. For example, start 1000 and finish 0 give -1000.
   */
  public long getFinishTime() {
    return finishTime;
  }
}
