/*
 * Parameterized check of MetricSchema.getDisjointRangesCovered for the NAMENODE entity in a small
 * test schema. The expected sets show the schema's NAMENODE ranges splitting into three adjacent
 * closed-open release ranges. A filter that contains them gets all three pieces back, one that
 * cuts them gets the pieces clipped to it, one equal to a piece gets that piece alone, and one
 * beyond them gets none.
 */
package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Range;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class MetricSchemaDisjointRangesTest {

  private final Range<Release> filter;
  private final Set<Range<Release>> expected;

  @Parameterized.Parameters
  public static Collection<Object[]> parameters() {
    // Range that intersects with all MetricInfo entity range.
    Range<Release> coversEverything =
            Range.closedOpen(CdhReleases.of(5, 10, 0), CdhReleases.of(7, 2, 0));

    // Range which equals to exactly one range covered by MetricInfo entity
    Range<Release> existsAsIs =
            Range.closedOpen(CdhReleases.of(6, 1, 0), CdhReleases.of(6, 3, 3));

    // Range that covers only some part of other MetricInfo ranges.
    Range<Release> cuts =
            Range.closedOpen(CdhReleases.of(6, 0, 0), CdhReleases.of(6, 3, 4));

    // Range that has nothing common with other MetricInfo defined ranges
    Range<Release> coversNothing =
            Range.closedOpen(CdhReleases.of(9, 0, 0), CdhReleases.of(9, 3, 4));

    Set<Range<Release>> expectedAll = Stream.of(
            Range.closedOpen(CdhReleases.of(5, 16, 2), CdhReleases.of(6, 1, 0)),
            Range.closedOpen(CdhReleases.of(6, 1, 0), CdhReleases.of(6, 3, 3)),
            Range.closedOpen(CdhReleases.of(6, 3, 3), CdhReleases.of(7, 1, 0))).collect(Collectors.toSet());

    Set<Range<Release>> expectedCut = Stream.of(
            Range.closedOpen(CdhReleases.of(6, 0, 0), CdhReleases.of(6, 1, 0)),
            Range.closedOpen(CdhReleases.of(6, 1, 0), CdhReleases.of(6, 3, 3)),
            Range.closedOpen(CdhReleases.of(6, 3, 3), CdhReleases.of(6, 3, 4))).collect(Collectors.toSet());

    // For cuts, [6.0.0, 6.3.4), the first piece [5.16.2, 6.1.0) is clipped to start at 6.0.0, the
    // middle piece is kept whole, and the last piece [6.3.3, 7.1.0) is clipped to end at 6.3.4.
    // coversEverything gives the same set as Range.all because 5.10.0 to 7.2.0 contains all three
    // pieces. coversNothing starts at 9.0.0, after the last piece ends at 7.1.0.
    Object[][] allParams = {
            {Range.all(), expectedAll},
            {coversEverything, expectedAll},
            {existsAsIs, Collections.singleton(existsAsIs)},
            {cuts, expectedCut},
            {coversNothing, new HashSet<>()},
    };

    return Arrays.asList(allParams);
  }

  /**
   * JUnit passes each parameter row's elements positionally, so every row must list the filter
   * first and the expected set second.
   */
  public MetricSchemaDisjointRangesTest(Range<Release> filter,
                                        Set<Range<Release>> expected) {
    this.filter = filter;
    this.expected = expected;
  }

  @Test
  public void testGetDisjointRangesCovered() throws IOException, NoSuchAlgorithmException {
    MetricSchema schema = new MetricSchema();

    schema.initialize("test-schema-with-intersects.json");

    TimeSeriesEntityType entity = TimeSeriesEntityType.fromString("NAMENODE");

    // Set equality ignores the order in which the pieces are returned.
    assertEquals(schema.getDisjointRangesCovered(entity, filter), expected);
  }
}
