package com.wellerix.cmon.snitch;

import org.joda.time.Duration;

/**
 * The settings of the activity monitoring service and of what it talks to.
 */
public interface ConfigurationFacade {
  /**
   * Wait between retries of publishing to the event store.
   */
  Duration getEventStoreRetryInterval();

  /** How long an activity may go without an update before it is dropped. */
  Duration getActivityUpdateInterval();

  String getEventStoreHost();

  int getEventStorePort();

  String getScmURL();

  String getScmUser();

  String getScmPassword();

  Duration getScmProxyTimeout();

  int getEventPublishQueueSize();

  /**
   * Span within which repeated publish log messages are suppressed.
   */
  Duration getEventPublishLogSuppressionWindow();

  /** How many duration rule sets (one per rules text) are kept parsed. */
  int getRuleEngineCacheSize();
}
