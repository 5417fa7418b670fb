package com.wellerix.cmf.license;

/**
 * Told by LicenseExpirationWatcher how the installed license stands.
 */
public interface LicenseEventListener {
  /** The deactivation date has passed: the license no longer works. */
  void licenseHardExpired();

  /** The expiration date has passed, the deactivation date has not. */
  void licenseExpired();

  /** The number of days left until the expiration date; Integer.MAX_VALUE if it never expires. */
  void licenseDurationReduced(int days);
}
