/*
 * Value-type MR1 job id. equals and hashCode use both the JobTracker id and the number. toString
 * zero-pads the number to at least four digits, so ("jt", 7) gives job_jt_0007 and ("jt", 12345)
 * gives job_jt_12345.
 */
package com.wellerix.cmf.cdhclient.common.mapred;

import com.google.common.base.Objects;

/**
 * The id of an MR1 job: the JobTracker's id and the job's number.
 */
public class JobID {
  private final String jtIdentifier;
  private final int id;

  public JobID(String jtIdentifier, int id) {
    this.jtIdentifier = jtIdentifier;
    this.id = id;
  }

  public String getJtIdentifier() {
    return jtIdentifier;
  }

  public int getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof JobID)) {
      return false;
    }
    JobID other = (JobID) o;
    // Objects.equal lets two ids with null JobTracker ids compare equal when their numbers match.
    return id == other.id && Objects.equal(jtIdentifier, other.jtIdentifier);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(jtIdentifier, id);
  }

  @Override
  public String toString() {
    return String.format("job_%s_%04d", jtIdentifier, id);
  }
}
