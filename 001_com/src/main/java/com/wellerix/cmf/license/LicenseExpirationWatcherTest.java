/*
 * Exercises LicenseExpirationWatcher by installing a license built from start, expiration and
 * deactivation dates, running one effectiveness check, and verifying which of three listener
 * callbacks a Mockito mock received. Each test creates its own watcher and mock listener, and
 * calls addListener, then licenseInstalled, then checkLicenseEffectiveness before verifying. Most
 * tests compare against the real clock; two fix Joda's current time, which the after-test hook
 * resets.
 */
package com.wellerix.cmf.license;

import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class LicenseExpirationWatcherTest {

  @After
  public void setUp() {
    // Runs after every test and puts Joda's clock back on system time, so a fixed instant set by
    // the date-boundary tests cannot leak into later tests that compare against the real current
    // date.
    DateTimeUtils.setCurrentMillisSystem();
  }

  @Test
  public void testHardExpiredLicense() {
    LicenseExpirationWatcher licenseExpirationMonitor = new LicenseExpirationWatcher();
    LicenseEventListener listener = mock(LicenseEventListener.class);
    licenseExpirationMonitor.addListener(listener);
    
    // Install an "already hard-expired" license
    License license = createLicense(DateTime.parse("2009-01-01"), DateTime.parse("2010-01-01"), DateTime.parse("2012-01-01"));
    licenseExpirationMonitor.licenseInstalled(license);
    // Deactivation 2012-01-01 is already past, so the check reports a hard expiry only; neither
    // the soft-expiry nor the duration callback fires.
    licenseExpirationMonitor.checkLicenseEffectiveness();
    
    verify(listener, times(1)).licenseHardExpired();
    verify(listener, times(0)).licenseExpired();
    verify(listener, times(0)).licenseDurationReduced(anyInt());
    // Check to make sure it's only called once.
    reset(listener);
    // After the mock is reset, a second check on the same installed license must fire nothing, so
    // the hard expiry is reported once, not on every check.
    licenseExpirationMonitor.checkLicenseEffectiveness();
    verify(listener, times(0)).licenseHardExpired();
    verify(listener, times(0)).licenseExpired();
    verify(listener, times(0)).licenseDurationReduced(anyInt());
  }

  @Test
  public void testExpiredLicense() {
    LicenseExpirationWatcher licenseExpirationMonitor = new LicenseExpirationWatcher();
    LicenseEventListener listener = mock(LicenseEventListener.class);
    licenseExpirationMonitor.addListener(listener);
    
    // Install an "already soft-expired" license
    License license = createLicense(DateTime.parse("2009-01-01"), DateTime.parse("2010-01-01"), DateTime.parse("2100-01-01"));    
    licenseExpirationMonitor.licenseInstalled(license);

    // Expiration 2010-01-01 is past but deactivation 2100-01-01 is not, so only licenseExpired is
    // expected.
    licenseExpirationMonitor.checkLicenseEffectiveness();
    
    verify(listener, times(1)).licenseExpired();
    verify(listener, times(0)).licenseHardExpired();    
    verify(listener, times(0)).licenseDurationReduced(anyInt());    
  }

  @Test
  public void testEffectiveLicense() {
    LicenseExpirationWatcher licenseExpirationMonitor = new LicenseExpirationWatcher();
    LicenseEventListener listener = mock(LicenseEventListener.class);
    licenseExpirationMonitor.addListener(listener);
    
    // Install a valid license
    License license = createLicense(DateTime.parse("2009-01-01"), DateTime.parse("2100-01-01"), DateTime.parse("2100-01-01"));    
    licenseExpirationMonitor.licenseInstalled(license);

    // Both dates lie in the future, so the license is effective and the watcher reports the
    // remaining duration; anyInt() leaves its value unchecked.
    licenseExpirationMonitor.checkLicenseEffectiveness();
    
    verify(listener, times(0)).licenseExpired();
    verify(listener, times(0)).licenseHardExpired();    
    verify(listener, times(1)).licenseDurationReduced(anyInt());   
  }
  
  @Test
  public void testV0License() {
    LicenseExpirationWatcher licenseExpirationMonitor = new LicenseExpirationWatcher();
    LicenseEventListener listener = mock(LicenseEventListener.class);
    licenseExpirationMonitor.addListener(listener);
    
    // Install a valid V0 license, where start = expire = deactivation = null
    License license = createLicense(null, null, null);    
    licenseExpirationMonitor.licenseInstalled(license);
    
    // With every date null, the expected duration is exactly Integer.MAX_VALUE rather than a value
    // derived from a date.
    licenseExpirationMonitor.checkLicenseEffectiveness();
    
    verify(listener, times(0)).licenseExpired();
    verify(listener, times(0)).licenseHardExpired(); 
    verify(listener, times(1)).licenseDurationReduced(Integer.MAX_VALUE);
  }
  
  @Test
  public void testEffectiveV1License() {
    LicenseExpirationWatcher licenseExpirationMonitor = new LicenseExpirationWatcher();
    LicenseEventListener listener = mock(LicenseEventListener.class);
    licenseExpirationMonitor.addListener(listener);
    
    // Install a valid v1 license, where start = deactivation = null
    License license = createLicense(null, DateTime.parse("2100-01-01"), null);    
    licenseExpirationMonitor.licenseInstalled(license);
    
    // Only a future expiration date is set; a null deactivation date still yields a duration
    // report and no expiry.
    licenseExpirationMonitor.checkLicenseEffectiveness();
    
    verify(listener, times(0)).licenseExpired();
    verify(listener, times(0)).licenseHardExpired(); 
    verify(listener, times(1)).licenseDurationReduced(anyInt());
  }
  
  @Test
  public void testExpiredV1License() {
    LicenseExpirationWatcher licenseExpirationMonitor = new LicenseExpirationWatcher();
    LicenseEventListener listener = mock(LicenseEventListener.class);
    licenseExpirationMonitor.addListener(listener);
    
    // Install an expired v1 license, where start = deactivation = null
    License license = createLicense(null, DateTime.parse("2018-01-01"), null);    
    licenseExpirationMonitor.licenseInstalled(license);
    
    // With no deactivation date, an expiration already past (2018-01-01 against the system clock)
    // is reported as a hard expiry, not a soft one.
    licenseExpirationMonitor.checkLicenseEffectiveness();
    
    verify(listener, times(0)).licenseExpired();
    verify(listener, times(1)).licenseHardExpired(); 
    verify(listener, times(0)).licenseDurationReduced(anyInt());
  }

  @Test
  public void testNoExpirationOnExpirationDate() {
    LicenseExpirationWatcher licenseExpirationMonitor = new LicenseExpirationWatcher();
    LicenseEventListener listener = mock(LicenseEventListener.class);
    licenseExpirationMonitor.addListener(listener);

    // Install a valid license, where expire = "2090-1-1" and deactivation =
    // "2099-1-1"
    License license = createLicense(null, DateTime.parse("2090-1-1"), DateTime.parse("2099-1-1"));    
    licenseExpirationMonitor.licenseInstalled(license);
    
    // Set current time to license expiration date
    DateTimeUtils.setCurrentMillisFixed(DateTime.parse("2090-1-1").getMillis());

    // Since current time is the expiration time, license
    // is not expired yet.
    licenseExpirationMonitor.checkLicenseEffectiveness();
    // The clock equals the expiration instant, so no expiry fires and the reported duration is 0:
    // expiry needs the current time to be strictly after the date.
    verify(listener, times(0)).licenseExpired();
    verify(listener, times(0)).licenseHardExpired();
    verify(listener, times(1)).licenseDurationReduced(0);  
  }

  @Test
  public void testNoDeactivationOnDeactivationDate() {
    LicenseExpirationWatcher licenseExpirationMonitor = new LicenseExpirationWatcher();
    LicenseEventListener listener = mock(LicenseEventListener.class);
    licenseExpirationMonitor.addListener(listener);

    // Install a valid license, where start = "2016-1-1", deactivation
    // and expiration dates "2090-1-1".
    License license = createLicense(DateTime.parse("2016-1-1"), DateTime.parse("2090-1-1"), DateTime.parse("2090-1-1"));
    licenseExpirationMonitor.licenseInstalled(license);
    
    // Setting current time to license deactivation. No deactivation occurs because
    // we are still not past the deactivation time.
    DateTimeUtils.setCurrentMillisFixed(DateTime.parse("2090-1-1").getMillis());

    // Expiration and deactivation share the fixed instant; neither callback fires at equality and
    // the duration is 0, so deactivation also needs time strictly past the date.
    licenseExpirationMonitor.checkLicenseEffectiveness();
    verify(listener, times(0)).licenseExpired();
    verify(listener, times(0)).licenseHardExpired();
    verify(listener, times(1)).licenseDurationReduced(0);   
  }
  
  private static License createLicense(DateTime startDate, DateTime expirationDate, DateTime deactivationDate) {
    // Builds the license as a JsonLicense with only the three dates set; null arguments go
    // straight to the setters, giving licenses with missing dates.
    JsonLicense license = new JsonLicense();
    license.setStartDate(startDate);
    license.setExpirationDate(expirationDate);
    license.setDeactivationDate(deactivationDate);
    return license;
  }
}
