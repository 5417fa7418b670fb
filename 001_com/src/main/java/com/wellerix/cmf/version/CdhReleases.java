/*
 * Holds CDH releases as shared Release constants with product "CDH", plus three lists built from
 * them once when the class is initialized. Most constants come from the of() overloads, which fill
 * missing parts with 0 and narrow the numbers to int before calling Release.of. The latest-release
 * constants are parsed from version strings, or copied from VersionData.getRelease() for CDH 7. A
 * static block then assembles SUPPORTED, MAJOR_SUPPORTED and LATEST_MAJOR_SUPPORTED as immutable
 * lists, so callers can read them but not change them.
 */
package com.wellerix.cmf.version;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.VersionData;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Constants for CDH releases.
 *
 */
public class CdhReleases {
  /**
   * Product name passed by every factory here; Release uppercases and interns it.
   */
  public static final String PRODUCT = "CDH";

  /**
   * Each constant is its own Release object; for example of(7, 2, 8) becomes Release.of("CDH", 7,
   * 2, 8).
   */
  public static final Release CDH7_2_8 = of(7, 2, 8);
  public static final Release CDH7_2_7 = of(7, 2, 7);
  public static final Release CDH7_2_6 = of(7, 2, 6);
  public static final Release CDH7_2_3 = of(7, 2, 3);
  public static final Release CDH7_2_2 = of(7, 2, 2);
  public static final Release CDH7_2_1 = of(7, 2, 1);
  public static final Release CDH7_2_0 = of(7, 2, 0);
  public static final Release CDH7_1_6 = of(7, 1, 6);
  public static final Release CDH7_1_5 = of(7, 1, 5);
  public static final Release CDH7_1_4 = of(7, 1, 4);
  public static final Release CDH7_1_1 = of(7, 1, 1);
  public static final Release CDH7_1_0 = of(7, 1, 0);
  public static final Release CDH7_0_3 = of(7, 0, 3);
  public static final Release CDH7_0_2 = of(7, 0, 2);
  public static final Release CDH7_0_1 = of(7, 0, 1);
  public static final Release CDH7_0_0 = of(7, 0, 0);


  public static final Release CDH6_3_3 = of(6, 3, 3);

  public static final Release CDH6_3_0 = of(6, 3, 0);
  public static final Release CDH6_2_1 = of(6, 2, 1);
  public static final Release CDH6_2_0 = of(6, 2, 0);
  public static final Release CDH6_1_0 = of(6, 1, 0);
  public static final Release CDH6_0_1 = of(6, 0, 1);
  public static final Release CDH6_0_0 = of(6, 0, 0);

  public static final Release CDH5_16_0 = of(5, 16, 0);
  public static final Release CDH5_15_1 = of(5, 15, 1);
  public static final Release CDH5_15_0 = of(5, 15, 0);
  public static final Release CDH5_14_5 = of(5, 14, 5);
  public static final Release CDH5_14_2 = of(5, 14, 2);
  public static final Release CDH5_14_1 = of(5, 14, 1);
  public static final Release CDH5_14_0 = of(5, 14, 0);
  public static final Release CDH5_13_3 = of(5, 13, 3);
  public static final Release CDH5_13_0 = of(5, 13, 0);
  public static final Release CDH5_12_0 = of(5, 12, 0);

  public static final Release CDH5_11_2 = of(5, 11, 2);

  public static final Release CDH5_11_1 = of(5, 11, 1);
  public static final Release CDH5_11_0 = of(5, 11, 0);
  public static final Release CDH5_10_3 = of(5, 10, 3);
  // Only listed as supported when YARN graceful decommission is available.
  public static final Release CDH5_10_2 = of(5, 10, 2);
  public static final Release CDH5_10_0 = of(5, 10, 0);
  public static final Release CDH5_9_3 = of(5, 9, 3);
  public static final Release CDH5_9_0 = of(5, 9, 0);
  public static final Release CDH5_8_5 = of(5, 8, 5);
  public static final Release CDH5_8_0 = of(5, 8, 0);
  public static final Release CDH5_7_1 = of(5, 7, 1);
  public static final Release CDH5_7_0 = of(5, 7, 0);

  public static final Release CDH5_6_0 = of(5, 6, 0);

  public static final Release CDH5_5_0 = of(5, 5, 0);
  public static final Release CDH5_5_2 = of(5, 5, 2);

  public static final Release CDH5_4_4 = of(5, 4, 4);
  public static final Release CDH5_4_1 = of(5, 4, 1);
  public static final Release CDH5_4_0 = of(5, 4, 0);

  public static final Release CDH5_3_0 = of(5, 3, 0);
  public static final Release CDH5_2_0 = of(5, 2, 0);
  public static final Release CDH5_1_0 = of(5, 1, 0);
  public static final Release CDH5_0_1 = of(5, 0, 1);
  public static final Release CDH5_0_0 = of(5, 0, 0);

  /**
   * CDPDC7_0 and CDPDC7_1 are the very objects CDH7_0_2 and CDH7_1_1, not new releases, so both
   * identity and equality with those constants hold.
   */
  public static final Release CDPDC7_0 = CdhReleases.CDH7_0_2;
  public static final Release CDPDC7_1 = CdhReleases.CDH7_1_1;

  /**
   * Read once at class initialization: only major, minor and patch of VersionData.getRelease() are
   * kept, and the product is set to CDH, so any further version parts or other product name are
   * dropped.
   */
  public static final Release LATEST_CDH7_RELEASE = Release.of(PRODUCT, VersionData.getRelease().major(), VersionData.getRelease().minor(), VersionData.getRelease().patch());
  /**
   * Same object as LATEST_CDH7_RELEASE, so the newest CDH follows whatever VersionData reports.
   */
  public static final Release LATEST_CDH_RELEASE = LATEST_CDH7_RELEASE;
  public static final Release LATEST_CDH6_RELEASE = Release.parse(PRODUCT, "6.3.3");
  public static final Release LATEST_CDH6_FREE_RELEASE = Release.parse(PRODUCT, "6.3.2");
  public static final Release LATEST_CDH5_RELEASE = Release.parse(PRODUCT, "5.16.0");


  /**
   * This is the CDH5_7_0 object itself, while OLDEST_SUPPORTED_CDH_RELEASE below is a separately
   * built Release with the same numbers; the string constant carries those numbers too but is
   * derived from neither.
   */
  public static final Release LOWEST_SUPPORTED_CDH_RELEASE = CDH5_7_0;

  public static final Release CDH4_7_0 = of(4, 7, 0);
  public static final Release CDH4_6_0 = of(4, 6, 0);
  public static final Release CDH4_5_0 = of(4, 5, 0);
  public static final Release CDH4_4_0 = of(4, 4, 0);
  public static final Release CDH4_3_0 = of(4, 3, 0);
  public static final Release CDH4_2_1 = of(4, 2, 1);
  public static final Release CDH4_2_0 = of(4, 2, 0);
  public static final Release CDH4_1_3 = of(4, 1, 3);
  public static final Release CDH4_1_0 = of(4, 1, 0);
  public static final Release CDH4_0_0 = of(4, 0, 0);

  // Latest CDH 4 release.
  public static final Release LATEST_CDH4_RELEASE = Release.parse(PRODUCT, "4.7.1");

  public static final Release OLDEST_SUPPORTED_CDH_RELEASE = Release.of(PRODUCT, 5, 7, 0);

  public static final String OLDEST_SUPPORTED_CDH_RELEASE_STRING = "5.7.0";

  @Deprecated
  public static final Release CDH3_0_0 = of(3, 0, 0);

  public static final Release ANY = of(0, 0, 0);

  public static final Collection<Release> SUPPORTED;
  public static final Collection<Release> MAJOR_SUPPORTED;
  public static final Collection<Release> LATEST_MAJOR_SUPPORTED;

  static {
    // Static initializers run in textual order, so every constant added here must be declared
    // above this block; otherwise it would still be null and ImmutableList.Builder.add would throw
    // NullPointerException.
    ImmutableList.Builder<Release> supported = ImmutableList.builder();
    supported.add(CDH5_0_0);
    supported.add(CDH5_1_0);
    supported.add(CDH5_2_0);
    supported.add(CDH5_3_0);
    supported.add(CDH5_4_0);
    supported.add(CDH5_4_1);
    supported.add(CDH5_4_4);
    supported.add(CDH5_5_0);
    supported.add(CDH5_5_2);
    supported.add(CDH5_6_0);
    supported.add(CDH5_7_0);
    supported.add(CDH5_7_1);
    supported.add(CDH5_8_0);
    supported.add(CDH5_9_0);
    supported.add(CDH5_10_0);
    // Evaluated once, at class initialization: CDH5_10_2 is in SUPPORTED only if this check
    // returned true then, and later environment changes don't update the list.
    if (Environment.yarn5_10_2_HasGracefulDecommission()) {
      supported.add(CDH5_10_2);
    }
    supported.add(CDH5_10_3);
    supported.add(CDH5_11_0);
    supported.add(CDH5_11_2);
    supported.add(CDH5_12_0);
    supported.add(CDH5_13_0);
    supported.add(CDH5_14_0);
    supported.add(CDH5_15_0);
    supported.add(CDH5_16_0);
    supported.add(CDH6_0_0);
    supported.add(CDH6_1_0);
    supported.add(CDH6_2_0);
    supported.add(CDH6_3_0);
    supported.add(CDH7_0_0);
    supported.add(CDPDC7_0);
    supported.add(CDPDC7_1);
    supported.add(CDH7_0_3);
    supported.add(CDH7_1_0);
    supported.add(CDH7_1_1);
    supported.add(CDH7_1_4);
    supported.add(CDH7_1_5);
    supported.add(CDH7_1_6);
    supported.add(CDH7_2_0);
    supported.add(CDH7_2_1);

    supported.add(CDH7_2_2);
    supported.add(CDH7_2_3);
    supported.add(CDH7_2_6);
    supported.add(CDH7_2_7);

    // build() keeps insertion order and yields a list that throws on any attempt to modify it.
    SUPPORTED = supported.build();

    // One entry per major line: the x.0.0 release of CDH 5, 6 and 7.
    ImmutableList.Builder<Release> majors = ImmutableList.builder();
    majors.add(CDH5_0_0);
    majors.add(CDH6_0_0);
    majors.add(CDH7_0_0);

    MAJOR_SUPPORTED = majors.build();

    // Newest release of each major line; the first two are fixed parsed strings and the last
    // depends on VersionData.
    ImmutableList.Builder<Release> latestMajors = ImmutableList.builder();
    latestMajors.add(LATEST_CDH5_RELEASE);
    latestMajors.add(LATEST_CDH6_RELEASE);
    latestMajors.add(LATEST_CDH_RELEASE);

    LATEST_MAJOR_SUPPORTED = latestMajors.build();
  }

  /**
   * No instances; the class only holds constants and factories.
   */
  private CdhReleases() {
  }

  /**
   * Missing parts default to 0: of(7) becomes of(7, 0) and then of(7, 0, 0).
   */
  public static Release of(long major) {
    return of(major, 0);
  }

  public static Release of(long major, long minor) {
    return of(major, minor, 0);
  }

  /**
   * Plain int casts mean values beyond the int range wrap rather than fail, e.g. 4294967297
   * becomes 1.
   */
  public static Release of(long major, long minor, long patch) {
    return Release.of(PRODUCT, (int)major, (int)minor, (int)patch);
  }
}
