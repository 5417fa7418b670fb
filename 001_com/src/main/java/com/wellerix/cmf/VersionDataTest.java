/*
 * Installs a MockLicenseLoader for each license state and checks the product type that VersionData
 * derives. It also checks that the version string is filled in. The license provider is
 * process-wide state, so it is cleared after every test.
 */
package com.wellerix.cmf;

import com.wellerix.cmf.license.MockLicenseLoader;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class VersionDataTest {

  /**
   * Clearing the provider keeps the mock installed by one test from affecting the next or other
   * test classes.
   */
  @After
  public void licenseTeardown() {
    LicenseData.clearLicenseDataProvider();
  }

  private void testState(LicenseData.State state, VersionData.ProductType productType) {
    // The mock reports the given state; getProductType is then read with that provider in place.
    LicenseData.setLicenseDataProvider(new MockLicenseLoader(state), "versionDataTest");
    Assert.assertEquals(productType, VersionData.getProductType());
  }

  @Test
  public void testUnlicensed() {
    // Each state, including unlicensed, expired and every error state, is expected to map to
    // ENTERPRISE.
    testState(LicenseData.State.UNLICENSED, VersionData.ProductType.ENTERPRISE);
  }

  @Test
  public void testLicensed() {
    testState(LicenseData.State.LICENSED, VersionData.ProductType.ENTERPRISE);
  }

  @Test
  public void testExpired() {
    testState(LicenseData.State.EXPIRED, VersionData.ProductType.ENTERPRISE);
  }

  @Test
  public void testDisabled() {
    testState(LicenseData.State.DISABLED, VersionData.ProductType.ENTERPRISE);
  }

  @Test
  public void testInvalidSignature() {
    testState(LicenseData.State.INVALID_SIGNATURE, VersionData.ProductType.ENTERPRISE);
  }

  @Test
  public void testInvalidVersion() {
    testState(LicenseData.State.INVALID_VERSION, VersionData.ProductType.ENTERPRISE);
  }

  @Test
  public void testErrorData() {
    testState(LicenseData.State.ERROR_DATA, VersionData.ProductType.ENTERPRISE);
  }

  @Test
  public void testErrorLicense() {
    testState(LicenseData.State.ERROR_LICENSE, VersionData.ProductType.ENTERPRISE);
  }

  @Test
  public void testErrorKey() {
    testState(LicenseData.State.ERROR_KEY, VersionData.ProductType.ENTERPRISE);
  }

  @Test
  public void testGetVersion() {
    String version = VersionData.getVersion();
    // A version containing "unknown" or a "$" is rejected.
    Assert.assertFalse("Illegal version: " + version, version.contains("unknown"));
    Assert.assertFalse("Illegal version: " + version, version.contains("$"));
  }
}
