package com.wellerix.cmf.event;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An event for the event store: a text, the time it happened, and its attributes, each a list of
 * strings under an EventAttribute name.
 */
public interface Event {
  String getContent();

  Date getTimestamp();

  /**
   * EventUtil reads only the first value of each list and treats an empty list as absent.
   */
  Map<String, List<String>> getAttributes();
}
