/*
 * Groups the Jackson-bound shapes of the JobHistory server's answers under one holder that cannot
 * be instantiated. Job carries only the id from a job listing. JobDetails, JobConfiguration and
 * JobCounters each bind one per-job answer, and JobInfo bundles those three for one job. Every
 * bound class except JobInfo skips unknown JSON fields, so extra server fields do not fail
 * binding.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The JobHistory server's REST answers about finished MapReduce jobs.
 */
public class JobHistoryServerPolledJobInfo {
  private JobHistoryServerPolledJobInfo() {
  }

  /**
   * One job of {@code /ws/v1/history/mapreduce/jobs}.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Job {
    public String id;
  }

  /**
   * What was read about one job.
   */
  public static class JobInfo {
    /**
     * Any of the three may be null, because JobHistoryServerSerialization.read returns null when
     * the answer lacks its key.
     */
    public JobDetails details;
    public JobConfiguration configuration;
    public JobCounters counters;
  }

  /**
   * {@code /ws/v1/history/mapreduce/jobs/{id}}.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobDetails {
    public String id;
    public String name;
    public String queue;
    public String user;
    public String state;
    public Long submitTime;
    public Long startTime;
    public Long finishTime;
    public Integer mapsTotal;
    public Integer mapsCompleted;
    public Integer reducesTotal;
    public Integer reducesCompleted;
    public Long avgMapTime;
    public Long avgReduceTime;
    public Long avgShuffleTime;
    public Long avgMergeTime;
    /**
     * The attempt counts are primitive, so a count the answer leaves out reads 0, while the boxed
     * fields above read null.
     */
    public long failedReduceAttempts;
    public long killedReduceAttempts;
    public long successfulReduceAttempts;
    public long failedMapAttempts;
    public long killedMapAttempts;
    public long successfulMapAttempts;
  }

  /**
   * {@code /ws/v1/history/mapreduce/jobs/{id}/conf}.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobConfiguration {
    public String path;
    /**
     * Null, not empty, when the answer has no property array.
     */
    public List<JobConfigurationProperty> property;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobConfigurationProperty {
    public String name;
    public String value;
    public List<String> source;
  }

  /**
   * {@code /ws/v1/history/mapreduce/jobs/{id}/counters}.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobCounters {
    public String id;
    public List<JobCounterGroup> counterGroup;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobCounterGroup {
    public String counterGroupName;
    public List<JobCounter> counter;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobCounter {
    public String name;
    /**
     * Boxed, so a value the server leaves out reads null rather than 0.
     */
    public Long totalCounterValue;
    public Long mapCounterValue;
    public Long reduceCounterValue;
  }
}
