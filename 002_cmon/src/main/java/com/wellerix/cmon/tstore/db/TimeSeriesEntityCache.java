/*
 * Keeps an in-memory index of time series entities for lookup by name and for attribute search.
 * tsidCache maps a "category.name" key to an entity, attributesCache maps each attribute to a
 * cache from normalized value to the set of entities with that value, and denormalizedAttributes
 * holds each entity's attributes merged with those inherited from its ancestors. Initialization
 * from a relational or LevelDB store, and the update and remove methods, change these structures
 * while holding the entity object's monitor. Updates that can change inherited values bump a
 * counter, and the periodic run() re-processes every cached entity once that counter has moved.
 * Searches collect the matching sets and walk them lazily through ResultsIterator.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesHierarchyEvaluator;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore;
import com.wellerix.csd.tools.codahale.CodahaleMetric;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricName;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TimeSeriesEntityCache
 * 
 * Provides two caches: one is a cache of attributes to Sets of TSIDs and serves
 * to help us service tsquery; the other is a cache of latest TSIDs based on
 * names and types. This second cache serves to help us persist incoming data,
 * so we needn't go to the underlying DB to lookup tsids.
 */
public class TimeSeriesEntityCache extends PeriodicEnterpriseService implements TimeSeriesEntityStore {
  /**
   * Plain logger, used for the one-off warm-up and initialization messages.
   */
  private static final Logger LOG = LoggerFactory.getLogger(TimeSeriesEntityCache.class);
  /**
   * Wraps LOG so that repeated per-entity or per-query messages (unknown attributes, missing
   * caches, conflicts) are throttled to a 30-minute window instead of flooding the log.
   */
  private static final Logger THROTTLING_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // we will read ENTITY_INITIALIZATION_BATCH_SIZE + 1 entities in each batch
  private static final int ENTITY_INITIALIZATION_BATCH_SIZE
          = CMONConfiguration.getSingleton().getTsidInitializationBatchSize();

  /**
   * Entities with this exact name are skipped by both passes of initializeLdbStore, so they never
   * enter either cache.
   */
  private static final String INTERNAL_ENTITY_NAME = "__internal__";

  /**
   * Passed as true or negated to buildDenormalizedAttributesMap: the negated form (immutable
   * parent attributes only) drives the search index, and the true form drives the stored
   * denormalized map.
   */
  private static final boolean INCLUDE_MUTABLE_PARENT_ATTRIBUTES = true;

  /**
   * Metric descriptor paired with the entitiesDeleted counter through the same MBean context name.
   */
  private static final CodahaleMetric DELETED_ENTITIES_METRIC = new CodahaleMetric.Builder()
          .setName("entities_deleted")
          .setDescription("The number of entities that have been deleted from the time series entity cache")
          .setLabel("Time Series Entity Cache Number Of Deleted Entities")
          .setCodahaleMetricType(CodahaleMetricTypes.CodahaleMetricType.COUNTER)
          .setNumerator("entities")
          .setContext(new MetricName(TimeSeriesEntityCache.class, "entitiesDeleted").getMBeanName())
          .build();
          
  /**
   * Metric descriptor paired with the entitiesUpdated counter; the counter is bumped only when
   * updateAttributeCache finds an existing cached entity.
   */
  private static final CodahaleMetric UPDATED_ENTITIES_METRIC = new CodahaleMetric.Builder()
          .setName("entities_updated")
          .setDescription("The number of entities that have been updated in the time series entity cache")
          .setLabel("Time Series Entity Cache Number Of Updates To Entities")
          .setCodahaleMetricType(CodahaleMetricTypes.CodahaleMetricType.COUNTER)
          .setNumerator("entities")
          .setContext(new MetricName(TimeSeriesEntityCache.class, "entitiesUpdated").getMBeanName())
          .build();

  /**
   * Gauge descriptor for the entitiesMonitored gauge, whose value is the tsidCache size.
   */
  private static final CodahaleMetric MONITORED_ENTITIES_METRIC = new CodahaleMetric.Builder()
          .setName("entities_monitored")
          .setDescription("The number of entities monitored by Cloudera Management Service")
          .setLabel("Items in Time Series Entity Cache")
          .setCodahaleMetricType(CodahaleMetricTypes.CodahaleMetricType.GAUGE)
          .setNumerator("entities")
          .setContext(new MetricName(TimeSeriesEntityCache.class, "entitiesMonitored").getMBeanName())
          .build();

  /**
   * Lists the three descriptors above so the counters and gauge registered below can be published
   * under these names.
   */
  public static ImmutableList<CodahaleMetric> getMetricsToPublish() {
    return ImmutableList.of(DELETED_ENTITIES_METRIC, UPDATED_ENTITIES_METRIC, MONITORED_ENTITIES_METRIC);
  }
          
  // metrics
  private static final Counter entitiesUpdated = Metrics.newCounter(TimeSeriesEntityCache.class, "entitiesUpdated");
  /**
   * Static, so the count is shared by every instance of this class in the process.
   */
  private static final Counter entitiesDeleted = Metrics.newCounter(TimeSeriesEntityCache.class, "entitiesDeleted");
  /**
   * Read on demand: each sample calls getEntityCount(), so it reports the current number of keys
   * in tsidCache rather than a stored value.
   */
  private final Gauge entitiesMonitored = Metrics.newGauge(TimeSeriesEntityCache.class, "entitiesMonitored",
          new Gauge<Long>() {
            @Override
            public Long value() {
              return getEntityCount();
            }
          });

  // We start out with a descriptor at construction time; once a proxy is set
  // through setPollingScmProxy, its descriptor is used instead.
  private PollingScmProxy scmProxy;
  /**
   * Used directly by normalizeDbEntity; buildDenormalizedAttributesMap goes through
   * getDescriptor(), which prefers the proxy once one is set.
   */
  private final ReadOnlyScmDescriptorPlus descriptor;

  /**
   * Shared by tsidCache and every per-attribute cache built in getOrCreateAttributeCache, so all
   * of them get the same concurrency level and, when configured, the same access expiry.
   */
  private final CacheBuilder<Object, Object> cacheBuilder;

  /**
   * Maps each attribute to a cache from normalized attribute value to the set
   * of entities having that value.
   */
  private final ConcurrentMap<TimeSeriesAttribute, Cache<String, ConcurrentTsidSet>> attributesCache;

  /**
   * Maps category-qualified entity names to entities.
   */
  private final Cache<String, TimeSeriesEntity> tsidCache;

  /**
   * Builds the key used inside an attribute's value cache. For an attribute whose values are not
   * case sensitive, "host1" and "Host1" both become "HOST1" and land in one set; case-sensitive
   * values are kept as given.
   */
  private static String getNormalizedAttrValue(TimeSeriesAttribute attributeName, String attributeValue) {
    Preconditions.checkNotNull(attributeName);
    Preconditions.checkNotNull(attributeValue);

    return attributeName.isValueCaseSensitive() ? attributeValue : attributeValue.toUpperCase();
  }

  /**
   * A thread-safe set of entities built on ConcurrentHashMap keys; the Boolean value carries no
   * meaning. Adding an entity twice keeps one entry, and iteration does not throw if the set
   * changes concurrently.
   */
  private static class ConcurrentTsidSet {

    private final ConcurrentMap<TimeSeriesEntity, Boolean> theMap = new ConcurrentHashMap<TimeSeriesEntity, Boolean>(4);

    public void add(TimeSeriesEntity tsid) {
      theMap.put(tsid, Boolean.TRUE);
    }

    public Iterator<TimeSeriesEntity> iterator() {
      return theMap.keySet().iterator();
    }

    public void remove(TimeSeriesEntity tsid) {
      theMap.remove(tsid);
    }
  }

  /**
   * Walks a list of ConcurrentTsidSets one after another as a single sequence. An entity present
   * in more than one set is returned once per set.
   */
  private class ResultsIterator extends UnmodifiableIterator<TimeSeriesEntity> {

    private final ImmutableList<ConcurrentTsidSet> tsidResultSets;
    private Iterator<TimeSeriesEntity> iter;
    private final Iterator<ConcurrentTsidSet> resultSetsIterator;

    /**
     * An empty plan leaves iter null, so hasNext() answers false and next() throws
     * NoSuchElementException straight away.
     */
    public ResultsIterator(ImmutableList<ConcurrentTsidSet> tsidResultSets) {
      Preconditions.checkNotNull(tsidResultSets);
      this.tsidResultSets = tsidResultSets;
      resultSetsIterator = this.tsidResultSets.listIterator();
      if (resultSetsIterator.hasNext()) {
        iter = resultSetsIterator.next().iterator();
      } else {
        iter = null;
      }
    }

    @Override
    public boolean hasNext() {
      if (null == iter) {
        return false;
      }

      // Skips past exhausted or empty sets until it finds one with a remaining element or runs out
      // of sets. For example, with sets [{}, {a}], the first call moves to the second set and
      // returns true.
      while (!iter.hasNext() && resultSetsIterator.hasNext()) {
        iter = resultSetsIterator.next().iterator();
      }

      return iter.hasNext();
    }

    @Override
    public TimeSeriesEntity next() {
      if (null == iter) {
        throw new NoSuchElementException();
      }

      // hasNext() contains logic for iterating over all the input sets
      return iter.next();
    }
  }

  /**
   * Bumped whenever an update may change attributes that other entities inherit; run() compares it
   * with lastAttributeUpdateCount to decide whether a full refresh is needed.
   */
  private final AtomicLong recalculateCount = new AtomicLong(0);

  /**
   * Set only by initializeLdbStore or initializeDbStore. normalizeDbEntity and the hierarchy
   * evaluator read it, so one of these must run before entities are processed.
   */
  private TimeSeriesMetadataStore store;

  /**
   * Per-entity attribute map including mutable parent attributes, returned by
   * getDenormalizedAttributes. An entity's entry is removed in removeFromCache, and updateAllTsids
   * treats a missing entry as a removed entity.
   */
  private final ConcurrentMap<TimeSeriesEntity, Map<String, String>> denormalizedAttributes;

  /**
   * Value of recalculateCount at the last completed refresh; read and written only in run().
   */
  private long lastAttributeUpdateCount = 0;

  /**
   * Starts at the epoch (0 ms), which is what getLastTimeDenormalizedAttributesUpdated reports
   * until the first refresh runs.
   */
  private Instant lastTimeDenormalizedAttributesUpdated = new Instant(0);

  public TimeSeriesEntityCache(ReadOnlyScmDescriptorPlus descriptor,
          int cacheConcurrencyLevel) {
    // Passes 0 minutes, which the private constructor treats as no expiry, so cached entries stay
    // until they are removed explicitly.
    this(descriptor, cacheConcurrencyLevel, 0, CacheBuilder.newBuilder());
  }

  private TimeSeriesEntityCache(ReadOnlyScmDescriptorPlus descriptor, int cacheConcurrencyLevel,
          int cacheEvictionTimeMinutes,
          CacheBuilder<Object, Object> cacheBuilder) {
    // The periodic interval comes from configuration and controls how often run() checks whether a
    // refresh is due.
    super(CMONConfiguration.getSingleton().getUpdateDenormalizedAttributesFrequency(),
            TimeSeriesEntityCache.class.getSimpleName());

    Preconditions.checkNotNull(cacheBuilder);
    this.descriptor = descriptor;
    this.cacheBuilder = cacheBuilder;
    this.cacheBuilder.concurrencyLevel(cacheConcurrencyLevel);

    // Only a positive value enables expireAfterAccess; because the builder is shared, the expiry
    // applies to tsidCache and to every attribute cache as well.
    if (cacheEvictionTimeMinutes > 0) {
      this.cacheBuilder.expireAfterAccess(cacheEvictionTimeMinutes, TimeUnit.MINUTES);
    }

    attributesCache = Maps.newConcurrentMap();
    tsidCache = cacheBuilder.build();
    denormalizedAttributes = Maps.newConcurrentMap();
  }
  
  @Override
  public void run() {

    // Several increments between two runs collapse into one refresh. For example, with a last
    // count of 2 and a current count of 5, one updateAllTsids pass runs and 5 is recorded.
    long currentUpdateCount = recalculateCount.get();

    // Reading the counter once before the refresh means an increment made while the refresh is
    // running stays above the recorded value, so it triggers another pass on the next run.
    if (currentUpdateCount > lastAttributeUpdateCount) {
      updateAllTsids();
      lastTimeDenormalizedAttributesUpdated = Instant.now();
      lastAttributeUpdateCount = currentUpdateCount;
    }
  }

  /**
   * Re-indexes every entity currently in tsidCache so that denormalized maps and index entries
   * pick up changed ancestor attributes.
   */
  private void updateAllTsids() {

    for (TimeSeriesEntity tsid : tsidCache.asMap().values()) {
      // Takes the same per-entity monitor as removeFromCache, so an entity cannot be removed
      // halfway through its refresh. handleTsId locks the same object again, which is allowed
      // because Java monitors are reentrant.
      synchronized (tsid) {
        Map<String, String> oldAttrs = denormalizedAttributes.get(tsid);
        if (oldAttrs == null) {
          continue; // this entity has been removed -- skip it
        }
        handleTsId(tsid);
      }
    }
  }

  @Override
  public void setPollingScmProxy(PollingScmProxy scmProxy) {
    Preconditions.checkNotNull(scmProxy);
    this.scmProxy = scmProxy;
  }

  @VisibleForTesting
  void initialize(TimeSeriesStore tsstore) {
    if (tsstore instanceof DbTimeSeriesStore) {
      initializeDbStore((DbTimeSeriesStore) tsstore);
    } else if (tsstore instanceof LDBTimeSeriesStore) {
      initializeLdbStore(((LDBTimeSeriesStore) tsstore).getMetadataStore());
    } else {
      throw new UnsupportedOperationException(
              "Cannot initialize cache from unknown TimeSeriesStore");
    }
  }

  /**
   * Loads every entity from the LevelDB metadata store in two full passes and records the store
   * for later hierarchy lookups.
   */
  public void initializeLdbStore(LDBTimeSeriesMetadataStore store) {
    Preconditions.checkNotNull(store);

    Instant warmupStart = new Instant();

    // Assigned before any entity is processed, because handleTsId builds hierarchy evaluators from
    // this field.
    this.store = store;

    // build the TsidCache first
    for (TimeSeriesEntity entity : store.getAllTimeSeriesEntitiesFromDB()) {
      if (entity.getName().equals(INTERNAL_ENTITY_NAME)) {
        continue;
      }
      addToTsidCache(entity);
    }
    // then build the attributes cache
    for (TimeSeriesEntity entity : store.getAllTimeSeriesEntitiesFromDB()) {
      if (entity.getName().equals(INTERNAL_ENTITY_NAME)) {
        continue;
      }
      // handleTsId puts the entity into tsidCache again, which replaces the entry from the first
      // pass under the same key, and then indexes its attributes.
      handleTsId(entity);
    }

    // Joda treats a null end instant as the current time, so this measures the elapsed warm-up
    // time.
    Duration warmUpDuration = new Duration(warmupStart, null);
    LOG.info(String.format("Initialized TSID cache via LDBTimeSeriesStore in %s.", warmUpDuration.toString()));
  }

  /**
   * Pages through the relational store's entities by id, normalizes those without a type, and
   * indexes each result.
   */
  private void initializeDbStore(DbTimeSeriesStore tsstore) {
    Preconditions.checkNotNull(tsstore);

    Instant warmupStart = new Instant();

    // Must be set before the loop, since normalizeDbEntity writes back to and reads from this
    // field.
    this.store = tsstore;

    long firstId = 1;
    List<TimeSeriesEntity> entities;
    // A batch larger than the batch size is taken as a sign that more rows may follow. With a
    // batch size of 100, a full fetch of 101 entities is processed and the next fetch starts after
    // the last one's id; a fetch of 100 or fewer ends the loop.
    for (entities = tsstore.getEntities(firstId, ENTITY_INITIALIZATION_BATCH_SIZE + 1);
            entities.size() > ENTITY_INITIALIZATION_BATCH_SIZE;
            entities = tsstore.getEntities(firstId, ENTITY_INITIALIZATION_BATCH_SIZE + 1)) {
      for (TimeSeriesEntity entity : entities) {
        TimeSeriesEntity normalizedEntity = normalizeDbEntity(entity);
        if (normalizedEntity != null) {
          handleTsId(normalizedEntity);
        }
      }
      // Advances the paging start past the highest id just processed, so the next batch does not
      // repeat these entities.
      firstId = Iterables.getLast(entities).getId() + 1;
    }

    // Processes the last, short batch, which the loop condition left unhandled. When the very
    // first fetch is already short, all entities are handled here.
    for (TimeSeriesEntity entity : entities) {
      TimeSeriesEntity normalizedEntity = normalizeDbEntity(entity);
      if (normalizedEntity != null) {
        handleTsId(normalizedEntity);
      }
    }

    Duration warmUpDuration = new Duration(warmupStart, null);
    LOG.info(String.format("Initialized TimeSeriesEntityCache via DbTimeSeriesStore in %s.", warmUpDuration.toString()));
  }

  /**
   * Returns typed entities unchanged. For an untyped entity it derives a type from the entity's
   * category and the construction-time descriptor, saves the enriched attributes in the store, and
   * returns the store's re-read entity; it returns null when no type can be found.
   */
  private TimeSeriesEntity normalizeDbEntity(TimeSeriesEntity entity) {
    if (entity.getType() != null) {
      return entity;
    }

    TimeSeriesEntityType type = null;
    // Copies the attributes so the entity's own map is not modified while service and role type
    // attributes are added.
    Map<String, String> attributes = Maps.newHashMap(entity.getAttributes());
    // Reached only for entities without a type; the code assumes these are DbLongLivedTimeSeriesId
    // so it can read their category.
    DbLongLivedTimeSeriesId dbEntity = (DbLongLivedTimeSeriesId) entity;

    switch (dbEntity.getCategory()) {
      case SERVICE:
        ReadOnlyServiceDescriptor service = descriptor.getServices().get(entity.getName());
        if (service != null) {
          type = TimeSeriesEntityType.fromServiceType(service.getServiceType());
          attributes.put(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), service.getServiceType());
        } else {
          LOG.info("Service {} not found in the descriptor.", entity.getName());
        }
        break;
      case ROLE:
        ReadOnlyRoleDescriptor role = descriptor.getRoles().get(entity.getName());
        if (role != null) {
          // The role's service type and role type together pick the entity type and are both
          // stored as attributes, so they become searchable.
          type = TimeSeriesEntityType.fromRoleType(descriptor.getServiceType(role), role.getRoleType());
          attributes.put(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), descriptor.getServiceType(role));
          attributes.put(MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString(), role.getRoleType());
        } else {
          LOG.info("Role {} not found in the descriptor.", entity.getName());
        }
        break;
      // Other categories leave type null, so such entities are dropped below.
      default:
        break;
    }

    if (type == null) {
      LOG.info("Dropping entity {}. TimeSeriesEntityType could not be determined: {}.", entity.getName(),
              MoreObjects.toStringHelper(entity).add("name", entity.getName())
              .add("category", dbEntity.getCategory())
              .add("attributes", entity.getAttributes()).toString());
      return null;
    }

    // The enriched attributes are written to the store before the lookup so that the returned
    // entity carries the type and the new attributes.
    store.replaceTimeSeriesEntityAttributes(type, entity.getName(), attributes);
    return store.lookupTimeSeriesEntity(type, entity.getName());
  }

  /**
   * Process a TSID and cache the lookup values in our cache
   */
  private void handleTsId(TimeSeriesEntity tsid) {
    // Inserts or refreshes one entity in both the name cache and the attribute index while holding
    // its monitor.
    Preconditions.checkNotNull(tsid);

    synchronized (tsid) {
      // add to the TSID cache before processing its attributes.
      addToTsidCache(tsid);

      processTsIdAttributes(tsid);
    }
  }

  /**
   * Cache all of the attributes for a TSID.
   */
  private void processTsIdAttributes(TimeSeriesEntity tsid) {
    // Adds the entity to the value set of each indexable attribute and stores its full
    // denormalized map.
    Preconditions.checkNotNull(tsid);

    // Only immutable parent attributes are indexed here, while the stored map below also includes
    // mutable ones; removeFromAttributeCaches uses this same narrower form when it deletes
    // entries.
    Map<String, String> attributesToAdd = buildDenormalizedAttributesMap(tsid, !INCLUDE_MUTABLE_PARENT_ATTRIBUTES);

    for (Map.Entry<String, String> entry : attributesToAdd.entrySet()) {

      TimeSeriesAttribute attrName = TimeSeriesAttribute.fromString(entry.getKey());
      if (null == attrName) {
        THROTTLING_LOG.debug("Unknown attribute '" + entry.getKey() + "' for tsid: {}", tsid.getName());
        continue;
      }
      // A null result means the attribute is hidden; hidden attributes are never indexed.
      Cache<String, ConcurrentTsidSet> attrCache = getOrCreateAttributeCache(attrName);
      if (null == attrCache) {
        continue;
      }
      ConcurrentTsidSet attrValueCache = getOrCreateAttributeValueCache(attrCache, attrName, entry.getValue());
      attrValueCache.add(tsid);
    }

    // And the category attribute is always included
    Cache<String, ConcurrentTsidSet> attrCache =
            getOrCreateAttributeCache(MonitoringTypes.CATEGORY_ATTRIBUTE);
    ConcurrentTsidSet attrValueCache = getOrCreateAttributeValueCache(attrCache,
            MonitoringTypes.CATEGORY_ATTRIBUTE, tsid.getType().getCategory());

    // Written before the entity joins the category set, which is the last index entry added.
    denormalizedAttributes.put(tsid, buildDenormalizedAttributesMap(tsid, INCLUDE_MUTABLE_PARENT_ATTRIBUTES));

    // Add attribute to search cache.
    attrValueCache.add(tsid);
  }

  /**
   * Returns a map of denormalized attributes for a given TSID: its own
   * attributes plus those inherited from its ancestors.
   *
   * @param includeMutableParentAttributes whether mutable parent attributes should be
   *                                       included in the resulting attribute map.
   * @return Denormalized attributes map.
   */
  private Map<String, String> buildDenormalizedAttributesMap(TimeSeriesEntity entity,
          boolean includeMutableParentAttributes) {
    // Asks the hierarchy evaluator for the entity's ancestors and merges their attributes under
    // the entity's own.
    Preconditions.checkNotNull(entity);

    // Traverse through the hierarchy of entities and inherit attributes from parent entities if possible.
    TimeSeriesHierarchyEvaluator hierarchyEvaluator = new TimeSeriesHierarchyEvaluator(store, getDescriptor());
    ImmutableSet<TimeSeriesEntity> parentTsids = hierarchyEvaluator.getAncestors(entity);

    Map<String, String> parentAttributes = Maps.newHashMap();
    Set<String> conflictingParentAttributes = Sets.newHashSet();

    // An attribute that two ancestors report with different values is removed and blocked for
    // every later ancestor. For example, if parent A has rack=r1 and parent B has rack=r2, rack is
    // not inherited at all; if both have r1, rack=r1 is inherited.
    for (TimeSeriesEntity parent : parentTsids) {
      TimeSeriesEntityType parentType = parent.getType();

      List<TimeSeriesAttribute> attributes = Lists.newArrayList();
      attributes.addAll(parentType.getImmutableAttributes());
      if (includeMutableParentAttributes) {
        attributes.addAll(parentType.getMutableAttributes());
      }

      for (TimeSeriesAttribute attribute : attributes) {
        String attributeName = attribute.toString();
        String parentValue = parent.getAttributes().get(attributeName);

        if (parentValue != null && !conflictingParentAttributes.contains(attributeName)) {
          // Ancestors could have different values for the same attribute.
          // If there is any conflict, drop the attribute completely and inherit nothing
          String otherValue = parentAttributes.get(attributeName);
          if (otherValue != null && !otherValue.equals(parentValue)) {
            if (THROTTLING_LOG.isDebugEnabled()) {
              THROTTLING_LOG.debug("Conflicting entry for entity: " + entity.getName() + " on attribute: "
                      + attributeName + ", " + parentValue + ", other value: " + otherValue);
            }
            conflictingParentAttributes.add(attributeName);
            parentAttributes.remove(attributeName);
          } else {
            parentAttributes.put(attributeName, parentValue);
          }
        }
      }
    }

    Map<String, String> denormalizedAttributes = Maps.newHashMap();
    // Add in any direct attributes
    denormalizedAttributes.putAll(entity.getAttributes());

    // Add inherited parent attributes into the denormalized map
    for (Map.Entry<String, String> entry : parentAttributes.entrySet()) {
      // Direct attributes override inherited attributes, so don't
      // replace a direct attribute with a conflicting inherited attrib.
      if (!denormalizedAttributes.containsKey(entry.getKey())) {
        // Entity attributes are added first, so a direct value always wins over an inherited one.
        // Inherited values are interned because many descendants repeat the same strings.
        denormalizedAttributes.put(entry.getKey(), entry.getValue().intern());
      }
    }

    return denormalizedAttributes;
  }

  /**
   * Finds or creates the set for one normalized value. If two threads race, putIfAbsent keeps the
   * first set stored and the loser adopts it, so no entity is lost to a discarded set.
   */
  private ConcurrentTsidSet getOrCreateAttributeValueCache(Cache<String, ConcurrentTsidSet> attrCache,
          TimeSeriesAttribute attrName, String attrValue) {
    Preconditions.checkNotNull(attrCache);
    Preconditions.checkNotNull(attrName);
    Preconditions.checkNotNull(attrValue);

    String normalizedAttrValue = getNormalizedAttrValue(attrName, attrValue);

    ConcurrentTsidSet ret = attrCache.asMap().get(normalizedAttrValue);
    if (null == ret) {
      ret = new ConcurrentTsidSet();
      ConcurrentTsidSet oldAttrValCache = attrCache.asMap().putIfAbsent(normalizedAttrValue, ret);

      if (null != oldAttrValCache) {
        ret = oldAttrValCache;
      }
    }

    return ret;
  }

  /**
   * Finds or creates an attribute's value cache, using the same putIfAbsent pattern as above. It
   * returns null for hidden attributes, which callers must check.
   */
  private Cache<String, ConcurrentTsidSet> getOrCreateAttributeCache(
          TimeSeriesAttribute key) {
    if (key.isHidden()) {
      return null;
    }

    Cache<String, ConcurrentTsidSet> ret = attributesCache.get(key);
    if (null == ret) {
      ret = cacheBuilder.build();
      Cache<String, ConcurrentTsidSet> oldCache = attributesCache.putIfAbsent(key, ret);
      if (null != oldCache) {
        ret = oldCache;
      }
    }

    return ret;
  }

  /**
   * Returns the entity previously stored under the same "category.name" key, if any; the new
   * entity replaces it.
   */
  private TimeSeriesEntity addToTsidCache(TimeSeriesEntity entity) {
    Preconditions.checkNotNull(entity);

    String cacheKey = makeTimeSeriesEntityCacheKey(entity.getType(), entity.getName());
    return tsidCache.asMap().put(cacheKey, entity);
  }

  private void removeFromTsidCache(TimeSeriesEntity entity) {
    Preconditions.checkNotNull(entity);

    String cacheKey = makeTimeSeriesEntityCacheKey(entity.getType(), entity.getName());
    tsidCache.asMap().remove(cacheKey);
  }

  public CacheStats getTsidCacheStats() {
    return tsidCache.stats();
  }

  /**
   * Builds keys such as "X.n" for category "X" and name "n". Types that share a category and name
   * map to the same key.
   */
  private String makeTimeSeriesEntityCacheKey(TimeSeriesEntityType type, String name) {
    return type.getCategory() + "." + name;
  }

  /**
   * Looks up an entity by its type's category and its name.
   */
  public TimeSeriesEntity getTimeSeriesEntity(TimeSeriesEntityType type, String name) {
    // Both arguments must be non-null; a miss returns null.
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(name);

    String cacheKey = makeTimeSeriesEntityCacheKey(type, name);
    return tsidCache.asMap().get(cacheKey);
  }

  /**
   * Adds or refreshes an entity in the cache.
   */
  public void updateTsidCache(TimeSeriesEntity entity) {
    Preconditions.checkNotNull(entity);
    // Re-indexes the entity, replacing any cached entity with the same key and adding it to the
    // value sets of its current attributes.
    handleTsId(entity);

    // entities with descendant types trigger a recalculation of denormalized attributes.
    if (entity.getType().getDescendantTypes().size() > 0) {
      recalculateCount.incrementAndGet();
    }
  }

  /**
   * Query the attribute values in the cache to find all related TSIDs. For
   * example, `search hostId=1`
   */
  @Override
  public UnmodifiableIterator<TimeSeriesEntity> searchAttributes(
          String attributeName, String attributeValue) {
    // Unknown attributes, unindexed attributes and unmatched values all yield an iterator with no
    // elements rather than an error.
    Preconditions.checkNotNull(attributeName);
    Preconditions.checkNotNull(attributeValue);

    ImmutableList<ConcurrentTsidSet> searchPlan = planSearch(attributeName, attributeValue);
    return new ResultsIterator(searchPlan);
  }

  /**
   * Exact-value plan: normalizes the value in the same way as indexing does, then collects the
   * matching set plus any related immutable-attribute sets.
   */
  private ImmutableList<ConcurrentTsidSet> planSearch(String attributeName, String attributeValue) {

    TimeSeriesAttribute tsAttributeName = TimeSeriesAttribute.fromString(attributeName);
    if (null == tsAttributeName) {
      THROTTLING_LOG.debug("Unknown Attribute " + attributeName);
      return ImmutableList.of();
    }

    String normalizedAttrValue = getNormalizedAttrValue(tsAttributeName, attributeValue);

    Cache<String, ConcurrentTsidSet> attrCache = attributesCache.get(tsAttributeName);
    if (null == attrCache) {
      return ImmutableList.of();
    }

    ImmutableList.Builder<ConcurrentTsidSet> builder = ImmutableList.builder();
    addSingleAttrValueToBuilder(tsAttributeName, normalizedAttrValue, attrCache, builder);
    return builder.build();
  }

  /**
   * Regex plan: tests every stored value key of the attribute with a full match (matches(), not
   * find()) and collects each matching set.
   */
  private ImmutableList<ConcurrentTsidSet> planSearch(String attributeName, Pattern attributeValueRegEx) {

    TimeSeriesAttribute tsAttributeName = TimeSeriesAttribute.fromString(attributeName);
    if (null == tsAttributeName) {
      THROTTLING_LOG.debug("Unknown Attribute " + attributeName);
      return ImmutableList.of();
    }

    Cache<String, ConcurrentTsidSet> attrCache = attributesCache.get(tsAttributeName);
    if (null == attrCache) {
      return ImmutableList.of();
    }

    ImmutableList.Builder<ConcurrentTsidSet> builder = ImmutableList.builder();

    TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(attributeName);
    Preconditions.checkNotNull(attribute);
    // Keys of case-insensitive attributes are stored in upper case, so the pattern must carry
    // CASE_INSENSITIVE or it could miss them; without that flag, checkState throws
    // IllegalStateException.
    if (!attribute.isValueCaseSensitive()) {
      Preconditions.checkState((attributeValueRegEx.flags() & Pattern.CASE_INSENSITIVE) != 0);
    }

    for (String possibleMatch : attrCache.asMap().keySet()) {
      Matcher matcher = attributeValueRegEx.matcher(possibleMatch);
      if (matcher.matches()) {
        addSingleAttrValueToBuilder(tsAttributeName, possibleMatch, attrCache, builder);
      }
    }

    return builder.build();
  }

  /**
   * Adds the elements in the current attribute cache which matches the normalizedAttrValue to the builder. For
   * attributes which are not immutable also add the elements in the immutable attribute cache whose value matches
   * the entities in the current attribute cache to the builder.
   */
  private void addSingleAttrValueToBuilder(TimeSeriesAttribute attributeName, String normalizedAttrValue,
          Cache<String, ConcurrentTsidSet> attrCache, ImmutableList.Builder<ConcurrentTsidSet> builder) {
    // Only an existing set is read; unlike indexing, a search never creates a set.
    ConcurrentTsidSet currentAttributeCache = attrCache.getIfPresent(normalizedAttrValue);
    if (null == currentAttributeCache) {
      return; // give up
    }
    builder.add(currentAttributeCache);

    // For attributes that are not immutable in the TS hierarchy, we also want to incorporate the entries from the
    // cache of the corresponding immutable attribute
    TimeSeriesAttribute immutableAttribute = attributeName.getCorrespondingImmutableAttribute();
    if (immutableAttribute == null) {
      return;
    }

    // For each entity in the matched set, adds the whole set of entities that share its value for
    // the corresponding immutable attribute, widening the result to related entities.
    for (TimeSeriesEntity entity : currentAttributeCache.theMap.keySet()) {
      String attributeValue = entity.getAttributes().get(immutableAttribute.toString());
      if (attributeValue == null) {
        continue;
      }

      String normalizedAttributeValue = getNormalizedAttrValue(immutableAttribute, attributeValue);
      Cache<String, ConcurrentTsidSet> immutableAttributeCache = attributesCache.get(immutableAttribute);
      if (immutableAttributeCache == null) {
        THROTTLING_LOG.warn("Missing attribute cache: " + immutableAttribute);
        continue;
      }
      // No set may exist for that value; such values are skipped, since ImmutableList.Builder
      // rejects null elements.
      ConcurrentTsidSet tsidSet = immutableAttributeCache.getIfPresent(normalizedAttributeValue);
      if (tsidSet == null) {
        continue;
      }
      builder.add(tsidSet);
    }
  }

  @Override
  public UnmodifiableIterator<TimeSeriesEntity> getAllEntities() {

    // Returns a live view of tsidCache values, so entities added or removed while iterating may or
    // may not be seen.
    return (UnmodifiableIterator<TimeSeriesEntity>) Iterables.unmodifiableIterable(tsidCache.asMap().values())
            .iterator();
  }

  /**
   * Replaces an already cached entity's index entries with those of the given version. If no
   * entity is cached under its key, nothing changes and no counters move.
   */
  public void updateAttributeCache(TimeSeriesEntity entity) {
    Preconditions.checkNotNull(entity);

    String cacheKey = makeTimeSeriesEntityCacheKey(entity.getType(), entity.getName());
    TimeSeriesEntity oldTsid = tsidCache.asMap().get(cacheKey);

    if (null == oldTsid) {
      THROTTLING_LOG.info("Could not find old tsid for " + entity.getType().toString() + "." + entity.getName());
      return;  // die gracefully
    }

    entitiesUpdated.inc();

    // Any attribute change may affect descendants' inherited values, so a refresh is requested
    // whenever an existing entity is found.
    recalculateCount.incrementAndGet();

    // The old index entries are removed under the old object's monitor, and handleTsId then locks
    // the new object; these may be different objects, so the two steps are not one atomic change.
    synchronized (oldTsid) {
      removeFromAttributeCaches(oldTsid);
    }
    handleTsId(entity);
  }

  /**
   * Mirrors processTsIdAttributes: it removes the entity from the sets for the same immutable-only
   * denormalized attributes and from its category set.
   */
  private void removeFromAttributeCaches(TimeSeriesEntity tsid) {

    // The attributes are rebuilt from the store's current hierarchy, not read from
    // denormalizedAttributes.
    Map<String, String> oldTsidAttributes = buildDenormalizedAttributesMap(tsid, !INCLUDE_MUTABLE_PARENT_ATTRIBUTES);
    Preconditions.checkNotNull(oldTsidAttributes);

    for (Map.Entry<String, String> entry : oldTsidAttributes.entrySet()) {
      removeTsFromAttributeNameValueCache(tsid, entry.getKey(), entry.getValue());
    }

    // And the category attribute is always included
    removeTsFromAttributeNameValueCache(tsid, MonitoringTypes.CATEGORY_ATTRIBUTE.toString(),
            tsid.getType().getCategory());
  }

  private void removeTsFromAttributeNameValueCache(TimeSeriesEntity tsid, String attrName, String attrValue) {

    TimeSeriesAttribute tsAttributeName = TimeSeriesAttribute.fromString(attrName);
    if (null == tsAttributeName) {
      THROTTLING_LOG.debug("Unknown Attribute " + attrName);
      return;
    }

    if (tsAttributeName.isHidden()) {
      return;  // hidden attributes are never cached
    }

    Cache<String, ConcurrentTsidSet> attrCache = attributesCache.get(tsAttributeName);
    if (null == attrCache) {
      THROTTLING_LOG.warn("Could not find attribute cache for: " + attrName);
      return;
    }

    String normalizedAttrValue = getNormalizedAttrValue(tsAttributeName, attrValue);
    ConcurrentTsidSet tsids = attrCache.getIfPresent(normalizedAttrValue);
    if (null == tsids) {
      THROTTLING_LOG.debug("Could not find attribute value " + attrValue + " for attribute " + attrName);
      return;  // not necessarily unexpected, so DEBUG
    }

    // Only the entity is removed; the value's set stays in the cache even if it becomes empty.
    tsids.remove(tsid);
  }

  /**
   * Deletes the entity from the attribute index, the name cache and the denormalized map, and
   * counts the deletion.
   */
  public void removeFromCache(TimeSeriesEntity tsidToRemove) {
    Preconditions.checkNotNull(tsidToRemove);

    // only one thread should be operating on an individual tsid at a time.
    synchronized (tsidToRemove) {
      removeFromAttributeCaches(tsidToRemove);
      removeFromTsidCache(tsidToRemove);
      // Dropping this entry also marks the entity as removed for updateAllTsids, which checks for
      // it while holding the same monitor.
      denormalizedAttributes.remove(tsidToRemove);
    }

    // Counted on every call, whether or not the entity was actually cached.
    entitiesDeleted.inc();
  }

  @Override
  public UnmodifiableIterator<TimeSeriesEntity> searchAttributesByRegEx(
          String attributeName,
          Pattern attributeValueRegEx) {
    // Unlike the exact search, this one may throw IllegalStateException when a case-insensitive
    // attribute is given a case-sensitive pattern.
    Preconditions.checkNotNull(attributeName);
    Preconditions.checkNotNull(attributeValueRegEx);
    ImmutableList<ConcurrentTsidSet> searchPlan = planSearch(attributeName, attributeValueRegEx);
    return new ResultsIterator(searchPlan);
  }

  // Prefers the proxy's current descriptor over the one given at construction.
  private ReadOnlyScmDescriptorPlus getDescriptor() {
    if (scmProxy != null) {
      return scmProxy.getScmDescriptor();
    }
    return descriptor;
  }

  @Override
  public Map<String, String> getDenormalizedAttributes(TimeSeriesEntity tsid) {
    Preconditions.checkNotNull(tsid);

    // Entities that were never processed, or were removed, fall back to their own attributes
    // without any inherited values.
    Map<String, String> attributes = denormalizedAttributes.get(tsid);
    if (attributes != null) {
      return attributes;
    }

    return tsid.getAttributes();
  }

  public Instant getLastTimeDenormalizedAttributesUpdated() {
    return lastTimeDenormalizedAttributesUpdated;
  }

  public long getEntityCount() {
    // Counts the keys in tsidCache, so each "category.name" key is counted once; the gauge reports
    // this value.
    return tsidCache.size();
  }
}
