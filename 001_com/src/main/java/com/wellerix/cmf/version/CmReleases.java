package com.wellerix.cmf.version;

/**
 * Constants for Cloudera Manager releases.
 *
 */
public class CmReleases {
  public static final String PRODUCT = "CM";

  /** Management services release in CM */
  public static final Release MGMT = Release.of(PRODUCT, -1L, 0, 0);
}
