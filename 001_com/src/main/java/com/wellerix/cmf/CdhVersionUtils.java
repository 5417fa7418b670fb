/*
 * Translates between CDH major version numbers, their short labels such as "cdh5", release ranges
 * and the CdhVersion client enum, and answers feature questions about a Release. Everything is
 * static and read-only, so callers can use any method in any order. Labels and numbers are paired
 * in VERSIONS, and prettyVersion walks that pairing in reverse.
 */
package com.wellerix.cmf;

import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

public class CdhVersionUtils {
  /**
   * Text that prettyVersionSafe returns for any number prettyVersion does not map.
   */
  private static final String SERVICE_UNKNOWN_VERSION_STRING = "unknown version";

  public static final String SERVICE_CDH3_VERSION_STRING = "cdh3";
  public static final String SERVICE_CDH4_VERSION_STRING = "cdh4";
  public static final String SERVICE_CDH5_VERSION_STRING = "cdh5";
  public static final String SERVICE_CDH6_VERSION_STRING = "cdh6";
  public static final String SERVICE_CDH7_VERSION_STRING = "cdh7";
  public static final String SERVICE_ENTERPRISE_VERSION_STRING = "enterprise";
  /**
   * Holds cdh4 through cdh7 plus enterprise; cdh3 has a label constant but is not in this set.
   */
  public static final ImmutableSet<String> SUPPORTED_VERSIONS = ImmutableSet.of(SERVICE_CDH4_VERSION_STRING, SERVICE_CDH5_VERSION_STRING, SERVICE_CDH6_VERSION_STRING, SERVICE_CDH7_VERSION_STRING, SERVICE_ENTERPRISE_VERSION_STRING);
  /**
   * The enterprise label maps to -1, and prettyVersion maps -1 back to "enterprise".
   */
  public static final ImmutableMap<String, Long> VERSIONS = ImmutableMap.of(SERVICE_CDH4_VERSION_STRING, 4L, SERVICE_CDH5_VERSION_STRING, 5L, SERVICE_CDH6_VERSION_STRING, 6L, SERVICE_CDH7_VERSION_STRING, 7L, SERVICE_ENTERPRISE_VERSION_STRING, -1L);
  public static final ImmutableMap<String, Range<Release>> RELEASE_VERSION_STRING_EQUIVALENT = ImmutableMap.of(SERVICE_CDH4_VERSION_STRING, Constants.SERVICE_CDH4_VERSION_RANGE, SERVICE_CDH5_VERSION_STRING, Constants.SERVICE_CDH5_VERSION_RANGE, SERVICE_CDH6_VERSION_STRING, Constants.SERVICE_CDH6_VERSION_RANGE, SERVICE_CDH7_VERSION_STRING, Constants.SERVICE_CDH7_VERSION_RANGE, SERVICE_ENTERPRISE_VERSION_STRING, Constants.SERVICE_VERSION_ENTERPRISE);
  /**
   * Only majors 5, 6 and 7 have a client version, so a major of 4 or -1 finds nothing here.
   */
  public static final ImmutableMap<Long, CdhVersion> CDH_VERSIONS = ImmutableMap.of(5L, CdhVersion.CDH5, 6L, CdhVersion.CDH6, 7L, CdhVersion.CDH7);

  /**
   * Checks only for null, so any CdhVersion value returns true.
   */
  public static boolean doesSupportHdfsCaching(CdhVersion version) {
    return version != null;
  }

  /**
   * HDFS federation (several nameservices in one HDFS) came with CDH4; management services are no
   * CDH release and have none.
   */
  public static boolean supportsFederation(Release version) {
    return isCdh4OrLater(version);
  }

  /** HDFS NameNode and JobTracker high availability came with CDH4. */
  public static boolean supportsHighAvailability(Release version) {
    return isCdh4OrLater(version);
  }

  private static boolean isCdh4OrLater(Release version) {
    // The product test comes first: a release of another product returns false even when its major
    // is 4 or higher.
    return Release.sameProduct(CdhReleases.PRODUCT, version.getProduct()) && version.major() >= 4L;
  }

  public static boolean doesSupportYarnHA(Release version) {
    // Rejects only major 4, so a major of 5 returns true and 4 returns false.
    return version.major() != 4L;
  }

  public static CdhVersion getCdhClientVersionForService(String serviceType, Release serviceVersion) {
    // The long major is boxed to match the Long keys: a 6.x release gives CDH6, while a 4.x
    // release finds nothing and throws.
    CdhVersion cdhVersion = CdhVersionUtils.CDH_VERSIONS.get(serviceVersion.major());
    if (cdhVersion == null) {
      throw new UnsupportedOperationException("Version " + serviceVersion + " is not supported");
    } else {
      return cdhVersion;
    }
  }

  public static String prettyVersionSafe(long version) {
    String ret = prettyVersion(version);
    return null == ret ? "unknown version" : ret;
  }

  /**
   * Reverse of VERSIONS: 5 gives "cdh5" and -1 gives "enterprise". Any other number, 3 included,
   * gives null.
   */
  public static String prettyVersion(long version) {
    String ret = null;
    if (version == 4L) {
      ret = "cdh4";
    } else if (version == 5L) {
      ret = "cdh5";
    } else if (version == 6L) {
      ret = "cdh6";
    } else if (version == 7L) {
      ret = "cdh7";
    } else if (version == -1L) {
      ret = "enterprise";
    }

    return ret;
  }
}
