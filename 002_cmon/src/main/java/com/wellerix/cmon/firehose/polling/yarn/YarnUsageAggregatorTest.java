/*
 * Checks the static helpers of YarnUsageAggregator that choose which time-stamped input
 * directories to read and that parse the aggregation job's output. Most cases build an instant and
 * pass it, with a directory count, a base path and a release, to findJobInputCandidateDirs, then
 * compare the newest-first list it returns. For the CDH6 releases shown, names use twelve-digit
 * minute stamps and each is followed by the ten-digit hourly name, while CDH5 lists only hourly
 * names. roundToHourThenMoveToGMT and formatTs produce the stamps that call uses, and
 * adjustLastCompletedStringIfNeeded widens an hourly stamp for the CDH6 layout.
 */
package com.wellerix.cmon.firehose.polling.yarn;

import static com.wellerix.cmon.firehose.polling.yarn.YarnUsageAggregator.adjustLastCompletedStringIfNeeded;
import static com.wellerix.cmon.firehose.polling.yarn.YarnUsageAggregator.findJobInputCandidateDirs;
import static com.wellerix.cmon.firehose.polling.yarn.YarnUsageAggregator.formatTs;
import static com.wellerix.cmon.firehose.polling.yarn.YarnUsageAggregator.processJobOutput;
import static com.wellerix.cmon.firehose.polling.yarn.YarnUsageAggregator.roundToHourThenMoveToGMT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.junit.Test;

public class YarnUsageAggregatorTest {

  @Test
  public void testFindJobInputCandidateDirsISTTime() throws ParseException {
    // 22:06 in India (UTC+05:30) truncates to 22:00, which is 16:30 GMT, so the newest stamp ends
    // in 1630 rather than on a whole hour.
    DateTime execTimeIST = new DateTime("2020-09-09T22:06:00.000+05:30", DateTimeZone.forID("Asia/Kolkata"));

    List<String> expected = ImmutableList.of("/tmp/input/2020090916",
        "/tmp/input/2020090915",
        "/tmp/input/2020090914",
        "/tmp/input/2020090913",
        "/tmp/input/2020090912",
        "/tmp/input/2020090911",
        "/tmp/input/2020090910",
        "/tmp/input/2020090909");

    // With an empty last-completed stamp, eight hours are listed from 16 back to 09; the CDH5
    // format keeps only the hour, so the half-hour offset is lost from each name.
    assertEquals(expected, findJobInputCandidateDirs("", roundToHourThenMoveToGMT(execTimeIST), 8, "/tmp/input", CdhReleases.CDH5_13_0));

    // The CDH6 list puts the half-hour minute name before the hourly name of the same hour, giving
    // sixteen entries for a count of eight.
    expected = ImmutableList.of("/tmp/input/202009091630",
        "/tmp/input/2020090916",
        "/tmp/input/202009091530",
        "/tmp/input/2020090915",
        "/tmp/input/202009091430",
        "/tmp/input/2020090914",
        "/tmp/input/202009091330",
        "/tmp/input/2020090913",
        "/tmp/input/202009091230",
        "/tmp/input/2020090912",
        "/tmp/input/202009091130",
        "/tmp/input/2020090911",
        "/tmp/input/202009091030",
        "/tmp/input/2020090910",
        "/tmp/input/202009090930",
        "/tmp/input/2020090909");

    assertEquals(expected, findJobInputCandidateDirs("", roundToHourThenMoveToGMT(execTimeIST), 8, "/tmp/input", CdhReleases.CDH6_3_3));
  }

  @Test
  public void testFindJobInputCandidateDirsBlankString() throws ParseException {
    // A whole hour in UTC, so no rounding or zone shift affects the expected names.
    DateTime execTime = new DateTime("2016-01-10T15:00:00.000-00:00");

    List<String> expected = ImmutableList.of("/tmp/input/2016011015",
        "/tmp/input/2016011014",
        "/tmp/input/2016011013",
        "/tmp/input/2016011012",
        "/tmp/input/2016011011",
        "/tmp/input/2016011010",
        "/tmp/input/2016011009",
        "/tmp/input/2016011008");

    // Blank, null and empty last-completed values all fall back to the count, so the three calls
    // must return the same eight hours.
    assertEquals(expected, findJobInputCandidateDirs("   ", execTime.toInstant(), 8, "/tmp/input", CdhReleases.CDH5_13_0));
    assertEquals(expected, findJobInputCandidateDirs(null, execTime.toInstant(), 8, "/tmp/input", CdhReleases.CDH5_13_0));
    assertEquals(expected, findJobInputCandidateDirs("", execTime.toInstant(), 8, "/tmp/input", CdhReleases.CDH5_13_0));
  }

  @Test
  public void testFindJobInputCandidateDirsPreC6() throws ParseException {
    // Hourly stamp marking 10:00 as already processed.
    String lastCompleted = "2016011010";
    DateTime execTime = new DateTime("2016-01-10T15:00:00.000-00:00");

    // The walk from 15 stops before the last completed hour, so 10 itself is left out and only
    // five of the eight allowed entries appear.
    List<String> candidates = findJobInputCandidateDirs(lastCompleted, execTime.toInstant(), 8, "/tmp/input", CdhReleases.CDH5_13_0);
    List<String> expected = ImmutableList.of("/tmp/input/2016011015",
        "/tmp/input/2016011014",
        "/tmp/input/2016011013",
        "/tmp/input/2016011012",
        "/tmp/input/2016011011");
    assertEquals(expected, candidates);

    expected = ImmutableList.of("/tmp/input/2016011015",
        "/tmp/input/2016011014",
        "/tmp/input/2016011013",
        "/tmp/input/2016011012",
        "/tmp/input/2016011011",
        "/tmp/input/2016011010");
    // Without a last-completed stamp the count alone bounds the list: six hours, 15 down to 10.
    candidates = findJobInputCandidateDirs(null, execTime.toInstant(), 6, "/tmp/input", CdhReleases.CDH5_13_0);
    assertEquals(expected, candidates);
  }

  @Test
  public void testFindJobInputCandidateDirsC6() throws ParseException {
    String lastCompleted_hourly = "2016011010";
    DateTime execTime = new DateTime("2016-01-10T15:00:00.000-00:00");

    // An hourly stamp under CDH6 still yields both names per hour, 15 down to 11, again stopping
    // before 10.
    List<String> candidates = findJobInputCandidateDirs(lastCompleted_hourly, execTime.toInstant(), 8, "/tmp/input", CdhReleases.CDH6_0_0);
    List<String> expected = ImmutableList.of(
        "/tmp/input/201601101500",
        "/tmp/input/2016011015",
        "/tmp/input/201601101400",
        "/tmp/input/2016011014",
        "/tmp/input/201601101300",
        "/tmp/input/2016011013",
        "/tmp/input/201601101200",
        "/tmp/input/2016011012",
        "/tmp/input/201601101100",
        "/tmp/input/2016011011");
    assertEquals(expected, candidates);

    // A minute-form stamp yields only minute names, so the hourly names are absent from the
    // expected list.
    String lastCompleted_minutely = "201601101000";
    expected = ImmutableList.of("/tmp/input/201601101500",
        "/tmp/input/201601101400",
        "/tmp/input/201601101300",
        "/tmp/input/201601101200",
        "/tmp/input/201601101100");
    candidates = findJobInputCandidateDirs(lastCompleted_minutely, execTime.toInstant(), 8, "/tmp/input", CdhReleases.CDH6_0_0);
    assertEquals(expected, candidates);

    expected = ImmutableList.of("/tmp/input/201601101500",
        "/tmp/input/2016011015",
        "/tmp/input/201601101400",
        "/tmp/input/2016011014",
        "/tmp/input/201601101300",
        "/tmp/input/2016011013",
        "/tmp/input/201601101200",
        "/tmp/input/2016011012",
        "/tmp/input/201601101100",
        "/tmp/input/2016011011",
        "/tmp/input/201601101000",
        "/tmp/input/2016011010");
    // Count six with no stamp gives six hours as twelve entries, 1500 down to 1000.
    candidates = findJobInputCandidateDirs(null, execTime.toInstant(), 6, "/tmp/input", CdhReleases.CDH6_0_0);
    assertEquals(expected, candidates);
  }

  @Test
  public void testProcessJobOutput() throws IOException {
    // Reads sample job output from a classpath resource; the expected records below must match its
    // contents.
    String jobOutput = IOUtils.toString(YarnUsageAggregatorTest.class
        .getResourceAsStream("/yarn-usage-agg-job-output.txt"));

    // HashMultimap equality ignores order, so parsed entries may arrive in any order, but each
    // application id must map to exactly these records.
    Multimap<String, YarnHourlyAppUsageData> expected = HashMultimap.create();
    expected.put("application_1453079714887_0019",
        new YarnHourlyAppUsageData(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 1453374000000L));
    // The two records for _0019 are one hour apart: 1453377600000 minus 1453374000000 is 3600000
    // milliseconds.
    expected.put("application_1453079714887_0019",
        new YarnHourlyAppUsageData(11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 1453377600000L));
    expected.put("application_1453079714887_0020",
        new YarnHourlyAppUsageData(21.0, 22.0, 23.0, 24.0, 25.0, 26.0, 1453374000000L));

    assertEquals(expected, processJobOutput(jobOutput));
  }

  @Test
  public void testNotAdjustCompletedStringPreC6() {
    // A null stamp comes back null for each release tried, including a null release.
    assertNull(adjustLastCompletedStringIfNeeded(null, null));
    assertNull(adjustLastCompletedStringIfNeeded(null, CdhReleases.CDH5_13_0));
    assertEquals("2017072120", adjustLastCompletedStringIfNeeded("2017072120", CdhReleases.CDH5_13_0));
  }

  @Test
  public void testNotAdjustCompletedStringC6() {
    assertNull(adjustLastCompletedStringIfNeeded(null, CdhReleases.CDH6_0_0));
    assertEquals("201707212000", adjustLastCompletedStringIfNeeded("201707212000", CdhReleases.CDH6_0_0));
  }

  @Test
  public void testAdjustCompletedStringForC6() {
    // Under CDH6 a ten-digit hourly stamp gets 00 minutes appended, so 2017072120 becomes
    // 201707212000.
    assertEquals("201707212000", adjustLastCompletedStringIfNeeded("2017072120", CdhReleases.CDH6_0_0));
  }

  @Test
  public void testFormatTs() {
    Instant i = new Instant(new DateTime("2016-01-10T15:00:00.000-00:00"));
    // The same instant in two layouts: ten digits ending in the hour for CDH5, twelve digits
    // adding minutes for CDH6.
    assertEquals("2016011015", formatTs(i, CdhReleases.CDH5_13_0));
    assertEquals("201601101500", formatTs(i, CdhReleases.CDH6_0_0));
  }

  @Test
  public void testRoundToHourThenMoveToGMT() {
    // 15:05 UTC truncates to 15:00; a time already on the hour, as in the next case, is left
    // unchanged.
    DateTime dt = new DateTime("2016-01-10T15:05:00.000-00:00");
    assertEquals("201601101500", formatTs(roundToHourThenMoveToGMT(dt), CdhReleases.CDH6_0_0));

    dt = new DateTime("2016-01-10T16:00:00.000-00:00");
    assertEquals("201601101600", formatTs(roundToHourThenMoveToGMT(dt), CdhReleases.CDH6_0_0));

    //IST TZ test cases
    dt = new DateTime("2020-09-09T22:06:00.000+05:30", DateTimeZone.forID("Asia/Kolkata"));
    // Rounding happens in the local zone before the GMT shift: 22:06 IST becomes 22:00 IST, then
    // 16:30 GMT, not 16:00.
    assertEquals("202009091630", formatTs(roundToHourThenMoveToGMT(dt), CdhReleases.CDH6_0_0));

    dt = new DateTime("2020-09-09T23:00:00.000+05:30", DateTimeZone.forID("Asia/Kolkata"));
    // An exact IST hour needs no rounding and shifts back 5:30 to 17:30 GMT.
    assertEquals("202009091730", formatTs(roundToHourThenMoveToGMT(dt), CdhReleases.CDH6_0_0));

  }
}
