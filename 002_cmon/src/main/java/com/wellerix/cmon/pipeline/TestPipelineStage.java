/*
 * Exercises PipelineStage overflow handling by parking its worker threads inside a receiver that
 * waits on each item's monitor until the test notifies it. An upstream stage with two threads and
 * a queue of four feeds a NotificationStage, whose latch lets the test wait for items to arrive
 * downstream. The receiver and the test share signalList, which holds the parked items; the test
 * wakes them by calling notifyAll on those same objects. The static receiversReady latch lets the
 * test wait until both workers are parked.
 */
package com.wellerix.cmon.pipeline;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test the behavior of framework in PipelineStage including
 * overflow behavior, success paths, etc.
 */
public class TestPipelineStage {

  public static final int NTHREADS = 2;
  public static final int QUEUE_SZ = 4;
  /**
   * Items queued while all workers are busy; QUEUE_SZ minus this, 4 - 3 = 1, is the number the
   * QUEUE test adds to fill the queue.
   */
  public static final int UNCONGESTED_SZ = 3;
  static Logger LOG = LoggerFactory.getLogger(TestPipelineStage.class);
  static long TIMEOUT_MS = 10000;
  LinkedBlockingQueue<String> signalList = null;
  
  PipelineStage<String> upstream = null;
  NotificationStage<String> downstream = null; // override the driver function
  TestReceiver receiver = null;
  
  static class TestReceiver extends PipelineStage.ItemReceiver<String> {
    
    OverflowPolicy policy = OverflowPolicy.SKIP;
    final BlockingQueue<String> signalList;
    final String name;
    
    /**
     * Every receiver counts this down once per parked item; awaitReceipt replaces it after each
     * wait, so each round waits for NTHREADS new items.
     */
    static CountDownLatch receiversReady = new CountDownLatch(NTHREADS);
    
    public static void awaitReceipt() {
      try {
        receiversReady.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) { 
        LOG.error("Receivers did not process their items in time");
      }
      receiversReady = new CountDownLatch(NTHREADS); // reset for the next round
    }
    
    public TestReceiver(String name, BlockingQueue<String> signalList) {
      this.name = name;
      this.signalList = signalList;
    }
    
    /**
     * Records a test item and signals that it was received, then
     * blocks until the item is notified and removes it from the
     * list of waiting items.
     */
    @Override
    public String receiveItem(String item) {
      if (!signalList.add(item)) {
        LOG.error(name + " has no space to hold new item: " + item);
        return null;
      }
      // Counting down while holding the monitor means the test's notifyAll cannot run before wait
      // releases it, so the wake-up is not lost.
      synchronized(item) {
      try {
          receiversReady.countDown();
          item.wait();
          signalList.remove(item);
        } catch (InterruptedException e) { /* Time to finish */ }
      }
      LOG.info(name + " processed '" + item + "'");
      return item;
    }    
    
    @Override
    public OverflowPolicy overflowPolicy(String item) {
      return policy; 
    }
    
    public void setPolicy(OverflowPolicy policy) {
      this.policy = policy;
    }
  }
  
  @Before
  public void setup() {
    signalList = new LinkedBlockingQueue<String>();
    upstream = new PipelineStage<>("upstream", NTHREADS, NTHREADS, QUEUE_SZ);
    downstream = new NotificationStage<String>();
    receiver = new TestReceiver("upstream", signalList);
    
    upstream.setItemReceiver(receiver);
    upstream.setNextStage(downstream);
  }
  
  @After
  public void cleanup() {
    upstream.stopService();
    downstream.stopService();
  }
  
  @Ignore
  @Test
  public void testOverflowSkip() throws InterruptedException {
    
    receiver.setPolicy(PipelineStage.ItemReceiver.OverflowPolicy.SKIP);
    // The first NTHREADS items park one worker each, and the next UNCONGESTED_SZ items wait in the
    // input queue.
    for (int i = 0; i < NTHREADS; i++)
      upstream.enqueue("submitted " + i);
    for (int i = 0; i < UNCONGESTED_SZ; i++)
      upstream.enqueue("internal queued " + i);
    
    downstream.reset(1);
    
    upstream.enqueue("skipped");

    if (!downstream.awaitCountdown(TIMEOUT_MS))
      LOG.error("Upstream did not skip item within allowed time");

    // The skipped item should be forwarded without being processed upstream
    Assert.assertEquals(0, upstream.getEventsProcessed());
    // Expected counts under SKIP are 0 processed, the 3 queued items still queued, and 1
    // forwarded.
    Assert.assertEquals(UNCONGESTED_SZ, upstream.getInputQueueSize());
    Assert.assertEquals(1, upstream.getEventsForwarded());
    
    // And the formerly blocked items should now be processed
    TestReceiver.awaitReceipt();
    // Downstream expects one arrival per parked item, 2 here; iterating over a copy lets receivers
    // remove items while the loop runs.
    downstream.reset(signalList.size());
    
    for (String s : signalList.toArray(new String[0]))
      synchronized(s) { 
        s.notifyAll(); 
      };

    if(!downstream.awaitCountdown(TIMEOUT_MS)) 
      LOG.error("Pipeline did not finish within allowed time");
    
    TestReceiver.awaitReceipt();
    
    Assert.assertEquals(NTHREADS, upstream.getEventsProcessed());
    
  }
  
  @Ignore 
  @Test
  public void testOverflowQueue() throws InterruptedException {
    
    receiver.setPolicy(PipelineStage.ItemReceiver.OverflowPolicy.QUEUE);
    for (int i = 0; i < NTHREADS; i++)
      upstream.enqueue("submitted " + i);
    for (int i = 0; i < UNCONGESTED_SZ; i++)
      upstream.enqueue("internal queued " + i);
    // Adds 4 - 3 = 1 item so the input queue is exactly full.
    for (int i = 0; i < QUEUE_SZ-UNCONGESTED_SZ; i++) 
      upstream.enqueue("congestion queued " + i);
    
    Assert.assertEquals("Congestion items queued?", 
        QUEUE_SZ, upstream.getInputQueueSize());
    
    upstream.enqueue("dropped");

    // The item beyond the full queue should be dropped
    Assert.assertEquals("Item dropped?", 1, upstream.getEventsDropped());
    Assert.assertEquals("Queue size unchanged", QUEUE_SZ, upstream.getInputQueueSize());
    
    letItemFinish();
    
    while (signalList.size() != UNCONGESTED_SZ-1) Thread.yield();
    Assert.assertEquals("Internal queue shortened?", 
        UNCONGESTED_SZ-1, upstream.getInputQueueSize());

    // Only the item freed by letItemFinish has gone downstream, so NTHREADS - 1 = 1.
    Assert.assertEquals(NTHREADS-1, upstream.getEventsForwarded());

  }

  /**
   * Frees one upstream thread blocked in the receiver and waits for
   * its item to reach downstream.
   */
  void letItemFinish() throws InterruptedException {

    // The latch is armed before the wake-up so the countdown cannot come first.
    downstream.reset(1);

    // take blocks until an item is parked and removes it, so no later loop over signalList
    // notifies it again.
    String item = signalList.take(); 
    synchronized (item) {
      item.notifyAll();
    }
    if(!downstream.awaitCountdown(TIMEOUT_MS))
      LOG.error("Item '" + item + "' didn't finish within allowed time");
  }
}
