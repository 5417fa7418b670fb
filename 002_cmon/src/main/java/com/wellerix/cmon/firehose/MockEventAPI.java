package com.wellerix.cmon.firehose;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;

import java.io.IOException;

/**
 * This keeps the last published event for later inspection.
 */
public class MockEventAPI implements EventStorePublishAPI {

  /**
   * Volatile so a test thread sees an event published from another thread. Only the most recent
   * event is kept; earlier ones are overwritten.
   */
  public volatile Event lastEvent;

  @Override
  public boolean publishEvent(Event event) throws IOException {
    this.lastEvent = event;
    return true;
  }

  @Override
  public void closePublishAPI() throws IOException {
    // Nothing to do.
  }
}
