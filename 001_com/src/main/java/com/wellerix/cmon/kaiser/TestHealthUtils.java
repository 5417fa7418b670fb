/*
 * Unit tests for HealthUtils, covering how it collapses health check summaries into a single
 * result and how it finds differences between two lists of test results. testSummarizeCheck runs
 * every Summary value against every descriptor from AllTestDescriptors.getAll() under three
 * SummarizationStrategy settings: the default, strict dependencies excluded, and an explicit
 * exclusion list. testSummarizeEntity checks the combined result of two checks when some are
 * flagged disabled or excluded. testGetTestResultChanges builds two lists step by step and checks
 * which results are reported as changed.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestHealthUtils {

  @Test
  public void testSummarizeCheck() {
    // when nothing is excluded, or dependencies aren't treated strictly,
    // summarize works the straighforward way.
    for (HealthTestResult.Summary s : HealthTestResult.Summary.values()) {
      for (HealthTestDescriptor d : AllTestDescriptors.getAll()) {
        // The third argument is false, the value the later "disabled" case sets to true, so only
        // the strategy can alter the outcome here.
        HealthTestSummary check = new HealthTestSummaryImpl(d, s, false);

        // With the no-argument strategy, the summary passes through unchanged for every pairing,
        // so RED stays RED and GREEN stays GREEN.
        Assert.assertEquals(s, HealthUtils.summarizeCheck(check,
            new HealthUtils.SummarizationStrategy()));
      }
    }

    // when strict dependencies are excluded, summarize returns DISABLED if
    // the check is a strict dependency check.
    for (HealthTestResult.Summary s : HealthTestResult.Summary.values()) {
      for (HealthTestDescriptor d : AllTestDescriptors.getAll()) {
        HealthTestSummary check = new HealthTestSummaryImpl(d, s, false);

        // The expected value depends on the descriptor. For example, a strict dependency check
        // built with RED must come back DISABLED, while a non-strict one built with RED stays RED.
        Assert.assertEquals(d.isStrictDependencyCheck()
            ? HealthTestResult.Summary.DISABLED
            : s, HealthUtils.summarizeCheck(check,
            new HealthUtils.SummarizationStrategy(true, Collections
            .<HealthTestDescriptor> emptyList())));
      }
    }

    // when specific tests are excluded, summarize returns DISABLED for the
    // excluded tests.
    for (HealthTestResult.Summary s : HealthTestResult.Summary.values()) {
      for (HealthTestDescriptor d : AllTestDescriptors.getAll()) {
        HealthTestSummary check = new HealthTestSummaryImpl(d, s, false);

        // The exclusion list holds exactly the descriptor under test, so every Summary value,
        // GREEN included, must turn into DISABLED.
        Assert.assertEquals(HealthTestResult.Summary.DISABLED,
            HealthUtils.summarizeCheck(check,
                new HealthUtils.SummarizationStrategy(false, ImmutableList
                    .of(d))));
      }
    }

  }

  @Test
  public void testSummarizeEntity() {
    // One RED and one GREEN check combine to RED, so a single failing check decides the entity's
    // result.
    Assert
        .assertEquals(HealthTestResult.Summary.RED, HealthUtils
            .summarize(ImmutableList.of(new HealthTestSummaryImpl(
                HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT,
                HealthTestResult.Summary.RED, false), new HealthTestSummaryImpl(
                HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY,
                HealthTestResult.Summary.GREEN, false))));

    // When both checks are GREEN, the entity is GREEN.
    Assert
        .assertEquals(
            HealthTestResult.Summary.GREEN,
            HealthUtils.summarize(ImmutableList.of(
                new HealthTestSummaryImpl(
                    HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT,
                    HealthTestResult.Summary.GREEN, false),
                new HealthTestSummaryImpl(
                    HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY,
                    HealthTestResult.Summary.GREEN, false))));

    // Disabled health test are treated properly
    Assert.assertEquals(HealthTestResult.Summary.GREEN, HealthUtils
        .summarize(ImmutableList.of(new HealthTestSummaryImpl(
            HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT,
            HealthTestResult.Summary.GREEN, false), new HealthTestSummaryImpl(
            HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY,
            HealthTestResult.Summary.RED, true))));

    // Tests are excluded if specified.
    Assert.assertEquals(
        HealthTestResult.Summary.GREEN,
        HealthUtils.summarize(ImmutableList.of(
            new HealthTestSummaryImpl(
                CommonTestDescriptors
                    .getHostHealthCheck(MonitoringTypes.DATANODE_SUBJECT_TYPE),
                HealthTestResult.Summary.RED, false),
            new HealthTestSummaryImpl(
                HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY,
                HealthTestResult.Summary.GREEN, false)),
            new HealthUtils.SummarizationStrategy(true, Collections
                .<HealthTestDescriptor> emptyList())));

    // Listing DATA_NODE_BLOCK_COUNT as excluded removes its RED result, so only the GREEN
    // connectivity check counts.
    Assert.assertEquals(
        HealthTestResult.Summary.GREEN,
        HealthUtils.summarize(ImmutableList.of(
            new HealthTestSummaryImpl(
                HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT,
                HealthTestResult.Summary.RED, false),
            new HealthTestSummaryImpl(
                HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY,
                HealthTestResult.Summary.GREEN, false)),
            new HealthUtils.SummarizationStrategy(false, ImmutableList
                .of(HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT))));

    // Both exclusion mechanisms act together. The strict flag drops the RED host health check, as
    // in the assertion above, and the list drops the YELLOW connectivity check, so no check
    // remains and the result is GREEN, as when all checks are disabled.
    Assert.assertEquals(
        HealthTestResult.Summary.GREEN,
        HealthUtils.summarize(ImmutableList.of(
            new HealthTestSummaryImpl(
                CommonTestDescriptors
                    .getHostHealthCheck(MonitoringTypes.DATANODE_SUBJECT_TYPE),
                HealthTestResult.Summary.RED, false),
            new HealthTestSummaryImpl(
                HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY,
                HealthTestResult.Summary.YELLOW, false)),
            new HealthUtils.SummarizationStrategy(true, ImmutableList
                .of(HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY))));

    // When all health test results are disabled, the summary is GREEN.
    Assert
        .assertEquals(
            HealthTestResult.Summary.GREEN,
            HealthUtils.summarize(ImmutableList.of(
                new HealthTestSummaryImpl(
                    HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT,
                    HealthTestResult.Summary.RED, true),
                new HealthTestSummaryImpl(
                    HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY,
                    HealthTestResult.Summary.RED, true))));
  }

  @Test
  public void testGetTestResultChanges() {
    // Each result gets its own descriptor and summary, so equals can tell the three apart in the
    // assertions below.
    String explanation = "explanation";
    HealthTestResult redResult = new MockHealthTestResult(
        HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY, explanation,
        HealthTestResult.Summary.RED);
    HealthTestResult greenResult = new MockHealthTestResult(
        HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES, explanation,
        HealthTestResult.Summary.GREEN);
    HealthTestResult notAvailResult = new MockHealthTestResult(
        HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING, explanation,
        HealthTestResult.Summary.NOT_AVAIL);

    List<HealthTestResult> first = Lists.newArrayList();
    List<HealthTestResult> second = Lists.newArrayList();

    // Two empty lists produce an empty change list rather than null.
    Assert.assertEquals(0, HealthUtils.getTestResultChanges(first, second)
        .size());

    // add a new red one
    first.add(redResult);
    // A result found only in the first list counts as a change.
    List<HealthTestResult> changes = HealthUtils.getTestResultChanges(first,
        second);

    Assert.assertEquals(1, changes.size());
    Assert.assertEquals(redResult, changes.get(0));

    // insert the same one, no change expected
    second.add(redResult);
    // The same object in both lists is not reported.
    changes = HealthUtils.getTestResultChanges(first, second);
    Assert.assertEquals(0, changes.size());

    // delete one, change is expected
    first.clear();

    // A result found only in the second list is reported too, so the comparison looks in both
    // directions.
    changes = HealthUtils.getTestResultChanges(first, second);
    Assert.assertEquals(1, changes.size());
    Assert.assertEquals(redResult, changes.get(0));

    // some more interesting changes
    second.clear();

    first.add(redResult);
    first.add(greenResult);

    second.add(greenResult);
    second.add(notAvailResult);

    // first holds {red, green} and second holds {green, notAvail}. green is in both, red is only
    // in first and notAvail is only in second, which gives the 2 changes below.
    changes = HealthUtils.getTestResultChanges(first, second);

    Assert.assertEquals(2, changes.size());

    HealthTestResult change1 = changes.get(0);
    HealthTestResult change2 = changes.get(1);

    // The order of the changes is not fixed, so either of the two one-sided results may come
    // first.
    Assert.assertTrue(change1.equals(redResult)
        || change1.equals(notAvailResult));

    // Whichever result came first, the second entry must be the other one.
    if (change1.equals(redResult)) {
      Assert.assertTrue(change2.equals(notAvailResult));
    } else {
      Assert.assertTrue(change2.equals(redResult));
    }
  }

}
