package com.wellerix.cmf.cdhclient.util;

import org.joda.time.Duration;
import org.slf4j.Logger;

/**
 * The throttling logger of com.wellerix.enterprise, under the name the metric extractors use.
 */
public class ThrottlingLogger extends com.wellerix.enterprise.ThrottlingLogger {
  /**
   * Adds nothing; all behaviour comes from the superclass.
   */
  public ThrottlingLogger(Logger wrapped, Duration period) {
    super(wrapped, period);
  }
}
