/*
 * Loads a configured list of analysis rule classes by reflection and checks, at construction, that
 * the filter names they declare do not clash with the predefined filter predicates or with each
 * other. For each query's runtime profile, it converts the profile to a tree once and runs every
 * rule over that tree. It keeps only the rule outputs whose keys match a filter name the rule
 * declares. A rule that throws is logged and skipped, so one failing rule never stops the others.
 * The rule list is fixed after construction and is read by both the filter-metadata listing and
 * the profile processing.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for enabling and managing the multiple rules used for
 * processing the runtime profiles
 */
public class ImpalaRuntimeProfileManager {
  private static Logger LOG =
      LoggerFactory.getLogger(ImpalaRuntimeProfileManager.class);

  /**
   * Shares the logger above but limits repeats to one per thirty minutes, so a rule that fails on
   * every profile does not flood the log.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Holds the rules in configuration order; processing and metadata listing both iterate in this
   * order.
   */
  private final ImmutableList<ImpalaAnalysisRule> analysisRules;

  public ImpalaRuntimeProfileManager(List<String> analysisRuleClasses) {
    Set<String> predicateFilterPredicates =
        ImpalaQueryFilterHandlerFactory.getPredefinedFilterPredicates();
    ImmutableMap.Builder<String, AvroFilterType> builder =
        new ImmutableMap.Builder<String, AvroFilterType>();
    Set<String> filterPredicatesUsed = Sets.newHashSet();

    this.analysisRules = generateAnalysisRules(analysisRuleClasses);
    for (ImpalaAnalysisRule rule : analysisRules) {
      // A name that is predefined, or that is already declared by an earlier rule or earlier in
      // the same rule, aborts construction. For example, two rules both declaring the same name
      // fail on the second one.
      for (AvroFilterMetadata metadata : rule.getFilterMetadata(null)) {
        if (predicateFilterPredicates.contains(metadata.getName())
            || filterPredicatesUsed.contains(metadata.getName())) {
          THROTTLED_LOG.error("Conflicting filter predicate name: "
              + metadata.getName() + " shutting down");
          throw new UnsupportedOperationException();
        }
        builder.put(metadata.getName(), metadata.getFilterType());
        filterPredicatesUsed.add(metadata.getName());
      }
    }
  }

  /**
   * For each analysis rule, generate a set of filter definitions and their
   * characteristics
   */
  public List<AvroFilterMetadata> generateDynamicFilterDetails() {
    List<AvroFilterMetadata> ret = Lists.newArrayList();
    for (ImpalaAnalysisRule rule : analysisRules) {
      // Unlike the checks elsewhere, this passes the current thread's locale code, so the returned
      // metadata is requested for the caller's locale.
      ret.addAll(rule.getFilterMetadata(Translator.getThreadLocale().getCode()));
    }
    return ret;
  }

  private ImmutableList<ImpalaAnalysisRule> generateAnalysisRules(
      List<String> analysisRuleClasses) {
    ImmutableList.Builder<ImpalaAnalysisRule> builder =
        new ImmutableList.Builder<ImpalaAnalysisRule>();

    for (String classStr : analysisRuleClasses) {
      Object obj = null;
      try {
        // Each entry is trimmed, so a comma-split list with spaces still resolves, and the class
        // is built through its no-argument constructor. Any loading or construction failure stops
        // the whole manager.
        obj = Class.forName(classStr.trim()).newInstance();
      } catch (Exception e) {
        LOG.error("Failed to load data analysis class", e);
        throw new UnsupportedOperationException();
      }
      // A class that loads but is not an ImpalaAnalysisRule is also fatal, rather than silently
      // skipped.
      if (!(obj instanceof ImpalaAnalysisRule)) {
        LOG.error("Class does not implement the ImpalaAnalysisRule interface : " +
            classStr);
        throw new UnsupportedOperationException();
      }
      builder.add((ImpalaAnalysisRule) obj);
    }
    return builder.build();
  }

  /**
   * This method is called with the runtime profile for a given query. This
   * method applies all of the defined rules to the supplied profile.
   *
   * @param profile the runtime profile of the query
   * @return A Map of predicate filter name to the value that should be given to
   *         this dynamic filter predicate
   */
  public ImmutableMap<String, String> processRuntimeProfile(
      ImpalaRuntimeProfile profile) {
    Preconditions.checkNotNull(profile);

    ImmutableMap.Builder<String, String> builder =
        new ImmutableMap.Builder<String, String>();

    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();

    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);
    // If the profile cannot be turned into a tree, the result is an empty map and no rule runs.
    if (null == tree) {
      return builder.build();
    }

    for (ImpalaAnalysisRule rule : analysisRules) {
      try {
        Map<String, String> ruleOutput = rule.process(tree);
        List<AvroFilterMetadata> allMetadata = rule.getFilterMetadata(null);

        // Output keys the rule did not declare are dropped, and declared names with no value are
        // left out. Names were checked unique at construction, which matters because
        // ImmutableMap.Builder rejects duplicate keys when it builds.
        for (AvroFilterMetadata metadata : allMetadata) {
          String value = ruleOutput.get(metadata.getName());
          if (null != value) {
            builder.put(metadata.getName(), value);
          }
        }
      } catch (Exception e) {
        THROTTLED_LOG.warn("Encountered error while processing rule: " +
            rule.getClass().toString(), e);
      }
    }
    return builder.build();
  }
}
