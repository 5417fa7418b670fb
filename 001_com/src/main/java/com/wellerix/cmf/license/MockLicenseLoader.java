/*
 * Supplies a fixed LicenseData.State with a license that grants every ProductState.Feature, for
 * use wherever a LicenseData.LicenseDataProvider is needed. The state is whatever the constructor
 * receives, and the license is always a MockLicense. isFromFile returns false until setFromFile
 * changes it.
 */
package com.wellerix.cmf.license;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Use to inject a mock LicenseData.State object.
 */
public class MockLicenseLoader implements LicenseData.LicenseDataProvider {
  LicenseData.State state;
  License license;
  boolean fromFile;

  private static class MockLicense implements License {
    /**
     * This set is filled once with every Feature name, so getFeatures and hasFeature report all
     * features enabled, including features added to the enum later.
     */
    private static final Set<String> ALL_FEATURES = Sets.newHashSet();
    static {
      for (ProductState.Feature f : ProductState.Feature.values()) {
        ALL_FEATURES.add(f.name());
      }
    }

    @Override
    public int getVersion() {
      return 1;
    }

    @Override
    public String getName() {
      return "Mock License";
    }

    @Override
    public UUID getUUID() {
      // The UUID is constant, so every instance reports the same license identity.
      return UUID.fromString("12c8052f-d78f-4a8e-bba4-a55a2d141fc8");
    }

    @Override
    public DateTime getStartDate() {
      // The start, expiration and deactivation dates are all null, so this license carries no
      // dates.
      return null;
    }

    @Override
    public DateTime getExpirationDate() {
      return null;
    }

    @Override
    public DateTime getDeactivationDate() {
      return null;
    }

    @Override
    public Set<String> getFeatures() {
      return ALL_FEATURES;
    }

    @Override
    public boolean hasFeature(ProductState.Feature f) {
      return ALL_FEATURES.contains(f.name());
    }

  }
  public MockLicenseLoader(LicenseData.State state) {
    super();
    this.state = state;
    license = new MockLicense();
    fromFile = false;
  }


  @Override
  public License getLicense() {
    return license;
  }

  @Override
  public LicenseData.State getState() {
    return state;
  }


  @Override
  public boolean isFromFile() {
    return fromFile;
  }

  @VisibleForTesting
  public void setFromFile(boolean fromFile) {
    this.fromFile = fromFile;
  }


}
