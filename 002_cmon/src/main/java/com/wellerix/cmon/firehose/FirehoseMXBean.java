/*
 * JMX interface exposing queue sizes and discarded-task counts for the event and test-runner
 * executors.
 */
package com.wellerix.cmon.firehose;

public interface FirehoseMXBean {

  public static final String NAME = "com.wellerix.cmon.firehose:type=FirehoseMXBean";

  public long getEventExecutorQueueSize();

  public long getEventExecutorNumTasksDiscarded();

  public long getTestRunnerExecutorQueueSize();

  public long getTestRunnerExecutorNumTasksDiscarded();

}
