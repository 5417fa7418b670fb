package com.wellerix.cmf.event.publish;

/**
 * What EventStorePublisherWithRetry shows over JMX.
 */
public interface EventStorePublisherWithRetryMXBean {
  /** Events accepted and not yet sent. */
  int getQueuedEvents();

  /** Events the event server has taken. */
  long getPublishedEvents();

  /** Events refused because the queue was full. */
  long getRejectedEvents();

  /** Sends that failed and were retried. */
  long getFailedAttempts();
}
