/*
 * Immutable record of four phase progress values and a job state, set once in the constructor and
 * read through getters.
 */
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

/**
 * The progress of a job's phases, each a percentage, and its state.
 */
public class HueJobStatus {

  public enum State {
    RUNNING,
    SUCCEEDED,
    FAILED,
    PREP,
    KILLED
  }

  private final double setupProgress;
  private final double mapProgress;
  private final double reduceProgress;
  private final double cleanupProgress;
  private final State jobState;

  /**
   * Progress comes in the order setup, map, reduce, cleanup, as doubles. JobStatus takes floats
   * starting with map, so converting between them needs a reorder as well as a widening.
   */
  public HueJobStatus(double setupProgress, double mapProgress, double reduceProgress,
      double cleanupProgress, State jobState) {
    this.setupProgress = setupProgress;
    this.mapProgress = mapProgress;
    this.reduceProgress = reduceProgress;
    this.cleanupProgress = cleanupProgress;
    this.jobState = jobState;
  }

  public double getSetupProgress() {
    return setupProgress;
  }

  public double getMapProgress() {
    return mapProgress;
  }

  public double getReduceProgress() {
    return reduceProgress;
  }

  public double getCleanupProgress() {
    return cleanupProgress;
  }

  public State getJobState() {
    return jobState;
  }
}
