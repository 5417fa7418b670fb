/*
 * Unchecked alarm exception. The constructor rejects a null message after handing it to the
 * superclass.
 */
package com.wellerix.cmon.alarms;

import com.google.common.base.Preconditions;

public class AlarmException  extends RuntimeException {
  private static final long serialVersionUID = 2657685106703643591L;

  public AlarmException(String message) {
    super(message);
    Preconditions.checkNotNull(message);
  }
}
