/*
 * Builds a text record of timed phases. The constructor starts the message with the given name,
 * then each open/close pair appends one phase name and its elapsed milliseconds. open is refused
 * while a phase is open, and close is refused when none is open; refusals go to a throttled logger
 * and change nothing.
 */
package com.wellerix.enterprise;

import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to track work completed and for how long.
 */
public class Monitor {
  private static Logger LOG = LoggerFactory.getLogger(Monitor.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private String name;
  private Instant start;
  final StringBuilder message = new StringBuilder();

  public Monitor() {
    this("");
  }

  public Monitor(String name) {
    Preconditions.checkNotNull(name);
    message.append(name).append(" Monitor:");
  }

  public void open(String name) {
    if (null == name || null != this.name || null != this.start) {
      THROTTLED_LOG.error("Invalid call to Monitor.open.");
      return;
    }
    this.name = name;
    this.start = new Instant();
  }

  public void close() {
    if (null == name || null == start) {
      THROTTLED_LOG.error("Invalid call to Monitor.close.");
      return;
    }

    message.append(" Phase: ");
    message.append(name);
    message.append(". Duration: ");
    message.append(new Duration(start, new Instant()).getMillis());
    message.append(" ms.");
    // Clearing both fields ends the phase so the next open is accepted; e.g. open("load") and
    // close 120 ms later appends " Phase: load. Duration: 120 ms."
    name = null;
    start = null;
  }

  public String message() {
    return message.toString();
  }
}
