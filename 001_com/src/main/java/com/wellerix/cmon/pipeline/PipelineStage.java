package com.wellerix.cmon.pipeline;

import com.wellerix.cmon.RateMonitor;
import com.wellerix.enterprise.EnterpriseService;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a pipeline stage on top of a ThreadPoolExecutor.
 * The queue capacity of the thread pool executor bounds the number of
 * items waiting to be processed. Every item that is enqueued, waiting to be
 * processed, is held in memory. The larger we allow the queue to grow,
 * the more memory can be potentially consumed.
 */
public class PipelineStage<T>
    extends EnterpriseService
    implements PipelineStageMXBean {

  /**
   * The ItemReceiver is what does the actual processing for each event.
   * Subclasses will override the receiveItem method to handle the application-specific work,
   * such as disk I/O
   */
  public abstract static class ItemReceiver<T> {
    /**
     * Policy to use on overflow. SKIP indicates that the event should not be processed by
     * this stage. QUEUE indicates that the event should be queued anyway.
     */
    public enum OverflowPolicy {
      SKIP,
      QUEUE
    }

    /**
     * Tries to receive an item but may throw an ItemRejectedException.
     * Returns a potentially different item to forward to the next stage.
     */
    public abstract T receiveItem(T item) throws ItemRejectedException;

    /**
     * Select a policy to use on overflow.  The default policy is to skip the event.
     *
     * @param item The item which overflowed.
     */
    protected OverflowPolicy overflowPolicy(T item) {
      return OverflowPolicy.SKIP;
    }

    public void reportState(PrintWriter writer) {
    }

    public Instant getTimeOfRecentItem() {
      return null;
    }

    public void stop() {}
  }

  protected static final Logger LOG = LoggerFactory.getLogger(PipelineStage.class);

  // Thread pool backed by a LinkedBlockingQueue bounded by the queue capacity.
  protected final ThreadPoolExecutor executor;
  // Optional pointer to next stage in the pipeline (if this stage is part of one).
  protected PipelineStage<T> nextStage = null;
  protected String stageName;

  /**
   * Single-threaded stage: one core thread and one maximum thread.
   */
  public PipelineStage(String stageName, int queueSize) {
    this(stageName, 1, 1, queueSize);
  }

  public PipelineStage(String stageName, int corePoolSize, int maxPoolSize, int queueCapacity) {
    super("Pipeline Stage "+stageName);
    this.stageName = stageName;
    // The queue is bounded, so with maxPoolSize above corePoolSize, extra threads are created only
    // once the queue is full.
    this.queueCapacity = queueCapacity;
    // Idle threads above the core pool size are kept alive for 5 seconds.
    executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
        5, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(queueCapacity),
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(stageName + "-%d").build());
    this.rateMonitor = new RateMonitor("RateMonitor-" + stageName) {
      @Override
      protected long getEventCount() {
        return getEventsProcessed();
      }
    };
  }

  public String toString() {
    return "Stage " + stageName;
  }

  /**
   * Sets the next stage, to which processed and skipped items are forwarded.
   */
  public void setNextStage(PipelineStage<T> next) {
    this.nextStage = next;
  }

  /**
   * Enqueues a new item to process with this stage. Returns true if the
   * item was successfully enqueued.
   */
  public boolean enqueue(final T item) {
    // Wraps item in runnable for execution.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        driver(item);
      }

      @Override
      public String toString() {
        return "Queued item: " + item.toString();
      }
    };
    // After shutdown, the executor will never run the item, so it is placed directly on the queue
    // for manualProcess() to drain. add throws if the bounded queue is full.
    boolean keepItem = true;
    if (executor.isShutdown()) {
      // The queue can still be used but the item needs to be manually processed.
      LOG.warn(stageName + " stage has shutdown. Item needs manual process.");
      executor.getQueue().add(runnable);
      return true;
    }
    // If the queue is under pressure, ask the receiver what to do; otherwise enqueue immediately.
    if (getInputQueueSize() > queueCapacity / 2) {
      runnable = handleCongestion(item, runnable);
      if (runnable == null) {
        return false;
      }
    }
    try {
      executor.execute(runnable);
    } catch (RejectedExecutionException e) {
      eventsDropped.incrementAndGet();
      keepItem = false;
    }
    return keepItem;
  }

  /**
   * Handles congestion on the processing queue. Returns the runnable to enqueue.
   * Will return null if congestion handling indicates that the item should not be enqueued
   */
  protected Runnable handleCongestion(T item, Runnable runnable) {
    if (executor.isShutdown()) {
      LOG.error(executor + " is not running");
      return null;
    }
    // receiver must be set before items reach this point, or a NullPointerException is thrown.
    ItemReceiver.OverflowPolicy policy = receiver.overflowPolicy(item);
    switch (policy) {
    case SKIP:
      incrementEventsSkipped();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Skipping event");
      }
      // A skipped item still moves downstream unprocessed, so later stages see it. The return
      // value of that enqueue is ignored.
      if (nextStage != null) {
        incrementEventsForwarded();
        nextStage.enqueue(item);
      }
      return null;
    case QUEUE:
      // do nothing. just equeue the provided runnable.
      break;
    default:
      LOG.error("Unknown overflow policy: " + policy);
      return null;
    }
    return runnable;
  }

  /**
   * Sets the handler to use to process enqueued events.
   */
  public void setItemReceiver(ItemReceiver<T> rec) {
    this.receiver = rec;
  }

  /**
   * Must be set before start, enqueue, stop or reportState; every one of those paths dereferences
   * it.
   */
  ItemReceiver<T> receiver = null;

  //
  // Pipeline Metrics
  // ================
  private final AtomicLong eventsProcessed = new AtomicLong(0);
  private final AtomicLong eventsForwarded = new AtomicLong(0);
  private final AtomicLong eventsSkipped = new AtomicLong(0);
  private final AtomicLong eventsDropped = new AtomicLong(0);
  private final RateMonitor rateMonitor;
  private final int queueCapacity;

  @Override
  public String getStageName() {
    return stageName;
  }

  @Override
  public long getEventsProcessed() {
    return eventsProcessed.get();
  }

  private void incrementEventsProcessed() {
    eventsProcessed.incrementAndGet();
  }

  @Override
  public long getEventsForwarded() {
    return eventsForwarded.get();
  }

  private void incrementEventsForwarded() {
    eventsForwarded.incrementAndGet();
  }

  @Override
  public long getEventsSkipped() {
    return eventsSkipped.get();
  }

  private void incrementEventsSkipped() {
    eventsSkipped.incrementAndGet();
  }

  @Override
  public long getEventsDropped() {
    return eventsDropped.get();
  }

  @Override
  public int getInputQueueSize() {
    return executor.getQueue().size();
  }

  @Override
  public int getInputQueueCapacity() {
    return queueCapacity;
  }

  //
  // Lifecycle Methods
  // =================
  protected void driver(T item) {
    try {
      // A null result ends the item's path here. It is still counted as processed.
      item = receiver.receiveItem(item);
      incrementEventsProcessed();
      if (item != null && nextStage != null) {
        incrementEventsForwarded();
        nextStage.enqueue(item);
      }
    } catch (Exception e) {
      LOG.error(stageName + " stage encountered error", e);
      captureException(e);
    }
  }

  @Override
  public void startService() {
    rateMonitor.start();
  }

  @Override
  public void stopService() {
    rateMonitor.stop();
    receiver.stop();
    // shutdownNow interrupts running tasks and removes queued ones. They are returned so they can
    // be put back.
    List<Runnable> orphans = executor.shutdownNow();
    LOG.info("Stopping " + stageName + " stage; found " + orphans.size() + " queued items");
    try {
      // An interrupt during the wait is swallowed, and the method carries on to restore the
      // orphans.
      executor.awaitTermination(3, TimeUnit.SECONDS);
    } catch (InterruptedException e) {}
    if (!executor.isTerminated()) {
      LOG.warn("Stage " + stageName + " did not stop within allowed time");
    }
    // Restoring the orphans lets Pipeline.stopAndFlush process them on the caller's thread.
    executor.getQueue().addAll(orphans); // add removed runnables back to queue for later execution
  }

  @Override
  public void reportState(PrintWriter writer) {
    writer.println("Input queue size is " + getInputQueueSize() + " (of " + queueCapacity + ").<br />");
    writer.println(getEventsProcessed() + " events processed.<br />");
    writer.println(getEventsSkipped() + " events skipped.<br />");
    writer.println(getEventsForwarded() + " events forwarded.<br />");
    writer.println(getEventsDropped() + " events dropped.<br />");
    writer.format("Current rate: %.2f msg/sec. Max rate: %.2f msg/sec.<br/>", rateMonitor.getRate(),
        rateMonitor.getMaxRate());
    writer.format("Thread pool size is %d (max %d).<br/>", executor.getPoolSize(),
        executor.getMaximumPoolSize());

    reportLastException(writer);

    // Reports contents of next element in queue
    writer.println("First element in queue: ");
    writer.println(executor.getQueue().peek());

    writer.println("<div style=\"padding: 20px 20px;\">");
    receiver.reportState(writer);
    writer.println("</div>");
  }

  public Instant getTimeOfRecentItem() {
    return receiver.getTimeOfRecentItem();
  }

  /**
   * Driver that directly processes an event without any threading.
   * @param item
   * @throws ItemRejectedException
   */
  public void manualProcess(T item) throws ItemRejectedException {
    // Unlike driver, this lets ItemRejectedException reach the caller and runs downstream stages
    // synchronously on the same thread.
    item = receiver.receiveItem(item);
    incrementEventsProcessed();
    if (item != null && nextStage != null) {
      incrementEventsForwarded();
      nextStage.manualProcess(item);
    }
  }
  /**
   * Runs all events on the calling thread. If used, this method should be used
   * exclusively! Running it in parallel with the ThreadPoolExecutor can result in unpredictable
   * interleavings and even deadlocks.
   * @return Number of events processed.
   *
   * Note: Events that result from manual drives will capture their exceptions.
   */
  public int manualProcess() {
    // Fails unless the executor has fully terminated, because worker threads still running would
    // compete for the same queue.
    Preconditions.checkState(executor.isTerminated(), "Detected race against executor threads");
    Runnable task = executor.getQueue().poll();
    int res = 0;
    while (task != null) {
      // Each task runs driver, which captures its own exceptions. Items it forwards go through
      // enqueue, which puts them on the next stage's queue because that executor is also shut
      // down.
      task.run();
      task = executor.getQueue().poll();
      res++;
    }
    return res;
  }
}
