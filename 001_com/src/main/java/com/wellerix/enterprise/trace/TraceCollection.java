package com.wellerix.enterprise.trace;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <pre>
 * TraceCollection.setFixedCapacitySink(10);
 * log(&quot;Hi there.&quot;);
 * Collection&lt;String&gt; traces = TraceCollection.clearSinkAndGetTraces();
 * traces.contains(&quot;Hi there&quot;) == true;
 * </pre>
 * 
 * Calls 'setFixedCapacitySink' to set the current thread up to record log
 * messages. <em>WARNING</em>: This assumes that only that thread will log.
 * 
 * Only a fixed number of items can be collected at a time. Additional items
 * will result in earlier items being dropped even if they were more significant
 * errors.
 * 
 * The capacity of the queue also affects memory usage, so if possible try to
 * put bounds on the number of items to collect without completely destroying
 * performance.
 * 
 * Attaches an appender to each of the chosen Log4j loggers to capture their
 * messages.
 * 
 */
public class TraceCollection {
  private static final Logger TRACED_LOG = LoggerFactory
      .getLogger("com.wellerix.enterprise.trace");
  private static final Layout LAYOUT = new EnhancedPatternLayout(
      "%d{ISO8601} %5p [%t:%c{2}@%L] %m%n");

  private static final String HIBERNATE_SQL = "org.hibernate.SQL";
  /**
   * Calls getTracingLogger during static initialisation. TRACED_LOG must stay declared above this
   * field or getName() would hit a null.
   */
  public static final Map<String, Level> DEFAULT_LOGGERS = ImmutableMap.of(
      HIBERNATE_SQL, Level.DEBUG, getTracingLogger().getName(), Level.TRACE,
      // These provide traces of JPA-SQL
      "org.jdbcdslog.ConnectionLogger", Level.INFO, "org.jdbcdslog.StatementLogger",
      Level.INFO, "org.jdbcdslog.SlowQueryLogger", Level.INFO);

  private static final ThreadLocal<TraceCollector> threadLocalSink = new ThreadLocal<TraceCollector>();

  public static TraceCollector getThreadLocalSink() {
    return threadLocalSink.get();
  }

  /**
   * Set the current thread to capture all the logs from the default loggers.
   * 
   * @see #DEFAULT_LOGGERS
   * 
   * @param size
   *          The number of log messages to keep in memory.
   */
  public static void setFixedCapacitySink(int size) {
    // Closing the old collector first restores its saved levels and detaches its appender.
    // Otherwise that appender stays attached and the original levels are lost.
    clearSinkAndGetTraces();
    threadLocalSink.set(new TraceCollector(size, DEFAULT_LOGGERS));
  }

  /**
   * Set the current thread to capture all the logs from all the listed loggers.
   * 
   * @param size
   *          The number of log messages to keep in memory.
   * 
   * @param loggers
   *          Names of the loggers to capture, mapped to the level to set on
   *          each while capturing.
   */
  public static void setFixedCapacitySink(int size, Map<String, Level> loggers) {
    clearSinkAndGetTraces();
    threadLocalSink.set(new TraceCollector(size, loggers));
  }

  private static class FixedCapacityTraceHolder implements TraceHolder {
    private final ArrayDeque<String> data = new ArrayDeque<String>();
    private final int size;

    public FixedCapacityTraceHolder(int size) {
      this.size = size;
    }

    @Override
    public void append(String trace) {
      // Oldest entries are dropped first. With size 3, appending a, b, c, d leaves b, c, d. With
      // size 0 or less, each append evicts and then adds, so one item remains.
      if (data.size() >= size) {
        data.pollFirst();
      }
      data.offerLast(trace);
    }
  }

  private interface TraceHolder {
    void append(String trace);
  }

  /**
   * An appender that saves log messages to an internal buffer. Only collects
   * messages from the given thread (so others can keep logging at the same
   * times).
   * 
   */
  private static final class TraceAppender extends AppenderSkeleton {
    private final Thread relevantThread;
    private final TraceHolder append;

    public TraceAppender(Thread relevantThread, TraceHolder append) {
      this.relevantThread = relevantThread;
      this.append = append;
    }

    @Override
    public void close() {
      // no-op
    }

    @Override
    public boolean requiresLayout() {
      return false;
    }

    @Override
    protected void append(LoggingEvent event) {
      // The appender sits on shared loggers, so lines from other threads are filtered out here.
      // The raised levels still apply to every thread while collecting.
      if (relevantThread.equals(Thread.currentThread())) {
        append.append(LAYOUT.format(event));
      }
    }
  };

  public static class TraceCollector {
    private final Map<org.apache.log4j.Logger, Level> linkedLoggers = Maps
        .newLinkedHashMap();

    // Accessed as a shared memory. This doesn't cause synchronization
    // problems because any access of these must be done from the creating
    // thread.
    private AppenderSkeleton appender;
    private FixedCapacityTraceHolder holder;

    private TraceCollector(int size, Map<String, Level> loggers) {
      this.holder = new FixedCapacityTraceHolder(size);
      Thread relevantThread = Thread.currentThread();
      this.appender = new TraceAppender(relevantThread, this.holder);

      for (Map.Entry<String, Level> e : loggers.entrySet()) {
        logHookup(e.getKey(), e.getValue());
      }
    }

    private Level logHookup(String name, Level level) {
      org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(name);
      // This may be null when the level is inherited. Null is restored later, returning the logger
      // to inheriting.
      Level oldLevel = logger.getLevel();
      logger.setLevel(level);
      logger.addAppender(appender);
      linkedLoggers.put(logger, oldLevel);
      return oldLevel;
    }

    private Collection<String> closeAndGetTraces() {
      for (Map.Entry<org.apache.log4j.Logger, Level> e : linkedLoggers.entrySet()) {
        e.getKey().setLevel(e.getValue());
        e.getKey().removeAppender(appender);
      }

      // Returns the live deque, not a copy. Once holder is null, appendDirectly on this collector
      // throws NullPointerException.
      Collection<String> ret = holder.data;

      // Stop making logs.
      this.appender = null;
      this.holder = null;
      // Return the collected traces.
      return ret;
    }

    public void appendDirectly(String trace) {
      holder.append(trace);
    }
  }

  /**
   * Stops capturing logs on the current thread and removes its sink.
   * 
   * @return The traces collected by the current thread's sink, or an empty
   *         collection if there is none.
   */
  public static Collection<String> clearSinkAndGetTraces() {
    TraceCollector c = threadLocalSink.get();
    if (c != null) {
      Collection<String> ret = c.closeAndGetTraces();
      threadLocalSink.set(null);
      return ret;
    }
    // A thread with no sink gets an empty, immutable collection.
    return Collections.emptyList();
  }

  /**
   * @return The logger that can be used to log extra trace-level data.
   */
  public static Logger getTracingLogger() {
    return TRACED_LOG;
  }
}
