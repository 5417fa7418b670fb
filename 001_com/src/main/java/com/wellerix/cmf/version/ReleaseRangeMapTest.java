/*
 * Unit tests that fix the expected behavior of ReleaseRangeMap, a range map keyed by Release whose
 * bounded ranges stay within one product. Each test builds a fresh map with create(), stores
 * ranges mapped to labels or to the range itself, and then asserts on lookups, views, removal,
 * equality, product filtering, coverage checks and the COMP ordering of ranges. Range.all() is a
 * special key: it matches releases of every product and Release.NULL, and it cannot be mixed with
 * bounded ranges. The fixture releases are instance fields, and JUnit 4 builds a new test instance
 * per test method, so no map state passes between tests.
 */
package com.wellerix.cmf.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.BoundType;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class ReleaseRangeMapTest {
  /**
   * The tests rely on the foo releases ordering by version as foo1 < foo11 < foo15 < foo17 < foo2,
   * while bar1 and foobar1 share version 1.0.0 with foo1 but belong to other products.
   */
  private final Release bar1 = Release.of("bar", 1, 0, 0);
  private final Release foo1 = Release.of("foo", 1, 0, 0);
  private final Release foo11 = Release.of("foo", 1, 1, 0);
  private final Release foo15 = Release.of("foo", 1, 5, 0);
  private final Release foo17 = Release.of("foo", 1, 7, 0);
  private final Release foo2 = Release.of("foo", 2, 0, 0);
  private final Release foobar1 = Release.of("foobar", 1, 0, 0);

  @Test
  public void testUnboundedRange() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.closedOpen(foo1, foo11), "foo[1,11)");
    assertEquals("foo[1,11)", map.get(foo1));
    assertNull(map.get(foo11));
    assertNull(map.get(bar1));
    assertNull(map.get(foobar1));

    // atLeast has no upper bound, yet it still stays inside product foo: foo2 matches, while bar1
    // and foobar1 return null.
    map.put(Range.atLeast(foo11), "foo[11,\u221E)");
    assertEquals("foo[11,\u221E)", map.get(foo11));
    assertEquals("foo[11,\u221E)", map.get(foo15));
    assertEquals("foo[11,\u221E)", map.get(foo2));
    assertNull(map.get(bar1));
    assertNull(map.get(foobar1));
  }

  @Test
  public void testMixedProduct() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.closedOpen(foo1, foo11), "foo[1,11)");
    map.put(Range.singleton(bar1), "bar1");
    assertEquals("foo[1,11)", map.get(foo1));
    assertEquals("bar1", map.get(bar1));
  }

  @Test
  public void testPutAll() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.closed(foo1, foo11), "[foo1,foo11]");
    map.put(Range.closed(foo15, foo2), "[foo15,foo2]");

    ReleaseRangeMap<String> map2 = ReleaseRangeMap.create();
    map2.putAll(map);

    assertEquals(2, map2.asMapOfRanges().size());
    assertEquals(map, map2);
  }

  @Test
  public void testRangeAll() {
    // A single all() entry answers for releases of both products, at any version.
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.<Release>all(), "all");
    assertEquals("all", map.get(bar1));
    assertEquals("all", map.get(foo1));
    assertEquals("all", map.get(foo11));
    assertEquals("all", map.get(foo2));
  }

  /**
   * Once all() is stored, putting a bounded range throws IllegalStateException, so a map holds
   * either all() or bounded ranges, never both.
   */
  @Test(expected = IllegalStateException.class)
  public void testRangeAllMixed() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.<Release>all(), "all");
    map.put(Range.closedOpen(foo1, foo11), "foo[1,11)");
  }

  @Test
  public void testClear() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.closedOpen(foo1, foo11), "foo[1,11)");
    map.put(Range.singleton(bar1), "bar1");

    map.clear();
    assertTrue(map.asMapOfRanges().isEmpty());
  }

  @Test
  public void testClearRangeAll() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.<Release>all(), "all");
    map.clear();
    assertNull(map.get(foo1));
    assertNull(map.get(bar1));
  }

  @Test
  public void testRemove() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.closed(foo1, foo2), "[foo1,foo2]");
    assertEquals("[foo1,foo2]", map.get(foo11));
    assertEquals("[foo1,foo2]", map.get(foo15));
    map.remove(Range.singleton(foo15));
    assertEquals("[foo1,foo2]", map.get(foo11));
    assertNull(map.get(foo15));
    assertEquals("[foo1,foo2]", map.get(foo2));
    map.remove(Range.singleton(bar1));
    assertEquals("[foo1,foo2]", map.get(foo11));
    map.remove(Range.<Release>all());
    assertNull(null, map.get(foo11));
  }

  @Test
  public void testNullRelease() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.singleton(Release.NULL), "null");
    assertEquals("null", map.get(Release.NULL));
  }

  @Test
  public void testNullReleaseRangeAll() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.<Release>all(), "all");
    assertEquals("all", map.get(Release.NULL));
  }

  /**
   * span() is unsupported even on an empty map, so callers cannot ask for the map's overall
   * extent.
   */
  @Test(expected = UnsupportedOperationException.class)
  public void testSpan() {
    ReleaseRangeMap.create().span();
  }

  @Test
  public void testSubRangeMap() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.closed(foo1, foo11), "[foo1,foo11]");
    map.put(Range.closed(foo15, foo2), "[foo15,foo2]");
    RangeMap<Release, String> sub11_17 = map.subRangeMap(Range.closedOpen(foo11, foo17));
    assertTrue(sub11_17.asMapOfRanges().keySet().contains(Range.closed(foo11, foo11)));
    assertTrue(sub11_17.asMapOfRanges().keySet().contains(Range.closedOpen(foo15, foo17)));
  }

  @Test
  public void testSubRangeMapRangeAll() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.<Release>all(), "all");
    Range<Release> foo1_2 = Range.closed(foo1, foo2);
    RangeMap<Release, String> subMap = map.subRangeMap(foo1_2);
    assertEquals(1, subMap.asMapOfRanges().size());
    assertTrue(subMap.asMapOfRanges().keySet().contains(foo1_2));
  }

  @Test
  public void testHashCodeEquals() {
    ReleaseRangeMap<String> map1 = ReleaseRangeMap.create();
    map1.put(Range.<Release>all(), "all");

    ReleaseRangeMap<String> map2 = ReleaseRangeMap.create();
    map2.put(Range.<Release>all(), "all");

    assertEquals(map1.hashCode(), map2.hashCode());
    assertEquals(map1, map2);

    map1.clear();
    map2.clear();
    map1.put(Range.closed(foo1, foo11), "[foo1,foo11]");
    map2.put(Range.closed(foo1, foo11), "[foo1,foo11]");
    assertEquals(map1.hashCode(), map2.hashCode());
    assertEquals(map1, map2);
  }

  @Test
  public void testMapOfRanges() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.closed(foo1, foo11), "[foo1,foo11]");
    map.put(Range.singleton(bar1), "bar1");
    assertEquals(2, map.asMapOfRanges().size());
  }

  @Test
  public void testMapOfRangesRangeAll() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.<Release>all(), "all");
    assertEquals(1, map.asMapOfRanges().size());
    assertTrue(map.asMapOfRanges().keySet().contains(Range.<Release>all()));
  }

  @Test
  public void testGetEntry() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    Range<Release> foo1_15 = Range.closed(foo1, foo15);
    map.put(foo1_15, "[foo1,foo15]");
    Map.Entry<Range<Release>, String> entry = map.getEntry(foo11);
    assertEquals(foo1_15, entry.getKey());
    assertEquals("[foo1,foo15]", entry.getValue());
  }

  @Test
  public void testGetEntryRangeAll() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.<Release>all(), "all");
    Map.Entry<Range<Release>, String> entry = map.getEntry(foo11);
    assertEquals(Range.<Release>all(), entry.getKey());
    assertEquals("all", entry.getValue());
  }

  @Test
  public void testOverlapCompletelyl() {
    ReleaseRangeMap<Range<Release>> map = null;
    map = ReleaseRangeMap.create();
    Range<Release> foo1_2 = Range.closedOpen(foo1, foo2);
    Range<Release> foo1_2p = Range.closedOpen(foo1, foo2);
    map.put(foo1_2, foo1_2);
    map.put(foo1_2p, foo1_2p);
    assertEquals(foo1_2p, map.get(foo1));
    assertEquals(foo1_2p, map.get(foo11));
    assertEquals(null, map.get(foo2));
  }

  @Test
  public void testOverlapNormalOrder() {
    ReleaseRangeMap<Range<Release>> map = null;
    map = ReleaseRangeMap.create();
    Range<Release> foo1_2 = Range.closedOpen(foo1, foo2);
    Range<Release> foo15_2 = Range.closedOpen(foo15, foo2);
    map.put(foo1_2, foo1_2);
    map.put(foo15_2, foo15_2);
    assertEquals(foo1_2, map.get(foo1));
    assertEquals(foo1_2, map.get(foo11));
    assertEquals(foo15_2, map.get(foo15));
    assertEquals(foo15_2, map.get(foo17));
    assertEquals(null, map.get(foo2));
  }

  @Test
  public void testOverlapOutOfOrder() {
    ReleaseRangeMap<Range<Release>> map = ReleaseRangeMap.create();
    Range<Release> foo1_2 = Range.closedOpen(foo1, foo2);
    Range<Release> foo15_2 = Range.closedOpen(foo15, foo2);
    map.put(foo15_2, foo15_2);
    map.put(foo1_2, foo1_2);
    assertEquals(foo1_2, map.get(foo1));
    assertEquals(foo1_2, map.get(foo11));
    assertEquals(foo15_2, map.get(foo15));
    assertEquals(foo15_2, map.get(foo17));
    assertEquals(null, map.get(foo2));
  }

  @Test
  public void testOverlapOpenEndedRanges() {
    ReleaseRangeMap<Range<Release>> map = ReleaseRangeMap.create();
    Range<Release> foo_1 = Range.atMost(foo1);
    Range<Release> foo_2 = Range.atMost(foo2);
    Range<Release> foo15_ = Range.atLeast(foo15);
    map.put(foo_1, foo_1);
    assertEquals(foo_1, map.get(foo1));
    assertEquals(null, map.get(foo11));

    map.put(foo_2, foo_2);
    assertEquals(foo_2, map.get(foo1));
    assertEquals(foo_2, map.get(foo11));
    assertEquals(foo_2, map.get(foo2));

    map.put(foo15_, foo15_);
    assertEquals(foo_2, map.get(foo1));
    assertEquals(foo_2, map.get(foo11));
    assertEquals(foo15_, map.get(foo15));
    assertEquals(foo15_, map.get(foo17));
    assertEquals(foo15_, map.get(foo2));
  }

  @Test
  public void testPutOrderByUpper() {
    ReleaseRangeMap<Range<Release>> map = ReleaseRangeMap.create();
    Range<Release> foo1_15 = Range.closed(foo1, foo15);
    Range<Release> foo1_2 = Range.closed(foo1, foo2);

    map.put(foo1_2, foo1_2);
    assertEquals(foo1_2, map.get(foo1));
    assertEquals(foo1_2, map.get(foo15));
    assertEquals(foo1_2, map.get(foo17));

    map.put(foo1_15, foo1_15);
    assertEquals(foo1_2, map.get(foo1));
    assertEquals(foo1_2, map.get(foo15));
    assertEquals(foo1_2, map.get(foo17));
  }

  @Test
  public void testRangeComparator() {
    Release foo0 = Release.of("foo", 0, 0, 0);
    Release foo1 = Release.of("foo", 1, 0, 0);
    Release foo2 = Release.of("foo", 2, 0, 0);
    List<Range<Release>> inOrder = Lists.newArrayList();
    inOrder.add(Range.lessThan(foo0));   // [-, foo0)
    inOrder.add(Range.atMost(foo0));  // [-, foo0]
    inOrder.add(Range.lessThan(foo1));
    inOrder.add(Range.all());
    inOrder.add(Range.closedOpen(foo0, foo1));
    inOrder.add(Range.closed(foo0, foo1));
    inOrder.add(Range.closedOpen(foo0, foo2));
    inOrder.add(Range.atLeast(foo0));

    inOrder.add(Range.open(foo0, foo1));
    inOrder.add(Range.openClosed(foo0, foo1));
    inOrder.add(Range.open(foo0, foo2));
    inOrder.add(Range.greaterThan(foo0));
    List<Range<Release>> sorted = Lists.newArrayList(inOrder);
    // The fixed seed makes the shuffle reproducible, so a failure can be replayed; sorting must
    // restore the exact list above.
    Collections.shuffle(sorted, new Random(123L));
    Collections.sort(sorted, ReleaseRangeMap.COMP);
    assertEquals(inOrder, sorted);
  }

  @Test
  public void testFilterByProduct() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.closed(foo1, foo11), "[foo1,foo11]");
    map.put(Range.singleton(bar1), "bar1");

    ReleaseRangeMap<String> fooReleases = map.filterByProduct(foo1);
    assertNotNull(fooReleases);
    assertNull(fooReleases.get(bar1));
    assertEquals("[foo1,foo11]", fooReleases.get(foo1));

    ReleaseRangeMap<String> barReleases = map.filterByProduct(bar1);
    assertNotNull(barReleases);
    assertNull(barReleases.get(foo1));
    assertNull(barReleases.get(foo11));
    assertEquals("bar1", barReleases.get(bar1));
  }

  @Test
  public void testFilterByProductRangeAll() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.<Release>all(), "all");
    ReleaseRangeMap filtered = map.filterByProduct("product");
    assertNotNull(filtered);
    assertEquals("all", filtered.get(foo1));
  }

  /**
   * Two disjoint foo ranges, [1.0.1,1.5.0) and [2.0.0,3.2.0), leave a gap [1.5.0,2.0.0) that the
   * coverage tests aim at.
   */
  private ReleaseRangeMap<String> buildFiniteMap() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.closedOpen(Release.of("foo", 1, 0, 1), Release.of("foo", 1, 5, 0)), "foo1");
    map.put(Range.closedOpen(Release.of("foo", 2, 0, 0), Release.of("foo", 3, 2, 0)), "foo2");
    return map;
  }

  @Test
  public void testCoversBase() {
    ReleaseRangeMap<String> map = buildFiniteMap();
    Range<Release> inFirst = Range.closed(Release.of("foo", 1, 1, 0), Release.of("foo", 1, 2,
        1));
    Range<Release> inSecond = Range.closed(Release.of("foo", 2, 5, 5), Release.of("foo", 3, 0,
        9));
    Range<Release> gapInside = Range.closed(Release.of("foo", 1, 1, 0), Release.of("foo", 3, 0,
        1));
    Range<Release> insideGap = Range.closed(Release.of("foo", 1, 6, 0), Release.of("foo", 1, 7,
        0));
    Range<Release> separate = Range.closed(Release.of("foo", 5, 6, 7), Release.of("foo", 8, 0, 0));
    Range<Release> lowUncovered = Range.closed(Release.of("foo", 0, 5, 0), Release.of("foo", 1, 2,
        0));
    Range<Release> highUncovered = Range.closed(Release.of("foo", 3, 0, 0), Release.of("foo", 4, 0,
        0));

    assertTrue(map.covers(inFirst));
    assertTrue(map.covers(inSecond));

    assertFalse(map.covers(gapInside));
    assertFalse(map.covers(insideGap));
    assertFalse(map.covers(separate));
    assertFalse(map.covers(lowUncovered));
    assertFalse(map.covers(highUncovered));
  }

  @Test
  public void testCoversInfiniteRange() {
    ReleaseRangeMap<String> map = buildFiniteMap();
    Range<Release> upToInside = Range.upTo(Release.of("foo", 1, 1, 0), BoundType.CLOSED);
    Range<Release> upToOutside = Range.upTo(Release.of("foo", 1, 0, 0), BoundType.CLOSED);
    Range<Release> downToInside = Range.downTo(Release.of("foo", 3, 0, 0), BoundType.CLOSED);
    Range<Release> downToOutside = Range.downTo(Release.of("foo", 3, 0, 0), BoundType.CLOSED);

    assertFalse(map.covers(upToInside));
    assertFalse(map.covers(upToOutside));
    assertFalse(map.covers(downToInside));
    assertFalse(map.covers(downToOutside));
    assertFalse(map.covers(Range.all()));
  }

  @Test
  public void testCoversEmptyMap() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    Range<Release> empty = Range.closedOpen(Release.of("foo", 0, 0, 0), Release.of("foo", 0, 0, 0));
    Range<Release> nonEmpty = Range.closedOpen(Release.of("foo", 1, 0, 0), Release.of("foo", 1, 4,
        0));

    assertTrue(map.covers(empty));
    assertFalse(map.covers(nonEmpty));
  }

  @Test
  public void testCoversOpenBounds() {
    ReleaseRangeMap<String> map = buildFiniteMap();
    map.put(Range.openClosed(Release.of("foo", 0, 1, 0), Release.of("foo", 0, 3, 0)), "foo3");

    Range<Release> openLower = Range.openClosed(Release.of("foo", 0, 1, 0), Release.of("foo", 0, 2, 0));
    Range<Release> closedLower = Range.closed(Release.of("foo", 0, 1, 0), Release.of("foo", 0, 2, 0));
    Range<Release> openUpper = Range.closedOpen(Release.of("foo", 3, 0, 0), Release.of("foo", 3, 2, 0));
    Range<Release> closedUpper = Range.closed(Release.of("foo", 3, 0, 0), Release.of("foo", 3, 2, 0));

    assertTrue(map.covers(openLower));
    assertFalse(map.covers(closedLower));
    assertTrue(map.covers(openUpper));
    assertFalse(map.covers(closedUpper));
  }

  @Test
  public void testAllCoversAll() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    map.put(Range.<Release>all(), "all");
    assertTrue(map.covers(Range.<Release>all()));
  }

  @Test
  public void testAllFooDoesNotCoverAll() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    Range<Release> low = Range.upTo(Release.of("foo", 1, 0, 0), BoundType.CLOSED);
    Range<Release> high = Range.downTo(Release.of("foo", 1, 0, 0), BoundType.OPEN);

    map.put(low, "low");
    map.put(high, "high");

    assertFalse(map.covers(Range.<Release>all()));
  }

  @Test
  public void testCoversNoUpperBound() {
    ReleaseRangeMap<String> map = ReleaseRangeMap.create();
    Range<Release> rangeCovered = Range.downTo(Release.of("foo", 1, 0, 0), BoundType.CLOSED);
    map.put(rangeCovered, "foo");

    Range<Release> rangeToCheck = Range.downTo(Release.of("foo", 4, 5, 0), BoundType.CLOSED);
    assertTrue(map.covers(rangeToCheck));
  }
}
