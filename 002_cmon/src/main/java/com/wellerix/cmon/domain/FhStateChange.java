package com.wellerix.cmon.domain;

import java.util.Date;

import javax.persistence.Embeddable;

/**
 * A state metric value: the index of the new state and when it changed.
 */
@Embeddable
public class FhStateChange {

  private int stateIdx;
  private Date changeTime;

  public FhStateChange() {
  }

  /**
   * Leaves the change time null, which FhMetric.toMetricValue and toString read as no state
   * change.
   */
  public FhStateChange(int stateIdx) {
    this(stateIdx, null);
  }

  public FhStateChange(int stateIdx, Date changeTime) {
    this.stateIdx = stateIdx;
    this.changeTime = changeTime;
  }

  public int getStateIdx() {
    return stateIdx;
  }

  public Date getChangeTime() {
    return changeTime;
  }

  @Override
  public String toString() {
    return "state " + stateIdx + " at " + changeTime;
  }
}
