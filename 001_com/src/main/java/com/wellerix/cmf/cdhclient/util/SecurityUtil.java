package com.wellerix.cmf.cdhclient.util;

import java.io.IOException;

import org.joda.time.Duration;

/**
 * Kerberos login settings of the CDH clients. This build carries no Kerberos client of the
 * CDH libraries, so there is no login to renew and {@link #reloginFromKeytab()} does nothing.
 */
public final class SecurityUtil {
  private static volatile Duration tgtLoginValidityPeriod;

  private SecurityUtil() {
  }

  /**
   * How long a ticket granting ticket is used before a new login.
   */
  public static void setTgtLoginValidityPeriodMin(Duration period) {
    // Volatile, so a value set on one thread is seen by the others.
    tgtLoginValidityPeriod = period;
  }

  /**
   * Returns at once, because there is no login to renew.
   */
  public static void reloginFromKeytab() throws IOException {
  }
}
