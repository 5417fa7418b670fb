/*
 * Wraps an slf4j Logger so that each logging call first passes its message or format string
 * through shouldLog, and it reaches the wrapped logger only if that string was not already emitted
 * within the configured period. shouldLog looks up or creates a ThrottleData entry in an
 * insertion-ordered map while holding the instance lock, then asks that entry, under the entry's
 * own lock, whether to emit. The first call after a quiet period is emitted with a count of the
 * calls suppressed in between. getName and the level checks delegate directly with no throttling.
 */
package com.wellerix.enterprise;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.util.LinkedHashMap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * This class wraps another {@link Logger} instance and throttles messages that
 * are repeated (with substitution fields filled in) over the given period.  It
 * maintains data in a bounded data structure so that the maximum size of the
 * throttling data structure is bound.
 *
 * This class is thead safe.
 */
public class ThrottlingLogger implements Logger {
  // The maximum number of messages to track.
  final static int MAX_MESSAGES = 1000;

  /**
   * Receives only the calls that pass throttling, with the possibly prefixed string; it is
   * assigned only in the constructor.
   */
  private Logger wrapped;

  // A LinkedHashMap that stores maps message strings with the state for that
  // data.  The iteration order is the insertion order with the oldest at the
  // head.
  private final LinkedHashMap<String, ThrottleData> data;

  // The period over which we consider messages to be repeated and should be
  // throttled.
  private final Duration period;

  /**
   * Per-string throttle state, synchronized on itself so that deciding for one message does not
   * hold the shared map lock.
   */
  private class ThrottleData {
    private Instant lastLogged = null;
    private int countSinceLastLogged = 0;

    /**
     * Returns -1 to suppress, or else the number of suppressed calls since the last emission. With
     * a 30 minute period, a call at t=0 returns 0, calls at t=10 and t=30 return -1, and a call at
     * t=31 returns 2.
     */
    synchronized int shouldLog(Instant now, Duration period) {
      // The boundary counts as inside the period, because isBefore is false when lastLogged plus
      // period equals now.
      if (lastLogged != null &&
        !lastLogged.plus(period).isBefore(now)) {
        countSinceLastLogged++;
        return -1;
      }

      // Save the part of the message that we can before we reset it
      int ret = countSinceLastLogged;
      lastLogged = now;
      countSinceLastLogged = 0;

      return ret;
    }
  }

  /**
   * The map starts empty and grows as new strings arrive; period is applied to every entry alike.
   */
  public ThrottlingLogger(Logger wrapped, Duration period) {
    this.wrapped = wrapped;
    this.period = period;
    this.data = new LinkedHashMap<String, ThrottleData>();
  }

  /**
   * Gets the current time. Virtual for unit testing purposes.
   *
   * @return the current time
   */
  @VisibleForTesting
  Instant getCurrentTime() {
    // Reads the system clock on each call; a subclass can override getCurrentTime to control time
    // in tests.
    return new Instant();
  }

  /**
   * Returns the message with skipped cound prepended to it if the message
   * should be logged, otherwise null if the logging should be skipped.
   *
   * @param message to decide on logging
   * @return the prepended message if the message should be logged, otherwise
   * null
   */
  String shouldLog(String message) {
    // Taken once per call and handed to the entry, so the lookup and the throttle decision use the
    // same instant.
    final Instant now = getCurrentTime();

    ThrottleData td;
    // LinkedHashMap is not thread-safe, so every read and write of data happens inside this block;
    // the lock is released before the per-entry decision below.
    synchronized(this) {
      // Search the list, but don't move it because this isn't an LRU list
      td = data.get(message);

      if (td == null) {
        // Needs to be added and potentially trim the list
        td = new ThrottleData();

        // If we're at capacity, remove the first element and add the new one
        // to the end
        if (data.size() >= MAX_MESSAGES) {
          // At capacity the oldest inserted key is dropped, keeping the map at MAX_MESSAGES
          // entries; its skipped count is lost, and if that string returns it starts fresh and is
          // emitted at once.
          data.remove(Iterables.getFirst(data.keySet(), null));
        }

        data.put(message, td);
      }
    }

    // Runs outside the map lock; ThrottleData.shouldLog synchronizes on the entry, so concurrent
    // callers with the same string see the count and timestamp updated atomically.
    final int count = td.shouldLog(now, period);

    // -1 maps to null (suppress), 0 to the string unchanged, and n to a prefixed string, e.g. 3
    // and "Disk {} full" give "(3 skipped) Disk {} full".
    if (count == -1) {
      return null;
    } else if (count == 0) {
      return message;
    } else {
      // The message is passed as a %s argument, so percent signs inside it are not interpreted by
      // String.format.
      return String.format("(%d skipped) %s", count, message);
    }
  }

  // The following methods are implemented in terms of shouldLog() above and the
  // wrapped logger.
  @Override
  public String getName() {
    return wrapped.getName();
  }

  @Override
  public boolean isInfoEnabled() {
    return wrapped.isInfoEnabled();
  }

  @Override
  public boolean isInfoEnabled(Marker marker) {
    return wrapped.isInfoEnabled(marker);
  }

  @Override
  public void info(String msg) {
    // The key is the string alone, so the same text logged at different levels shares one entry
    // and one period across info, warn, error, debug and trace.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.info(msg);
  }

  @Override
  public void info(String format, Object arg) {
    // Only the format string is the key, so calls with different argument values collapse into one
    // entry; the arguments are forwarded unchanged when the call is emitted.
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(format, arg);
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(format, arg1, arg2);
  }

  @Override
  public void info(String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(format, argArray);
  }

  @Override
  public void info(String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    // The throwable is not part of the key; a suppressed call drops it together with the message.
    wrapped.info(msg, t);
  }

  /**
   * This overload and its siblings for trace, error, warn and debug forward the marker, so
   * marker-based routing in the wrapped logger sees these calls.
   */
  public void info(Marker marker, String msg) {
    // The marker is not part of the key, so calls with different markers but the same text
    // throttle each other.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.info(marker, msg);
  }

  @Override
  public void info(Marker marker, String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(marker, format, arg);
  }

  @Override
  public void info(Marker marker, String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(marker, format, arg1, arg2);
  }

  @Override
  public void info(Marker marker, String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(marker, format, argArray);
  }

  @Override
  public void info(Marker marker, String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.info(marker, msg, t);
  }

  @Override
  public boolean isTraceEnabled() {
    // Delegates directly; throttling does not consult level checks.
    return wrapped.isTraceEnabled();
  }

  @Override
  public boolean isTraceEnabled(Marker marker) {
    return wrapped.isTraceEnabled(marker);
  }

  @Override
  public void trace(String msg) {
    // Throttling runs before the wrapped logger applies its level, so a call at a disabled level
    // still creates an entry and starts the period for that string at every level.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.trace(msg);
  }

  @Override
  public void trace(String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(format, arg);
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(format, arg1, arg2);
  }

  @Override
  public void trace(String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(format, argArray);
  }

  @Override
  public void trace(String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    // On emission the prefixed message and the throwable go to the wrapped logger together.
    wrapped.trace(msg, t);
  }

  public void trace(Marker marker, String msg) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.trace(marker, msg);
  }

  @Override
  public void trace(Marker marker, String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(marker, format, arg);
  }

  @Override
  public void trace(Marker marker, String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(marker, format, arg1, arg2);
  }

  @Override
  public void trace(Marker marker, String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(marker, format, argArray);
  }

  @Override
  public void trace(Marker marker, String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.trace(marker, msg, t);
  }

  public boolean isErrorEnabled() {
    return wrapped.isErrorEnabled();
  }

  public boolean isErrorEnabled(Marker marker) {
    return wrapped.isErrorEnabled(marker);
  }

  @Override
  public void error(String msg) {
    // Same pattern as the other levels: a null from shouldLog means suppressed, and nothing is
    // forwarded.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.error(msg);
  }

  @Override
  public void error(String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(format, arg);
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    // A prefixed format keeps the {} placeholders of the original, so both arguments still
    // substitute correctly.
    wrapped.error(format, arg1, arg2);
  }

  @Override
  public void error(String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(format, argArray);
  }

  @Override
  public void error(String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.error(msg, t);
  }

  public void error(Marker marker, String msg) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.error(marker, msg);
  }

  @Override
  public void error(Marker marker, String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(marker, format, arg);
  }

  @Override
  public void error(Marker marker, String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(marker, format, arg1, arg2);
  }

  @Override
  public void error(Marker marker, String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(marker, format, argArray);
  }

  @Override
  public void error(Marker marker, String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.error(marker, msg, t);
  }

  @Override
  public boolean isWarnEnabled() {
    return wrapped.isWarnEnabled();
  }

  @Override
  public boolean isWarnEnabled(Marker marker) {
    return wrapped.isWarnEnabled(marker);
  }

  @Override
  public void warn(String msg) {
    // Warn calls share the throttle map with every other level.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.warn(msg);
  }

  @Override
  public void warn(String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(format, arg);
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(format, arg1, arg2);
  }

  @Override
  public void warn(String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(format, argArray);
  }

  @Override
  public void warn(String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.warn(msg, t);
  }

  /**
   * The marker is forwarded unchanged when the call is emitted, so marker-based routing in the
   * wrapped logger still applies.
   */
  public void warn(Marker marker, String msg) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.warn(marker, msg);
  }

  @Override
  public void warn(Marker marker, String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(marker, format, arg);
  }

  @Override
  public void warn(Marker marker, String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(marker, format, arg1, arg2);
  }

  @Override
  public void warn(Marker marker, String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(marker, format, argArray);
  }

  @Override
  public void warn(Marker marker, String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.warn(marker, msg, t);
  }

  @Override
  public boolean isDebugEnabled() {
    return wrapped.isDebugEnabled();
  }

  @Override
  public boolean isDebugEnabled(Marker marker) {
    return wrapped.isDebugEnabled(marker);
  }

  @Override
  public void debug(String msg) {
    // Even when debug is disabled in the wrapped logger, this call updates the throttle entry for
    // msg.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.debug(msg);
  }

  @Override
  public void debug(String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(format, arg);
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(format, arg1, arg2);
  }

  @Override
  public void debug(String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    // The argument array is forwarded as is; only the format string may gain the skipped-count
    // prefix.
    wrapped.debug(format, argArray);
  }

  @Override
  public void debug(String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.debug(msg, t);
  }

  public void debug(Marker marker, String msg) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.debug(marker, msg);
  }

  @Override
  public void debug(Marker marker, String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(marker, format, arg);
  }

  @Override
  public void debug(Marker marker, String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(marker, format, arg1, arg2);
  }

  @Override
  public void debug(Marker marker, String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(marker, format, argArray);
  }

  @Override
  public void debug(Marker marker, String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    // The throwable and marker reach the wrapped logger only when shouldLog returned a non-null
    // string.
    wrapped.debug(marker, msg, t);
  }
}
