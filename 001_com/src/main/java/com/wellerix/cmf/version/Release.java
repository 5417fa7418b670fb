/*
 * Represents a product release as an immutable pair of an uppercased product name and a
 * VersionString, with major, minor and patch cached as ints by the constructor. Callers build
 * instances through of() and parse(); derived methods such as roundOff or nextMinorRelease rebuild
 * from the cached numbers through of(). Equality and ordering use the VersionString itself, after
 * a product check: compareTo and findCommon throw IllegalArgumentException on a mismatch, while
 * atLeast, atMost, lessThan and sameMajor return false.
 */
package com.wellerix.cmf.version;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import org.apache.commons.lang.StringUtils;

/**
 * Immutable release object, composed of a product name and a version string.
 * Major, minor and patch numbers are taken from the first three numeric parts
 * of the version, defaulting to 0 when missing.
 *
 */
public final class Release implements Comparable<Release> {
  public static final String SEPARATOR = " ";
  /**
   * Has a null product, which of() would reject; sameProduct treats two null products as equal, so
   * it compares only with other null-product releases.
   */
  public static final Release NULL = new Release(null, VersionString.of(0, 0, 0));

  private final String product;
  private final VersionString version;
  private final int major;
  private final int minor;
  private final int patch;

  /**
   * Normalizes version object. After construction, major minor patch can be
   * trusted; there is no further normalization of VersionString.
   */
  private Release(String product, VersionString version) {
    // Uppercasing here keeps hashCode, which hashes the stored product, consistent with equals,
    // which compares products ignoring case.
    this.product = product == null ? null : product.toUpperCase().intern();
    this.version = version;

    // Parts are read in order, stopping at the first one for which getNthPartNumeric returns null:
    // results 5, 16, then null give 5, 16, 0, and a null first part gives 0, 0, 0.
    Integer i = version.getNthPartNumeric(0);
    if (i == null) {
      major = 0;
      minor = 0;
      patch = 0;
      return;
    }
    major = i;

    i = version.getNthPartNumeric(1);
    if (i == null) {
      minor = 0;
      patch = 0;
      return;
    }
    minor = i;

    i = version.getNthPartNumeric(2);
    if (i == null) {
      patch = 0;
      return;
    }
    patch = i;
  }

  public String getProduct() {
    return product;
  }

  public VersionString getVersion() {
    return version;
  }

  public long major() {
    return major;
  }

  public Release majorRelease() {
    return of(product, major(), 0, 0);
  }

  public long minor() {
    return minor;
  }

  public long patch() {
    return patch;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Release)) {
      return false;
    }
    Release other = (Release)obj;
    return sameProduct(this.getProduct(), other.getProduct()) &&
      Objects.equal(this.getVersion(), other.getVersion());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(product, version);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // A null product appends the text "null", so NULL prints as "null " followed by its version.
    sb.append(product == null ? null : product);
    sb.append(SEPARATOR);
    sb.append(version);
    return sb.toString();
  }

  /**
   * Truncates version to just MAJOR.MINOR.PATCH.
   */
  public Release roundOff() {
    // Goes through of(), which rejects a null product, so this and the other derived-release
    // methods throw NullPointerException on NULL.
    return of(getProduct(), major(), minor(), patch());
  }

  public Release roundDownMinor() {
    return of(getProduct(), major(), minor(), 0);
  }

  public Release nextMajorRelease() {
    return of(getProduct(), major() + 1, 0, 0);
  }

  /**
   * Lower parts reset to 0: 5.16.3 gives 5.17.0.
   */
  public Release nextMinorRelease() {
    return of(getProduct(), major(), minor() + 1, 0);
  }

  public Release nextPatchRelease() {
    return of(getProduct(), major(), minor(), patch() + 1);
  }

  public String majorMinor() {
    // Minor 9999 prints as a wildcard: major 5 with minor 9999 gives "5.x", while 5.16 gives
    // "5.16".
    if (minor() == 9999) {
      return String.format("%d.x", major());
    } else {
      return String.format("%d.%d", major(), minor());
    }
  }

  public Release prevMajorRelease() {
    return of(getProduct(), major() - 1, 0, 0);
  }

  /**
   * Factory method.
   */
  public static Release of(String product, long major, long minor, long patch) {
    Preconditions.checkNotNull(product);

    VersionString verStr = VersionString.of(major, minor, patch);
    return new Release(product, verStr);
  }

  public static Release parse(String string) {
    Preconditions.checkNotNull(string);

    // Special-cased legacy release strings with negative major versions.
    if (StringUtils.equalsIgnoreCase("CDH -3.0.0", string)) {
      return of("CDH", -3, 0, 0);
    } else if (StringUtils.equalsIgnoreCase("CM -1.0.0", string)) {
      return of("CM", -1, 0, 0);
    }

    // Splits into at most two pieces at the first space: "CDH 5.16.0" gives product "CDH" and
    // version "5.16.0"; input without a space yields one piece and fails the length check, with
    // the input as message.
    String[] parts = StringUtils.split(string, SEPARATOR, 2);
    Preconditions.checkNotNull(parts);
    Preconditions.checkArgument(parts.length == 2, string);

    return parse(parts[0], parts[1]);
  }

  public static Release parse(String product, String version) {
    return new Release(product, VersionString.of(version));
  }

  public static boolean sameProduct(String product1, String product2) {
    // If both are null, they're similar
    if (product1 == null && product2 == null) {
      return true;
    }

    // If the products are not null, then do case-insensitive comparison
    // This should fail if only one is null or if the products don't match.
    if (product1 == null || product2 == null) {
      return false;
    } else {
      return product1.equalsIgnoreCase(product2);
    }
  }

  public boolean atLeast(Release that) {
    // A different product returns false here instead of throwing as compareTo would, so for
    // mismatched products atLeast, atMost and lessThan are all false.
    if (!sameProduct(getProduct(), that.getProduct())) {
      return false;
    }

    return this.compareTo(that) >= 0;
  }

  public boolean atMost(Release that) {
    if (!sameProduct(getProduct(), that.getProduct())) {
      return false;
    }

    return this.compareTo(that) <= 0;
  }

  public boolean lessThan(Release that) {
    if (!sameProduct(getProduct(), that.getProduct())) {
      return false;
    }

    return this.compareTo(that) < 0;
  }

  public boolean sameMajor(Release that) {
    if (!sameProduct(getProduct(), that.getProduct())) {
      return false;
    }

    return this.major() == that.major();
  }

  public boolean sameMinor(Release that) {
    // sameMajor already checks the product, so mismatched products give false.
    return sameMajor(that) && this.minor() == that.minor();
  }

  @Override
  public int compareTo(Release that) {
    // Throws IllegalArgumentException when products differ; the ordering itself comes entirely
    // from VersionString.
    Preconditions.checkArgument(sameProduct(getProduct(), that.getProduct()));

    return ComparisonChain.start()
      .compare(this.getVersion(), that.getVersion())
      .result();
  }

  public Release findCommon(Release that) {
    Preconditions.checkArgument(sameProduct(getProduct(), that.getProduct()));

    VersionString ver = this.getVersion().findCommon(that.getVersion());
    // A null common version yields null; otherwise the result keeps this release's product.
    return ver == null ? null : new Release(getProduct(), ver);
  }

}
