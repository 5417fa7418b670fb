/*
 * Wraps an Avro HTTP client in a single-thread executor. publishEvent only enqueues a PublishTask;
 * when the worker runs a task, it drains further queued tasks into the same batch, so one network
 * call can carry many events. The published, rejected and failed counters are atomics that the JMX
 * getters read from other threads. closePublishAPI stops the worker and closes the transport.
 */
package com.wellerix.cmf.event.publish;

import com.wellerix.cmf.event.Event;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes events to the event server in the background. Each accepted event waits in a queue of
 * fixed size; one thread sends the queued events in batches over the EventStoreIPC protocol and,
 * while the server cannot be reached, retries the same batch after each retry period. When the
 * queue is full the rejection handler decides: with an AbortPolicy the event is refused and
 * publishEvent returns false. Errors are logged at most once per suppression window.
 */
public class EventStorePublisherWithRetry
    implements EventStorePublishAPI, EventStorePublisherWithRetryMXBean {
  private static final Logger LOG = LoggerFactory.getLogger(EventStorePublisherWithRetry.class);

  private final EventStoreIPC client;
  private final HttpTransceiver transceiver;
  private final long retryPeriodMs;
  private final int batchSize;
  private final ThreadPoolExecutor executor;
  private final ThrottlingLogger throttledLog;
  private final AtomicLong published = new AtomicLong();
  private final AtomicLong rejected = new AtomicLong();
  private final AtomicLong failedAttempts = new AtomicLong();

  private EventStorePublisherWithRetry(EventStoreIPC client, HttpTransceiver transceiver,
      long retryPeriodMs, int queueSize, RejectedExecutionHandler rejectedHandler,
      long logSuppressionWindowSecs, int batchSize) {
    this.client = client;
    this.transceiver = transceiver;
    this.retryPeriodMs = retryPeriodMs;
    this.batchSize = batchSize;
    this.throttledLog =
        new ThrottlingLogger(LOG, Duration.standardSeconds(logSuppressionWindowSecs));
    // One core thread that never times out; tasks beyond it wait in a bounded queue of queueSize,
    // and when that is full the given handler runs. The thread is a daemon, so it does not keep
    // the JVM alive.
    this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<Runnable>(queueSize),
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("EventPublisher-%d").build(),
        rejectedHandler);
  }

  /**
   * A publisher to the event server at http://host:port/.
   */
  public static EventStorePublisherWithRetry createWithAvroRpc(String host, int port,
      long retryPeriodMs, int queueSize, RejectedExecutionHandler rejectedHandler,
      long logSuppressionWindowSecs, int batchSize) {
    try {
      // Both the URL and the Avro client can throw IOException, which is turned into an unchecked
      // IllegalArgumentException.
      HttpTransceiver transceiver = new HttpTransceiver(new URL("http", host, port, "/"));
      EventStoreIPC client = SpecificRequestor.getClient(EventStoreIPC.class, transceiver);
      return new EventStorePublisherWithRetry(client, transceiver, retryPeriodMs, queueSize,
          rejectedHandler, logSuppressionWindowSecs, batchSize);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot reach event server " + host + ":" + port, e);
    }
  }

  @Override
  public boolean publishEvent(Event event) throws IOException {
    try {
      executor.execute(new PublishTask(event));
      // True means queued, not delivered; with a handler that discards silently instead of
      // throwing, a dropped event still returns true.
      return true;
    } catch (RejectedExecutionException e) {
      rejected.incrementAndGet();
      throttledLog.warn("Event queue full, dropping event: " + event.getContent());
      return false;
    }
  }

  @Override
  public void closePublishAPI() throws IOException {
    // Interrupting the worker ends a retry sleep, and the retry loop also stops once it sees the
    // shutdown; tasks still queued are not sent.
    executor.shutdownNow();
    transceiver.close();
  }

  @Override
  public int getQueuedEvents() {
    return executor.getQueue().size();
  }

  @Override
  public long getPublishedEvents() {
    return published.get();
  }

  @Override
  public long getRejectedEvents() {
    return rejected.get();
  }

  @Override
  public long getFailedAttempts() {
    return failedAttempts.get();
  }

  private class PublishTask implements Runnable {
    private final Event event;

    PublishTask(Event event) {
      this.event = event;
    }

    /**
     * Sends this event with those queued behind it, up to a batch, until the server takes them.
     */
    @Override
    public void run() {
      List<Runnable> queued = Lists.newArrayList();
      // Takes at most batchSize - 1 waiting tasks, so that with this task's own event a batch
      // never exceeds batchSize; with batchSize 500 that is 499 drained plus one. The cast holds
      // because publishEvent is the only place tasks are submitted to the private executor.
      executor.getQueue().drainTo(queued, batchSize - 1);
      List<AvroEvent> batch = Lists.newArrayList(toAvro(event));
      for (Runnable task : queued) {
        batch.add(toAvro(((PublishTask) task).event));
      }
      // The same batch is resent until it succeeds, the executor shuts down or the sleep is
      // interrupted; a failure drops nothing.
      while (!executor.isShutdown()) {
        try {
          client.publishEvents(batch);
          published.addAndGet(batch.size());
          return;
        } catch (Exception e) {
          // Counts failed sends of a batch, not events: a 10-event batch that fails twice adds 2.
          failedAttempts.incrementAndGet();
          throttledLog.error("Error publishing " + batch.size() + " events, retrying in "
              + retryPeriodMs + " ms", e);
        }
        try {
          Thread.sleep(retryPeriodMs);
        } catch (InterruptedException e) {
          // Restores the interrupt flag before giving up on this batch.
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  private static AvroEvent toAvro(Event event) {
    Map<String, List<String>> attributes = event.getAttributes();
    return AvroEvent.newBuilder()
        .setContent(event.getContent())
        .setTimestampMillis(event.getTimestamp().getTime())
        .setAttributes(attributes)
        .build();
  }
}
