package com.wellerix.cmon.kaiser;

/**
 * The root event of a chain of time-series events: names the component (poller, processor,
 * writer) whose writes started it.
 */
public class TimeSeriesSourceEvent extends BaseTimeSeriesEvent {
  private final String sourceName;

  public TimeSeriesSourceEvent(String sourceName) {
    this.sourceName = sourceName;
  }

  @Override
  public String toString() {
    // Adds the source name to the base text, so a printed chain shows which component started it.
    return super.toString() + ", source=" + sourceName;
  }
}
