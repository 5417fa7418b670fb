package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.AnalysisRule;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to generate key, value pairs from query/app data
 * using the attribute rules. It is a wrapper around a set of analysis rules
 */
public class WorkDetailsManager<T> {

  /**
   * Errors here are throttled to one per 30 minutes to avoid flooding the log on repeated
   * failures.
   */
  private static Logger LOG = LoggerFactory.getLogger(WorkDetailsManager.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final ImmutableList<AnalysisRule<T>> analysisRules;

  /**
   * Constructor
   *
   * @param analysisRules the analysis rules to use
   * @param filterPredicates all the filter predicates already registered
   *  in the system : used to ensure we don't add a predicate twice.
   */
  public WorkDetailsManager(ImmutableList<AnalysisRule<T>> analysisRules,
                            Set<String> filterPredicates) {
    Preconditions.checkNotNull(analysisRules);
    Preconditions.checkNotNull(filterPredicates);

    // The built map is never kept; the loop only serves to validate predicate names.
    ImmutableMap.Builder<String, AvroFilterType> filterBuilder = new ImmutableMap.Builder();
    Set<String> filterPredicatesUsed = Sets.newHashSet();
    this.analysisRules = analysisRules;
    for (AnalysisRule<T> rule : analysisRules) {
      for (AttributeMetadata metadata: rule.getFilterMetadata()) {
        // A name must be new both to the system-wide set and to rules seen so far here; any clash
        // aborts construction.
        if (!filterPredicates.contains(metadata.getName()) && !filterPredicatesUsed.contains(metadata.getName())) {
          filterBuilder.put(metadata.getName(), WorkItemUtils.getAvroFilterType(metadata.getFilterType()));
          filterPredicatesUsed.add(metadata.getName());
        } else {
          THROTTLED_LOG.error("Conflicting filter predicate name: " + metadata.getName() + " shutting down");
          // Predicates need to have unique names
          throw new UnsupportedOperationException();
        }
      }
    }
  }

  /**
   * Collects filter metadata from every rule, in rule order; duplicates cannot occur since the
   * constructor rejects them.
   */
  public List<AttributeMetadata> getAttributeMetadata() {
    List<AttributeMetadata> ret = Lists.newArrayList();
    for (AnalysisRule<T> rule : this.analysisRules) {
      ret.addAll(rule.getFilterMetadata());
    }
    return ret;
  }

  /**
   * Applies all the analysis rules to the details object and returns
   * a map of key, values built out of the rule results. Keys are
   * lower-cased; rules that fail are logged and skipped.
   */
  public ImmutableMap<String, String> process(T detailsObject) {
    Preconditions.checkNotNull(detailsObject);
    ImmutableMap.Builder<String, String> b = new ImmutableMap.Builder<String, String>();
    Set<String> keys = Sets.newHashSet();

    // Impala profiles go through an extra logging call before the rules run.
    if (detailsObject instanceof ImpalaRuntimeProfileTree) {
      ImpalaRuntimeProfileUtils.logExpensiveCall("process", ((ImpalaRuntimeProfileTree)detailsObject).getThriftTree());
    }

    for (AnalysisRule<T> analysisRule : analysisRules) {
      // Each rule is isolated: a failure skips only that rule's results.
      try {
        Map<String, String> results = analysisRule.process(detailsObject);
        Map<String, String> ruleResults = Maps.newLinkedHashMap();
        for (Map.Entry<String, String> entry : results.entrySet()) {
          // Values are interned to share repeated strings. Keys are lower-cased; a rule yielding
          // a key already present (ignoring case) is skipped.
          String key = entry.getKey().toLowerCase();
          if (keys.contains(key) || ruleResults.put(key, entry.getValue().intern()) != null) {
            throw new IllegalArgumentException("Duplicate key: " + key);
          }
        }
        keys.addAll(ruleResults.keySet());
        b.putAll(ruleResults);
      } catch (Exception e) {
        THROTTLED_LOG.warn("Encountered error while processing rule: "
            + analysisRule.getClass().toString(), e);
      }
    }
    return b.build();
  }
}
