/*
 * Test executor factory. It records every executor it hands out so shutdown can dispose of them
 * all. The empty jar map means no version gets a class loader, so each context is built from the
 * two mocked default factories.
 */
package com.wellerix.cmf.cdhclient;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.mockito.Mockito;

/**
 * Test support: an executor factory whose executors run with mocked client factories (or with
 * the context installed by {@link AbstractCdhContextTest}); {@link #shutdown()} stops all the
 * executors it made.
 */
public class MockCdhExecutorFactory extends CdhExecutorFactory {
  private final List<CdhExecutor> executors = Lists.newArrayList();

  public MockCdhExecutorFactory() {
    // With an empty jar map, getClassLoader returns null for every version, and getContext falls
    // back to these mocks.
    super(ImmutableMap.<CdhVersion, String>of(), Mockito.mock(CdhHadoopObjectFactory.class),
        Mockito.mock(CdhHbaseObjectFactory.class));
  }

  /**
   * Synchronized so that executors created from several threads are all added to the list.
   */
  @Override
  public synchronized CdhExecutor createExecutor(CdhVersion version, Configuration conf,
      String principal, String keytab, int threads) {
    CdhExecutor executor = super.createExecutor(version, conf, principal, keytab, threads);
    executors.add(executor);
    return executor;
  }

  @Override
  public synchronized CdhExecutor createExecutor(CdhVersion version, boolean isYarn,
      HadoopConfiguration conf, String principal, String keytab, int threads) {
    CdhExecutor executor =
        super.createExecutor(version, isYarn, conf, principal, keytab, threads);
    executors.add(executor);
    return executor;
  }

  public synchronized void shutdown() {
    for (CdhExecutor executor : executors) {
      // Waits up to a minute for each executor's running tasks, so with n executors this can take
      // up to n minutes.
      executor.dispose(true);
    }
    // Clearing the list means a second shutdown disposes of nothing again.
    executors.clear();
  }
}
