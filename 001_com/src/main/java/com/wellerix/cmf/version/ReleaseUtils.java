package com.wellerix.cmf.version;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.List;
import java.util.Map;

public class ReleaseUtils {

  /**
   * This method performs lookups against all concrete releases. If version = -1 returns MGMT
   *
   * @param version
   *          a value reflecting a major release version
   * @return the Release object for the version
   */
  public static Release getReleaseForMajorVersion(long version) {
    // -1 stands for the management release rather than a CDH major version.
    if (-1L == version) {
      return CmReleases.MGMT;
    } else {
      return CdhReleases.of(version);
    }
  }

  /**
   * Determine which major releases are contained in the ranges of releases.
   *
   * @param releases
   *          must not be null
   * @return The set of major releases contained in the ranges.
   */
  public static ImmutableSet<Release> getMajorReleasesInRange(ReleaseRangeMap<?> releases) {

    Preconditions.checkNotNull(releases);

    // builder automagically handles dedupe
    ImmutableSet.Builder<Release> b = ImmutableSet.builder();

    // The return value of this lookup is not used.
    releases.get(CmReleases.MGMT);
    for (Range<Release> range : releases.asMapOfRanges().keySet()) {
      // One endpoint decides whether the range belongs to the management release or to CDH.
      Release sampleRelease = getSampleReleaseInRange(range);

      if (CmReleases.MGMT.equals(sampleRelease)) {
        b.add(CmReleases.MGMT);
      } else {
        // Only releases in CdhReleases.SUPPORTED are tested, so a range holding no supported
        // release adds nothing.
        for (Release release : CdhReleases.SUPPORTED) {
          if (range.contains(release)) {
            b.add(release.majorRelease());
          }
        }
      }
    }

    return b.build();
  }

  /**
   * Returns either the upper or lower endpoint of the range depending on what is available. Must be used with a range
   * with a lower or upper endpoint.
   *
   * @param range
   *          must have a lowerEndpoint or upperEndpoint
   * @return a sample Release from within the range
   */
  public static Release getSampleReleaseInRange(Range<Release> range) {
    Preconditions.checkArgument(range.hasLowerBound() || range.hasUpperBound());

    return range.hasLowerBound() ? range.lowerEndpoint() : range.upperEndpoint();
  }

  /**
   * Builds a single range reaching from the lowest to past the highest of the given major versions.
   *
   * @param majorVersions
   *          must not be null
   * @return ReleaseRangeMap that covers all Release values for the supplied major versions, using an empty string
   *         value
   */
  public static ReleaseRangeMap<String> getReleaseScopeForMajorVersions(ImmutableSet<Long> majorVersions) {
    Preconditions.checkNotNull(majorVersions);

    ReleaseRangeMap<String> ret = ReleaseRangeMap.create();

    // If -1 is present, the result holds only the management release and every other major version
    // is ignored.
    if (majorVersions.contains(-1L)) {
      ret.put(Range.singleton(CmReleases.MGMT), "");
      return ret;
    }

    Release lowerBound = null;
    Release upperBound = null;

    // An empty set leaves both bounds null, and building the range from null bounds fails.
    for (long majorVersion : majorVersions) {
      Release majorRelease = getReleaseForMajorVersion(majorVersion);

      if (null == lowerBound || majorRelease.lessThan(lowerBound)) {
        lowerBound = majorRelease;
      }

      // The upper bound is exclusive, so it is the next major release after the highest one. For
      // majors {4, 5} the range is [4, 6).
      Release possibleUpperBound = majorRelease.nextMajorRelease();
      if (null == upperBound || upperBound.lessThan(possibleUpperBound)) {
        upperBound = possibleUpperBound;
      }
    }

    // The result is one contiguous range, so major versions missing between the lowest and the
    // highest are covered too.
    ret.put(Range.closedOpen(lowerBound, upperBound), "");

    return ret;
  }

  /**
   * Utility method to make {@link ReleaseRangeMap} serializable. It can then be transformed back with
   * {@link #releaseRangeMapFromSerializedForm(List)}.
   * 
   * <p>
   * <strong>Note this method relies on {@link TreeRangeMap} being used in {@link ReleaseRangeMap}.</strong>
   * It manually creates a list of RangeMaps with a single range / value because that is guaranteed not to coalesce
   * ranges. This means that it is not guaranteed to restore a {@link ReleaseRangeMap} where the previous ranges were
   * coalesced.
   * </p>
   * 
   * @param releaseRangeMap
   *          must not be null
   * @return a List<RangeMap<Release, T>> where the T has potentially been serialized by another serialization
   *         framework
   */
  public static <T> List<RangeMap<Release, T>> serializeReleaseRangeMap(ReleaseRangeMap<T> releaseRangeMap) {
    Preconditions.checkNotNull(releaseRangeMap);

    List<RangeMap<Release, T>> ret = Lists.newArrayList();

    for (Map.Entry<Range<Release>, T> release : releaseRangeMap.asMapOfRanges().entrySet()) {
      // Each entry gets its own single-range map so that adjacent ranges with equal values stay
      // apart in the serialized form.
      RangeMap<Release, T> rangeMap = TreeRangeMap.create();
      rangeMap.put(release.getKey(), release.getValue());
      ret.add(rangeMap);
    }

    return ret;
  }

  /**
   * Take the List<RangeMap<Release, T>> that is created by {@link #serializeReleaseRangeMap(ReleaseRangeMap)} and
   * restore it to a ReleaseRangeMap with value type T.
   * 
   * @param rangeMaps
   *          List that is presumably deserialized to the exact object that it was serialized from
   * @return ReleaseRangeMap<T>
   * 
   * @see {@link #serializeReleaseRangeMap(ReleaseRangeMap)}
   */
  public static <T> ReleaseRangeMap<T> releaseRangeMapFromSerializedForm(List<RangeMap<Release, T>> rangeMaps) {
    Preconditions.checkNotNull(rangeMaps);

    ReleaseRangeMap<T> ret = ReleaseRangeMap.create();

    // Ranges are put in list order, so a later range overwrites any overlap with an earlier one.
    for (RangeMap<Release, T> rangeMap : rangeMaps) {
      for (Map.Entry<Range<Release>, T> release : rangeMap.asMapOfRanges().entrySet()) {
        ret.put(release.getKey(), release.getValue());
      }
    }

    return ret;
  }
}
