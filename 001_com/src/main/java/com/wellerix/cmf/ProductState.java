package com.wellerix.cmf;

import com.google.common.collect.ImmutableSet;

/**
 * The licensed features of the product, and which features each product type offers.
 */
public class ProductState {

  public enum Feature {
    CME,
    NAVIGATOR,
    OPERATIONAL_REPORTS,
    FINE_GRAINED_USER_ROLES,
    SORT_PROPERTIES_ALPHABETICALLY,
  }

  /**
   * Taken from values(), so a feature added to the enum is included automatically.
   */
  private static final ImmutableSet<Feature> ENTERPRISE_FEATURES =
      ImmutableSet.copyOf(Feature.values());

  private ProductState() {
  }

  /**
   * The features a product type offers: the express edition has none of the licensed features,
   * the enterprise edition has all. Whether a feature is usable still depends on the installed
   * license (LicenseData.hasFeature).
   */
  public static ImmutableSet<Feature> getProductFeatures(VersionData.ProductType productType) {
    // A null type throws NullPointerException, as a switch on an enum does. Every type other than
    // ENTERPRISE gets the empty set.
    switch (productType) {
    case ENTERPRISE:
      return ENTERPRISE_FEATURES;
    default:
      return ImmutableSet.of();
    }
  }
}
