package com.wellerix.cmon.kaiser.cdh3;

import com.wellerix.cmf.cdhclient.CdhContextExecutor;
import com.wellerix.cmf.cdhclient.cdh3.CDH3ClientTask;
import com.wellerix.cmon.kaiser.CanaryFarm;

import java.io.IOException;

/**
 * The Canary Farm implementation for CDH 3 clusters.
 */
public class CanaryFarmCdh3<K> extends CanaryFarm<K> {

  private final CdhContextExecutor<CDH3ClientTask> executor;

  /**
   * Constructor
   *
   * @param serviceName identifier for the service
   * @param executor access to the CDH client tasks
   * @param maxCanaries limit on concurrently executing canaries
   */
  public CanaryFarmCdh3(String serviceName,
      CdhContextExecutor<CDH3ClientTask> executor, int maxCanaries) {
    super(serviceName, maxCanaries);
    this.executor = executor;
  }

  @Override
  protected void runCanary(final Runnable implementation) throws IOException {
    // The canary runs inside a CDH3 client task so it executes in that executor's client context;
    // any IOException from runTask propagates to the caller.
    executor.runTask(new CDH3ClientTask() {
      @Override
      public void run() {
        implementation.run();
      }
    });
  }
}
