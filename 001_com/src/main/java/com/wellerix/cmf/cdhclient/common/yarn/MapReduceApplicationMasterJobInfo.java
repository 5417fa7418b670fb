package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.joda.time.Duration;

/**
 * A running MapReduce job as its ApplicationMaster reports it
 * ({@code /ws/v1/mapreduce/jobs/{id}}: {@code {"job":{...}}}), with where and how fast it was
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapReduceApplicationMasterJobInfo {
  /**
   * All boxed, so a field the ApplicationMaster does not report reads null rather than 0.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Job {
    public String id;
    public String name;
    public String user;
    public String state;
    public Long startTime;
    public Long finishTime;
    public Long elapsedTime;
    public Long mapsTotal;
    public Long mapsCompleted;
    public Long reducesTotal;
    public Long reducesCompleted;
    public Double mapProgress;
    public Double reduceProgress;
    public Long mapsPending;
    public Long mapsRunning;
    public Long reducesPending;
    public Long reducesRunning;
    public Boolean uberized;
    public String diagnostics;
    public Long newReduceAttempts;
    public Long runningReduceAttempts;
    public Long failedReduceAttempts;
    public Long killedReduceAttempts;
    public Long successfulReduceAttempts;
    public Long newMapAttempts;
    public Long runningMapAttempts;
    public Long failedMapAttempts;
    public Long killedMapAttempts;
    public Long successfulMapAttempts;
  }

  public Job job;

  /** The URL the job was read from; set by the reader. */
  @JsonIgnore
  public String trackingUrl;

  /** How long reading the job took; set by the reader. */
  @JsonIgnore
  public Duration retrievalDuration;
}
