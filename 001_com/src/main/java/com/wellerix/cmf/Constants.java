package com.wellerix.cmf;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import org.joda.time.Duration;

/**
 * Release ranges and other constants shared by the monitoring types, health tests and pollers.
 * The ReleaseRangeMap constants map their range to the empty string, as
 * ReleaseUtils.getReleaseScopeForMajorVersions does.
 */
public class Constants {

  // Service release ranges.
  public static final Range<Release> SERVICE_ALL_VERSIONS_RANGE = Range.all();
  /**
   * Closed-open: the range holds every 3.x release and stops before 4.0.0. The other major ranges
   * follow the same pattern.
   */
  public static final Range<Release> SERVICE_CDH3_VERSION_RANGE =
      Range.closedOpen(CdhReleases.CDH3_0_0, CdhReleases.CDH4_0_0);
  public static final Range<Release> SERVICE_CDH4_VERSION_RANGE =
      Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH5_0_0);
  public static final Range<Release> SERVICE_CDH5_VERSION_RANGE =
      Range.closedOpen(CdhReleases.CDH5_0_0, CdhReleases.CDH6_0_0);
  public static final Range<Release> SERVICE_CDH6_VERSION_RANGE =
      Range.closedOpen(CdhReleases.CDH6_0_0, CdhReleases.CDH7_0_0);
  /**
   * The upper bound is the major after 7.0.0, computed from it, so the range covers all of 7.x.
   */
  public static final Range<Release> SERVICE_CDH7_VERSION_RANGE =
      Range.closedOpen(CdhReleases.CDH7_0_0, CdhReleases.CDH7_0_0.nextMajorRelease());
  /**
   * Open-ended: these include every later major as well.
   */
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH4 = Range.atLeast(CdhReleases.CDH4_0_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5 = Range.atLeast(CdhReleases.CDH5_0_0);
  /**
   * 6.0.0 itself is excluded, so 5.x is the last major inside this range.
   */
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0 =
      Range.lessThan(CdhReleases.CDH6_0_0);
  /** The management services, which are released with the management server. */
  public static final Range<Release> SERVICE_VERSION_ENTERPRISE = Range.singleton(CmReleases.MGMT);

  /** The release of this build's CDH line. */
  public static final Release SERVICE_CDH_LATEST_VERSION = CdhReleases.LATEST_CDH_RELEASE;
  /** A CDH release that is not out yet: the major after the latest one. */
  public static final Release SERVICE_CDH_UNRELEASED_VERSION =
      CdhReleases.LATEST_CDH_RELEASE.nextMajorRelease();

  /**
   * These sets are listed by hand. A new major is not picked up from the ranges above, so it must
   * be added to each set.
   */
  public static final ImmutableSet<Long> SERVICE_MAJOR_VERSIONS_SINCE_CDH3 =
      ImmutableSet.of(3L, 4L, 5L, 6L, 7L);
  public static final ImmutableSet<Long> SERVICE_MAJOR_VERSIONS_SINCE_CDH4 =
      ImmutableSet.of(4L, 5L, 6L, 7L);
  public static final ImmutableSet<Long> SERVICE_MAJOR_VERSIONS_SINCE_CDH5 =
      ImmutableSet.of(5L, 6L, 7L);
  public static final ImmutableSet<Long> SERVICE_MAJOR_VERSIONS_SINCE_CDH6 =
      ImmutableSet.of(6L, 7L);

  // Release range maps for subject types, monitor params and health test scopes.
  public static final ReleaseRangeMap<String> RELEASE_RANGE_ENTERPRISE =
      ReleaseRangeMap.of(SERVICE_VERSION_ENTERPRISE, "");
  /**
   * Only the range carries meaning. The empty-string value is a placeholder shared by every map
   * here.
   */
  public static final ReleaseRangeMap<String> RELEASE_RANGE_SINCE_CDH4 =
      ReleaseRangeMap.of(SERVICE_VERSIONS_SINCE_CDH4, "");
  public static final ReleaseRangeMap<String> RELEASE_RANGE_SINCE_CDH5 =
      ReleaseRangeMap.of(SERVICE_VERSIONS_SINCE_CDH5, "");
  /**
   * Point-release ranges are open-ended: from 5.2.0 on, this includes all of 6.x and 7.x.
   */
  public static final ReleaseRangeMap<String> RELEASE_RANGE_SINCE_CDH5_2_0 =
      ReleaseRangeMap.of(Range.atLeast(CdhReleases.CDH5_2_0), "");
  public static final ReleaseRangeMap<String> RELEASE_RANGE_SINCE_CDH5_5_0 =
      ReleaseRangeMap.of(Range.atLeast(CdhReleases.CDH5_5_0), "");
  public static final ReleaseRangeMap<String> RELEASE_RANGE_SINCE_CDH5_7_0 =
      ReleaseRangeMap.of(Range.atLeast(CdhReleases.CDH5_7_0), "");
  public static final ReleaseRangeMap<String> RELEASE_RANGE_SINCE_CDH6_2_0 =
      ReleaseRangeMap.of(Range.atLeast(CdhReleases.CDH6_2_0), "");
  public static final ReleaseRangeMap<String> RELEASE_RANGE_SINCE_CDH7_0_0 =
      ReleaseRangeMap.of(Range.atLeast(CdhReleases.CDH7_0_0), "");
  public static final ReleaseRangeMap<String> RELEASE_RANGE_FROM_CDH5_0_0_TO_CDH6_0_0 =
      ReleaseRangeMap.of(SERVICE_CDH5_VERSION_RANGE, "");
  /** Every CDH release from 5.0.0 up to, but not including, the unreleased one. */
  public static final ReleaseRangeMap<String> SUPPORTED_RELEASE_RANGE =
      ReleaseRangeMap.of(Range.closedOpen(CdhReleases.CDH5_0_0, SERVICE_CDH_UNRELEASED_VERSION), "");

  /** A ZooKeeper zxid holds the epoch in its upper 32 bits and the counter in the lower 32. */
  public static final long LOWER_32_BIT_MASK = 0xffffffffL;
  /** The largest counter a zxid can hold before the epoch must roll over. */
  public static final Long MAX_XID = LOWER_32_BIT_MASK;

  /** The parameters that a tsquery of an alarm or a trigger may name, bound per subject. */
  public static final ImmutableList<String> ALL_TSQUERY_PARAM_NAMES =
      ImmutableList.of("$HOSTID", "$HOSTNAME", "$CLUSTERID", "$ROLENAME", "$SERVICENAME");

  /**
   * Not instantiable; the class holds only constants.
   */
  private Constants() {
  }

  // How long a call to the management server may take before the proxy gives up.
  public static final Duration DEFAULT_SCM_PROXY_TIMEOUT = Duration.standardSeconds(30);
}
