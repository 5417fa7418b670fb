/*
 * Unit tests for Release that cover building it through of and parse, the round trip through
 * toString, ordering and equality, and the helpers that compare or derive releases. The tests
 * expect product names to come back upper-cased, and equals, hashCode, compareTo and the range
 * checks to match them without regard to case. Parsing splits a product token from a dotted
 * version. A missing minor or patch reads as zero, and a non-numeric part zeroes that part and
 * every part after it. Each test builds its own fixtures, so the tests do not depend on their run
 * order.
 */
package com.wellerix.cmf.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests for {@link Release}.
 */
public class ReleaseTest {

  @Test
  public void testOf() {
    // of upper-cases the product, so "foo" is reported as "FOO", and keeps the three numbers as
    // given.
    Release ver = Release.of("foo", 1L, 2L, 3L);
    assertEquals("FOO", ver.getProduct());
    assertEquals(1L, ver.major());
    assertEquals(2L, ver.minor());
    assertEquals(3L, ver.patch());
  }

  @Test
  public void testParseToString() {
    Release r = Release.of("hmm", 1L, 2L, 3L);
    // parse must accept toString output and give back an equal Release, so the two formats have to
    // change together.
    assertEquals(r, Release.parse(r.toString()));
  }

  @Test
  public void testParseGoodCm5() {
    Release ver = Release.parse("hmm 1.2.3");
    assertEquals("HMM", ver.getProduct());
    assertEquals(1L, ver.major());
    assertEquals(2L, ver.minor());
    assertEquals(3L, ver.patch());
  }

  @Test
  public void testParseNoPatch() {
    // A missing patch part reads as zero and does not fail the parse.
    Release ver = Release.parse("hmm 1.2");
    assertEquals("HMM", ver.getProduct());
    assertEquals(1L, ver.major());
    assertEquals(2L, ver.minor());
    assertEquals(0L, ver.patch());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testParseNothing() {
    Release.parse("");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testParseNoProduct() {
    // A bare version has no product token, so parse rejects it.
    Release.parse("1.2.3");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testParseNoVersion() {
    // The trailing space leaves an empty version, which parse also rejects.
    Release.parse("foo ");
  }

  public void testParseMultipleSeparator() {
    Release r = Release.parse("foo 1 0");
    assertEquals("foo", r.getProduct());
    assertEquals(VersionString.of("1 0"), r.getVersion());
  }

  @Test
  public void testCompare() {
    // A missing minor or patch counts as zero, so 1 equals 1.0.0, sorts below 1.1 and sorts above
    // 0.9, because the major part decides before the minor part.
    assertEquals(0, Release.NULL.compareTo(Release.NULL));
    assertEquals(0, CdhReleases.of(1L).compareTo(CdhReleases.of(1L)));
    assertEquals(0, CdhReleases.of(1L).compareTo(CdhReleases.of(1L, 0L, 0L)));
    assertTrue(
        CdhReleases.of(1L).compareTo(CdhReleases.of(1L, 1L)) < 0);
    assertTrue(
        CdhReleases.of(1L).compareTo(CdhReleases.of(0L, 9L)) > 0);
    // Ordering ignores the case of the product, so foo 4.5.6 and FOO 4.5.6 compare as equal.
    assertEquals(0, Release.of("foo", 4L, 5L, 6L)
        .compareTo(Release.of("FOO", 4L, 5L, 6L)));
  }

  @Test
  public void testEquals() {
    assertEquals(Release.NULL, Release.NULL);
    assertEquals(Release.of("foo", 1L, 2L, 3L),
        Release.of("foo", 1L, 2L, 3L));
    assertEquals(Release.of("foo", 1L, 2L, 3L),
        Release.of("FOO", 1L, 2L, 3L));
  }

  @Test
  public void testSameProduct() {
    assertTrue(Release.sameProduct("foo", "foo"));
    assertTrue(Release.sameProduct("foo", "FOO"));
  }

  @Test
  public void testProductIgnoreCase() {
    // Comparisons should ignore case.
    final Release r = Release.of("cDH", 1L, 0L, 0L);
    // The CDH factory and a hand-built "cDH" release must compare as equal, so every check here
    // depends on product case being ignored.
    assertEquals(0, CdhReleases.of(1L).compareTo(r));
    assertTrue(CdhReleases.of(1L, 1L).atLeast(r));
    assertTrue(CdhReleases.of(1L).atMost(r));
  }

  @Test
  public void testAtLeast() {
    // atLeast is inclusive, so 1.1 is at least 1.1. Across different products it returns false
    // even when the numbers match.
    assertFalse(CdhReleases.of(1L).atLeast(CdhReleases.of(1L, 1L)));
    assertTrue(CdhReleases.of(1L, 1L).atLeast(CdhReleases.of(1L, 1L)));
    assertTrue(CdhReleases.of(1L, 2L).atLeast(CdhReleases.of(1L, 1L)));
    assertFalse(Release.of("foo", 1L, 0L, 0L)
        .atLeast(Release.of("bar", 1L, 0L, 0L)));
  }

  @Test
  public void testAtMost() {
    // atMost mirrors atLeast: it is inclusive and returns false for a release of another product.
    assertTrue(CdhReleases.of(1L).atMost(CdhReleases.of(1L, 1L)));
    assertTrue(CdhReleases.of(1L, 1L).atMost(CdhReleases.of(1L, 1L)));
    assertFalse(CdhReleases.of(1L, 2L).atMost(CdhReleases.of(1L, 1L)));
    assertFalse(Release.of("foo", 1L, 0L, 0L)
        .atMost(Release.of("bar", 1L, 0L, 0L)));
  }

  @Test
  public void testSameMajor() {
    // sameMajor compares only product and major, so 1.1 matches 1.0 and 1.0.1 but not 2.1.
    assertTrue(CdhReleases.of(1L, 1L).sameMajor(
        CdhReleases.of(1L, 1L)));
    assertTrue(CdhReleases.of(1L, 1L).sameMajor(
        CdhReleases.of(1L, 0L)));
    assertTrue(CdhReleases.of(1L, 1L).sameMajor(
        CdhReleases.of(1L, 0L, 1L)));
    assertFalse(CdhReleases.of(1L, 1L).sameMajor(
        CdhReleases.of(2L, 1L)));
    assertFalse(Release.of("foo", 1L, 0L, 0L)
        .sameMajor(Release.of("bar", 1L, 0L, 0L)));
  }

  @Test
  public void testSameMinor() {
    // sameMinor needs major and minor to agree and ignores patch, so 1.1 matches 1.1.1 but not
    // 1.0.
    assertTrue(CdhReleases.of(1L, 1L).sameMinor(
        CdhReleases.of(1L, 1L)));
    assertFalse(CdhReleases.of(1L, 1L).sameMinor(
        CdhReleases.of(1L, 0L)));
    assertTrue(CdhReleases.of(1L, 1L).sameMinor(
        CdhReleases.of(1L, 1L, 1L)));
    assertFalse(CdhReleases.of(1L, 1L).sameMinor(
        CdhReleases.of(2L, 1L)));
    assertFalse(Release.of("foo", 1L, 0L, 0L)
        .sameMinor(Release.of("bar", 1L, 0L, 0L)));
  }

  @Test
  public void testRoundOff() {
    // roundOff keeps only major, minor and patch, so this parsed version with a trailing qualifier
    // equals foo 1.2.3.
    assertEquals(Release.of("foo", 1L, 2L, 3L), Release
        .parse("foo", "1.2.3-0.cdh5b1.p0.57").roundOff());
  }

  @Test
  public void testGreatestCommon() {
    final Release r123 = Release.of("foo", 1L, 2L, 3L);
    final Release r124 = Release.of("foo", 1L, 2L, 4L);
    final Release r12 = Release.of("foo", 1L, 2L, 0L);
    final Release r22 = Release.of("foo", 2L, 2L, 0L);

    // findCommon keeps the shared leading parts, so 1.2.3 and 1.2.4 give 1.2.0. A differing major
    // leaves nothing in common, and the result is null.
    assertEquals(r12, r123.findCommon(r124));
    assertNull(r123.findCommon(r22));
  }

  @Test
  public void testNextMajorRelease() {
    final Release r = Release.of("foo", 1L, 2L, 3L);

    // nextMajorRelease adds one to major and resets minor and patch, so 1.2.3 becomes 2.0.0.
    assertEquals(Release.of("foo", 2L, 0L, 0L), r.nextMajorRelease());
  }

  @Test
  public void testPrevMajorRelease() {
    final Release r = Release.of("foo", 2L, 3L, 1L);

    // prevMajorRelease subtracts one from major and also resets the lower parts, so 2.3.1 becomes
    // 1.0.0.
    assertEquals(Release.of("foo", 1L, 0L, 0L), r.prevMajorRelease());
  }

  @Test
  public void testParseReleaseWithNegativeNumber() {
    Release r = CdhReleases.of(-3L);
    // A negative major must survive the toString and parse round trip, so parse has to accept a
    // leading minus sign.
    assertEquals(r, Release.parse(r.toString()));

    // Also test CmReleases.MGMT (-1)
    r = CmReleases.MGMT;
    assertEquals(r, Release.parse(r.toString()));
  }

  @Test
  public void testCaseMismatch() {
    final String version = "1.2.3";
    final Release r = Release.parse("cdh", version);
    final Release r2 = Release.parse("CDH", version);

    // Differently cased products must agree in equals, hashCode and compareTo, so such releases
    // behave alike as hash keys and in sorted collections.
    assertEquals(r, r2);
    assertEquals(r.hashCode(), r2.hashCode());
    assertEquals(0, r.compareTo(r2));
  }

  @Test
  public void testNoPatch() {
    final String version = "foo 1.2.no_patch";
    // A non-numeric patch part reads as zero, and major and minor are kept.
    final Release r = Release.parse(version);

    assertEquals("FOO", r.getProduct());
    assertEquals(1, r.major());
    assertEquals(2, r.minor());
    assertEquals(0, r.patch());
  }

  @Test
  public void testNoMinor1() {
    final String version = "foo 1.no_minor";
    final Release r = Release.parse(version);

    assertEquals("FOO", r.getProduct());
    assertEquals(1, r.major());
    assertEquals(0, r.minor());
    assertEquals(0, r.patch());
  }

  @Test
  public void testNoMinor2() {
    final String version = "foo 1.no_minor.2";
    // Once a part is non-numeric, the later 2 is dropped too, so the result is 1.0.0 and not
    // 1.0.2.
    final Release r = Release.parse(version);

    assertEquals("FOO", r.getProduct());
    assertEquals(1, r.major());
    assertEquals(0, r.minor());
    assertEquals(0, r.patch());
  }

  @Test
  public void testNoMajor1() {
    final String version = "foo no_major";
    final Release r = Release.parse(version);

    assertEquals("FOO", r.getProduct());
    assertEquals(0, r.major());
    assertEquals(0, r.minor());
    assertEquals(0, r.patch());
  }

  @Test
  public void testNoMajor2() {
    final String version = "foo no_major.1.0";
    // A non-numeric major zeroes the whole version, even though numeric parts follow it.
    final Release r = Release.parse(version);

    assertEquals("FOO", r.getProduct());
    assertEquals(0, r.major());
    assertEquals(0, r.minor());
    assertEquals(0, r.patch());
  }

  @Test
  public void testNoMajor3() {
    final String version = "foo no_major.x.0";
    final Release r = Release.parse(version);

    assertEquals("FOO", r.getProduct());
    assertEquals(0, r.major());
    assertEquals(0, r.minor());
    assertEquals(0, r.patch());
  }

  @Test
  public void testNoMajor4() {
    final String version = "foo no_major.0.x";
    final Release r = Release.parse(version);

    assertEquals("FOO", r.getProduct());
    assertEquals(0, r.major());
    assertEquals(0, r.minor());
    assertEquals(0, r.patch());
  }

}
