/*
 * Unit tests for VersionString that cover how a version text is split into parts, when two
 * versions are equal, how they sort and how a shared prefix is found. Dots and hyphens both
 * separate parts. Numeric parts come back as Integer and other parts as String. Trailing zero
 * parts are ignored by equals and hashCode, while text parts such as x or a qualifier still count
 * in ordering.
 */
package com.wellerix.cmf.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests for {@link VersionString}.
 */
public class VersionStringTest {

  @Test
  public void testNthPart() {
    final VersionString version =
        VersionString.of("1.2.three.4-five");

    // Part indices start at zero. Index 6 lies past the five parts and yields null rather than
    // throwing.
    assertEquals(new Integer(1), version.getNthPart(0));
    assertEquals(new Integer(2), version.getNthPart(1));
    assertEquals("three", version.getNthPart(2));
    assertEquals(new Integer(4), version.getNthPart(3));
    assertEquals("five", version.getNthPart(4));
    assertNull(version.getNthPart(6));
  }

  @Test
  public void testEquals() {
    final VersionString five = VersionString.of("5");
    final VersionString five_copy = VersionString.of("5");
    assertEquals(five, five_copy);
    assertEquals(five_copy, five);

    final VersionString fiveDotO = VersionString.of("5.0");
    // Trailing zero parts do not affect equality or hashCode, so 5, 5.0 and 5.0.0 work as the same
    // hash key.
    assertEquals(five, fiveDotO);
    assertEquals(fiveDotO, five);

    final VersionString fiveDotODotO = VersionString.of("5.0.0");
    assertEquals(five, fiveDotODotO);
    assertEquals(fiveDotODotO, five);
    assertEquals(fiveDotO, fiveDotODotO);
    assertEquals(fiveDotODotO, fiveDotO);
    assertEquals(five.hashCode(), fiveDotODotO.hashCode());

    final VersionString fiveDot0Dot0Snapshot =
        VersionString.of("5.0.0-SNAPSHOT");
    final VersionString fiveDot0Dot0SnapshotCopy =
        VersionString.of("5.0.0-SNAPSHOT");
    assertEquals(fiveDot0Dot0Snapshot, fiveDot0Dot0SnapshotCopy);
    assertEquals(fiveDot0Dot0SnapshotCopy, fiveDot0Dot0Snapshot);

    final VersionString fiveDot0Beta2 = VersionString.of("5.0-beta-2");
    final VersionString fiveDot0Beta2Copy = VersionString.of("5.0-beta-2");
    assertEquals(fiveDot0Beta2, fiveDot0Beta2Copy);
    assertEquals(fiveDot0Beta2Copy, fiveDot0Beta2);
    // toString returns the text as it was given, hyphens included.
    assertEquals("5.0-beta-2", fiveDot0Beta2.toString());
  }

  @Test
  public void testCompare() {
    final VersionString five = VersionString.of("5");
    final VersionString fiveDotODotTwo = VersionString.of("5.0.2");
    final VersionString fiveDotTwo = VersionString.of("5.2");
    final VersionString fiveDotEleven = VersionString.of("5.11");

    final VersionString sixDotZeroDotX = VersionString.of("6.0.x");
    final VersionString sixDotTenSnapshot = VersionString.of("6.10-SNAPSHOT");
    final VersionString sixDotTenBeta1 = VersionString.of("6.10-beta-1");
    final VersionString sixDotTenBeta2 = VersionString.of("6.10-beta-2");
    final VersionString sixDotTenBeta3 = VersionString.of("6.10-BETA-3");
    final VersionString sixDotTen = VersionString.of("6.10");
    final VersionString sixDotX = VersionString.of("6.x");
    final VersionString sixDotXDotOne = VersionString.of("6.x.1");

    // The array is strictly ascending, and the loops check every ordered pair against it. Parts
    // compare as numbers, so 5.2 sorts below 5.11. A missing part counts as zero, so 5 sorts below
    // 5.0.2. A qualified 6.10 sorts below the bare 6.10, and the beta forms sort before SNAPSHOT
    // with BETA-3 after beta-2. An x part sorts above a number, so 6.10 sorts below 6.x.
    final VersionString[] orderedVersions = new VersionString[] {
        five,
        fiveDotODotTwo,
        fiveDotTwo,
        fiveDotEleven,
        sixDotZeroDotX,
        sixDotTenBeta1,
        sixDotTenBeta2,
        sixDotTenBeta3,
        sixDotTenSnapshot,
        sixDotTen,
        sixDotX,
        sixDotXDotOne
    };

    for (Integer i = 0; i < orderedVersions.length; i++) {
      for (Integer j = 0; j < orderedVersions.length; j++) {
        final VersionString left = orderedVersions[i];
        final VersionString right = orderedVersions[j];

        if (i < j) {
          assertTrue(String.format("Expected %s to be less than %s", left, right), left.compareTo(right) < 0);
        } else if (i == j) {
          assertEquals(String.format("Expected %s to equal to %s", left, right), 0, left.compareTo(right));
        } else {
          assertTrue(String.format("Expected %s to be greater than %s", left, right), left.compareTo(right) > 0);
        }
      }
    }
  }

  @Test
  public void testFindCommon() {
    final VersionString v123 = VersionString.of("1.2.3");
    final VersionString v124 = VersionString.of("1.2.4");
    final VersionString v1X = VersionString.of("1.x");
    final VersionString v12 = VersionString.of("1.2");
    final VersionString v15 = VersionString.of("1.5");
    final VersionString v1 = VersionString.of("1");
    final VersionString v21 = VersionString.of("2.1");

    // findCommon returns the shared leading parts, and its toString shows only those parts: 1.2,
    // not 1.2.0.
    assertEquals(v12, v123.findCommon(v124));
    assertEquals("1.2", v123.findCommon(v124).toString());

    // When one version is a prefix of the other, findCommon returns the shorter one.
    assertEquals(v12, v123.findCommon(v12));
    assertEquals("1.2", v123.findCommon(v12).toString());

    assertEquals(v1, v123.findCommon(v15));
    assertEquals("1", v123.findCommon(v15).toString());

    // Differing first parts leave nothing in common, and the result is null.
    assertEquals(null, v123.findCommon(v21));

    // An x part matches no number, so 1.x shares only 1 with 1.2.4 and with 1.
    assertEquals(v1, v1X.findCommon(v124));
    assertEquals(v1, v1X.findCommon(v1));
  }

}
