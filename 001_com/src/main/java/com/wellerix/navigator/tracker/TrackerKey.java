/*
 * Builds an event's identity from the values its configured evaluators return, plus the event's
 * creation time in milliseconds. Equality and hashing use only those values, so events with the
 * same values match whatever their times. Ordering sorts by creation time first, which keeps
 * EventTracker's oldest key at the front of its sorted set. getBucket rounds the time down to a
 * multiple of the time to live.
 */
package com.wellerix.navigator.tracker;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.joda.time.Instant;

/**
 * Objects that contain the necessary fields and operators to implement tracking
 * the events.
 */
public class TrackerKey implements Comparable<TrackerKey> {


  /**
   * One creation-time evaluator per event class, shared by all keys so the getter lookup it caches
   * happens once per class.
   */
  private static final ConcurrentMap<Class<?>, FieldEvaluator> CREATE_TIME_FIELDS =
      new ConcurrentHashMap<Class<?>, FieldEvaluator>();

  private final int hashCode;
  private final long createTime;
  private final Object event;
  private final Object[] evaluatedFields;

  TrackerKey(Object event, TrackerConfig config) {
    int hashCode;
    this.event = event;
    FieldEvaluator createTimeFe = null;
    if (config.getFields() != null) {
      evaluatedFields = new Object[config.getFields().size()];

      // first calculate each of the fields, storing the result on the key
      for (int i = 0; i < config.getFields().size(); i++) {
        FieldEvaluator fe = config.getFields().get(i);
        evaluatedFields[i] = fe.eval(event);
        // A configured evaluator named after the event time key is reused, so the shared cache
        // below is skipped.
        if (createTimeFe == null && fe.getName().equals(config.getEventTimeKey())) {
          createTimeFe = fe;
        }
      }

      // now calculate the key.
      hashCode = 31 * evaluatedFields.length;
      // Starts at 31 times the field count and adds each value's hash, with null counting 0;
      // values "a","b" hash the same as "b","a", which equals() still tells apart.
      for (Object value : evaluatedFields) {
        hashCode += value != null ? value.hashCode() : 0;
      }
      this.hashCode = hashCode;
    } else {
      // Without configured fields the hash is zero and equals() matches only the same instance.
      evaluatedFields = null;
      this.hashCode = 0;
    }

    if (createTimeFe == null) {
      createTimeFe = new FieldEvaluator(config.getEventTimeKey());
      FieldEvaluator old = CREATE_TIME_FIELDS.putIfAbsent(event.getClass(),
          createTimeFe);
      if (old != null) {
        createTimeFe = old;
      }
    }

    Object createTimeVal = createTimeFe.eval(event);
    // The creation time must be a Joda Instant or a Long; any other type fails the cast.
    if (createTimeVal instanceof Instant) {
      createTime = ((Instant)createTimeVal).getMillis();
    } else {
      createTime = (Long)createTimeFe.eval(event);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null || evaluatedFields == null || o.getClass() != getClass()) {
      return false;
    }

    return Arrays.equals(evaluatedFields, ((TrackerKey) o).evaluatedFields);
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  public Object getEvent() {
    return event;
  }

  public long getCreateTime() {
    return createTime;
  }

  public long getBucket(long timeToLive) {
    if (timeToLive <= 0L) {
      return 0L;
    }

    // Rounds down to the bucket start: createTime 12345 with time to live 1000 gives 12000.
    return (createTime / timeToLive) * timeToLive;
  }

  @Override
  public int compareTo(TrackerKey other) {
    int res = Long.compare(getCreateTime(), other.getCreateTime());
    if (res == 0) {
      res = evaluatedFields.length - other.evaluatedFields.length;
    }

    for (int i = 0; res == 0 && i < evaluatedFields.length; i++) {
      Object o1 = evaluatedFields[i];
      Object o2 = other.evaluatedFields[i];

      // A null field sorts before any non-null value in the same position.
      if (o2 == null && o1 != null) {
        return 1;
      } else if (o2 != null && o1 == null) {
        return -1;
      } else if (o2 != null && o1 != null) {
        // the values aren't known to be comparable, so their string forms are
        // compared to get a consistent and usable sort order.
        res = o1.toString().compareTo(o2.toString());
      }
    }

    return res;
  }
}
