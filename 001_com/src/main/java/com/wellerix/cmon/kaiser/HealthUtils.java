package com.wellerix.cmon.kaiser;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 *
 * A collection of utility methods for health tests, health test results,
 * and health status.
 *
 */
public class HealthUtils {

  /**
   * A strategy for summarizing health across multiple health test results.
   */
  public static class SummarizationStrategy {
    /**
     * When true, checks whose descriptor is a strict dependency check are left out of summaries.
     */
    public final boolean ignoreStrictDependencyChecks;
    public final ImmutableSet<HealthTestDescriptor> checksToIgnore;

    public SummarizationStrategy() {
      this.ignoreStrictDependencyChecks = false;
      this.checksToIgnore = ImmutableSet.of();
    }

    public SummarizationStrategy(boolean ignoreStrictDependencyChecks, Collection<HealthTestDescriptor> checksToIgnore) {
      Preconditions.checkNotNull(checksToIgnore);
      this.ignoreStrictDependencyChecks = ignoreStrictDependencyChecks;
      // The caller's collection is copied into an immutable set, so later changes to it do not
      // affect the strategy; duplicates collapse.
      this.checksToIgnore = new ImmutableSet.Builder<HealthTestDescriptor>().addAll(checksToIgnore).build();
    }
  }

  private static final SummarizationStrategy DEFAULT_STRATEGY = new SummarizationStrategy();

  /**
   * Figure out what the health summary should be for a particular check given the summarization strategy.
   */
  public static HealthTestResult.Summary summarizeCheck(HealthTestSummary check, SummarizationStrategy strategy) {
    Preconditions.checkNotNull(check);
    Preconditions.checkNotNull(strategy);
    Preconditions.checkNotNull(strategy.checksToIgnore);
    // An ignored check reports DISABLED instead of its real result; suppression is not considered
    // here.
    return ignoreCheck(check, strategy) ? HealthTestResult.Summary.DISABLED : check.getTestSummary();
  }

  /**
   * Figure out the "rolled-up" health for an entity given a health test and its
   * health test results.
   *
   * @param entitySummary the entity's current health summary.
   * @param healthTest the health test that was just evaluated.
   * @param strategy the health summarization strategy.
   * @return A "rolled-up" health summary for the entity.
   */
  public static HealthTestResult.Summary summarizeEntityHealth(
          HealthTestResult.Summary entitySummary,
          HealthTestSummary healthTest,
          HealthTestResult.Summary healthTestResult,
          HealthUtils.SummarizationStrategy strategy) {
    Preconditions.checkNotNull(entitySummary);
    Preconditions.checkNotNull(healthTest);
    Preconditions.checkNotNull(healthTestResult);
    Preconditions.checkNotNull(strategy);

    Preconditions.checkNotNull(strategy.checksToIgnore);
    // Suppressed or ignored tests never change the entity's summary. Otherwise the worse result
    // wins by comparing value, so the rolled-up health only rises until reset by the caller.
    if (healthTest.isSuppressed() == false && (!ignoreCheck(healthTest, strategy))) {
      if (healthTestResult.value > entitySummary.value) {
        return healthTestResult;
      } else {
        return entitySummary;
      }
    } else {
      return entitySummary;
    }
  }

  /**
   * Summarizes a set of health tests summaries with the given summarization strategy.
   *
   * @param checks a set of health test results
   * @return the summary health of the set of checks according to the strategy.
   */
  public static <C extends HealthTestSummary> HealthTestResult.Summary summarize(Collection<C> checks,
                                                                    SummarizationStrategy strategy) {
    Preconditions.checkNotNull(checks);
    Preconditions.checkNotNull(strategy);
    Preconditions.checkNotNull(strategy.checksToIgnore);

    int considered = 0;
    // Starts at DISABLED so any considered check with a higher ordinal replaces it; this relies on
    // DISABLED ordering below the other summaries.
    HealthTestResult.Summary health = HealthTestResult.Summary.DISABLED;
    for (HealthTestSummary check : checks) {
      if (!check.isSuppressed() && !ignoreCheck(check, strategy)) {
        HealthTestResult.Summary checkSummary = summarizeCheck(check, strategy);
        // Compares by ordinal, unlike summarizeEntityHealth, which compares value; both agree only
        // if the two orderings match.
        if (checkSummary.ordinal() > health.ordinal()) {
          health = checkSummary;
        }
        considered++;
      }
    }
    // With no checks considered (empty input, or all suppressed or ignored) the result is GREEN
    // rather than DISABLED.
    return (considered == 0) ? HealthTestResult.Summary.GREEN : health;
  }

  /**
   * Summarizes a set of health test summaries with the default strategy.
   *
   * @param checks a set of health test results
   * @return the summary health of the set of checks according to the default
   * summarization strategy.
   */
  public static <C extends HealthTestSummary> HealthTestResult.Summary summarize(Collection<C> checks) {
    Preconditions.checkNotNull(checks);
    return summarize(checks, DEFAULT_STRATEGY);
  }

  /**
   * Check whether the specific health test summary/result should be ignored
   * given the strategy.
   *
   * @param check the heath test summary/result
   * @param strategy the summarization strategy.
   * @return true if the check should be ignored. false otherwise.
   */
  private static boolean ignoreCheck(HealthTestSummary check, SummarizationStrategy strategy) {
    HealthTestDescriptor d = check.getTestDescriptor();
    // A check with no descriptor cannot match any rule, so it is never ignored.
    if (null == d) { return false; }
    if ((strategy.ignoreStrictDependencyChecks) && d.isStrictDependencyCheck()) {
      return true;
    } else if (strategy.checksToIgnore.contains(d)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Compares the health test results in the second list against the health test
   * results in the first list and returns the health test results that are changed, missing
   * (compared to first list), or added.
   *
   * @param first The first list of health test results
   * @param second The second list of health test results
   *
   * @return list of changes of the second list based on summary and suppression
   * status compared to the first list
   */
  public static List<HealthTestResult> getTestResultChanges(
          List<HealthTestResult> first, List<HealthTestResult> second) {
    // An empty or null first list returns the second list itself, not a copy, so every result in
    // it counts as a change; the same holds symmetrically below, and both null yields null.
    if ((first == null) || (first.size() == 0)) {
      return second;
    }

    if ((second == null) || (second.size() == 0)) {
      return first;
    }

    List<HealthTestResult> changes = Lists.newArrayList();

    // Convert the first list to a map with test descriptor as key and
    // test results as value.
    Map<HealthTestDescriptor, HealthTestResult>
            firstResultsMap = Maps.newHashMap();
    for (HealthTestResult result : first) {
      // If several results share a descriptor, only the last one is kept for comparison.
      firstResultsMap.put(result.getTestDescriptor(), result);
    }

    // For every health test result in second list, if there is a corresponding
    // result in the first list, compare summary and suppression status between
    // the two. If they're different, it is a change between the two lists
    for (HealthTestResult result : second) {
      HealthTestDescriptor key = result.getTestDescriptor();
      if (!firstResultsMap.containsKey(key)) {
        changes.add(result);
      } else {
        // Removing matched entries leaves exactly the results absent from the second list, which
        // are appended at the end.
        HealthTestResult previousResult = firstResultsMap.remove(key);
        // Summaries are compared by identity, which is correct for enum constants.
        if (previousResult.getTestSummary() != result.getTestSummary()
                || previousResult.isSuppressed() != result.isSuppressed()) {
          changes.add(result);
        }
      }
    }

    // Every result that was missing in the second list is returned as a change
    changes.addAll(firstResultsMap.values());
    return changes;
  }
}
