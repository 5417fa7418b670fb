package com.wellerix.navigator.tracker;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Configuration for {@link EventTracker}.
 */
public class TrackerConfig {

  private long timeToLiveMs;
  private List<FieldEvaluator> fields;

  /**
   * Bean property read as each event's creation time when no configured field already uses this
   * name.
   */
  private static final String EVENT_TIME = "eventTime";

  /**
   * Accepts and ignores a comment entry in the configuration.
   *
   * @param comment the comment.
   */
  public void setComment(List<String> comment) {
  }

  public long getTimeToLive() {
    return timeToLiveMs;
  }

  public void setTimeToLive(long timeToLiveMs) {
    this.timeToLiveMs = timeToLiveMs;
  }

  public List<FieldEvaluator> getFields() {
    return fields;
  }

  /**
   * Each field entry carries a "type" of "value" or "username" to pick the evaluator class.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
  @JsonSubTypes({
      @JsonSubTypes.Type(value = FieldEvaluator.class, name = FieldEvaluator.JSON_TYPE),
      @JsonSubTypes.Type(value = UsernameEvaluator.class, name = UsernameEvaluator.JSON_TYPE)
    })
  public void setFields(List<FieldEvaluator> fields) {
    this.fields = fields;
  }

  /**
   * @return the system time.
   */
  long getCurrentTime() {
    return System.currentTimeMillis();
  }

  public TrackerKey createKey(Object event) {
    return new TrackerKey(event, this);
  }

  /**
   * Validates the values of this class for use with evaluation the given event type.
   *
   * @param klass the class for which to validate.
   * @throws Exception if a field can't be read from the class or the time to live
   *         is negative.
   */
  public void validate(Class<?> klass) throws Exception {
    if (fields != null) {
      for (FieldEvaluator fe : fields) {
        fe.validate(klass);
      }
    }

    // Zero is allowed and makes EventTracker accept every event.
    if (timeToLiveMs < 0L) {
      throw new IllegalArgumentException("Time to live for events should be a positive value.");
    }
  }

  /**
   * Returns the event field used to store the event creation, to be used when loading
   * and evaluating events.
   */
  public String getEventTimeKey() {
    return EVENT_TIME;
  }

}
