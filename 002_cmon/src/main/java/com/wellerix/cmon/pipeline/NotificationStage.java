package com.wellerix.cmon.pipeline;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An implementation of PipelineStage that counts the number of items
 * it has processed and allows other threads to await that count. It's 
 * used as a stand-in for a downstream stage in the tests.
 */
public class NotificationStage<T> extends PipelineStage<T> {

  /**
   * This capacity is passed to the superclass constructor.
   */
  static int QUEUE_SZ = 2048;
  
  private CountDownLatch latch;
  
  public NotificationStage() {
    super("Notification Test Stage", 1, 1, QUEUE_SZ);
  }
  
  /**
   * reset must be called before any item reaches driver, because the latch starts out null.
   */
  public void reset(int nEvents) {
    latch = new CountDownLatch(nEvents);
  }
  
  public boolean awaitCountdown(long timeoutMs) throws InterruptedException {
    return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
  }
  
  @Override
  protected void driver(T item) {
    // Each processed item lowers the count by one; further items after it reaches zero have no
    // effect.
    latch.countDown();
  }

}
