package com.wellerix.cmon.kaiser.cdh3u4x;

import com.wellerix.cmf.cdhclient.CdhContextExecutor;
import com.wellerix.cmf.cdhclient.cdh3u4x.CDH3U4xClientTask;
import com.wellerix.cmon.kaiser.CanaryFarm;

import java.io.IOException;

/**
 * The Canary Farm implementation for CDH 3 clusters.
 */
public class CanaryFarmCdh3u4x<K> extends CanaryFarm<K> {

  private final CdhContextExecutor<CDH3U4xClientTask> executor;

  /**
   * Constructor
   *
   * @param serviceName identifier for the service
   * @param executor access to the CDH client tasks
   * @param maxCanaries limit on concurrently executing canaries
   */
  public CanaryFarmCdh3u4x(String serviceName,
                           CdhContextExecutor<CDH3U4xClientTask> executor, int maxCanaries) {
    super(serviceName, maxCanaries);
    this.executor = executor;
  }

  @Override
  protected void runCanary(final Runnable implementation) throws IOException {
    // The canary runs inside a CDH3U4x client task so it executes in that executor's client
    // context; any IOException from runTask propagates to the caller.
    executor.runTask(new CDH3U4xClientTask() {
      @Override
      public void run() {
        implementation.run();
      }
    });
  }
}
