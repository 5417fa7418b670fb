/*
 * Unit tests for ReleaseUtils that build ReleaseRangeMap fixtures from CmReleases, CdhReleases and
 * the Constants ranges, then check what the helpers derive from them. One test asks which major
 * releases a range map covers. The other turns a set of major version numbers into a release-scope
 * map and probes it with releases just inside and just outside each major.
 */
package com.wellerix.cmf.version;

import com.wellerix.cmf.Constants;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link ReleaseUtils}.
 */
public class ReleaseUtilsTest {

  @Test
  public void testGetMajorReleasesInRange() {
    final ReleaseRangeMap<Object> releases = ReleaseRangeMap.create();

    releases.put(Range.singleton(CmReleases.MGMT), new Object());
    releases.put(Constants.SERVICE_VERSIONS_SINCE_CDH5, new Object());

    final ImmutableSet<Release> ret =
        ReleaseUtils.getMajorReleasesInRange(releases);

    Assert.assertTrue(ret.contains(CmReleases.MGMT));

    // Only supported CDH releases inside the since-CDH5 range are checked. For each one the result
    // must hold its major release, not the release itself.
    for (final Release release : CdhReleases.SUPPORTED) {
      if (Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(release)) {
        Assert.assertTrue(ret.contains(release.majorRelease()));
      }
    }
  }

  @Test
  public void testGetReleaseScopeForMajorVersions() {
    // CDH 6 and 7
    ImmutableSet<Long> majorVersions = ImmutableSet.of(6L, 7L);
    ReleaseRangeMap<String> scope = ReleaseUtils.getReleaseScopeForMajorVersions(majorVersions);
    // With majors 6 and 7 only, CDH5 releases fall outside the scope, while the major after
    // CDH5_0_0 falls inside it.
    Assert.assertNull(scope.get(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE));
    Assert.assertNull(scope.get(CdhReleases.LATEST_CDH5_RELEASE));
    Assert.assertNotNull(scope.get(CdhReleases.LATEST_CDH6_RELEASE));
    Assert.assertNotNull(scope.get(CdhReleases.CDH5_0_0.nextMajorRelease()));

    // CDH 5, 6 and 7
    majorVersions = ImmutableSet.of(5L, 6L, 7L);
    scope = ReleaseUtils.getReleaseScopeForMajorVersions(majorVersions);
    Assert.assertNotNull(scope.get(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE));
    Assert.assertNotNull(scope.get(CdhReleases.CDH6_0_0));
    Assert.assertNotNull(scope.get(CdhReleases.LATEST_CDH_RELEASE));
    // The scope ends with the last major listed, so the major after the latest CDH release is not
    // covered.
    Assert.assertNull(scope.get(CdhReleases.LATEST_CDH_RELEASE.nextMajorRelease()));

    // CM
    majorVersions = ImmutableSet.of(-1L);
    scope = ReleaseUtils.getReleaseScopeForMajorVersions(majorVersions);
    // A major of -1 gives a scope that covers MGMT.
    Assert.assertNotNull(scope.get(CmReleases.MGMT));
  }

}
