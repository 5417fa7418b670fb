package com.wellerix.cmon.kaiser.cdh4;

import com.wellerix.cmf.cdhclient.CdhContextExecutor;
import com.wellerix.cmf.cdhclient.cdh4.CDH4ClientTask;
import com.wellerix.cmon.kaiser.CanaryFarm;

import java.io.IOException;

/**
 * The Canary Farm implementation for CDH 4 clusters.
 */
public class CanaryFarmCdh4<K> extends CanaryFarm<K> {

  private final CdhContextExecutor<CDH4ClientTask> executor;

  /**
   * Constructor
   *
   * @param serviceName identifier for the service
   * @param executor access to the CDH client tasks
   * @param maxCanaries limit on concurrently executing canaries
   */
  public CanaryFarmCdh4(String serviceName,
      CdhContextExecutor<CDH4ClientTask> executor, int maxCanaries) {
    super(serviceName, maxCanaries);
    this.executor = executor;
  }

  @Override
  protected void runCanary(final Runnable implementation) throws IOException {
    // The canary runs inside a CDH4 client task so it executes in that executor's client context;
    // any IOException from runTask propagates to the caller.
    executor.runTask(new CDH4ClientTask() {
      @Override
      public void run() {
        implementation.run();
      }
    });
  }
}
