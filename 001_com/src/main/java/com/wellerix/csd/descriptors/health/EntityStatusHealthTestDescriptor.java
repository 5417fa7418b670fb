/*
 * A plain bean for one status health test, filled through setters when the SDL is read; it holds
 * the status name, the two count thresholds, the window and a message per outcome. Every numeric
 * field is a primitive, so a threshold or window missing from the JSON reads as 0 rather than
 * null.
 */
package com.wellerix.csd.descriptors.health;

/**
 * A health test that counts the failure and warning records of a status metric over a time
 * window and compares the counts with a failure and a warning threshold.
 */
public class EntityStatusHealthTestDescriptor extends HealthTestDescriptor {
  private String status;
  /**
   * Record counts held as int; unlike the metric test's Double thresholds, an absent value cannot
   * be told apart from 0.
   */
  private int failureThreshold;
  private int warningThreshold;
  /**
   * Seconds, as in the metric test.
   */
  private long timeWindowSec;
  /**
   * A fourth message beside the green, yellow and red ones.
   */
  private String unavailableMessage;
  private String greenMessage;
  private String yellowMessage;
  private String redMessage;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public int getFailureThreshold() {
    return failureThreshold;
  }

  public void setFailureThreshold(int failureThreshold) {
    this.failureThreshold = failureThreshold;
  }

  public int getWarningThreshold() {
    return warningThreshold;
  }

  public void setWarningThreshold(int warningThreshold) {
    this.warningThreshold = warningThreshold;
  }

  public long getTimeWindowSec() {
    return timeWindowSec;
  }

  public void setTimeWindowSec(long timeWindowSec) {
    this.timeWindowSec = timeWindowSec;
  }

  public String getUnavailableMessage() {
    return unavailableMessage;
  }

  public void setUnavailableMessage(String unavailableMessage) {
    this.unavailableMessage = unavailableMessage;
  }

  public String getGreenMessage() {
    return greenMessage;
  }

  public void setGreenMessage(String greenMessage) {
    this.greenMessage = greenMessage;
  }

  public String getYellowMessage() {
    return yellowMessage;
  }

  public void setYellowMessage(String yellowMessage) {
    this.yellowMessage = yellowMessage;
  }

  public String getRedMessage() {
    return redMessage;
  }

  public void setRedMessage(String redMessage) {
    this.redMessage = redMessage;
  }
}
