/*
 * Keeps an in-memory index of time series group descriptions (tsids): one map from a
 * category-and-name key to the tsid and, for each normalized attribute name, a cache from
 * normalized attribute value to the concurrent set of tsids that carry it. initialize loads the
 * stored tsids in id batches, and updateTsidCache, updateAttributeCache and removeFromCache change
 * the index afterwards; each add or removal holds the monitor of the tsid object it is given.
 * Cluster, service and role tsids are also linked through two maps, cluster id to service names
 * and service name to role names. searchAttributes, searchAttributesByRegEx and the belongsTo
 * checks follow these links, so a cluster or service search also yields the tsids of its services
 * and roles. Searches return a lazy iterator over the matching live sets, and the remaining
 * methods report sizes and search counts as numbers or JSON for the management beans.
 */
package com.wellerix.cmon.tstore.db;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.TimeSeriesAttributeName;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesGroupDescriptionStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesStore.TimeSeriesGroupDescription;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.UnmodifiableIterator;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In memory cache of time series ids (TSIDs), indexed by their attribute
 * values for attribute searches.
 * 
 * A TSID is composed of <code>TimeSeriesCategories</code> and its name. For
 * example, TSID 'cluster.Cluster 1' may be used for querying aggregates for
 * Cluster 1.
 */
public class TimeSeriesDescriptionCache
        implements TimeSeriesGroupDescriptionStore, TimeSeriesDescriptionCacheMXBean,
        TimeSeriesDescriptionCacheDebugBean {

  /**
   * Number of tsids requested per store call in initialize. Each call asks for one more than this,
   * so an oversized reply shows that more ids remain.
   */
  private static final int TSID_BATCH_SIZE =
      CMONConfiguration.getSingleton().getTsidInitializationBatchSize();

  /**
   * Values of user-generated attributes keep their case and all other values are upper-cased.
   * Every write and lookup passes through here, so stored keys and search keys agree: for a
   * non-user attribute, "hdfs1" and "HDFS1" both become "HDFS1". Upper-casing an already
   * upper-case value leaves it unchanged, so normalizing twice is harmless.
   */
  private static String getNormalizedAttrValue(String attributeName, String attributeValue) {
    checkNotNull(attributeName);
    checkNotNull(attributeValue);
    if ( TimeSeriesAttributeName.isAttributeUserGenerated(attributeName)) {
      return attributeValue;
    }
    return attributeValue.toUpperCase();
  }

  /**
   * Attribute names are always upper-cased, whatever the attribute, so attributesCache and the
   * blacklist are keyed in one form.
   */
  private static String getNormalizedAttrName(String attributeName) {
    checkNotNull(attributeName);
    return attributeName.toUpperCase();
  }

  // Attributes that are not indexed.
  public static final ImmutableSet<String> blackListedAttributes =
      ImmutableSet.of(getNormalizedAttrName(TimeSeriesAttributeName.VERSION.toString()),
          getNormalizedAttrName(TimeSeriesAttributeName.SCM_AGENT_LOG_DIRECTORY.toString()),
          getNormalizedAttrName(TimeSeriesAttributeName.SCM_AGENT_PROCESS_DIRECTORY.toString()),
          getNormalizedAttrName(TimeSeriesAttributeName.LAST_UPDATE_TIME.toString()));

  private static final Logger LOG = LoggerFactory
      .getLogger(TimeSeriesDescriptionCache.class);

  /**
   * Wraps LOG with a 30-minute duration. The warnings about inconsistent index links in the add
   * and remove paths go through it.
   */
  private static final Logger THROTTLING_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  //This field can be null if all single attributes (including category attribute) are provided by TS id.
  private final ReadOnlyScmDescriptorPlus descriptor;

  //The cacheBuilder instance that was used to generate all the caches that are used by this class.
  private final CacheBuilder<Object, Object> cacheBuilder;

  /**
   * Normalized attribute names mapped to caches of normalized attribute values
   * to the sets of tsids having that value.
   */
  private final ConcurrentMap<String, Cache<String, ConcurrentTsidSet>> attributesCache;

  /**
   * These point at the entries for CLUSTER_ID, SERVICE_NAME and ROLE_NAME that the constructor
   * creates in attributesCache, so writes through them and lookups through attributesCache reach
   * the same caches. The category handlers index cluster, service and role tsids here under their
   * own names.
   */
  private final Cache<String, ConcurrentTsidSet> clusterIdAttrCache;
  private final Cache<String, ConcurrentTsidSet> serviceNameAttrCache;
  private final Cache<String, ConcurrentTsidSet> roleNameAttrCache;

  /**
   * Tsids keyed by category and name.
   */
  private final Cache<String, TimeSeriesGroupDescription<TimeSeriesCategories>> tsidCache;

  /**
   * Cluster id to service names, and service name to role names, all stored normalized. The sets
   * come from newConcurrentSet, so they can be added to and iterated concurrently. Entries are
   * never removed from the outer maps; removals only drop names from the inner sets.
   */
  private final ConcurrentMap<String, Set<String>> clusterToServiceNameMap;
  private final ConcurrentMap<String, Set<String>> serviceNameToRoleNameMap;

  // The first cache keeps the plain name, later ones get the cache id appended.
  private static String generateUniqueName(String baseName, int cacheId) {
    // Example: with base "TsidRemovals", cacheId 0 gives "TsidRemovals" and cacheId 3 gives
    // "TsidRemovals_3". This keeps metric names from different instances apart.
    if (0 == cacheId) {
      return baseName;
    }
    return String.format("%s_%d", baseName, cacheId);
  }

  /**
   * Concurrent set of tsids.
   */
  private static class ConcurrentTsidSet {
    /**
     * Only the keys matter; the value is always TRUE. Membership follows the equals and hashCode
     * of the tsid type, so adding an equal tsid a second time leaves one entry.
     */
    private final ConcurrentMap<TimeSeriesGroupDescription<TimeSeriesCategories>, Boolean> theMap =
        Maps.newConcurrentMap();

    /**
     * Adding a tsid that is already present leaves the set size unchanged.
     */
    public void add(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
      theMap.put(tsid, Boolean.TRUE);
    }

    /**
     * Iterates the live key set, not a copy, so it can run while other threads add or remove
     * tsids.
     */
    public Iterator<TimeSeriesGroupDescription<TimeSeriesCategories>> iterator() {
      return (Iterator<TimeSeriesGroupDescription<TimeSeriesCategories>>) theMap.keySet().iterator();
    }

    public void remove(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
      theMap.remove(tsid);
    }

    public int size() {
      return theMap.size();
    }
  }

  /**
   * Pairs an attribute value, or a counter name, with a count for the JMX reports. The natural
   * order sorts by count.
   */
  private static class AttributeValueCounterEntry implements Comparable<AttributeValueCounterEntry> {
    private final String attributeValue;
    private final long count;

    public AttributeValueCounterEntry(String attributeValue, long count) {
      checkNotNull(attributeValue);
      this.attributeValue = attributeValue;
      this.count = count;
    }

    /**
     * Compares the other entry's count to this one's, which gives descending order: counts 5, 2
     * and 9 sort as 9, 5, 2.
     */
    @Override
    public int compareTo(AttributeValueCounterEntry other) {
      Long otherTsidCount = other.count;
      return otherTsidCount.compareTo(count);
    }

    public String getAttributeValue() {
      return attributeValue;
    }

    public long getCount() {
      return count;
    }

  }

  /**
   * Gives a Set backed by a concurrent map, for the name sets in clusterToServiceNameMap and
   * serviceNameToRoleNameMap.
   */
  private static <E> Set<E> newConcurrentSet() {
    return Collections.newSetFromMap(Maps.<E, Boolean>newConcurrentMap());
  }

  /**
   * Wraps multiple tsid sets into a single iterator view.
   */
  private class ResultsIterator extends UnmodifiableIterator<TimeSeriesGroupDescription<TimeSeriesCategories>> {
    /**
     * The order of the list is the order in which results are returned. Results are not
     * deduplicated: a tsid found in two of the sets is returned twice.
     */
    private final ImmutableList<ConcurrentTsidSet> tsidResultSets;
    private Iterator<TimeSeriesGroupDescription<TimeSeriesCategories>> iter;
    private final Iterator<ConcurrentTsidSet> resultSetsIterator;

    /**
     * With an empty list, iter stays null and the iterator is empty from the start.
     */
    public ResultsIterator(ImmutableList<ConcurrentTsidSet> tsidResultSets) {
      checkNotNull(tsidResultSets);
      this.tsidResultSets = tsidResultSets;
      resultSetsIterator = this.tsidResultSets.listIterator();
      if (resultSetsIterator.hasNext()) {
        iter = resultSetsIterator.next().iterator();
      } else {
        iter = null;
      }
    }

    /**
     * Skips forward over sets that are already exhausted or empty. Example: with sets of sizes 2,
     * 0 and 1, after the second element it passes the empty set and reports true for the third.
     */
    @Override
    public boolean hasNext() {
      if (null == iter) {
        return false;
      }
      while (!iter.hasNext() && resultSetsIterator.hasNext()) {
        iter = resultSetsIterator.next().iterator();
      }
      return iter.hasNext();
    }

    /**
     * Delegates to the current set's iterator. Moving on to the next set happens only in hasNext,
     * so callers call hasNext before each next.
     */
    @Override
    public TimeSeriesGroupDescription<TimeSeriesCategories> next() {
      if (null == iter) {
        throw new NoSuchElementException();
      }
      return iter.next();
    }

  }

  /**
   * Never decrements.
   */
  private static AtomicInteger cacheIdGenerator = new AtomicInteger();
  /**
   * Taken from the static generator, so each instance has its own number for suffixing metric and
   * counter names.
   */
  private final int cacheId;

  /**
   * Counts calls to updateAttributeCache that found an old tsid, and calls to removeFromCache.
   */
  private final Counter attrValueUpdates;
  private final Counter tsidRemovals;

  /**
   * Normalized attribute name to a counter incremented each time that attribute is searched.
   * createAttributeCounterIfAbsent fills it before the attribute cache is published.
   */
  private final Map<String, Counter> attributeSearchCounters;
  //Search counters per attribute value.
  private final ConcurrentMap<String, AtomicLong> attributeValueSearchCounters;

  /**
   * Read once at construction. When false, updateAttributeValueCounter does nothing and the most
   * and least searched reports stay empty.
   */
  private final boolean enableAttributeSearchCounters;

  /**
   * Passes an eviction time of 0, so entries in the caches built by this instance never expire by
   * access time.
   */
  public TimeSeriesDescriptionCache(ReadOnlyScmDescriptorPlus descriptor, int cacheConcurrencyLevel) {
    this(descriptor, cacheConcurrencyLevel, 0, CacheBuilder.newBuilder());
  }

  /**
   * The builder is configured once, before any cache is built, and the same builder then builds
   * tsidCache and every attribute cache. All of them therefore share the concurrency level and,
   * when the eviction time is above zero, expiry after that many minutes without access.
   */
  private TimeSeriesDescriptionCache(ReadOnlyScmDescriptorPlus descriptor, int cacheConcurrencyLevel,
      int cacheEvictionTimeMinutes, CacheBuilder<Object, Object> cacheBuilder) {
    checkNotNull(cacheBuilder);
    this.descriptor = descriptor;
    this.cacheBuilder = cacheBuilder;
    this.cacheBuilder.concurrencyLevel(cacheConcurrencyLevel);
    if (cacheEvictionTimeMinutes > 0) {
      this.cacheBuilder.expireAfterAccess(cacheEvictionTimeMinutes, TimeUnit.MINUTES);
    }

    // These maps must exist before the getOrCreateAttributeCache calls below, because that method
    // reads attributesCache and puts a counter into attributeSearchCounters.
    this.attributesCache = Maps.newConcurrentMap();
    this.attributeSearchCounters = Maps.newConcurrentMap();
    this.attributeValueSearchCounters = Maps.newConcurrentMap();
    this.clusterIdAttrCache = getOrCreateAttributeCache(getNormalizedAttrName(TimeSeriesAttributeName.CLUSTER_ID
        .toString()));
    this.serviceNameAttrCache = getOrCreateAttributeCache(getNormalizedAttrName(TimeSeriesAttributeName.SERVICE_NAME
        .toString()));
    this.roleNameAttrCache = getOrCreateAttributeCache(getNormalizedAttrName(TimeSeriesAttributeName.ROLE_NAME
        .toString()));

    this.tsidCache = this.cacheBuilder.build();
    this.clusterToServiceNameMap = Maps.newConcurrentMap();
    this.serviceNameToRoleNameMap = Maps.newConcurrentMap();

    // getAndIncrement gives the first instance 0, so its metric names carry no suffix, and later
    // instances get 1, 2 and so on.
    this.cacheId = cacheIdGenerator.getAndIncrement();
    this.attrValueUpdates = Metrics.newCounter(TimeSeriesDescriptionCache.class,
        generateUniqueName("AttributeValueUpdates", cacheId));
    this.tsidRemovals =
        Metrics.newCounter(TimeSeriesDescriptionCache.class, generateUniqueName("TsidRemovals", cacheId));

    // Reads the configuration once at construction, so a later change to the setting has no effect
    // on this instance.
    this.enableAttributeSearchCounters = CMONConfiguration.getSingleton().getIsAttributeSearchCountersEnabled();
  }

  /**
   * Loads all the existing TsIds from the store in batches.
   */
  public void initialize(TimeSeriesStore<TimeSeriesCategories> tsstore) {
    checkNotNull(tsstore);
    Instant warmupStart = new Instant();
    // Tsid ids are assumed to start at 1, and each later batch starts one past the last id seen.
    long firstId = 1L;
    // Asks for TSID_BATCH_SIZE + 1 ids. Getting more than TSID_BATCH_SIZE back means more ids may
    // follow. Example: with a batch size of 1000, a reply of 1001 tsids ending at id 1001 is
    // indexed in full and the next request starts at 1002. A reply of 1000 or fewer ends the loop,
    // and the code after it indexes that last batch.
    List<TimeSeriesGroupDescription<TimeSeriesCategories>> tsidsFound =
        tsstore.getTsIds(firstId, TSID_BATCH_SIZE + 1);
    // deal with the tsids batches
    while (tsidsFound.size() > TSID_BATCH_SIZE) {
      for (TimeSeriesGroupDescription<TimeSeriesCategories> tsid : tsidsFound) {
        handleTsId(tsid);
      }
      /*
       * There will be at least one element in there.
       */
      firstId = tsidsFound.get(tsidsFound.size() - 1).getId() + 1;
      // The next start is taken from the last element, so this walk relies on getTsIds returning
      // ids in ascending order from firstId. Otherwise ids could be skipped or read again.
      tsidsFound = tsstore.getTsIds(firstId, TSID_BATCH_SIZE + 1);
    }
    // deal with the remaining tsids
    for (TimeSeriesGroupDescription<TimeSeriesCategories> tsid : tsidsFound) {
      handleTsId(tsid);
    }

    // A null end instant means now in Joda-Time, so this is the time spent since warmupStart.
    Duration warmUpDuration = new Duration(warmupStart, null);
    LOG.info(String.format("Initialized ts id cache in %s.", warmUpDuration.toString()));
  }

  /**
   * The lock is the monitor of this particular object. It excludes only removeFromCache and
   * updateAttributeCache calls that hold the same instance, not a different object that is equal
   * to it.
   */
  private void handleTsId(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    checkNotNull(tsid);
    // serializes updates and removals of the same tsid
    synchronized (tsid) {
      addToTsidCache(tsid);
      processTsIdAttributes(tsid);
    }
  }

  /**
   * Indexes the tsid under each of its attribute values, then under its category, then through the
   * category-specific handler. Adding the same tsid again does not remove entries for old values;
   * updateAttributeCache does that removal first.
   */
  private void processTsIdAttributes(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    checkNotNull(tsid);

    Map<String, String> tsidAttributes = tsid.getAttributes();
    checkNotNull(tsidAttributes);

    // Each attribute name gets its own value cache on first use. Blacklisted names get null and
    // are skipped.
    for (Map.Entry<String, String> entry : tsidAttributes.entrySet()) {
      Cache<String, ConcurrentTsidSet> attrCache = getOrCreateAttributeCache(entry.getKey());
      if (null == attrCache) {
        // Currently handles the case when attribute is blacklisted.
        continue;
      }
      ConcurrentTsidSet attrValueCache =
          getOrCreateAttributeValueCache(attrCache, entry.getKey(), entry.getValue());
      attrValueCache.add(tsid);
    }
    // Adding category field manually:
    Cache<String, ConcurrentTsidSet> attrCache =
        getOrCreateAttributeCache(TimeSeriesAttributeName.CATEGORY.toString());
    // Category is not among the tsid's attributes, so it is indexed by hand using the category's
    // toString, normalized like any other value.
    ConcurrentTsidSet attrValueCache =
        getOrCreateAttributeValueCache(attrCache, TimeSeriesAttributeName.CATEGORY.toString(), tsid.getCategory()
            .toString());
    attrValueCache.add(tsid);

    // A tsid has one category, so at most one handler runs. Tsids of other categories get no
    // name-keyed entry and no map links.
    if (isClusterTsid(tsid)) {
      handleClusterTsId(tsid);
    } else if (isServiceTsid(tsid)) {
      handleServiceTsid(tsid, tsidAttributes);
    } else if (isRoleTsid(tsid)) {
      handleRoleTsid(tsid, tsidAttributes);
    }

  }

  /**
   * Indexes the role tsid under ROLE_NAME by its own name, then links the normalized role name to
   * its service in serviceNameToRoleNameMap. Searches by service use that link to find the role.
   */
  private void handleRoleTsid(TimeSeriesGroupDescription<TimeSeriesCategories> tsid,
      Map<String, String> tsidAttributes) {
    checkNotNull(tsid);
    checkState(isRoleTsid(tsid));
    checkNotNull(tsidAttributes);

    {
      ConcurrentTsidSet ids =
          getOrCreateAttributeValueCache(roleNameAttrCache, TimeSeriesAttributeName.ROLE_NAME.toString(),
              tsid.getName());
      ids.add(tsid);
    }

    // Internal tsids stay searchable by role name but are never linked to a service.
    if (TimeSeriesHelper.isInternalTsid(tsid)) {
      return;
    }

    // The SERVICE_NAME attribute takes precedence. The descriptor lookup by role name is used only
    // when the attribute is absent and a descriptor was given. With neither source, the role is
    // indexed but left unlinked.
    String serviceName = tsidAttributes.get(TimeSeriesAttributeName.SERVICE_NAME.toString());
    if (null == serviceName && null != descriptor) {
      ReadOnlyRoleDescriptor role = descriptor.getRoles().get(tsid.getName());
      if (null == role) {
        THROTTLING_LOG.warn("Could not find role for role named: " + tsid.getName());
        return;
      }
      serviceName = role.getServiceName();
    } else if (null == serviceName) {
      // We do not wish to update serviceNameToRoleNameMap without the service
      // name
      return;
    }
    // The map key is normalized here as well, so a service name given as "hdfs1" and one given as
    // "HDFS1" share a single role set.
    serviceName =
        getNormalizedAttrValue(TimeSeriesAttributeName.SERVICE_NAME.toString(), serviceName);
    // Get, then putIfAbsent: if two threads create a set for the same service at once, the loser
    // adopts the winner's set, so neither thread's role name is lost.
    Set<String> serviceRoles = serviceNameToRoleNameMap.get(serviceName);
    if (null == serviceRoles) {
      serviceRoles = newConcurrentSet();
      Set<String> oldServiceRoles = serviceNameToRoleNameMap.putIfAbsent(serviceName, serviceRoles);
      if (null != oldServiceRoles) {
        serviceRoles = oldServiceRoles;
      }
    }
    // Stored in the same normalized form that getOrCreateAttributeValueCache uses for ROLE_NAME
    // keys, so addServiceRolesTsidsSets can find the role's tsid set from this name.
    serviceRoles.add(getNormalizedAttrValue(TimeSeriesAttributeName.ROLE_NAME.toString(), tsid.getName()));
  }

  /**
   * Unlinks a role from its service, but only once no tsid at all is left under the role's name.
   * The service name is taken from the tsid's attributes only; the descriptor is not consulted
   * here.
   */
  private void handleRoleTsidRemoval(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    checkNotNull(tsid);
    checkState(isRoleTsid(tsid));

    {
      // If no set exists for the name, an empty one is created, the size check below sees zero,
      // and removal goes on to unlink the role.
      ConcurrentTsidSet ids =
          getOrCreateAttributeValueCache(roleNameAttrCache, TimeSeriesAttributeName.ROLE_NAME.toString(),
              tsid.getName());
      ids.remove(tsid);
      // Other tsids still indexed under this role name keep the service link in place. Their names
      // are logged, and the method returns.
      if (0 != ids.size()) {
        Iterator<TimeSeriesGroupDescription<TimeSeriesCategories>> iterator = ids.iterator();
        List<String> referencesLeft = Lists.newArrayListWithCapacity(ids.size());
        while (iterator.hasNext()) {
          referencesLeft.add(iterator.next().getName());
        }

        THROTTLING_LOG.warn("Entries left in role cache after deletion: " + tsid.getName() + ", references: "
            + StringUtils.join(referencesLeft, ","));
        return;
      }
    }

    // With no SERVICE_NAME attribute on the tsid, no service link is removed.
    String serviceName = tsid.getAttributes().get(TimeSeriesAttributeName.SERVICE_NAME.toString());
    if (serviceName != null) {
      serviceName =
          getNormalizedAttrValue(TimeSeriesAttributeName.SERVICE_NAME.toString(), serviceName);
      Set<String> serviceRoles = serviceNameToRoleNameMap.get(serviceName);
      if (null != serviceRoles) {
        serviceRoles.remove(getNormalizedAttrValue(
            TimeSeriesAttributeName.ROLE_NAME.toString(), tsid.getName()));
      } else {
        THROTTLING_LOG.warn("No serviceNameToRoleNameMap entry for service: " + serviceName);
      }
    }
  }

  /**
   * Indexes the service tsid under SERVICE_NAME by its own name, then links the normalized service
   * name to its cluster in clusterToServiceNameMap. Cluster searches follow that link.
   */
  private void handleServiceTsid(TimeSeriesGroupDescription<TimeSeriesCategories> tsid,
      Map<String, String> tsidAttributes) {
    checkNotNull(tsid);
    checkState(isServiceTsid(tsid));
    checkNotNull(tsidAttributes);

    {
      ConcurrentTsidSet ids =
          getOrCreateAttributeValueCache(serviceNameAttrCache,
              TimeSeriesAttributeName.SERVICE_NAME.toString(), tsid.getName());
      ids.add(tsid);
    }

    // The CLUSTER_ID attribute takes precedence, and the descriptor is consulted only when it is
    // absent. A service whose descriptor has no cluster id is indexed but left unlinked.
    String clusterId = tsidAttributes.get(TimeSeriesAttributeName.CLUSTER_ID.toString());
    if (null == clusterId && null != descriptor) {
      ReadOnlyServiceDescriptor service = descriptor.getServices().get(tsid.getName());
      if (null == service) {
        THROTTLING_LOG.warn("Tsid " + tsid.getName() + " do not have cluster id associated with it");
        return;
      }
      // A missing cluster id in the descriptor ends the method quietly, unlike a missing service,
      // which is logged.
      if(null == service.getClusterId()) {
        return;
      }
      clusterId = service.getClusterId().toString();
    } else if (null == clusterId) {
      // We do not wish to update clusterToServiceNameMap without the cluster
      // name
      return;
    }
    // Normalized, so clusterToServiceNameMap keys match the keys of the CLUSTER_ID value cache and
    // the normalized ids used in searches.
    clusterId =
        getNormalizedAttrValue(TimeSeriesAttributeName.CLUSTER_ID.toString(), clusterId);
    Set<String> clusterIdServices = clusterToServiceNameMap.get(clusterId);
    if (null == clusterIdServices) {
      clusterIdServices = newConcurrentSet();
      Set<String> oldClusterIdServices =
          clusterToServiceNameMap.putIfAbsent(clusterId, clusterIdServices);
      if (null != oldClusterIdServices) {
        clusterIdServices = oldClusterIdServices;
      }
    }
    // Stored normalized, matching the SERVICE_NAME keys that addClusterServicesTsidsSets and
    // belongsToCluster look up.
    clusterIdServices.add(
        getNormalizedAttrValue(TimeSeriesAttributeName.SERVICE_NAME.toString(), tsid.getName()));
  }

  /**
   * Unlinks a service from its cluster, but only once no tsid remains under the service's name.
   * The cluster id comes only from the tsid's attributes.
   */
  private void handleServiceTsidRemoval(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    checkNotNull(tsid);
    checkState(isServiceTsid(tsid));
    {
      ConcurrentTsidSet ids =
          getOrCreateAttributeValueCache(serviceNameAttrCache,
              TimeSeriesAttributeName.SERVICE_NAME.toString(), tsid.getName());
      ids.remove(tsid);
      // Any tsid still indexed under this service name, for example one whose SERVICE_NAME
      // attribute equals it, keeps the cluster link.
      if (0 != ids.size()) {
        THROTTLING_LOG.warn("References to service still in the cache: " + tsid.getName());
        return;
      }
    }

    // With no CLUSTER_ID attribute on the tsid, no cluster link is removed.
    String clusterId = tsid.getAttributes().get(TimeSeriesAttributeName.CLUSTER_ID.toString());
    if (clusterId != null) {
      clusterId =
          getNormalizedAttrValue(TimeSeriesAttributeName.CLUSTER_ID.toString(), clusterId);
      Set<String> clusterIdServices = clusterToServiceNameMap.get(clusterId);
      if (null != clusterIdServices) {
        clusterIdServices.remove(getNormalizedAttrValue(
        TimeSeriesAttributeName.SERVICE_NAME.toString(), tsid.getName()));
      } else {
        THROTTLING_LOG.warn("No clusterToServiceNameMap entry for cluster: " + clusterId);
      }
    }
  }

  /**
   * Cluster tsids are indexed under CLUSTER_ID by their own name. Nothing else is linked, because
   * clusters are the top of the hierarchy.
   */
  private void handleClusterTsId(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    checkNotNull(tsid);
    checkState(isClusterTsid(tsid));

    ConcurrentTsidSet ids =
        getOrCreateAttributeValueCache(clusterIdAttrCache,
            TimeSeriesAttributeName.CLUSTER_ID.toString(), tsid.getName());
    ids.add(tsid);
  }

  /**
   * Only the cluster's name-keyed entry is removed. The cluster's entry in clusterToServiceNameMap
   * stays, as do any services linked to it.
   */
  private void handleClusterTsidRemoval(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    checkNotNull(tsid);
    checkState(isClusterTsid(tsid));

    ConcurrentTsidSet ids =
        getOrCreateAttributeValueCache(clusterIdAttrCache,
            TimeSeriesAttributeName.CLUSTER_ID.toString(), tsid.getName());
    ids.remove(tsid);
  }

  private boolean isRoleTsid(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    return TimeSeriesCategories.ROLE.equals(tsid.getCategory());
  }

  private boolean isServiceTsid(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    return TimeSeriesCategories.SERVICE.equals(tsid.getCategory());
  }

  private boolean isClusterTsid(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    return TimeSeriesCategories.CLUSTER.equals(tsid.getCategory());
  }

  /**
   * Returns the tsid set for a value, creating an empty one if needed. The value is normalized
   * here, so callers can pass raw values.
   */
  private ConcurrentTsidSet getOrCreateAttributeValueCache(
      Cache<String, ConcurrentTsidSet> attrCache, String attrName, String attrValue) {
    checkNotNull(attrCache);
    checkNotNull(attrName);
    checkNotNull(attrValue);
    attrValue = getNormalizedAttrValue(attrName, attrValue);
    // Works through the cache's map view with get and putIfAbsent, so concurrent creators of the
    // same value end up sharing one set.
    ConcurrentTsidSet ret = attrCache.asMap().get(attrValue);
    if (null == ret) {
      ret = new ConcurrentTsidSet();
      ConcurrentTsidSet oldAttrValCache = attrCache.asMap().putIfAbsent(attrValue, ret);
      if (null != oldAttrValCache) {
        ret = oldAttrValCache;
      }
    }
    return ret;
  }

  /**
   * Returns the value cache for the given attribute name, creating it if
   * needed, or null if the attribute is blacklisted.
   */
  private Cache<String, ConcurrentTsidSet> getOrCreateAttributeCache(String key) {
    // Example: "clusterId" and "CLUSTERID" resolve to the same cache, because names are
    // upper-cased before both the blacklist check and the lookup.
    checkNotNull(key);
    key = getNormalizedAttrName(key);
    if (blackListedAttributes.contains(key)) {
      return null;
    }
    Cache<String, ConcurrentTsidSet> ret = attributesCache.get(key);
    if (null == ret) {
      // The counter is created before publishing the cache. This keeps the counter lookup in
      // planSearch from finding no counter once the cache is visible. A racing loser may still
      // replace the counter in the map.
      createAttributeCounterIfAbsent(key);
      ret = cacheBuilder.build();
      Cache<String, ConcurrentTsidSet> oldCache = attributesCache.putIfAbsent(key, ret);
      if (null != oldCache) {
        ret = oldCache;
      }
    }
    return ret;
  }

  /**
   * Registers a counter named key + "_search", suffixed with cacheId when that is non-zero, and
   * puts it into attributeSearchCounters. Any counter already mapped for the key is replaced.
   * Example: key "CATEGORY" with cacheId 2 gives "CATEGORY_search_2".
   */
  private void createAttributeCounterIfAbsent(String key) {
    Counter attrCounter =
        Metrics.newCounter(TimeSeriesDescriptionCache.class, generateUniqueName(key + "_search", cacheId));
    attributeSearchCounters.put(key, attrCounter);
  }

  /**
   * @return the old time series group description that was there or null
   *          otherwise.
   */
  private TimeSeriesGroupDescription<TimeSeriesCategories> addToTsidCache(
      TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    // A tsid with the same category and name replaces the cached entry. The attribute caches are
    // not touched here.
    checkNotNull(tsid);
    String cacheKey = makeTsidCacheKey(tsid.getCategory(), tsid.getName());
    return tsidCache.asMap().put(cacheKey, tsid);
  }

  /**
   * Removes by key, so whatever tsid is currently cached under this category and name is dropped.
   */
  private void removeFromTsidCache(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    checkNotNull(tsid);
    String cacheKey = makeTsidCacheKey(tsid.getCategory(), tsid.getName());
    tsidCache.asMap().remove(cacheKey);
  }

  public CacheStats getTsidCacheStats() {
    return tsidCache.stats();
  }

  /**
   * The key is the category's toString, a dot, then the name with its case unchanged. Lookups are
   * therefore case-sensitive on the name, unlike attribute searches.
   */
  private String makeTsidCacheKey(TimeSeriesCategories cat, String name) {
    return cat + "." + name;
  }

  /**
   * Returns null when nothing is cached under the key.
   */
  public TimeSeriesGroupDescription<TimeSeriesCategories> getTsId(TimeSeriesCategories cat, String name) {
    checkNotNull(name);
    String cacheKey = makeTsidCacheKey(cat, name);
    return tsidCache.asMap().get(cacheKey);
  }

  /**
   * Adds or replaces the tsid and indexes its current attributes. Entries for a previously cached
   * version with other values are not removed; updateAttributeCache does that removal.
   */
  public void updateTsidCache(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    checkNotNull(tsid);
    handleTsId(tsid);
  }

  /**
   * Returns an iterator over the tsids having the given attribute value, or an
   * empty iterator when nothing matches. Searches for cluster ids, service
   * names and display names also return the dependent tsids.
   */
  @Override
  public UnmodifiableIterator<TimeSeriesGroupDescription<TimeSeriesCategories>> searchAttributes(
      String attributeName, String attributeValue) {
    // Neither argument may be null. An attribute name that was never indexed gives an empty
    // iterator rather than an error.
    checkNotNull(attributeName);
    checkNotNull(attributeValue);
    ImmutableList<ConcurrentTsidSet> searchPlan = planSearch(attributeName, attributeValue);
    return new ResultsIterator(searchPlan);
  }

  /**
   * Builds the ordered list of tsid sets to read. Nothing is copied, so tsids added to those sets
   * later can still show up while the caller iterates.
   */
  private ImmutableList<ConcurrentTsidSet> planSearch(String attributeName, String attributeValue) {
    String normalizedAttrName = getNormalizedAttrName(attributeName);
    attributeValue = getNormalizedAttrValue(attributeName, attributeValue);
    Cache<String, ConcurrentTsidSet> attrCache = attributesCache.get(normalizedAttrName);
    // Attributes never indexed, blacklisted ones included, return an empty plan and are not
    // counted as searches.
    if (null == attrCache) {
      return ImmutableList.of();
    } else {
      // The counter is looked up by the normalized name, which is the key
      // getOrCreateAttributeCache registered it under.
      checkNotNull(attributeSearchCounters.containsKey(normalizedAttrName));
      attributeSearchCounters.get(normalizedAttrName).inc();
    }

    ImmutableList.Builder<ConcurrentTsidSet> builder = ImmutableList.builder();

    addSingleAttrValueToBuilder(normalizedAttrName, attributeValue, attrCache, builder);

    return builder.build();
  }

  /**
   * Same as the exact-value planSearch, except that every stored value of the attribute is tested
   * against the pattern, so the cost grows with the number of distinct values.
   */
  private ImmutableList<ConcurrentTsidSet> planSearch(String attributeName, Pattern attributeValueRegEx) {
    String normalizedAttrName = getNormalizedAttrName(attributeName);
    Cache<String, ConcurrentTsidSet> attrCache = attributesCache.get(normalizedAttrName);
    if (null == attrCache) {
      return ImmutableList.of();
    } else {
      checkNotNull(attributeSearchCounters.containsKey(normalizedAttrName));
      attributeSearchCounters.get(normalizedAttrName).inc();
    }

    ImmutableList.Builder<ConcurrentTsidSet> builder = ImmutableList.builder();

    // Stored non-user values are upper case. A pattern without CASE_INSENSITIVE therefore fails
    // this check with IllegalStateException rather than silently missing lower-case matches.
    if (!TimeSeriesAttributeName.isAttributeUserGenerated(attributeName)) {
      // values of non user generated attributes are stored upper case, so the
      // pattern must be case insensitive
      checkState((attributeValueRegEx.flags() & Pattern.CASE_INSENSITIVE) != 0);
    }

    // matches() requires the whole stored value to match. Example: "HDFS.*" matches "HDFS1", while
    // "DFS" does not match it.
    for (String possibleMatch : attrCache.asMap().keySet()) {
      Matcher matcher = attributeValueRegEx.matcher(possibleMatch);
      if (matcher.matches()) {
        addSingleAttrValueToBuilder(normalizedAttrName, possibleMatch, attrCache, builder);
      }
    }

    return builder.build();
  }

  /**
   * Appends the direct set for one value, then expands by attribute. A CLUSTER_ID value adds its
   * services' and roles' sets, a SERVICE_NAME value adds its roles' sets, and a DISPLAY_NAME value
   * expands each matching cluster or service tsid in the same way.
   */
  private void addSingleAttrValueToBuilder(String normalizedAttrName, String normalizedAttrValue,
      Cache<String, ConcurrentTsidSet> attrCache, ImmutableList.Builder<ConcurrentTsidSet> builder) {
    // getIfPresent, not getOrCreate, so a search never creates value entries.
    ConcurrentTsidSet tsidsCache = attrCache.getIfPresent(normalizedAttrValue);
    if (null != tsidsCache) {
      builder.add(tsidsCache);
      updateAttributeValueCounter(normalizedAttrName, normalizedAttrValue);
    }

    // Cluster, service and display name searches also include the tsids of
    // the services and roles that belong to the matches.
    if (TimeSeriesAttributeName.CLUSTER_ID.toString().equalsIgnoreCase(normalizedAttrName)) {
      addClusterServicesTsidsSets(normalizedAttrValue, builder);
    } else if (TimeSeriesAttributeName.SERVICE_NAME.toString().equalsIgnoreCase(normalizedAttrName)) {
      addServiceRolesTsidsSets(normalizedAttrValue, builder);
    } else if (TimeSeriesAttributeName.DISPLAY_NAME.toString().equalsIgnoreCase(normalizedAttrName)) {
      // The cluster and service expansions above run even when the value has no direct set.
      // Display-name expansion needs the matched tsids, so it stops here when there are none.
      if (null == tsidsCache) {
        return;
      }
      if (tsidsCache.size() > 1) {
        THROTTLING_LOG.debug("Tsid display name is not unique " + normalizedAttrValue);
      }
      // Each cluster or service tsid with this display name is expanded by its own name,
      // normalized like a CLUSTER_ID or SERVICE_NAME value so that it matches the keys of the link
      // maps.
      Iterator<TimeSeriesGroupDescription<TimeSeriesCategories>> it = tsidsCache.iterator();
      while (it.hasNext()) {
        TimeSeriesGroupDescription<TimeSeriesCategories> tsid = it.next();
        if (tsid.getCategory().equals(TimeSeriesCategories.CLUSTER)) {
          String clusterId =
              getNormalizedAttrValue(TimeSeriesAttributeName.CLUSTER_ID.toString(), tsid.getName());
          addClusterServicesTsidsSets(clusterId, builder);
        } else if (tsid.getCategory().equals(TimeSeriesCategories.SERVICE)) {
          String serviceName =
              getNormalizedAttrValue(TimeSeriesAttributeName.SERVICE_NAME.toString(), tsid.getName());
          addServiceRolesTsidsSets(serviceName, builder);
        }
      }
    }
  }

  /**
   * Iterates the live values view of tsidCache, so it reflects concurrent changes rather than a
   * snapshot, and the wrapper rejects remove.
   */
  @Override
  public UnmodifiableIterator<TimeSeriesGroupDescription<TimeSeriesCategories>> getAllTsids() {
    return (UnmodifiableIterator<TimeSeriesGroupDescription<TimeSeriesCategories>>) Iterables
        .unmodifiableIterable(tsidCache.asMap().values()).iterator();
  }

  /**
   * Counts searches per attribute value, and only for values that had a direct tsid set. Example:
   * a search for SERVICE_NAME value "HDFS1" on cacheId 1 increments "SERVICE_NAME::HDFS1_1".
   */
  private void updateAttributeValueCounter(String attributeName, String attributeValue) {
    if (!enableAttributeSearchCounters) {
      return;
    }
    // The counter keys are these formatted names, so the most and least searched reports list
    // names in this form.
    String counterName = String.format("%s::%s", attributeName, attributeValue);
    counterName = generateUniqueName(counterName, cacheId);
    AtomicLong counter = attributeValueSearchCounters.get(counterName);
    if (null == counter) {
      counter = new AtomicLong();
      AtomicLong oldCounter = attributeValueSearchCounters.putIfAbsent(counterName, counter);
      if (null != oldCounter) {
        counter = oldCounter;
      }
    }
    counter.incrementAndGet();
  }

  /**
   * Adds every service set of the cluster first, then every role set, so results come out as all
   * the services followed by all the roles.
   */
  private void addClusterServicesTsidsSets(String clusterId,
      ImmutableList.Builder<ConcurrentTsidSet> builder) {
    Set<String> services = clusterToServiceNameMap.get(clusterId);
    if (null == services) {
      return;
    }
    // Adding TSIDs of the services of the cluster
    for (String serviceName : services) {
      // Names come from clusterToServiceNameMap already normalized, so they are used as
      // SERVICE_NAME keys without normalizing again.
      ConcurrentTsidSet serviceNamesCache = serviceNameAttrCache.getIfPresent(serviceName);
      if (null != serviceNamesCache) {
        builder.add(serviceNamesCache);
      }
    }
    // Adding TSIDs of the roles of those services
    for (String serviceName : services) {
      // A second pass over the same set. Services added to it between the two passes can have
      // their roles included without their own set.
      addServiceRolesTsidsSets(serviceName, builder);
    }
  }

  /**
   * Role names in serviceNameToRoleNameMap are stored normalized, matching the ROLE_NAME keys used
   * here.
   */
  private void addServiceRolesTsidsSets(String serviceName,
      ImmutableList.Builder<ConcurrentTsidSet> builder) {
    Set<String> roles = serviceNameToRoleNameMap.get(serviceName);
    if (null == roles) {
      return;
    }
    Iterator<String> iter = roles.iterator();
    while (iter.hasNext()) {
      String roleName = iter.next();
      ConcurrentTsidSet roleNameCache = roleNameAttrCache.getIfPresent(roleName);
      if (null != roleNameCache) {
        builder.add(roleNameCache);
      }
    }
  }

  /**
   * Removes the cached attribute entries of the old tsid with the same
   * category and name and indexes the given updated tsid instead. Does nothing
   * if no such tsid is cached.
   */
  public void updateAttributeCache(TimeSeriesGroupDescription<TimeSeriesCategories> updatedTsid) {
    // The old tsid is found by category and name, so an update whose category or name changed
    // finds no old entry and is only logged.
    checkNotNull(updatedTsid);
    String cacheKey = makeTsidCacheKey(updatedTsid.getCategory(), updatedTsid.getName());
    // The tsid to unindex is taken from the cache rather than from the argument, because its
    // attribute values are the ones that were indexed.
    TimeSeriesGroupDescription<TimeSeriesCategories> oldTsid = tsidCache.asMap().get(cacheKey);
    if (null == oldTsid) {
      THROTTLING_LOG.info("Could not find old tsid for " + updatedTsid.getCategory().toString()
          + "." + updatedTsid.getName());
      return;
    }
    attrValueUpdates.inc();
    // Removal locks the old instance and re-adding locks the new one, so the two steps are not one
    // atomic change, and a search in between can miss the tsid.
    synchronized (oldTsid) {
      removeFromAttributeCaches(oldTsid);
    }
    // Also replaces the tsidCache entry under the same key and re-adds the category links, which
    // are not removed above.
    handleTsId(updatedTsid);
  }

  /**
   * Removes the tsid from the set of each of its attribute values and from its category set.
   * Name-keyed entries and the link maps are handled by the category-specific removal handlers.
   */
  private void removeFromAttributeCaches(TimeSeriesGroupDescription<TimeSeriesCategories> tsid) {
    Map<String, String> oldTsidAttributes = tsid.getAttributes();
    checkNotNull(oldTsidAttributes);

    for (Map.Entry<String, String> entry : oldTsidAttributes.entrySet()) {
      removeTsFromAttributeNameValueCache(tsid, entry.getKey(), entry.getValue());
    }
    // do the same for the category field
    removeTsFromAttributeNameValueCache(tsid, TimeSeriesAttributeName.CATEGORY.toString(), tsid
        .getCategory().toString());
  }

  /**
   * Blacklisted names are skipped to mirror processTsIdAttributes, which never indexed them.
   * Missing caches or values are logged, not created.
   */
  private void
      removeTsFromAttributeNameValueCache(TimeSeriesGroupDescription<TimeSeriesCategories> tsid,
          String attrName, String attrValue) {
    String normalizedAttrName = getNormalizedAttrName(attrName);
    if (blackListedAttributes.contains(normalizedAttrName)) {
      return;
    }
    String normalizedAttrValue = getNormalizedAttrValue(attrName, attrValue);
    Cache<String, ConcurrentTsidSet> attrCache = attributesCache.get(normalizedAttrName);
    if (null == attrCache) {
      THROTTLING_LOG.warn("Could not find attribute cache for: " + attrName);
      return;
    }
    // Sets are never dropped from the value cache, even when they become empty, so emptied values
    // still count in the size reports and still appear in regex scans.
    ConcurrentTsidSet tsids = attrCache.getIfPresent(normalizedAttrValue);
    if (null == tsids) {
      THROTTLING_LOG.warn("Could not find attribute value " + attrValue + " for attribute " + attrName);
      return;
    }
    // Removal uses the set's equality, so an equal tsid object is removed even if it is not the
    // same instance.
    tsids.remove(tsid);
  }

  /**
   * Removes the tsid from the attribute caches, then from the name-keyed set and link maps, then
   * from tsidCache.
   */
  public void removeFromCache(TimeSeriesGroupDescription<TimeSeriesCategories> tsidToRemove) {
    checkNotNull(tsidToRemove);
    // Synchronized with handleTsId on the same tsid.
    synchronized (tsidToRemove) {
      removeFromAttributeCaches(tsidToRemove);
      if (isClusterTsid(tsidToRemove)) {
        handleClusterTsidRemoval(tsidToRemove);
      } else if (isServiceTsid(tsidToRemove)) {
        handleServiceTsidRemoval(tsidToRemove);
      } else if (isRoleTsid(tsidToRemove)) {
        handleRoleTsidRemoval(tsidToRemove);
      }
      // Removes the tsid entry only after removing all the references to it
      // from the other caches.
      removeFromTsidCache(tsidToRemove);
    }
    // Counted outside the lock, for every call, including calls for a tsid that was never cached.
    tsidRemovals.inc();
  }

  /**
   * Counts attribute names that have a value cache: the three created by the constructor plus
   * every name indexed or searched for creation since.
   */
  @Override
  public long getTotalAttributeNum() {
    return attributesCache.size();
  }

  /**
   * Returns the number of values per attribute as JSON.
   */
  @Override
  public String getValuesPerAttributeCount() {
    // Attribute name to the number of distinct values indexed for it, emptied sets included.
    Map<String, Long> attrValMap = Maps.newHashMap();
    for (Map.Entry<String, Cache<String, ConcurrentTsidSet>> entry : attributesCache.entrySet()) {
      attrValMap.put(entry.getKey(), entry.getValue().size());
    }
    return JsonUtil.valueAsString(attrValMap);
  }

  /**
   * Number of entries in tsidCache, one per distinct category-and-name key.
   */
  @Override
  public long getTsidNum() {
    return tsidCache.size();
  }

  /**
   * Sum of the value counts over all attributes. Example: CATEGORY with 3 values and SERVICE_NAME
   * with 5 gives 8.
   */
  @Override
  public long getTotalAttributeValueNum() {
    long totalAttrValues = 0;
    for (Cache<String, ConcurrentTsidSet> attrValueCache : attributesCache.values()) {
      totalAttrValues += attrValueCache.size();
    }
    return totalAttrValues;
  }

  /**
   * Returns, as JSON, the tsid count per attribute value, largest first and
   * limited to the configured maximum number of values per attribute.
   */
  @Override
  public String getTsidCountPerAttributeValue() {
    // Built per attribute from the current value sets. Values whose sets are being changed while
    // this runs may report sizes from either side of the change.
    Map<String, List<AttributeValueCounterEntry>> attrToValToTsidMap = Maps.newHashMap();
    for (Map.Entry<String, Cache<String, ConcurrentTsidSet>> entry : attributesCache.entrySet()) {
      List<AttributeValueCounterEntry> attrValTsidList = Lists.newArrayList();
      Map<String, ConcurrentTsidSet> attrValCache = entry.getValue().asMap();
      for (Map.Entry<String, ConcurrentTsidSet> attrValEntry : attrValCache.entrySet()) {
        attrValTsidList.add(new AttributeValueCounterEntry(attrValEntry.getKey(), attrValEntry
            .getValue().size()));
      }
      // Sorts by tsid count, largest first, so the subList below keeps the values with the most
      // tsids.
      Collections.sort(attrValTsidList);
      // Example: with a configured maximum of 2 and counts A:5, B:1, C:3, the attribute reports
      // [A, C]. With fewer values than the maximum, all of them are kept.
      int maxNumberOfAttrValForJmx =
          Math.min(CMONConfiguration.getSingleton().maxNumberOfAttrValForJmx(),
              attrValTsidList.size());
      attrToValToTsidMap.put(entry.getKey(),
          attrValTsidList.subList(0, maxNumberOfAttrValForJmx));
    }
    return JsonUtil.valueAsString(attrToValToTsidMap);
  }

  //Sum of the tsid set sizes over all attribute values.
  @Override
  public long getTotalAttributeValueTsidNum() {
    // A tsid adds one for each attribute value it is indexed under, so this total is normally
    // larger than getTsidNum.
    long ret = 0;
    for (Map.Entry<String, Cache<String, ConcurrentTsidSet>> entry : attributesCache.entrySet()) {
      Map<String, ConcurrentTsidSet> attrValCache = entry.getValue().asMap();
      for (ConcurrentTsidSet tsidCache : attrValCache.values()) {
        ret += tsidCache.size();
      }
    }
    return ret;
  }

  @Override
  public String getLeastSearchedAttributeValues() {
    return getOrderedSearchedAttributeValues(false);
  }

  @Override
  public String getMostSearchedAttributeValues() {
    return getOrderedSearchedAttributeValues(true);
  }

  /**
   * Entries sort largest first, so the most searched are the first N and the least searched are
   * the last N. Example: with 5 counters and N = 3, most returns indices 0 to 2 and least returns
   * 2 to 4. Both lists come back largest first.
   */
  private String getOrderedSearchedAttributeValues(boolean returnMost) {
    List<AttributeValueCounterEntry> attrValTsidList = Lists.newArrayList();
    for (Map.Entry<String, AtomicLong> attrValCounter : attributeValueSearchCounters.entrySet()) {
      attrValTsidList.add(new AttributeValueCounterEntry(attrValCounter.getKey(), attrValCounter
          .getValue().get()));
    }
    // Counter values are read once while building the list, so the order reflects a single pass
    // and later searches do not change it.
    Collections.sort(attrValTsidList);
    int maxConfiguredAttrNum = CMONConfiguration.getSingleton().maxNumberOfAttrValForJmx();
    if (returnMost) {
      int lastIndex = Math.min(maxConfiguredAttrNum, attrValTsidList.size());
      return JsonUtil.valueAsString(attrValTsidList.subList(0, lastIndex));
    } else {
      int firstIndex;
      // When there are no more counters than the maximum, the least searched list is every
      // counter.
      if (maxConfiguredAttrNum > attrValTsidList.size()) {
        firstIndex = 0;
      } else {
        firstIndex = attrValTsidList.size() - maxConfiguredAttrNum;
      }
      return JsonUtil.valueAsString(attrValTsidList.subList(firstIndex, attrValTsidList.size()));
    }
  }

  /**
   * Service name to the number of role names linked to it. Services whose role sets have emptied
   * still appear, with 0.
   */
  @Override
  public String getRoleCountPerService() {
    Map<String, Integer> attrValMap = Maps.newHashMap();
    for (Map.Entry<String, Set<String>> entry : serviceNameToRoleNameMap.entrySet()) {
      attrValMap.put(entry.getKey(), entry.getValue().size());
    }
    return JsonUtil.valueAsString(attrValMap);
  }

  /**
   * Cluster id to the number of linked service names. Clusters whose service sets have emptied
   * still appear, with 0.
   */
  @Override
  public String getServiceCountPerCluster() {
    Map<String, Integer> attrValMap = Maps.newHashMap();
    for (Map.Entry<String, Set<String>> entry : clusterToServiceNameMap.entrySet()) {
      attrValMap.put(entry.getKey(), entry.getValue().size());
    }
    return JsonUtil.valueAsString(attrValMap);
  }

  /**
   * The pattern rules of the regex planSearch apply, including the CASE_INSENSITIVE requirement
   * for non-user attributes.
   */
  @Override
  public UnmodifiableIterator<TimeSeriesGroupDescription<TimeSeriesCategories>> searchAttributesByRegEx(
      String attributeName, Pattern attributeValueRegEx) {
    checkNotNull(attributeName);
    checkNotNull(attributeValueRegEx);
    ImmutableList<ConcurrentTsidSet> searchPlan = planSearch(attributeName, attributeValueRegEx);
    return new ResultsIterator(searchPlan);
  }

  /**
   * True if the tsid is in the service's own SERVICE_NAME set, or in the ROLE_NAME set of any role
   * linked to the service. Membership uses the tsid's equals.
   */
  @Override
  public boolean belongsToService(TimeSeriesGroupDescription<TimeSeriesCategories> desc, String serviceName) {
    checkNotNull(desc);
    checkNotNull(serviceName);
    serviceName = getNormalizedAttrValue(TimeSeriesAttributeName.SERVICE_NAME.toString(), serviceName);
    // search through services and associated with them roles
    ConcurrentTsidSet serviceNameCache = serviceNameAttrCache.getIfPresent(serviceName);
    // The service's set holds the service tsid itself plus any tsid whose SERVICE_NAME attribute
    // has this value.
    if (null != serviceNameCache && serviceNameCache.theMap.containsKey(desc)) {
      return true;
    }

    // Without role links for the service, only the direct check above can succeed.
    Set<String> roles = serviceNameToRoleNameMap.get(serviceName);
    if (null == roles) {
      return false;
    }
    Iterator<String> iter = roles.iterator();
    while (iter.hasNext()) {
      String roleName = iter.next();
      ConcurrentTsidSet roleNameCache = roleNameAttrCache.getIfPresent(roleName);
      if (null != roleNameCache && roleNameCache.theMap.containsKey(desc)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if the tsid is in the cluster's own set, in the set of a linked service, or in the set of
   * a role of a linked service.
   */
  @Override
  public boolean belongsToCluster(TimeSeriesGroupDescription<TimeSeriesCategories> desc,
      String clusterId) {
    checkNotNull(desc);
    checkNotNull(clusterId);
    // search through the cluster, its services and their roles
    clusterId = getNormalizedAttrValue(TimeSeriesAttributeName.CLUSTER_ID.toString(), clusterId);
    ConcurrentTsidSet clusterIdCache = clusterIdAttrCache.getIfPresent(clusterId);
    if (null != clusterIdCache && clusterIdCache.theMap.containsKey(desc)) {
      return true;
    }
    // A cluster with no linked services can match only through its own CLUSTER_ID set.
    Set<String> services = clusterToServiceNameMap.get(clusterId);
    if (null == services) {
      return false;
    }
    Iterator<String> iter = services.iterator();
    while (iter.hasNext()) {
      String serviceName = iter.next();
      ConcurrentTsidSet serviceNameCache = serviceNameAttrCache.getIfPresent(serviceName);
      if (null != serviceNameCache && serviceNameCache.theMap.containsKey(desc)) {
        return true;
      }
      // Service names from the map are already normalized. Normalizing them again in
      // belongsToService leaves them unchanged, so the lookups still match.
      if (belongsToService(desc, serviceName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests the pattern only against cluster ids that are keys of clusterToServiceNameMap. A cluster
   * tsid that has never had a service linked is not found this way.
   */
  @Override
  public boolean belongsToCluster(TimeSeriesGroupDescription<TimeSeriesCategories> desc,
      Pattern clusterId) {
    checkNotNull(desc);
    checkNotNull(clusterId);
    // Applies the same CASE_INSENSITIVE rule as regex searches, since cluster ids are compared in
    // their stored normalized form.
    if (!TimeSeriesAttributeName.isAttributeUserGenerated(TimeSeriesAttributeName.CLUSTER_ID.toString())) {
      checkState((clusterId.flags() & Pattern.CASE_INSENSITIVE) != 0);
    }
    // matches() needs the whole id to match. The first matching cluster that contains the tsid
    // ends the scan.
    for (String aClusterId : clusterToServiceNameMap.keySet()) {
      Matcher matcher = clusterId.matcher(aClusterId);
      if (matcher.matches() && belongsToCluster(desc, aClusterId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests the pattern only against service names that have role links, so a service without roles
   * is never matched here, even by its own tsid.
   */
  @Override
  public boolean belongsToService(TimeSeriesGroupDescription<TimeSeriesCategories> desc, Pattern serviceName) {
    if (!TimeSeriesAttributeName.isAttributeUserGenerated(TimeSeriesAttributeName.SERVICE_NAME.toString())) {
      checkState((serviceName.flags() & Pattern.CASE_INSENSITIVE) != 0);
    }
    // Each matching service name is checked through the exact-name belongsToService, which looks
    // at the service's own set and its roles' sets.
    for (String aServiceName : serviceNameToRoleNameMap.keySet()) {
      Matcher matcher = serviceName.matcher(aServiceName);
      if (matcher.matches() && belongsToService(desc, aServiceName)) {
        return true;
      }
    }
    return false;
  }

}
