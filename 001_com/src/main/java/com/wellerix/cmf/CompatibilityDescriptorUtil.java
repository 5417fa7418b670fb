package com.wellerix.cmf;

import com.wellerix.cmf.version.Release;
import com.wellerix.csd.descriptors.CompatibilityDescriptor;
import com.google.common.collect.Range;

import org.apache.commons.lang.StringUtils;

public class CompatibilityDescriptorUtil {

  /**
   * Return the CDH compatible versions of a service based on its version
   * compatibility range and the default cluster version range
   *
   * @param defaultRange default version range for a service
   * @param compatibility compatibility details for a service
   * @return the Range<Release>
   */
  public static Range<Release> getCompatibleCDHVersions(Range<Release> defaultRange,
                                                        CompatibilityDescriptor compatibility) {
    Range<Release> range = defaultRange;
    if (compatibility != null && compatibility.getCdhVersion() != null) {
      CompatibilityDescriptor.VersionRange cdhVersionRange = compatibility.getCdhVersion();
      Release min = parseVersion(cdhVersionRange.getMin(), defaultRange.lowerEndpoint(), false);
      Release max = parseVersion(cdhVersionRange.getMax(), defaultRange.upperEndpoint(), true);
      range = Range.closedOpen(min, max);
    }
    // Also throws when the descriptor's range reaches outside the default range.
    if (!defaultRange.encloses(range)) {
      String msg = "Range %s does not enclose compatibility range %s";
      throw new IllegalArgumentException(String.format(msg, defaultRange, range));
    }
    return range;

  }

  /**
   * A max given as a bare major, such as "6", becomes the next major release, so the open upper
   * end covers all of 6.x.
   */
  private static Release parseVersion(String version, Release defaultVersion, boolean isMax) {
    if (StringUtils.isBlank(version)) {
      return defaultVersion;
    }
    String[] tokens = StringUtils.split(version, ".");
    try {
      Release rel = Release.parse("CDH", version);
      return isMax && tokens.length == 1 ? rel.nextMajorRelease() : rel;
    } catch (NumberFormatException e) {
      String msg = "The version [%s] is not valid";
      throw new IllegalArgumentException(String.format(msg, version));
    }
  }
}
