package com.wellerix.cmon.pipeline;

import com.wellerix.cmon.RateMonitor;
import com.wellerix.cmon.UnknownMetricException;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehoseService;
import com.google.common.base.Preconditions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineStage<T> extends FirehoseService {
  public static abstract class ItemReceiver<T> {
    /**
     * SKIP drops the item here and hands it on to the next stage, while QUEUE keeps it on this
     * stage despite the congestion.
     */
    protected static enum OverflowPolicy {
      SKIP, QUEUE
    };

    /**
     * Requests that this stage process a new item.
     * @param item to process
     * @return result of processing item
     * @throws UnknownMetricException when cannot recognize metric in group
     */
    public abstract T receiveItem(T item) throws UnknownMetricException;

    /**
     * Request that this stage decide what to do if the stage is overloaded and
     * a new item arrives. By default items are skipped, so this function returns
     * an enum denoting that skipping policy. If an object in a derived class
     * decides to override this policy, the {@link #driver} function should handle
     * this policy accordingly.
     * 
     * @param item whose role is to be handled in the case of an overflow
     * @return Policy to handle overflow of this item
     */
    protected OverflowPolicy overflowPolicy(T item) {
      // This default means an overloaded stage never grows its queue past half capacity unless a
      // receiver overrides it.
      return OverflowPolicy.SKIP;
    }

  };
  
  protected static final Logger LOG =
    LoggerFactory.getLogger(PipelineStage.class);

  /**
   * The executor's bounded work queue doubles as the stage's input queue, so the size and backlog
   * figures both read from it.
   */
  protected final ThreadPoolExecutor executor;
  protected PipelineStage<T> nextStage = null;
  protected String stageName;
  ItemReceiver<T> receiver = null;
  private AtomicLong eventsProcessed = new AtomicLong(0);
  private AtomicLong eventsForwarded = new AtomicLong(0);
  private AtomicLong eventsDropped = new AtomicLong(0);
  private String lastExceptionStackTrace = "";
  private final RateMonitor rateMonitor;
  private final int queueCapacity;

  /**
   * Creates pipeline stage with one thread.
   * @param stageName name of the stage, for logging purpose
   */
  public PipelineStage(String stageName) {
    this(stageName, 1, 1);
  }

  /**
   * Creates pipeline stage with the specified number of threads.
   * @param stageName name of the stage, for logging purpose
   * @param poolSize number of threads to initialize with and max number of
   *        threads is put at 2*poolSize
   */
  public PipelineStage(String stageName, int poolSize) {
    // With poolSize 4, the pool starts with 4 core threads and may grow to 8.
    this(stageName, poolSize, 2*poolSize);
  }

  public PipelineStage(String stageName, int corePoolSize, int maxPoolSize) {
    super("Pipeline Stage " + stageName);
    this.stageName = stageName;
    queueCapacity = CMONConfiguration.getSingleton().getPipelineQueueSize();
    // Threads beyond the core count are only created once the queue is full, and they exit after 5
    // idle seconds.
    executor = new ThreadPoolExecutor(
        corePoolSize, maxPoolSize,
        5, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(queueCapacity),
        new ThreadFactoryWrapper(
            stageName, Executors.defaultThreadFactory()));
    // The rate is derived from the processed count, so forwarded or dropped items do not raise it.
    rateMonitor = new RateMonitor("RateMonitor-" + stageName) {
      @Override
      protected long getEventCnt() {return getEventsProcessed();}
    };
  }

  @Override
  public String toString() { return "Stage " + stageName; }

  /**
   * Set the next stage of this stage in the pipeline.
   * @param next that takes messages created by current stage
   */
  public void setNextStage(PipelineStage<T> next) { this.nextStage = next; }

  /**
   * Enqueues the given item on the input queue of this stage of the pipeline.
   * If this item is succesfully queued up, and if the next stage in the
   * current pipeline is not null, then the internal driver function will queue
   * the result on the next stage. Items are processed by
   * {@link ItemReceiver#receiveItem}
   * provided by the implementors of PipelineStage.
   *
   * @param item one item to enqueue
   * @return false if item was dropped because we are overloaded
   */
  public boolean enqueue(final T item) {
    Runnable runnable = new Runnable() {
      public void run() { driver(item); }
    };
    // After shutdown the item is placed straight on the queue, where no thread will run it, so it
    // waits for manualProcess(). That still counts as accepted.
    if (executor.isShutdown()) {
      LOG.warn(stageName + " stage has shutdown. Item needs manual process.");
      // This add throws IllegalStateException if the bounded queue is already full.
      executor.getQueue().add(runnable);
      return true;
    }
    // Congestion handling starts above half capacity, so with a capacity of 1000 it kicks in at
    // 501 queued items.
    if (getInputQueueSize() > queueCapacity / 2) {
      runnable = handleCongestion(item, runnable);
      if (runnable == null) return false;
    }
    try {
      // Even after the congestion check, a full queue combined with a maxed-out pool can still be
      // rejected here, and that case is counted as a drop.
      executor.execute(runnable);
      return true;
    } catch (RejectedExecutionException ree) {
      eventsDropped.incrementAndGet();
      return false;
    }
  }

  /**
   * Implements some default policies to handle congestion on queue of this
   * stage in the pipeline. Here are the default policies:
   * <ul>
   *  <li>By default, we drop unprocessed messages for this stage and force their
   *  processing in the next stage.</li>
   * </ul>
   * @param item to process
   * @param runnable task for executing this item on this stage
   * @return Runnable that will process enqueued item when executed
   */
  protected Runnable handleCongestion(T item, Runnable runnable) {
    if (executor.isShutdown()) {
      LOG.error(executor + " is not running");
      return null;
    }
    // A receiver must already be set, because otherwise this throws NullPointerException.
    ItemReceiver.OverflowPolicy policy = receiver.overflowPolicy(item);
    switch (policy) {
      case SKIP:
        // Skipped items are sent on unprocessed and counted as forwarded, not as dropped. With no
        // next stage, they are silently discarded.
        if (this.nextStage != null) {
          this.incrementEventsForwarded();
          // The next stage's return value is ignored, so an item it drops still counts as
          // forwarded here.
          this.nextStage.enqueue(item);
        }
        // Returning null tells enqueue() to report false even when the item was forwarded.
        return null;
      case QUEUE:
        return runnable;
      default:
        LOG.error("Unknown overflow policy: " + policy);
        return null;
    }
  }

  /**
   * Fixes event receiver for this stage.
   * @param rec to receive items from queue of this stage.
   */
  public void setItemReceiver(ItemReceiver<T> rec) { this.receiver = rec; }

  public String getStageName() { return stageName; }

  public long getEventsProcessed() { return eventsProcessed.get(); }
  private void incrementEventsProcessed() { eventsProcessed.incrementAndGet(); }

  public long getEventsForwarded() { return eventsForwarded.get(); }
  private void incrementEventsForwarded() { eventsForwarded.incrementAndGet(); }

  public long getEventsDropped() { return eventsDropped.get(); }

  public int getInputQueueSize() { return executor.getQueue().size(); }

  private synchronized void saveException(Exception e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    lastExceptionStackTrace = sw.toString();
  }
  public synchronized String getLastExceptionString() {
    return lastExceptionStackTrace;
  }

  /**
   * Takes one item from this stage's queue that can be driven. It invokes
   * {@link ItemReceiver#receiveItem} of this stage, passing it the driven
   * item.
   * 
   * @param item to send to be processed by this stage
   */
  protected void driver(T item) { 
    try {
      // A null result ends the item's path at this stage, but it is still counted as processed.
      T res = receiver.receiveItem(item);
      incrementEventsProcessed();
      if (res != null) {
        if (this.nextStage != null) { 
          this.incrementEventsForwarded();
          this.nextStage.enqueue(res);
        }
      }
    } catch (UnknownMetricException ume) {
      saveException(ume);
      LOG.warn(stageName + " stage encountered unknown metric", ume);
    } catch (Exception e) {
      saveException(e);
      LOG.error(stageName + " stage encountered error", e);
    }
  }

  @Override public void startService() {
    rateMonitor.start();
  }

  @Override public void stopService() {
    rateMonitor.stop();
    // shutdownNow() interrupts running items and takes the queued ones out, which is why the
    // orphans are returned to the queue below for manualProcess().
    List<Runnable> orphans = executor.shutdownNow();
    LOG.info("Stopping " + stageName + " stage; " +
        "found " + orphans.size() + " queued items");
    try {
      executor.awaitTermination(3, TimeUnit.SECONDS);
    } catch(InterruptedException ine) {
      // No action, OK to continue
    }
    if (!executor.isTerminated())
      LOG.warn("Stage " + stageName + " did not stop within allowed time");
    // The queue can hold both the returned orphans and items added by enqueue() after shutdown.
    executor.getQueue().addAll(orphans);
  }

  @Override public void reportState(PrintWriter writer) {
    writer.println("Input queue size is " + getInputQueueSize() +
        " (of " + queueCapacity + ").<br />");
    writer.println(getEventsProcessed() + " events processed.<br />");
    writer.println(getEventsForwarded() + " events forwarded.<br />");
    writer.println(getEventsDropped() + " events dropped.<br />");
    writer.format("Current rate: %.2f msg/sec. Max rate: %.2f msg/sec.<br/>",
        rateMonitor.getRate(), rateMonitor.getMaxRate());
    writer.format("Thread pool size is %d (max %d).<br/>",
        executor.getPoolSize(), executor.getMaximumPoolSize());
    // The stack trace is written into HTML without escaping.
    writer.println("<pre>" + lastExceptionStackTrace + "</pre>");
  }
  
  /**
   * This runs synchronously on the caller's thread and goes through every later stage in turn,
   * bypassing their executors. Unlike driver(), it lets exceptions propagate.
   */
  public void manualProcess(T item) throws UnknownMetricException {
    item = receiver.receiveItem(item);
    incrementEventsProcessed();
    if (item != null) {
      if (this.nextStage != null) { 
        this.incrementEventsForwarded();
        this.nextStage.manualProcess(item);
      }
    }
  }

  /**
   * Processes all items in this stage queue. This is needed because a stage
   * may keep items even after it stops processing normally, so that they can
   * be processed later.
   */
  public void manualProcess() {
    // Draining is only allowed once the pool threads have finished, so that no task runs twice or
    // concurrently with a worker.
    Preconditions.checkState(executor.isTerminated(),
        "Detected race against executor threads");
    // Queued tasks call driver(), and any forwarding then goes through the next stage's enqueue(),
    // not its manualProcess().
    Runnable task = executor.getQueue().poll();
    while (task != null) {
      task.run();
      task = executor.getQueue().poll();
    }
  }

  static class ThreadFactoryWrapper implements ThreadFactory {
    private final ThreadFactory factory;
    private String prefix = "";

    public ThreadFactoryWrapper(String prefix, ThreadFactory factory) {
      this.prefix = prefix;
      this.factory = factory;
    }

    public Thread newThread(Runnable r) {
      final Thread res = factory.newThread(r);
      // The stage name prefix appears in thread dumps and logs, as in "stage-pool-1-thread-2".
      res.setName(prefix + "-" + res.getName());
      return res;
    }
  }
}
