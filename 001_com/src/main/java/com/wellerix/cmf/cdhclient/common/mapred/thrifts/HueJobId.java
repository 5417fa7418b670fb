package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

/**
 * The id of a job: its job tracker's id, its number there, and its string form.
 */
public class HueJobId {
  private final String jobTrackerId;
  private final int jobId;
  private final String asString;

  /**
   * asString is stored as given, not built from the other two. Nothing keeps the three consistent.
   */
  public HueJobId(String jobTrackerId, int jobId, String asString) {
    this.jobTrackerId = jobTrackerId;
    this.jobId = jobId;
    this.asString = asString;
  }

  public String getJobTrackerId() {
    return jobTrackerId;
  }

  public int getJobId() {
    return jobId;
  }

  public String getAsString() {
    return asString;
  }
}
