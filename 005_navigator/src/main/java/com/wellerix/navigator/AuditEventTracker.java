package com.wellerix.navigator;

import com.wellerix.navigator.audit.ClientProperties;
import com.wellerix.navigator.tracker.EventTracker;
import com.wellerix.navigator.tracker.TrackerConfig;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The event trackers of the services (navigator_event_tracker), which drop repeats of an event
 * within the tracker's time to live. Services without a tracker keep every event.
 */
class AuditEventTracker {
  private volatile Map<String, EventTracker> trackers = ImmutableMap.of();

  /** Replaces the trackers: one per service name. */
  void setTrackers(Map<String, TrackerConfig> configs) {
    ImmutableMap.Builder<String, EventTracker> builder = ImmutableMap.builder();
    for (Map.Entry<String, TrackerConfig> e : configs.entrySet()) {
      builder.put(e.getKey(),
          new EventTracker(e.getValue(), ClientProperties.MAX_TRACKED_EVENTS.getInt()));
    }
    trackers = builder.build();
  }

  /** False if the event repeats one the service's tracker has already seen. */
  boolean accept(String serviceName, Object event) {
    EventTracker tracker = trackers.get(serviceName);
    return tracker == null || tracker.accept(event);
  }

  /** Forgets an accepted event that was not stored, so that a resend of it is kept. */
  void forget(String serviceName, Object event) {
    EventTracker tracker = trackers.get(serviceName);
    if (tracker != null) {
      tracker.forget(event);
    }
  }
}
