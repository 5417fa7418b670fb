/*
 * Treats a query as completed once it reports an end time, and as executing until then.
 */
package com.wellerix.cmf.model.impala;

public abstract class AbstractImpalaQuery implements ImpalaQuery {

  @Override
  public boolean isCompleted() {
    return getEndTime() != null;
  }

  @Override
  public boolean isExecuting() {
    return !isCompleted();
  }

}
