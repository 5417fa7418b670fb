package com.wellerix.cmf.cdhclient;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * The client objects a piece of CDH work may use: the Hadoop and the HBase object factories of
 * the CDH version its executor was built for. The executor sets the context of its worker
 * threads; {@link #getCurrentContext()} returns it.
 */
public class CdhContext {
  /**
   * Per-thread context, set and removed by the executor around each task.
   */
  private static final ThreadLocal<CdhContext> CURRENT = new ThreadLocal<CdhContext>();
  // Set by tests: a context that every thread sees.
  private static volatile CdhContext override;

  private final CdhHadoopObjectFactory hadoopFactory;
  private final CdhHbaseObjectFactory hbaseFactory;

  /**
   * Protected: contexts are made by the executor factory, one per CDH version, or by subclasses.
   */
  protected CdhContext(CdhHadoopObjectFactory hadoopFactory,
      CdhHbaseObjectFactory hbaseFactory) {
    this.hadoopFactory = hadoopFactory;
    this.hbaseFactory = hbaseFactory;
  }

  /**
   * Returns the context of the calling thread.
   * @throws IllegalStateException when the thread runs no CDH work
   */
  public static CdhContext getCurrentContext() {
    // The test override, when set, takes precedence over the thread's own context.
    CdhContext ctx = override;
    if (ctx == null) {
      ctx = CURRENT.get();
    }
    Preconditions.checkState(ctx != null,
        "No CDH context: the call must run inside a CdhExecutor task");
    return ctx;
  }

  static void setCurrentContext(CdhContext context) {
    if (context == null) {
      // remove() rather than set(null), so pooled threads keep no entry between tasks.
      CURRENT.remove();
    } else {
      CURRENT.set(context);
    }
  }

  @VisibleForTesting
  static void setOverride(CdhContext context) {
    override = context;
  }

  public CdhHadoopObjectFactory getHadoopFactory() {
    return hadoopFactory;
  }

  public CdhHbaseObjectFactory getHbaseFactory() {
    return hbaseFactory;
  }
}
