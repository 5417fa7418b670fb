package com.wellerix.cmf.event.publish;

import com.wellerix.cmf.event.Event;

import java.io.IOException;

/**
 * Hands events to the event store.
 */
public interface EventStorePublishAPI {
  /**
   * Returns whether the event was accepted.
   */
  boolean publishEvent(Event event) throws IOException;

  void closePublishAPI() throws IOException;
}
