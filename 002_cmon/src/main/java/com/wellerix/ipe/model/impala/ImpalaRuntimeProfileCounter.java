package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TCounter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * A counter of a profile node, with the names of the counters that hang under it.
 */
public class ImpalaRuntimeProfileCounter {
  private final TCounter counter;
  private final Set<String> children;

  public ImpalaRuntimeProfileCounter(TCounter counter, Set<String> children) {
    Preconditions.checkNotNull(counter);
    Preconditions.checkNotNull(children);
    this.counter = counter;
    // The set is copied, so later changes to the caller's set do not show here.
    this.children = ImmutableSet.copyOf(children);
  }

  public TCounter getCounter() {
    return counter;
  }

  /**
   * The names of the child counters.
   */
  public Set<String> getChildren() {
    return children;
  }
}
