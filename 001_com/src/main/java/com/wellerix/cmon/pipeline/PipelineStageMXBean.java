package com.wellerix.cmon.pipeline;

public interface PipelineStageMXBean {
  /**
   * A format for a JMX ObjectName. %s takes the stage name.
   */
  static final String NAME_FORMAT = "com.wellerix.cmf.event.publish:type=PipelineStageMXBean,stage=%s";

  String getStageName();

  long getEventsProcessed();

  /**
   * Returns number of events forwarded to the next stage.
   */
  long getEventsForwarded();

  /**
   * Counts items that the SKIP overflow policy passed over. Those items may still have been
   * forwarded.
   */
  long getEventsSkipped();

  /**
   * Counts items that the executor rejected.
   */
  long getEventsDropped();

  int getInputQueueSize();

  int getInputQueueCapacity();
}
