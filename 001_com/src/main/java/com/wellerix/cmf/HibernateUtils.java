package com.wellerix.cmf;

import java.util.List;

import javax.persistence.LockTimeoutException;
import javax.persistence.OptimisticLockException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.exception.LockAcquisitionException;

public final class HibernateUtils {
  private HibernateUtils() {
    throw new AssertionError();
  }

  /**
   * If an exception indicates an optimistic version locking
   * exception, you might want to do a certain set of retries on the
   * exception.
   */
  public static boolean retriableException(Throwable realCause) {
    List<Throwable> causes = ExceptionUtils.getThrowableList(realCause);
    for (Throwable cause : causes) {
      if (cause instanceof OptimisticLockException) {
        return true;
      }
      if (cause instanceof LockAcquisitionException) {
        return true;
      }
      if (cause instanceof LockTimeoutException) {
        return true;
      }
    }
    return false;
  }
}
