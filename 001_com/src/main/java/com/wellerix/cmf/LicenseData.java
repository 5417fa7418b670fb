package com.wellerix.cmf;

import com.wellerix.cmf.license.License;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Class for holding the static state of the license file.
 */
public class LicenseData {

  /**
   * Interface for data provider.
   */
  public interface LicenseDataProvider {
    State getState();
    License getLicense();
    boolean isFromFile();
  }

  /**
   * Represents the license state.
   */
  public enum State {
    /** The default, basic offering. */
    UNLICENSED,
    /** We have a valid and enabled license. */
    LICENSED,
    /** We have a trial license. */
    TRIAL,
    /** The signature was not valid. Corrupt? */
    INVALID_SIGNATURE,
    /** The version of the license file is invalid. */
    INVALID_VERSION,
    /** We have an expired non-trial license. */
    EXPIRED,
    /** We have a valid but disabled license. */
    DISABLED,
    /** There was trouble parsing the data. */
    ERROR_DATA,
    /** There was trouble parsing the license. */
    ERROR_LICENSE,
    /** The passed in key had trouble. */
    ERROR_KEY,
    ;
  }

  public static final String LICENSE_FILE = "license.txt";

  /**
   * Equal to Integer.MAX_VALUE, meaning no limit.
   */
  public static final int LICENSED_C6_NODE_LIMIT = 2147483647;
  /**
   * Starts as Integer.MAX_VALUE, so unlicensed instances have no node limit unless a test or
   * caller sets a lower one.
   */
  private static int freeC6NodeLimit = Integer.MAX_VALUE;


  public static State getState() {
    return provider.getState();
  }

  /**
   * Determines licensing limitation based on current state.
   * Allows unlimited nodes in a licensed or trial environment. All other cases,
   * including expiration, mean that limitations apply.
   */
  public static boolean isLicensed() {
    return isLicensed(getState());
  }

  /**
   * Determines licensing limitation based on passed in state.
   */
  public static boolean isLicensed(State licenseState) {
    return licenseState == State.LICENSED || licenseState == State.TRIAL;
  }

  /**
   * This checks if we have a license and if the remote license service has deactivated the license.
   * It returns true if we need to contact the license service.
   */
  public static boolean needToUpdateLicense() {
    if (!isLicensed()) {
      return true;
    }

    // If the current license has deactivation date set, then go ahead and contact the license service.
    // Before calling fetch function make sure the deactivation date has plusDays(1).before(midnight).
    License license = getLicense();
    if (license != null) {
      DateTime lastMidnight = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay();
      DateTime deactivationDate = license.getDeactivationDate();
      return deactivationDate != null && deactivationDate.plusDays(1).isBefore(lastMidnight);
    } else {
      return true;
    }
  }

  /**
   * Check if the current licence can be updated from the cloudera license service
   */
  public static boolean isLicenseUpdatable() {
    return isLicenseUpdatable(getState());
  }
  /**
   * Check if a licence with the given state can be updated from the cloudera license service
   * Here we assume that if a licence is present, then it can be updated
   */
  static boolean isLicenseUpdatable(State licenseState) {
    return licenseState != null &&
        licenseState != State.UNLICENSED &&
        licenseState != State.TRIAL;
  }

  /**
   * The License instance may be null.
   */
  public static License getLicense() {
    return provider.getLicense();
  }

  public static boolean isFromFile() {
    return provider.isFromFile();
  }

  /**
   * Registers a new provider.
   * @param newProvider  The new provider instance.
   * @param newProviderSource A descriptor for the instance. Used to detect
   *   multiple registrations.
   */
  public static void setLicenseDataProvider(
    LicenseDataProvider newProvider, String newProviderSource) {
    Preconditions.checkState(
      provider == DEFAULT_PROVIDER, "Last provider source: " + providerSource);
    provider = newProvider;
    providerSource = newProviderSource;
  }

  /**
   * The limit on the number of nodes a C6 instance may manage, given the
   * current licence status. For licensed or trial instances it is
   * Integer.MAX_VALUE; for all else, it is the free node limit.
   */
  public static int getC6NodeLimit() {
    return isLicensed(getState()) ? Integer.MAX_VALUE : freeC6NodeLimit;
  }

  @VisibleForTesting
  public static void setC6FreeNodeLimit(int newFreeNodeLimit) {
    freeC6NodeLimit = newFreeNodeLimit;
  }

  /** Utility. */
  @VisibleForTesting
  public static void clearLicenseDataProvider() {
    provider = DEFAULT_PROVIDER;
    providerSource = "none";
  }

  /** Utility */
  @VisibleForTesting
  public static LicenseDataProvider getLicenseDataProvider() {
    return provider;
  }

  // ---------------------- Static methods and data -----------------------------

  private static final LicenseDataProvider DEFAULT_PROVIDER = new LicenseDataProvider() {
    public State getState() {
      return State.UNLICENSED;
    };
    public License getLicense() {
      return null;
    };
    public boolean isFromFile() {
      return false;
    };
  };

  private static LicenseDataProvider provider = DEFAULT_PROVIDER;
  private static String providerSource = "none";

  /** Checks if a particular feature is available in current installation.
   *
   * @param feature
   * @return true on success
   */
  static boolean hasFeature(ProductState.Feature feature) {
    License license = getLicense();
    return (license != null && license.hasFeature(feature));
  }
}
