package com.wellerix.cmf.cdhclient.util;

import java.io.IOException;

/**
 * Kerberos login settings of the CDH clients. This build carries no Kerberos client of the
 * CDH libraries, so there is no login to renew and {@link #reloginFromKeytab()} does nothing.
 */
public final class SecurityUtil {
  private static volatile int tgtLoginValidityPeriodMin;

  private SecurityUtil() {
  }

  /**
   * How long, in minutes, a ticket granting ticket is used before a new login.
   */
  public static void setTgtLoginValidityPeriodMin(int minutes) {
    tgtLoginValidityPeriodMin = minutes;
  }

  public static void reloginFromKeytab() throws IOException {
  }
}
