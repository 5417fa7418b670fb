package com.wellerix.cmon.kaiser.graph.util;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.HealthUtils;
import com.wellerix.cmon.kaiser.graph.HealthGraph;
import com.wellerix.cmon.kaiser.graph.HealthNode;
import com.wellerix.cmon.kaiser.graph.HostHealthNode;
import com.wellerix.cmon.kaiser.graph.RoleHealthNode;
import com.wellerix.cmon.kaiser.graph.ServiceHealthNode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Analyzer for the hierarchical health graph. It provides apis to get the summary
 * of the health checks, and a set of entities that are unhealthy.
 */
public class HealthGraphAnalyzer implements HealthGraph.HealthNodeFunction {
  /**
   * Named values for the boolean suppressed parameter of the getters, to make call sites readable.
   */
  public static final boolean SUPPRESSED = true;
  public static final boolean NOT_SUPPRESSED = false;
  private final HealthUtils.SummarizationStrategy summarizationStrategy;

  /**
   * Summarize the health tests and display status of a class of entities (e.g. hosts)
   */
  private static class EntityTypeSummary {
    // Health tests summary organized as map[<healthTestName>][<healthResultLevel>]
    private final Map<String, Multiset<HealthTestResult.Summary>> healthTestsSummary;
    // Same as healthTestsSummary but for suppressed entities
    private final Map<String, Multiset<HealthTestResult.Summary>> suppressedHealthTestsSummary;
    // Health tests samples organized as map[<healthTestName>][<healthResultLevel>]
    private final Map<String, Map<HealthTestResult.Summary, SortedSet<String>>>
            healthTestAndResultSamples;
    // Same as healthTestAndResultSamples but for suppressed entities
    private final Map<String, Map<HealthTestResult.Summary, SortedSet<String>>>
            suppressedHealthTestAndResultSamples;
    // Maximum number of samples to return in the summary
    private final int maxNumberOfSamples;
    // Summarization strategy used for grading entity health
    private final HealthUtils.SummarizationStrategy summarizationStrategy;
    // Display status breakdown for the entity type
    private final Multiset<DisplayStatus> entitiesDisplayStatus;
    // Display status to samples
    private final Map<DisplayStatus, String> entityDisplayStatueToSample;

    /**
     * Constructor with a specified maximum number of samples
     *
     * @param summarizationStrategy
     *          The health summarization strategy used
     * @param maxNumberOfSamples
     *          The maximum number of samples to return
     */
    public EntityTypeSummary(HealthUtils.SummarizationStrategy summarizationStrategy,
                             int maxNumberOfSamples) {
      Preconditions.checkNotNull(summarizationStrategy);
      this.summarizationStrategy = summarizationStrategy;
      this.maxNumberOfSamples = maxNumberOfSamples;
      healthTestsSummary=Maps.newHashMap();
      suppressedHealthTestsSummary=Maps.newHashMap();
      healthTestAndResultSamples = Maps.newHashMap();
      suppressedHealthTestAndResultSamples = Maps.newHashMap();
      entitiesDisplayStatus= EnumMultiset.create(DisplayStatus.class);
      entityDisplayStatueToSample = Maps.newHashMap();
    }

    /**
     * Analyze the given health node for its health tests and display status
     *
     * @param node
     *          The health node to analyze
     */
    private void updateHealthTestsAndDisplayStatus(HealthNode node) {
      Preconditions.checkNotNull(node);
      // The fold starts at DISABLED, so a node with no checks ends with DISABLED.
      HealthTestResult.Summary nodeSummary = HealthTestResult.Summary.DISABLED;

      // Update health test counts
      for (HealthTestSummary check : node.getChecks()) {
        HealthTestDescriptor d = check.getTestDescriptor();
        final HealthTestResult.Summary checkHealth = HealthUtils.summarizeCheck(check, summarizationStrategy);

        // Each check is folded into the running node summary using the same strategy that graded
        // the check.
        nodeSummary = HealthUtils.summarizeEntityHealth(
                nodeSummary,
                check,
                checkHealth,
                summarizationStrategy);

        Multiset<HealthTestResult.Summary> healthTestSummary;
        Map<HealthTestResult.Summary, SortedSet<String>> healthTestSamples;

        // Get counts and samples
        if (check.isSuppressed()) {
          // Suppressed and unsuppressed results of the same test are kept in separate maps under
          // the same unique name, so one test name can appear in both.
          healthTestSummary = suppressedHealthTestsSummary.get(d.getUniqueName());
          healthTestSamples = suppressedHealthTestAndResultSamples.get(d.getUniqueName());
        } else {
          healthTestSummary = healthTestsSummary.get(d.getUniqueName());
          healthTestSamples = healthTestAndResultSamples.get(d.getUniqueName());
        }

        // Initialize data structures
        if (null == healthTestSummary) {
          // The counts multiset and the samples map for a test name are always created and stored
          // together, so one can never be present without the other.
          Preconditions.checkState(null == healthTestSamples);
          healthTestSummary = EnumMultiset.create(HealthTestResult.Summary.class);
          healthTestSamples = Maps.newHashMap();

          // Keep track of the result
          if (check.isSuppressed()) {
            suppressedHealthTestsSummary.put(d.getUniqueName(), healthTestSummary);
            suppressedHealthTestAndResultSamples.put(d.getUniqueName(), healthTestSamples);
          } else {
            healthTestsSummary.put(d.getUniqueName(), healthTestSummary);
            healthTestAndResultSamples.put(d.getUniqueName(), healthTestSamples);
          }
        }

        // Add the health result
        healthTestSummary.add(checkHealth);

        // Update the samples map with this node's ID
        if (maxNumberOfSamples > 0) {
          // Get the sorted set for this level
          SortedSet<String> samples = healthTestSamples.get(checkHealth);
          // Per-level sample sets are created lazily, so a level with no results has no key in the
          // map rather than an empty set.
          if (null == samples) {
            samples = Sets.newTreeSet();
            healthTestSamples.put(checkHealth, samples);
          }

          // Keeps the alphabetically smallest maxNumberOfSamples IDs per test and level, whatever
          // order nodes arrive in. With a limit of 2 and samples {"a", "c"}, ID "b" evicts "c" to
          // give {"a", "b"}, while "d" is dropped. Under the limit, an ID that is already present
          // leaves the set unchanged.
          if (samples.size() < maxNumberOfSamples) {
            // Simply add the ID to the sample.
            samples.add(node.getId());
          } else {
            // Check if the last result in the samples
            if (samples.last().compareTo(node.getId()) > 0) {
              // Replace the last ID with the current ID
              samples.remove(samples.last());
              // Removing before adding keeps the set at exactly maxNumberOfSamples entries. A
              // replacement ID is never already present here, because it sorts below the current
              // last entry.
              samples.add(node.getId());
            }
          }
        }
      }

      // Update entities' display statuses
      entitiesDisplayStatus.add(node.getDisplayStatus());

      // Update the samples map, overwrite the sample to be the most recent one
      entityDisplayStatueToSample.put(node.getDisplayStatus(), node.getId());
    }

    /**
     * Method to access the health tests summary organized by health check name.
     *
     * @param suppressed
     *          Should we return the suppressed health tests only?
     *
     * @return A map of health check levels to their counts grouped by health check name.
     */
    public Map<String, Multiset<HealthTestResult.Summary>> getHealthTestsSummary(boolean suppressed) {
      // Returns a read-only view, so it reflects results recorded after the call. The inner
      // multisets are still the live, mutable objects.
      if (suppressed) {
        return Collections.unmodifiableMap(suppressedHealthTestsSummary);
      } else {
        return Collections.unmodifiableMap(healthTestsSummary);
      }
    }

    /**
     * Method to access the entities' display statuses
     *
     * @return The multiset of entities' display statuses
     */
    public Multiset<DisplayStatus> getEntitiesDisplayStatus() {
      // This is a view, so later updates show through it.
      return Multisets.unmodifiableMultiset(entitiesDisplayStatus);
    }

    public Map<String, Map<HealthTestResult.Summary, SortedSet<String>>> getHealthTestAndResultSamples(
            boolean suppressed) {
      if (suppressed) {
        return Collections.unmodifiableMap(suppressedHealthTestAndResultSamples);
      } else {
        return Collections.unmodifiableMap(healthTestAndResultSamples);
      }
    }

    /**
     * Method to access the entity display statuses samples
     *
     * @return The samples of entity display statuses
     */
    public Map<DisplayStatus, String> getDisplayStatusSamples() {
      // Holds the ID of the most recent node seen with each display status. Each new node
      // overwrites the previous sample.
      return Collections.unmodifiableMap(entityDisplayStatueToSample);
    }
  }

  /**
   * A class to hold the health summary of all the roles of one service
   */
  private static class ServiceSummary {
    // Summarization strategy used for grading health
    private final HealthUtils.SummarizationStrategy summarizationStrategy;
    // Service health check counts rolled up into one row
    private final Multiset<HealthTestResult.Summary> totalHealthTestsCounts;
    // Supressed service healths checks counts
    private final Multiset<HealthTestResult.Summary> totalSuppressedHealthTestsCounts;
    // Map of role type to the role health check counts rolled up into one row
    private final Map<String, Multiset<HealthTestResult.Summary>> roleTypesHealthTestsCounts;
    // Map of role type to suppressed role health checks counts
    private final Map<String, Multiset<HealthTestResult.Summary>> roleTypesSuppressedHealthTestsCounts;
    // Map of role type to role check summary
    private final Map<String, EntityTypeSummary> roleTypesChecksSummary;
    // Representing checks and display status coming from hosts for this service
    private final EntityTypeSummary hostsChecksSummary;
    // Number of samples to keep
    private final int maxNumberOfSamples;

    /**
     * Constructor with a specified number of maximum samples
     *
     * @param summarizationStrategy
     *          The summarization strategy to use.
     * @param maxNumberOfSample
     *          The maximum number of samples to return. 0 means don't return any
     *          sampling.
     */
    public ServiceSummary(HealthUtils.SummarizationStrategy summarizationStrategy,
                          int maxNumberOfSample) {
      Preconditions.checkNotNull(summarizationStrategy);
      this.summarizationStrategy = summarizationStrategy;
      this.maxNumberOfSamples = maxNumberOfSample;
      totalHealthTestsCounts = EnumMultiset.create(HealthTestResult.Summary.class);
      totalSuppressedHealthTestsCounts = EnumMultiset.create(HealthTestResult.Summary.class);
      roleTypesHealthTestsCounts = Maps.newHashMap();
      roleTypesSuppressedHealthTestsCounts = Maps.newHashMap();
      roleTypesChecksSummary = Maps.newHashMap();
      hostsChecksSummary = new EntityTypeSummary(summarizationStrategy, maxNumberOfSample);
    }

    /**
     * Update the service-level health tests counts
     *
     * @param counts The counts to update from
     * @param suppressedCounts The suppressed counts to update from
     */
    private void updateServiceCounts(Multiset<HealthTestResult.Summary> counts,
                                     Multiset<HealthTestResult.Summary> suppressedCounts) {
      // Service-level checks go only into the service totals, never into any role-type bucket.
      totalHealthTestsCounts.addAll(counts);
      totalSuppressedHealthTestsCounts.addAll(suppressedCounts);
    }

    /**
     * Update the role-level health tests counts
     *
     * @param rhn the role health node to update from
     * @param counts The health test counts to update from
     * @param suppressedCounts The suppressed health test counts to update from
     */
    private void updateRoleCounts(RoleHealthNode rhn,
                                  Multiset<HealthTestResult.Summary> counts,
                                  Multiset<HealthTestResult.Summary> suppressedCounts) {
      // Update the service-level counts
      totalHealthTestsCounts.addAll(counts);
      // Role checks count toward the service totals as well as their role type, so service totals
      // cover both service and role checks.
      totalSuppressedHealthTestsCounts.addAll(suppressedCounts);

      // Get the role type counts
      Multiset<HealthTestResult.Summary> typeSummary = roleTypesHealthTestsCounts.get(rhn.getRoleType());
      if (null == typeSummary) {
        typeSummary = EnumMultiset.create(HealthTestResult.Summary.class);
        roleTypesHealthTestsCounts.put(rhn.getRoleType(), typeSummary);
      }

      // Update the role type counts
      typeSummary.addAll(counts);

      // Get the role type suppressed counts
      typeSummary = roleTypesSuppressedHealthTestsCounts.get(rhn.getRoleType());
      // Suppressed role-type counts use their own map and are created independently of the
      // unsuppressed entry.
      if (null == typeSummary) {
        typeSummary = EnumMultiset.create(HealthTestResult.Summary.class);
        roleTypesSuppressedHealthTestsCounts.put(rhn.getRoleType(), typeSummary);
      }

      // Update the role type suppressed counts
      typeSummary.addAll(suppressedCounts);

      // Update the data structure for health checks and entity display statuses
      EntityTypeSummary typeChecksSummary = roleTypesChecksSummary.get(rhn.getRoleType());
      if (null == typeChecksSummary) {
        // Each role type gets its own sampler, limited to the same number of samples as the
        // service.
        typeChecksSummary = new EntityTypeSummary(summarizationStrategy, maxNumberOfSamples);
        roleTypesChecksSummary.put(rhn.getRoleType(), typeChecksSummary);
      }
      // Display status and per-test details for roles are recorded here, once per role node
      // processed.
      typeChecksSummary.updateHealthTestsAndDisplayStatus(rhn);
    }

    /**
     * Access the total health tests counts of this service
     *
     * @param suppressed Should we return the suppressed counts?
     *
     * @return A multiset of health tests counts of this service
     */
    public Multiset<HealthTestResult.Summary> getTotalHealthTestsCounts(boolean suppressed) {
      if (suppressed) {
        return Multisets.unmodifiableMultiset(totalSuppressedHealthTestsCounts);
      } else {
        return Multisets.unmodifiableMultiset(totalHealthTestsCounts);
      }
    }

    /**
     * Access the health checks summary details of a role type in this service w.r.t.
     * to a health test.
     *
     * @param roleType
     *          The role type to get details for
     * @param suppressed
     *          Should we return the suppressed summary details?
     *
     * @return The health checks summary details of a role type in this service w.r.t. to a
     *         health test.
     */
    public Map<String, Multiset<HealthTestResult.Summary>> getRoleTypeHealthCheckDetails(
            String roleType,
            boolean suppressed) {
      EntityTypeSummary roleTypeSummary = roleTypesChecksSummary.get(roleType);
      if (null == roleTypeSummary) {
        // An unknown role type yields an empty immutable map, not null.
        return ImmutableMap.of();
      }

      Map<String, Multiset<HealthTestResult.Summary>> ret =
              roleTypeSummary.getHealthTestsSummary(suppressed);

      // Guards against a null map from the summary so callers always get a map.
      if (null == ret) {
        return ImmutableMap.of();
      }
      return ret;
    }

    /**
     * Get the health tests and result samples for a role type in this service.
     *
     * @param roleType The role type name
     * @param suppressed Should we return the suppressed results
     *
     * @return The health tests and result samples for a role type in this service.
     */
    public Map<String, Map<HealthTestResult.Summary, SortedSet<String>>> getRoleTypeHealthTestAndResultSamples(
            String roleType,
            boolean suppressed) {
      Preconditions.checkNotNull(roleType);
      EntityTypeSummary roleTypeSummary = roleTypesChecksSummary.get(roleType);
      if (null == roleTypeSummary) {
        return ImmutableMap.of();
      }

      return roleTypeSummary.getHealthTestAndResultSamples(suppressed);
    }

    /**
     * Access the total health tests counts per role type in this service
     *
     * @param roleType The role type of which total health tests counts are asked
     *
     * @return Total health tests counts for a role type in this service
     */
    public Multiset<HealthTestResult.Summary> getRoleTypeHealthTestsCounts(String roleType) {
      Multiset<HealthTestResult.Summary> ret = roleTypesHealthTestsCounts.get(roleType);

      if (null == ret) {
        // An unknown role type yields a new, empty, modifiable multiset. Known types yield a
        // read-only view.
        return EnumMultiset.create(HealthTestResult.Summary.class);
      }
      return Multisets.unmodifiableMultiset(ret);
    }

    /**
     * Access the total counts of display statuses for a role type in this service
     *
     * @param roleType The role type of which the total counts are asked
     *
     * @return Total display statuses counts for a role type in this service
     */
    public Multiset<DisplayStatus> getRoleTypeDisplayStatusTotalCounts(String roleType) {
      Preconditions.checkNotNull(roleType);

      EntityTypeSummary roleTypeSummary = roleTypesChecksSummary.get(roleType);
      if (null == roleTypeSummary) {
        // Same as above: callers get an empty multiset, never null.
        return EnumMultiset.create(DisplayStatus.class);
      }

      return Multisets.unmodifiableMultiset(roleTypeSummary.getEntitiesDisplayStatus());
    }

    /**
     * Update the counts of host health tests and display statuses
     *
     * @param hhn The host health node to get the data from
     */
    private void updateHostCounts(HostHealthNode hhn) {
      Preconditions.checkNotNull(hhn);
      // totalHealthTestsCounts is final and assigned in the constructor, so this check can fail
      // only if it runs before construction completes.
      Preconditions.checkNotNull(totalHealthTestsCounts);

      // Update health tests summary and node display statuses
      hostsChecksSummary.updateHealthTestsAndDisplayStatus(hhn);
    }

    /**
     * Access the health checks summary details coming from hosts for this service
     * w.r.t. to a health test.
     *
     * @param suppressed
     *          Should we return the suppressed summary details?
     *
     * @return The health checks summary details coming from hosts for this service w.r.t.
     *         to a health test.
     */
    public Map<String, Multiset<HealthTestResult.Summary>> getHostsHealthCheckDetails(
            boolean suppressed) {
      // Wraps a map that is already unmodifiable. The inner multisets remain live.
      return Collections.unmodifiableMap(
              hostsChecksSummary.getHealthTestsSummary(suppressed));
    }

    /**
     * Get the health tests and result samples for hosts in this service.
     *
     * @param suppressed Should we return the suppressed results
     *
     * @return The health tests and result samples for hosts in this service.
     */
    public Map<String, Map<HealthTestResult.Summary, SortedSet<String>>> getHostsHealthTestAndResultSamples(
            boolean suppressed) {
      // The inner sample sets are the live sorted sets and are not copied.
      return hostsChecksSummary.getHealthTestAndResultSamples(suppressed);
    }

    /**
     * Access the total counts of display statuses for hosts in this service
     *
     * @return Total display statuses counts for hosts in this service
     */
    public Multiset<DisplayStatus> getHostsDisplayStatusTotalCounts() {
      // Already read-only, because getEntitiesDisplayStatus wraps the multiset.
      return hostsChecksSummary.getEntitiesDisplayStatus();
    }

    /**
     * Access display status sample
     *
     * @param roleType -- The role type whose samples are asked
     *
     * @return The display status samples
     */
    public Map<DisplayStatus, String> getDisplayStatusSamples(String roleType) {
      EntityTypeSummary roleTypeSummary = roleTypesChecksSummary.get(roleType);
      if (null == roleTypeSummary) {
        // An unknown role type yields a new, empty, mutable map. Known types yield a read-only
        // view.
        return Maps.newHashMap();
      }

      return roleTypeSummary.getDisplayStatusSamples();
    }

    /**
     * Access display status sample for hosts in this service
     *
     * @return The display status samples for hosts in this service
     */
    public Map<DisplayStatus, String> getHostsDisplayStatusSamples() {
      return hostsChecksSummary.getDisplayStatusSamples();
    }
  }

  // A map of service name to the service summary
  private final Map<String, ServiceSummary> serviceSummaryMap = Maps.newHashMap();
  // Total hosts health counts per cluster
  private final Map<String, Multiset<HealthTestResult.Summary>> totalHostCountPerCluster =
          Maps.newHashMap();
  // Total suppressed hosts health counts per cluster
  private final Map<String, Multiset<HealthTestResult.Summary>> totalHostSuppressedCountPerCluster =
          Maps.newHashMap();

  // Health checks at BAD or WORSE state.
  public final List<HealthCheckDetails> unhealthyChecks = Lists.newArrayList();
  // Suppressed health checks at BAD or WORSE state.
  public final List<HealthCheckDetails> unhealthySuppressedChecks = Lists.newArrayList();
  /** Entities that are at BAD/WORSE state. */
  public final List<HealthEntityDetails> unhealthyEntities = Lists.newArrayList();
  // Maximum number of samples to return in the summary
  private final int sampleEntityNum;

  /**
   * Create a health analyzer
   *
   * @param ignoreStrictDependencyChecks
   *          - Ignore strict dependency checks for roles health summary
   * @param sampleEntityNum
   *          - The number of sample entity names to return for each <healtTestName,
   *            healthResult> tuple at the finest level of the hierarchy.
   */
  public HealthGraphAnalyzer(boolean ignoreStrictDependencyChecks, int sampleEntityNum) {
    // Uses an empty list as the strategy's second argument. The flag decides how strict dependency
    // checks affect role grading.
    summarizationStrategy = new HealthUtils.SummarizationStrategy(ignoreStrictDependencyChecks, Collections.<HealthTestDescriptor>emptyList());
    // Used as the sample cap for every service, role-type and host summary created later.
    this.sampleEntityNum = sampleEntityNum;
  }

  /**
   * Process the given health node
   *
   * @param node
   *          - The health node to analyze
   */
  @Override
  public void processNode(HealthNode node) {
    // Each node feeds both the unhealthy-entity list and the aggregate counts. Neither step
    // depends on the other's output.
    updateEntityDetails(node);
    updateUnhealthyChecksAndTotalCountMap(node);
  }

  /**
   * Get the worst level of the health checks for a service.
   *
   * @param serviceName
   *          The name of the service
   * @param suppressed
   *          Should we return the worst suppressed health result?
   *
   * @return The worst level of the health checks for a service.
   */
  public HealthTestResult.Summary getWorstCheckLevelForService(String serviceName, boolean suppressed) {
    ServiceSummary serviceSummary = serviceSummaryMap.get(serviceName);

    if (serviceSummary == null) {
      // An unknown service reports DISABLED, the same value as a service with no unhealthy checks.
      return HealthTestResult.Summary.DISABLED;
    }

    return getWorst(serviceSummary.getTotalHealthTestsCounts(suppressed));
  }

  /**
   * Get the number of checks at a certain level for all the roles managed by all the
   * services.
   *
   * @param level
   *          The health result level to look for
   * @param suppressed
   *          Should we return the suppressed health result counts?
   *
   * @return The number of checks at a certain level for all the roles managed by all
   *         the services.
   */
  public int getTotalCount(HealthTestResult.Summary level, boolean suppressed) {
    int count = 0;
    // Sums service totals, which already include role checks, across all services.
    for (ServiceSummary serviceSummary : serviceSummaryMap.values()) {
      count += serviceSummary.getTotalHealthTestsCounts(suppressed).count(level);
    }

    // Adds host checks per cluster. Each host is counted once in its cluster, not once per service
    // it serves.
    for (Multiset<HealthTestResult.Summary> s : (suppressed ? totalHostSuppressedCountPerCluster
            : totalHostCountPerCluster).values()) {
      count += s.count(level);
    }
    return count;
  }

  /**
   * Get the number of checks at a certain level for all the roles managed a service.
   *
   * @param level
   *          The health result level to look for
   * @param suppressed
   *          Should we return the suppressed health result counts?
   *
   * @return The number of checks at a certain level for all the roles managed by this
   *         service.
   */
  public int getCheckCountForService(String serviceName, HealthTestResult.Summary level, boolean suppressed) {
    ServiceSummary s = serviceSummaryMap.get(serviceName);

    if (s == null) {
      // An unknown service has zero checks at every level.
      return 0;
    }
    return s.getTotalHealthTestsCounts(suppressed).count(level);
  }

  private HealthTestResult.Summary getWorst(Multiset<HealthTestResult.Summary> s) {
    HealthTestResult.Summary worst = HealthTestResult.Summary.DISABLED;

    // A missing cluster or service entry is treated like an empty count set.
    if (s == null) {
      return worst;
    }

    // Walks levels in enum declaration order and keeps the last unhealthy level that has a nonzero
    // count. The result is therefore the unhealthy level declared latest, or DISABLED when the set
    // is null or holds no unhealthy levels.
    for (HealthTestResult.Summary level : HealthTestResult.Summary.values()) {
      if (level.isUnhealthy() && s.count(level) > 0) {
        worst = level;
      }
    }

    return worst;
  }

  /**
   * Get the worst host-related checks level for a cluster
   *
   * @param clusterName
   *          Name of the cluster to host the hosts
   * @param suppressed
   *          Should we return the suppressed results?
   *
   * @return The worst health test level for all hosts related health tests in a cluster
   */
  public HealthTestResult.Summary getWorstHostCheckLevelForCluster(
          String clusterName,
          boolean suppressed) {
    if (suppressed) {
      // A cluster with no recorded hosts yields DISABLED.
      return getWorst(totalHostSuppressedCountPerCluster.get(clusterName));
    } else {
      return getWorst(totalHostCountPerCluster.get(clusterName));
    }
  }

  /**
   * Get the health check summary details for a role type in the given service w.r.t. a
   * health test.
   *
   * @param roleType
   *          The role type to get details for
   * @param suppressed
   *          Should we return the suppressed summary details?
   *
   * @return The health check summary details for a role type in the given serivce w.r.t.
   *         a health test.
   */
  public Map<String, Multiset<HealthTestResult.Summary>> getHealthCheckDetailsForRoleType(
          String serviceName,
          String roleType,
          boolean suppressed) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(roleType);

    ServiceSummary ss = serviceSummaryMap.get(serviceName);
    if (ss == null) {
      // An unknown service yields an empty immutable map, matching the empty result for an unknown
      // role type.
      return ImmutableMap.of();
    }

    return ss.getRoleTypeHealthCheckDetails(roleType, suppressed);
  }

  /**
   * Get the total health tests counts for a role type
   *
   * @param serviceName The name of the service
   * @param roleType The role type name
   *
   * @return The total health tests counts for a role type
   */
  public Multiset<HealthTestResult.Summary> getRoleTypeHealthTestsCounts(
          String serviceName,
          String roleType) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(roleType);

    ServiceSummary ss = serviceSummaryMap.get(serviceName);
    if (ss == null) {
      // An unknown service yields a new, modifiable, empty multiset.
      return EnumMultiset.create(HealthTestResult.Summary.class);
    }

    return ss.getRoleTypeHealthTestsCounts(roleType);
  }

  /**
   * Get the total number of display statuses for a role type
   *
   * @param serviceName The name of the service
   * @param roleType The role type name
   *
   * @return The total number of display statuses for a role type
   */
  public Multiset<DisplayStatus> getRoleTypeDisplayStatusTotalCounts(
          String serviceName,
          String roleType) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(roleType);

    ServiceSummary ss = serviceSummaryMap.get(serviceName);
    if (ss == null) {
      return EnumMultiset.create(DisplayStatus.class);
    }

    return ss.getRoleTypeDisplayStatusTotalCounts(roleType);
  }

  /**
   * Get the health tests and result samples for a role type
   *
   * @param serviceName The name of the service
   * @param roleType The role type name
   * @param suppressed Whether to get the suppressed results
   */
  public Map<String, Map<HealthTestResult.Summary, SortedSet<String>>>
  getRoleTypeHealthTestAndResultSamples(
          String serviceName,
          String roleType,
          boolean suppressed) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(roleType);

    ServiceSummary ss = serviceSummaryMap.get(serviceName);
    if (ss == null) {
      return ImmutableMap.of();
    }

    return ss.getRoleTypeHealthTestAndResultSamples(roleType, suppressed);
  }

  /**
   * Get the health check summary details for hosts in the given service w.r.t. a
   * health test.
   *
   * @param suppressed
   *          Should we return the suppressed summary details?
   *
   * @return The health check summary details for hosts in the given serivce w.r.t.
   *         a health test.
   */
  public Map<String, Multiset<HealthTestResult.Summary>> getHealthCheckDetailsforHosts(
          String serviceName,
          boolean suppressed) {
    Preconditions.checkNotNull(serviceName);

    ServiceSummary ss = serviceSummaryMap.get(serviceName);
    if (ss == null) {
      return ImmutableMap.of();
    }

    return ss.getHostsHealthCheckDetails(suppressed);
  }

  /**
   * Get the health tests and result samples for hosts in this service.
   *
   * @param suppressed Whether to return the suppressed check results
   *
   * @return The health tests and result samples for hosts in this service.
   */
  public Map<String, Map<HealthTestResult.Summary, SortedSet<String>>> getHostsHealthTestAndResultSamples(
          String serviceName,
          boolean suppressed) {
    Preconditions.checkNotNull(serviceName);

    ServiceSummary ss = serviceSummaryMap.get(serviceName);
    if (ss == null) {
      return ImmutableMap.of();
    }

    return ss.getHostsHealthTestAndResultSamples(suppressed);
  }

  /**
   * Get the total display statuses for hosts in a service
   *
   * @param serviceName Name of the service to host the hosts
   *
   * @return Total display statuses for hosts in the service
   */
  public Multiset<DisplayStatus> getHostsInServiceDisplayStatusTotal(String serviceName) {
    Preconditions.checkNotNull(serviceName);

    ServiceSummary ss = serviceSummaryMap.get(serviceName);
    if (ss == null) {
      return EnumMultiset.create(DisplayStatus.class);
    }

    return ss.getHostsDisplayStatusTotalCounts();
  }

  /**
   * Get the number of unique checks at a certain level for all the hosts managed by a
   * cluster.
   *
   * @param clusterName
   *          The cluster that manages the hosts
   * @param level
   *          The health result level to look for
   * @param suppressed
   *          Should we return the suppressed health result counts?
   *
   * @return The number of unique checks at a certain level for all the hosts managed by
   *         a cluster.
   */
  public int getHostCheckCountForCluster(String clusterName, HealthTestResult.Summary level, boolean suppressed) {
    Multiset<HealthTestResult.Summary> s;
    if (suppressed) {
      s = totalHostSuppressedCountPerCluster.get(clusterName);
    } else {
      s = totalHostCountPerCluster.get(clusterName);
    }

    if (s == null) {
      // An unknown cluster has zero checks at every level.
      return 0;
    }
    return s.count(level);
  }

  private void updateEntityDetails(HealthNode node) {
    // Entity health is graded from all of the node's checks, suppressed ones included.
    HealthTestResult.Summary entityHealth = HealthUtils.summarize(node.getChecks(), summarizationStrategy);
    if (entityHealth.isUnhealthy()) {
      HealthEntityDetails entityDetails;
      // Details are built through type-specific constructors, so the cast must match the node's
      // actual type.
      if (node instanceof ServiceHealthNode) {
        entityDetails = new HealthEntityDetails(entityHealth, (ServiceHealthNode) node);
      } else if (node instanceof RoleHealthNode) {
        entityDetails = new HealthEntityDetails(entityHealth, (RoleHealthNode) node);
      } else if (node instanceof HostHealthNode) {
        entityDetails = new HealthEntityDetails(entityHealth, (HostHealthNode) node);
      } else {
        // Can't be anything else
        throw new UnsupportedOperationException();
      }
      unhealthyEntities.add(entityDetails);
    }
  }

  private void updateUnhealthyChecksAndTotalCountMap(HealthNode node) {
    Multiset<HealthTestResult.Summary> counts =
            EnumMultiset.create(HealthTestResult.Summary.class);
    Multiset<HealthTestResult.Summary> suppressedCounts =
            EnumMultiset.create(HealthTestResult.Summary.class);

    for (HealthTestSummary check : node.getChecks()) {
      HealthTestDescriptor d = check.getTestDescriptor();
      final HealthTestResult.Summary checkHealth =
              HealthUtils.summarizeCheck(check, summarizationStrategy);

      // A suppressed unhealthy check still goes into a list, just a separate one, so callers can
      // show or hide it.
      if (checkHealth.isUnhealthy()) {
        // Add to the list of unhealthy checks.
        String displayName = d.isAlarm() ? d.getAlarmName() : Translator.t(d.getShortDescriptionKey());
        HealthCheckDetails details = new HealthCheckDetails(d.getUniqueName(), displayName, checkHealth, check.isSuppressed(), node);
        if (check.isSuppressed()) {
          unhealthySuppressedChecks.add(details);
        } else {
          unhealthyChecks.add(details);
        }
      }

      // Every check is counted, healthy ones included, split only by suppression. Only unhealthy
      // checks reach the detail lists above.
      if (check.isSuppressed()) {
        suppressedCounts.add(checkHealth);
      } else {
        counts.add(checkHealth);
      }
    }

    updateTotalCountMap(node, counts, suppressedCounts);
  }

  private void updateTotalCountMap(
          HealthNode node,
          Multiset<HealthTestResult.Summary> counts,
          Multiset<HealthTestResult.Summary> suppressedCounts) {
    // Node types other than service, role and host add nothing to the counts. updateEntityDetails,
    // by contrast, throws on them, but only when the node is unhealthy.
    if (node instanceof ServiceHealthNode) {
      ServiceHealthNode shn = (ServiceHealthNode) node;
      // A null role tells updateServiceCountMap that these counts belong to the service itself, so
      // no role-type buckets are touched.
      updateServiceCountMap(shn, null, counts, suppressedCounts);
    } else if (node instanceof RoleHealthNode) {
      RoleHealthNode rhn = (RoleHealthNode) node;
      ServiceHealthNode shn = rhn.getServiceNode();
      updateServiceCountMap(shn, rhn, counts, suppressedCounts);
    } else if (node instanceof HostHealthNode) {
      HostHealthNode hhn = (HostHealthNode) node;
      updateHostCountMap(hhn, counts, suppressedCounts);
    }
  }

  private void updateServiceCountMap(
          ServiceHealthNode shn,
          RoleHealthNode rhn,
          Multiset<HealthTestResult.Summary> counts,
          Multiset<HealthTestResult.Summary> suppressedCounts) {
    // Services are keyed by the service node's ID. Both service nodes and role nodes resolve to
    // this same key.
    String serviceName = shn.getId();
    ServiceSummary serviceSummary = getOrCreateServiceSummary(serviceName);
    if (null != rhn) {
      // Update role-level counts (and everything above)
      serviceSummary.updateRoleCounts(rhn, counts, suppressedCounts);
    } else {
      // Update service-level counts
      serviceSummary.updateServiceCounts(counts, suppressedCounts);
    }
  }

  private ServiceSummary getOrCreateServiceSummary(String serviceName) {
    ServiceSummary serviceSummary = serviceSummaryMap.get(serviceName);
    // Creates summaries lazily. The first node that names a service fixes that service's strategy
    // and sample cap.
    if (serviceSummary == null) {
      serviceSummary = new ServiceSummary(summarizationStrategy, sampleEntityNum);
      serviceSummaryMap.put(serviceName, serviceSummary);
    }

    return serviceSummary;
  }

  private void updateHostCountMap(
          HostHealthNode hhn,
          Multiset<HealthTestResult.Summary> counts,
          Multiset<HealthTestResult.Summary> suppressedCounts) {
    // A host with no cluster node adds nothing to the cluster counts and is not recorded in any
    // service's host summary either.
    if (hhn.getClusterNode() == null) {
      return;
    }

    // Cluster update
    String clusterName = hhn.getClusterNode().getDisplayName();
    // Per-cluster maps are keyed by the cluster's display name, not its ID.
    Multiset<HealthTestResult.Summary> existingCounts = totalHostCountPerCluster.get(clusterName);
    if (existingCounts == null) {
      existingCounts = EnumMultiset.create(HealthTestResult.Summary.class);
      totalHostCountPerCluster.put(clusterName, existingCounts);
    }
    existingCounts.addAll(counts);

    existingCounts = totalHostSuppressedCountPerCluster.get(clusterName);
    if (existingCounts == null) {
      existingCounts = EnumMultiset.create(HealthTestResult.Summary.class);
      totalHostSuppressedCountPerCluster.put(clusterName, existingCounts);
    }
    existingCounts.addAll(suppressedCounts);

    // Service-level updates
    Set<String> servicesSeen = Sets.newHashSet();
    for (RoleHealthNode rhn : hhn.getRoleNodes().values()) {
      ServiceHealthNode shn = rhn.getServiceNode();
      if (servicesSeen.contains(shn.getId())) {
        continue;
      }
      servicesSeen.add(shn.getId());

      // Creates the service summary if needed, so a service can exist in the map from host data
      // alone, before any of its own nodes are processed.
      ServiceSummary serviceSummary = getOrCreateServiceSummary(shn.getId());
      serviceSummary.updateHostCounts(hhn);
    }
  }

  /**
   * Get the display status samples
   *
   * @param serviceName The name of the service
   * @param roleType The role type name
   *
   * @return The display status samples
   */
  public Map<DisplayStatus, String> getDisplayStatusSamples(String serviceName, String roleType) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(roleType);

    ServiceSummary ss = serviceSummaryMap.get(serviceName);
    if (ss == null) {
      return Maps.newHashMap();
    }

    return ss.getDisplayStatusSamples(roleType);
  }

  /**
   * Get the display status samples for hosts
   *
   * @param serviceName The name of the service
   *
   * @return The display status samples for hosts
   */
  public Map<DisplayStatus, String> getHostsInServiceDisplayStatusSamples(String serviceName) {
    Preconditions.checkNotNull(serviceName);

    ServiceSummary ss = serviceSummaryMap.get(serviceName);
    if (ss == null) {
      return Maps.newHashMap();
    }

    return ss.getHostsDisplayStatusSamples();
  }
}
