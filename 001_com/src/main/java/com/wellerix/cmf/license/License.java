package com.wellerix.cmf.license;

import com.wellerix.cmf.ProductState;

import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * An installed license. Version 2 licenses carry a start date and a deactivation date beside the
 * expiration date: between expiration and deactivation the license is expired but still works.
 * Any of the dates may be null.
 */
public interface License {
  int getVersion();

  String getName();

  UUID getUUID();

  DateTime getStartDate();

  DateTime getExpirationDate();

  /**
   * Null means the license stops working at its expiration date; LicenseExpirationWatcher then
   * uses the expiration date in its place.
   */
  DateTime getDeactivationDate();

  Set<String> getFeatures();

  boolean hasFeature(ProductState.Feature f);
}
