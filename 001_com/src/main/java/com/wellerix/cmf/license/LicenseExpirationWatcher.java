package com.wellerix.cmf.license;

import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Checks the installed license against the clock and tells its listeners. A license without a
 * deactivation date (version 1) stops working at its expiration date. The hard expiry is told once
 * per installed license, the remaining days each time they change.
 */
public class LicenseExpirationWatcher {
  /**
   * Copy-on-write, so addListener can run without the lock while a check is iterating the
   * listeners.
   */
  private final List<LicenseEventListener> listeners = Lists.newCopyOnWriteArrayList();
  private License license;
  private boolean hardExpiredTold;
  private Integer lastDaysTold;

  public void addListener(LicenseEventListener listener) {
    listeners.add(listener);
  }

  public synchronized void licenseInstalled(License newLicense) {
    license = newLicense;
    // Reset so the new license's hard expiry and remaining days are told even when they equal the
    // old license's.
    hardExpiredTold = false;
    lastDaysTold = null;
  }

  public synchronized void checkLicenseEffectiveness() {
    if (license == null) {
      return;
    }
    DateTime now = DateTime.now();
    DateTime expiration = license.getExpirationDate();
    DateTime deactivation = license.getDeactivationDate() != null
        ? license.getDeactivationDate() : expiration;

    if (deactivation != null && now.isAfter(deactivation)) {
      if (!hardExpiredTold) {
        hardExpiredTold = true;
        for (LicenseEventListener listener : listeners) {
          listener.licenseHardExpired();
        }
      }
      return;
    }
    if (expiration != null && now.isAfter(expiration)) {
      // Unlike the hard expiry, this is told on every check for as long as the license stays in
      // the grace period.
      for (LicenseEventListener listener : listeners) {
        listener.licenseExpired();
      }
      return;
    }
    // Whole days, rounded down: 36 hours before expiration gives 1, and under 24 hours gives 0.
    int days = expiration == null ? Integer.MAX_VALUE : Days.daysBetween(now, expiration).getDays();
    if (lastDaysTold == null || days != lastDaysTold) {
      lastDaysTold = days;
      for (LicenseEventListener listener : listeners) {
        listener.licenseDurationReduced(days);
      }
    }
  }
}
