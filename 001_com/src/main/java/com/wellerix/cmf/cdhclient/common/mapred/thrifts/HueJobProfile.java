/*
 * Immutable triple of job name, user name and queue name, set once in the constructor;
 * HueJobInProgress holds one as its profile.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

/**
 * The name, user and queue of a job.
 */
public class HueJobProfile {
  private final String jobName;
  private final String username;
  private final String queueName;

  public HueJobProfile(String jobName, String username, String queueName) {
    this.jobName = jobName;
    this.username = username;
    this.queueName = queueName;
  }

  public String getJobName() {
    return jobName;
  }

  public String getUsername() {
    return username;
  }

  public String getQueueName() {
    return queueName;
  }
}
