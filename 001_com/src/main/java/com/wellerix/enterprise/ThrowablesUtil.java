package com.wellerix.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.concurrent.ExecutionException;

/**
 * Utilities complementing Guava's Throwables utils class.
 */
public class ThrowablesUtil {
  /**
   * Propagates the cause of the ExecutionException, or the ExecutionException
   * itself if it has no cause. Unchecked throwables are rethrown as they are;
   * checked ones are wrapped in a RuntimeException.
   *
   * This can be used to wrap an ExecutionException in a RuntimeException and propagated to a higher layer;
   * thereby handling just one RuntimeException in the upper layer.
   *
   * @param ex ExecutionException
   * @return  never returns normally; declared so callers can write {@code throw}
   */
  public static RuntimeException propagateExecutionException(ExecutionException ex) {
    // A null argument fails here with NullPointerException rather than later on getCause().
    Preconditions.checkNotNull(ex);
    // Throwables.propagate always throws. The return type only lets callers write "throw
    // propagateExecutionException(e)" so the compiler sees the path ends.
    return Throwables.propagate(null != ex.getCause() ? ex.getCause() : ex);
  }

  /**
   * Returns the underlying cause of an ExecutionException if the ExecutionException has a cause. If the
   * ExecutionException does not have a cause, the ExecutionException is returned.
   *
   * @param ex ExecutionException
   * @return  Throwable Underlying cause if any, or returns the ExecutionException.
   */
  public static Throwable getUnderlyingCause(ExecutionException ex) {
    Preconditions.checkNotNull(ex);
    // With no cause, the ExecutionException itself is returned, so the result is never null.
    return null != ex.getCause() ? ex.getCause() : ex;
  }
}
