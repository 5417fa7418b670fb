package com.wellerix.cmon;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MetricDescription;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricSchema implements MetricInfo.MetricInfoSource {
  public final static String SUPPRESSED = "SUPPRESSED";

  /**
   * When set, aggregate metrics are generated in memory while the schema is loaded,
   * instead of being read from the database.
   */
  public final static boolean INITIALIZE_AGGREGATES_WITHOUT_DB = true;

  private static final Logger LOG = LoggerFactory.getLogger(MetricSchema.class);
  private static final ImmutableSet<TimeSeriesEntityType> AMON_RELATED_METRIC_SOURCES =
      ImmutableSet.of(MonitoringTypes.ACTIVITY_ENTITY_TYPE,
                      MonitoringTypes.ATTEMPT_ENTITY_TYPE,
                      MonitoringTypes.CLUSTER_ENTITY_TYPE);

  // There is a single current metric schema together with its metrics and hash.
  private static volatile MetricsAndHash metricsAndHash = null;
  private static volatile MetricSchema currentSchema = null;

  @VisibleForTesting
  public final Map<Integer, MetricInfo> metricsById;
  @VisibleForTesting
  public final HashMap<String, MetricInfo> metricByName;
  public final HashMap<String, MetricInfo> metricByUserFacingReadName;
  private final Map<String, MetricInfo> deprecatedMetrics;
  private final Map<String, MetricInfo> deprecatedAliases;

  public static enum MetricContextEnum { HOST, ATTEMPT, ACTIVITY, CLUSTER }

  public static enum ProcessState {
      RUNNING, SLEEPING, WAITING_FOR_DISK, ZOMBIED, TRACE_STOPPED, PAGING
  };

  public static enum AttemptStatus {
    RUNNING, SUCCEEDED, FAILED, UNASSIGNED, KILLED, COMMIT_PENDING,
    FAILED_UNCLEAN, KILLED_UNCLEAN, CMF_SUCCEEDED, CMF_UNKNOWN;

    public final static EnumSet<AttemptStatus> COMPLETED_STATUS =
        EnumSet.of(FAILED, KILLED, SUCCEEDED, CMF_SUCCEEDED, CMF_UNKNOWN);
    /**
     * Ordinals follow declaration order, so reordering or inserting constants changes what stored
     * ordinals decode to. An unknown ordinal maps to null.
     */
    protected static final HashMap<Integer, AttemptStatus> ORDINAL_MAP =
        new HashMap<Integer, AttemptStatus>();
    static {
      for (AttemptStatus val : EnumSet.allOf(AttemptStatus.class)) {
        ORDINAL_MAP.put(val.ordinal(), val);
      }
    }
    public static AttemptStatus getByOrdinal(final int idx) {
      return ORDINAL_MAP.get(idx);
    }

    public boolean isCompleted() {
      return COMPLETED_STATUS.contains(this);
    }
  }

  public static enum ActivityType {
    OOZIE, PIG, HIVE, MR, STREAMING;
    /**
     * As with AttemptStatus, the mapping depends on declaration order. An index outside the enum
     * gives null.
     */
    protected final static HashMap<Integer, ActivityType> ORDINAL_MAP =
        new HashMap<Integer, ActivityType>();
    static {
      for (ActivityType val : EnumSet.allOf(ActivityType.class)) {
        ORDINAL_MAP.put(val.ordinal(), val);
      }
    }

    public static ActivityType getByOrdinal(final int idx) {
      return ORDINAL_MAP.get(idx);
    }
  }

  public static enum TaskType { MAP, REDUCE, JOB_SETUP, JOB_CLEANUP, TASK_CLEANUP }

  private final Map<TimeSeriesEntityType, Map<Integer, MetricInfo>> statisticalAggregates =
          Maps.newHashMap();
  private final Map<TimeSeriesEntityType, Map<Integer, MetricInfo>> totalAggregates =
          Maps.newHashMap();
  private final Map<TimeSeriesEntityType, ReleaseRangeMap<List<MetricInfo>>> metricsBySourceAndVersion;

  // Roles and services are kept in their own maps.
  private final ReleaseRangeMap<List<MetricInfo>> allRolesMetricsByVersion;
  private final ReleaseRangeMap<List<MetricInfo>> allServicesMetricsByVersion;

  protected boolean initialized;

  static {
    // This loads the test schema only if the resource is on the classpath. Any failure is only
    // logged, so loading the class never fails because of it.
    try {
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      if (null != classLoader.getResource("test-schema.json")) {
        initializeSchemaForTests();
      }
    } catch (Exception ex) {
      LOG.warn("Could not find or initialize default schema",ex);
    }
  }

  ///
  /// Static methods for updating and retrieving the current schema
  ///

  /**
   * Initialize the current system metrics schema, including aggregates, from the
   * test-schema.json resource.
   */
  @VisibleForTesting
  public static void initializeSchemaForTests() throws NoSuchAlgorithmException, IOException {
    MetricSchema coreMetrics = createFromSchemaResource("test-schema.json", true);
    updateSchema(coreMetrics);
  }

  public MetricSchema() {
    metricsById = new HashMap<Integer, MetricInfo>();
    metricByName = new HashMap<String, MetricInfo>();
    metricByUserFacingReadName = new HashMap<String, MetricInfo>();
    metricsBySourceAndVersion = Maps.newHashMap();
    allRolesMetricsByVersion = ReleaseRangeMap.create();
    allServicesMetricsByVersion = ReleaseRangeMap.create();
    deprecatedMetrics = Maps.newHashMap();
    deprecatedAliases = Maps.newHashMap();
    initialized = false;
  }

  public static MetricSchema getCurrentSchema() {
    return currentSchema;
  }

  public static String getCurrentMetricsAndHash() {
    return getCurrentMetricsAndHash(false);
  }

  public static String getCurrentMetricsAndHash(boolean prettyFormat) {
    return JsonUtil2.valueAsString(metricsAndHash, prettyFormat);
  }

  public static String getCurrentMetricsHash() {
    if (metricsAndHash == null) {
      return null;
    }
    return metricsAndHash.getMetricsHash();
  }

  ///
  /// Schema initialization
  ///

  public static MetricSchema createFromSchemaResource(String coreSchemaResourceName)
      throws NoSuchAlgorithmException, IOException {
    return createFromSchemaResource(coreSchemaResourceName, false);
  }

  /**
   * Load the metric definitions from the named resource, using the configured
   * ClassLoader.
   *
   * @param coreSchemaResourceName
   *          name of the resource to load
   * @param initializeAggregatesWithoutDb
   *          whether to generate the aggregate metrics in memory
   * @throws IOException
   */
  public static MetricSchema createFromSchemaResource(String coreSchemaResourceName,
                                                      boolean initializeAggregatesWithoutDb)
      throws NoSuchAlgorithmException, IOException {
    MetricSchema metrics = new MetricSchema();
    metrics.initialize(coreSchemaResourceName);

    if (initializeAggregatesWithoutDb) {
      // No existing aggregates are passed in, and both filters never match, so the builder's
      // output depends only on the metric schema.
      MetricIdGenerator idGenerator = new MetricIdGenerator(ImmutableSet.of(), metrics);
      CrossEntityAggregateMetricBuilder aggregateBuilder =
          new CrossEntityAggregateMetricBuilder(idGenerator,
              CrossEntityAggregateMetricFilter.NEVER_MATCHES,
              CrossEntityAggregateMetricFilter.NEVER_MATCHES);
      // A set is used because the same aggregate may come out of more than one base metric. A
      // duplicate would make initialize throw.
      Set<MetricInfo> newAggregates = Sets.newHashSet();
      // Aggregates are built from every non-deprecated metric of the loaded schema.
      for (MetricInfo metric : metrics.getAllMetricInfo()) {
        Set<MetricInfo> aggregates = aggregateBuilder.createMetrics(metric, ImmutableSet.of());
        for (MetricInfo aggregate: aggregates) {
          newAggregates.add(aggregate);
        }
      }

      // Combine stock, aggregate and deprecated metrics into a new schema, then return that.
      Set<MetricInfo> allMetrics = Sets.newHashSet(metrics.getAllMetricInfo());
      allMetrics.addAll(newAggregates);
      // Deprecated metrics have to be passed on again, because the fresh schema built next only
      // holds what it is given.
      allMetrics.addAll(metrics.getDeprecatedMetrics());
      // The first schema has already been initialized and would ignore another initialize call. So
      // a new instance is built from the combined set.
      metrics = new MetricSchema();
      metrics.initialize(allMetrics);
    }
    return metrics;
  }

  protected InputStream makeSchemaInputStream(String schemaResourceName) {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    LOG.info("Schema json: " + classLoader.getResource(schemaResourceName));
    return classLoader.getResourceAsStream(schemaResourceName);
  }

  /**
   * Update the current system MetricSchema.
   */
  public static void updateSchema(MetricSchema newMetricSchema) throws IOException,
      NoSuchAlgorithmException {
    Preconditions.checkNotNull(newMetricSchema);
    // The hash is computed before the switch. A failure here leaves the current schema and hash
    // unchanged.
    MetricsAndHash newMetricsAndHash = MetricsAndHash.createMetricsAndHash(newMetricSchema);
    switchSchemas(newMetricSchema, newMetricsAndHash);
  }

  /**
   * Builds a new schema from the given metrics and hash and makes it the current one.
   */
  public static void updateSchema(MetricsAndHash newMetricsAndHash) throws IOException {
    Preconditions.checkNotNull(newMetricsAndHash);
    MetricSchema newSchema = new MetricSchema();
    newSchema.initialize(newMetricsAndHash);
    switchSchemas(newSchema, newMetricsAndHash);
  }

  private static void switchSchemas(MetricSchema newMetricSchema,
      MetricsAndHash newMetricsAndHash) {
    Preconditions.checkNotNull(newMetricSchema);
    Preconditions.checkNotNull(newMetricsAndHash);
    if (null != metricsAndHash) {
      LOG.info("Switching metrics schema from {} to {}", metricsAndHash.getMetricsHash(),
          newMetricsAndHash.getMetricsHash());
    } else {
      LOG.info("Setting current metrics schema to {}", newMetricsAndHash.getMetricsHash());
    }
    // These two volatile fields are written one after the other, not as a unit. A reader running
    // between the writes can see the new hash with the old schema.
    metricsAndHash = newMetricsAndHash;
    currentSchema = newMetricSchema;
  }

  public void initialize(String schemaResourceName) throws IOException, NoSuchAlgorithmException {
    Preconditions.checkNotNull(schemaResourceName);
    // The stream may be null if the resource is missing. In that case the failure surfaces when it
    // is parsed.
    InputStream json = makeSchemaInputStream(schemaResourceName);
    Map<String, MetricInfo> objMap =
        JsonUtil2.valueFromStream(new TypeReference<Map<String, MetricInfo>>() {}, json);
    // The JSON is a map keyed by name. Only its values are used, so the keys do not have to match
    // the metric names.
    initialize(objMap.values());
  }

  public static void initializeFromInputStream(InputStream json) throws IOException {
    Preconditions.checkNotNull(json);
    MetricsAndHash newMetricsAndHash = JsonUtil2.valueFromStream(MetricsAndHash.class, json);
    updateSchema(newMetricsAndHash);
  }

  public static void initializeFromMetricsAndHashResource(String schemaResourceName)
      throws IOException {
    Preconditions.checkNotNull(schemaResourceName);
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    LOG.info("Schema json: " + classLoader.getResource(schemaResourceName));
    initializeFromInputStream(classLoader.getResourceAsStream(schemaResourceName));
  }

  void initialize(MetricsAndHash metricsAndHash) throws IOException {
    initialize(metricsAndHash.getMetrics());
  }

  /**
   * Initializes metrics schema using the given collection of metrics.
   */
  public synchronized void initialize(Collection<MetricInfo> metrics) {
    // A second call is ignored, not merged in, so a schema is fixed once it is initialized. A new
    // schema needs a new instance.
    if (initialized) {
      LOG.info("MetricSchema already initialized");
      return;
    }
    for (MetricInfo minfo : metrics) {
      // Deprecated metrics skip every name and id check below. They only go into the deprecated
      // maps, where a later entry with the same name or alias replaces an earlier one.
      if (minfo.getDeprecated()) {
        deprecatedMetrics.put(minfo.getName(), minfo);
        deprecatedAliases.put(minfo.getName(), minfo);
        for (String alias : minfo.getAliases()) {
          deprecatedAliases.put(alias, minfo);
        }
      } else {
        if (Strings.isNullOrEmpty(minfo.getName())) {
          throw new UnsupportedOperationException(
                  String.format("Metric %d has no name.", minfo.getId()));
        }
        if (metricByName.containsKey(minfo.getName())) {
          throw new UnsupportedOperationException(
                  String.format("Metric %s already exists", minfo.getName()));
        }
        if (metricByUserFacingReadName.containsKey(minfo.getNameForUserFacingReadPath())) {
          throw new UnsupportedOperationException(
                  String.format(
                          "Metric with user facing name %s already exists",
                          minfo.getNameForUserFacingReadPath()));
        }
        // A user-facing read name may not equal another metric's internal name, so a lookup by
        // either name finds one metric only. A metric whose user-facing name equals its own name
        // passes only if this check runs before its own name is added.
        if (metricByName.containsKey(minfo.getNameForUserFacingReadPath())) {
          throw new UnsupportedOperationException(
                  String.format(
                          "Metric with name %s exists and collides with the user facing name of %s",
                          minfo.getNameForUserFacingReadPath(), minfo.getName()));
        }

        // Both name maps are filled before the id check. If the id is a duplicate, the exception
        // leaves these maps partly updated and `initialized` false.
        metricByName.put(minfo.getName(), minfo);
        metricByUserFacingReadName.put(minfo.getNameForUserFacingReadPath(), minfo);
        if (metricsById.containsKey(minfo.getId())) {
          throw new UnsupportedOperationException(String.format("Metric %d (%s) already exists",
                  minfo.getId(), minfo.getName()));
        }
        metricsById.put(minfo.getId(), minfo);
        addMetricInfoSources(minfo);
        // The metric's enum is registered by id and stored on the metric, so getMetricEnumByName
        // can answer without a second lookup.
        MetricEnum.addToMap(minfo.getId());
        minfo.setMetricEnum(MetricEnum.getById(minfo.getId()));
      }
    }
    // The aggregation maps are built only after every metric has been added, because an
    // aggregate's base metric may appear later in the collection.
    initializeMetricAggregationsMap();
    initialized = true;
  }

  private void initializeMetricAggregationsMap() {
    for (MetricInfo metric : metricByName.values()) {
      // A metric with no base source is not an aggregate, so it has no place in either aggregation
      // map.
      if (null == metric.getBaseSource()) {
        continue;
      }

      if (metric.isCrossEntityTotalMetric()) {
        updateAggregationsMap(totalAggregates, metric);
      } else {
        updateAggregationsMap(statisticalAggregates, metric);
      }
    }
  }

  private void updateAggregationsMap(
      Map<TimeSeriesEntityType, Map<Integer, MetricInfo>> aggregates, MetricInfo metric) {
    // An unknown base source or base metric throws, so a bad aggregate fails schema loading early
    // instead of failing at lookup time.
    TimeSeriesEntityType sourceType = TimeSeriesEntityType.fromString(metric.getBaseSource());
    if (sourceType == null) {
      throw new InvalidParameterException("Unknown source: " + metric.getBaseSource());
    }

    Map<Integer, MetricInfo> entityAggregates = aggregates.get(sourceType);
    if (null == entityAggregates) {
      entityAggregates = Maps.newHashMap();
      aggregates.put(sourceType, entityAggregates);
    }

    MetricInfo baseMetric = metricByName.get(metric.getBaseMetric());
    if (null == baseMetric)
      throw new InvalidParameterException("Could not find base metric: " + metric.getBaseMetric());

    // Aggregates are keyed by the id of their base metric.
    entityAggregates.put(baseMetric.getId(), metric);
  }

  private static void splitReleaseRange(
      ReleaseRangeMap<List<MetricInfo>> map, Map.Entry<Range<Release>,
      List<MetricInfo>> entry, Release point) {
    Range<Release> range = entry.getKey();
    // Both halves are closed-open, so the point itself falls only in the right half. Splitting [1,
    // 5) at 3 gives [1, 3) and [3, 5). This assumes the entry's range has both endpoints bounded.
    Range<Release> left = Range.closedOpen(range.lowerEndpoint(), point);
    Range<Release> right = Range.closedOpen(point, range.upperEndpoint());
    List<MetricInfo> list = entry.getValue();
    // The old range has to be removed before the halves go in, so the map never holds two entries
    // covering the same releases.
    map.remove(range);
    map.put(left, list);
    // we have to copy the value list to avoid pointing to the same value
    // in both (previous) ranges.
    map.put(right, new ArrayList<MetricInfo>(list));
  }

  private ReleaseRangeMap<List<MetricInfo>> getMetricsByVersionMap(
      TimeSeriesEntityType entity) {
    ReleaseRangeMap<List<MetricInfo>> metricsByVersion;
    if (MonitoringTypes.ROLE_ENTITY_TYPE.equals(entity)) {
      metricsByVersion = allRolesMetricsByVersion;
    } else if (MonitoringTypes.SERVICE_ENTITY_TYPE.equals(entity)) {
      metricsByVersion = allServicesMetricsByVersion;
    } else {
      metricsByVersion = metricsBySourceAndVersion.get(entity);
      if (null == metricsByVersion) {
        // A source seen for the first time gets an empty map, so this lookup never returns null.
        // getDisjointRangesCovered therefore also creates an entry as a side effect.
        metricsByVersion = ReleaseRangeMap.create();
        metricsBySourceAndVersion.put(entity, metricsByVersion);
      }
    }
    return metricsByVersion;
  }

  /**
   * Registers the metric under every source and release range it is defined for.
   * @param minfo
   */
  private void addMetricInfoSources(MetricInfo minfo) {
    for (Map.Entry<TimeSeriesEntityType, ReleaseRangeMap<String>> entry :
            minfo.getVersionedMetricSources().entrySet()) {
      TimeSeriesEntityType source = entry.getKey();
      ReleaseRangeMap<List<MetricInfo>> metricsByVersion = getMetricsByVersionMap(source);
      for (Range<Release> range : entry.getValue().asMapOfRanges().keySet()) {
        // CM ranges are not split like the CDH branch: every CM range of every metric shares one
        // list, the one held for CmReleases.MGMT. If a CM range does not cover MGMT, the lookup
        // keeps returning null and each such range gets its own new list.
        if ("CM".equals(range.lowerEndpoint().getProduct())) {
          // CM ranges all share the list found for CmReleases.MGMT; the first one
          // creates that list.
          List<MetricInfo> metricInfos = metricsByVersion.get(CmReleases.MGMT);
          if (metricInfos == null) {
            metricInfos = new ArrayList<MetricInfo>();
            metricsByVersion.put(range, metricInfos);
          }
          metricInfos.add(minfo);
        } else {
          // Add the new range by splitting existing ranges (e.g., [-, 5) into
          // [-, 1) and [1, 5)) and adding a new range [1, +) for the new range
          // [1, +).
          Map.Entry<Range<Release>, List<MetricInfo>> lowerEndpointEntry =
              metricsByVersion.getEntry(range.lowerEndpoint());
          if (lowerEndpointEntry != null) {
            Range<Release> lowerEndpointRange = lowerEndpointEntry.getKey();
            Release lowerEndpointRangeLeft = lowerEndpointRange.lowerEndpoint();
            if (!range.lowerEndpoint().equals(lowerEndpointRangeLeft)) {
              splitReleaseRange(metricsByVersion, lowerEndpointEntry, range
                  .lowerEndpoint());
            }
          }

          // The upper endpoint is exclusive. An entry that holds it starts at or after it, so
          // splitting there keeps the part beyond the new range separate.
          Map.Entry<Range<Release>, List<MetricInfo>> upperEndpointEntry =
              metricsByVersion.getEntry(range.upperEndpoint());
          if (upperEndpointEntry != null) {
            splitReleaseRange(metricsByVersion, upperEndpointEntry, range
                .upperEndpoint());
          }

          // Gaps are the parts of the new range that no existing entry covers yet. They get empty
          // lists so the loop below can add the metric to every sub-range alike.
          List<Range<Release>> gaps = new LinkedList<Range<Release>>();

          RangeMap<Release, List<MetricInfo>> mapCovered =
              metricsByVersion.subRangeMap(range);
          // simplest case, no overlap
          if ((mapCovered == null)
              || mapCovered.asMapOfRanges().isEmpty()) {
            metricsByVersion.put(range, new ArrayList<MetricInfo>());
          } else {
            Range<Release> rangeInMap;
            // This walk relies on the sub-range map giving ranges in ascending order. Each place
            // where the next range does not start where the last one ended is a gap.
            Release prev = range.lowerEndpoint();
            for (Iterator<Range<Release>> it =
                mapCovered.asMapOfRanges().keySet().iterator(); it.hasNext();) {
              rangeInMap = it.next();
              if (!rangeInMap.lowerEndpoint().equals(prev)) {
                Range<Release> gap =
                    Range.closedOpen(prev, rangeInMap
                        .lowerEndpoint());
                gaps.add(gap);
              }
              prev = rangeInMap.upperEndpoint();
            }

            // Any stretch after the last covered range, up to the new range's end, is a trailing
            // gap.
            if (!prev.equals(range.upperEndpoint())) {
              gaps.add(Range.closedOpen(prev, range.upperEndpoint()));
            }

            for (Range<Release> gap : gaps) {
              metricsByVersion.put(gap, new ArrayList<MetricInfo>());
            }
          }

          // we should have all ranges with contiguous values and no overlaps
          // choose value for all ranges covered by current range
          for (List<MetricInfo> metricInfos :
              metricsByVersion.subRangeMap(range).asMapOfRanges().values()) {
            metricInfos.add(minfo);
          }
        }
      }
    }
  }

  /**
   * Returns a disjoint set of ranges covered by current range for a particular entity
   */
  public Set<Range<Release>> getDisjointRangesCovered(TimeSeriesEntityType entity,
      Range<Release> range) {
    ReleaseRangeMap<List<MetricInfo>> metricsByVersion = getMetricsByVersionMap(entity);
    RangeMap<Release, List<MetricInfo>> subMap = metricsByVersion.subRangeMap(range);
    // This is a live view of the range map, not a copy.
    return subMap.asMapOfRanges().keySet();
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Get information about a metric or null for unknown metric.
   */
  public MetricInfo getMetricInfo(int id) {
    Preconditions.checkState(initialized);
    return metricsById.get(id);
  }

  public MetricInfo getMetricInfo(MetricEnum metric) {
    return getMetricInfo(metric.getUniqueMetricId());
  }

  /**
   * Returns all current metric information in the system (non-deprecated).
   */
  public Collection<MetricInfo> getAllMetricInfo() {
    Preconditions.checkState(initialized);
    // This is the live map's view, so it reflects the map and is not a separate list.
    return metricByName.values();
  }

  /**
   * Get all deprecated (i.e., unsupported) metrics.
   */
  public Collection<MetricInfo> getDeprecatedMetrics() {
    return Collections.unmodifiableCollection(deprecatedMetrics.values());
  }

  /**
   * Get the names of all deprecated (i.e., unsupported) metrics
   */
  public Set<String> getDeprecatedMetricNames() {
    return Collections.unmodifiableSet(deprecatedMetrics.keySet());
  }

  /**
   * Returns all deprecated aliases
   */
  public Set<String> getDeprecatedMetricAliases() {
    return Collections.unmodifiableSet(deprecatedAliases.keySet());
  }

  @VisibleForTesting
  public MetricInfo getDeprecatedMetricByName(String metricName) {
    return deprecatedMetrics.get(metricName);
  }

  public Collection<MetricInfo> getMetricInfo(String ctx) {
    Preconditions.checkState(initialized);
    ArrayList<MetricInfo> res = new ArrayList<MetricInfo>();
    for (MetricInfo mi : getAllMetricInfo()) {
      if (mi.hasContext(ctx))
        res.add(mi);
    }
    return res;
  }

  /**
   * Get metrics that need to be aggregated for a source type.
   *
   * @param baseMetric
   *          the metric that will provide the values for aggregation
   * @param entityType
   *          the source time series entity
   * @return target metric with aggregated values or null if aggregation shouldn't occur for the
   * entityType
   */
  public MetricInfo getAggregationTargetMetric(MetricDescription baseMetric,
      TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(entityType);

    Map<Integer, MetricInfo> aggregationTargetMetrics = statisticalAggregates.get(entityType);
    if (null == aggregationTargetMetrics) {
      return null;
    }
    // A missing source type and a base metric without an aggregate both give null.
    return aggregationTargetMetrics.get(baseMetric.getUniqueMetricId());
  }

  /**
   * Get metrics that need to be aggregated for a source type. Aggregates that are not
   * applicable to any version of the target entity type are filtered out.
   * @param baseMetric The metric with measurements to aggregate
   * @param sourceType The source of the measurements to aggregate
   * @param targetType The entity type the aggregate is for
   */
  public MetricInfo getAggregationTargetMetric(MetricDescription baseMetric,
      TimeSeriesEntityType sourceType, TimeSeriesEntityType targetType) {

    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(sourceType);
    Preconditions.checkNotNull(targetType);

    Map<Integer, MetricInfo> aggregationTargetMetrics = statisticalAggregates.get(sourceType);
    if (null == aggregationTargetMetrics) {
      return null;
    }

    MetricInfo metricInfo = aggregationTargetMetrics.get(baseMetric.getUniqueMetricId());
    if (metricInfo == null) {
      return null;
    }

    // An aggregate that exists for the source but can never apply to the target type is treated as
    // absent.
    if (!metricInfo.isApplicableToAnyVersionOfEntity(targetType)) {
      return null;
    }

    return metricInfo;
  }

  /**
   * Get metrics that need to be total aggregated (e.g. instead of grouping by host or rack, sum the
   * values) for a source type.
   *
   * @param baseMetric
   *          the metric that will provide the values for aggregation
   * @param entityType
   *          the source time series entity
   * @return target metric with aggregated values or null if aggregation shouldn't occur for the
   *         entityType
   */
  public MetricInfo getTotalAggregationTargetMetric(MetricDescription baseMetric,
      TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(entityType);

    Map<Integer, MetricInfo> aggregationTargetMetrics = totalAggregates.get(entityType);
    if (null == aggregationTargetMetrics) {
      return null;
    }

    return aggregationTargetMetrics.get(baseMetric.getUniqueMetricId());
  }

  /**
   * Get metrics that need to be total aggregated. Aggregates that are not
   * applicable to any version of the target entity type are filtered out.
   * @param baseMetric The metric with measurements to aggregate
   * @param sourceType The source of the measurements to aggregate
   * @param targetType The entity type the aggregate is for
   */
  public MetricInfo getTotalAggregationTargetMetric(MetricDescription baseMetric,
      TimeSeriesEntityType sourceType, TimeSeriesEntityType targetType) {

    Preconditions.checkNotNull(baseMetric);
    Preconditions.checkNotNull(sourceType);
    Preconditions.checkNotNull(targetType);

    Map<Integer, MetricInfo> aggregationTargetMetrics = totalAggregates.get(sourceType);
    if (null == aggregationTargetMetrics) {
      return null;
    }

    MetricInfo metricInfo = aggregationTargetMetrics.get(baseMetric.getUniqueMetricId());
    if (metricInfo == null) {
      return null;
    }

    if (!metricInfo.isApplicableToAnyVersionOfEntity(targetType)) {
      return null;
    }

    return metricInfo;
  }

  /**
   * Checks if an entity type has an aggregation (total or other) defined for the given metric.
   * @param metric the metric that will provide the values for aggregation
   * @param entityType the entity type to check
   * @return true iff the metric should be aggregated
   */
  public boolean shouldMetricBeAggregatedForEntity(MetricDescription metric,
      TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(entityType);
    // This uses the two-argument lookups, so no target-type filtering happens here.
    return getAggregationTargetMetric(metric, entityType) != null ||
        getTotalAggregationTargetMetric(metric, entityType) != null;
  }

  /**
   * Get the metric used for constructing a weighted average.
   */
  public MetricDescription getWeightingMetric(MetricDescription metric,
      TimeSeriesEntityType entityType) {
    MetricInfo aggregationTargetMetric = getAggregationTargetMetric(metric, entityType);
    if (aggregationTargetMetric == null) {
      return null;
    }

    if (aggregationTargetMetric.getWeightingMetricName() == null) {
      return null;
    }

    return getMetricInfoByName(aggregationTargetMetric.getWeightingMetricName());
  }

  @Override
  public MetricInfo getMetricInfoByName(String name) {
    Preconditions.checkState(initialized);
    Preconditions.checkNotNull(name);
    return metricByName.get(name);
  }

  @Nullable
  public MetricEnum getMetricEnumByName(String metricName) {
    Preconditions.checkNotNull(metricName);
    MetricInfo minfo = metricByName.get(metricName);
    if (null == minfo) {
      return null;
    }
    return minfo.getMetricEnum();
  }

  @Override
  public MetricInfo getMetricInfoByNameForUserFacingReadPath(String name) {
    Preconditions.checkState(initialized);
    Preconditions.checkNotNull(name);
    return metricByUserFacingReadName.get(name);
  }

  public ImmutableList<MetricInfo> getMetricInfoForSource(TimeSeriesEntityType source) {
    return getMetricInfoForSource(source, CdhReleases.ANY);
  }

  public ImmutableList<MetricInfo> getMetricInfoForSource(String source) {
    return getMetricInfoForSource(source, CdhReleases.ANY);
  }

  public ImmutableList<MetricInfo> getMetricInfoForSource(String source,
      Release release) {
    Preconditions.checkState(initialized);
    if (null == source)
      return ImmutableList.of();

    // Source names are upper-cased before lookup, so the match ignores case. An unknown name gives
    // a null type and an empty list.
    return getMetricInfoForSource(TimeSeriesEntityType.fromString(source
        .toUpperCase()), release);
  }

  public ImmutableList<MetricInfo> getMetricInfoForSource(
      TimeSeriesEntityType entity, Release release) {
    Preconditions.checkState(initialized);
    if (null == entity) {
      return ImmutableList.of();
    }

    ImmutableSet.Builder<MetricInfo> builder = ImmutableSet.builder();
    // Roles and services are looked up in their shared maps. A type that also has its own
    // per-source map adds those metrics too, and the set removes duplicates.
    if (entity.isRoleType()) {
      List<MetricInfo> metricsForRelease = allRolesMetricsByVersion.get(release);
      if (metricsForRelease != null) {
        builder.addAll(metricsForRelease);
      } else if (CdhReleases.ANY.equals(release)) {
        for (List<MetricInfo> metrics : allRolesMetricsByVersion.asMapOfRanges().values()) {
          builder.addAll(metrics);
        }
      }
    }
    if (entity.isServiceType()) {
      List<MetricInfo> metricsForRelease = allServicesMetricsByVersion.get(release);
      if (metricsForRelease != null) {
        builder.addAll(metricsForRelease);
      } else if (CdhReleases.ANY.equals(release)) {
        for (List<MetricInfo> metrics : allServicesMetricsByVersion.asMapOfRanges().values()) {
          builder.addAll(metrics);
        }
      }
    }
    ReleaseRangeMap<List<MetricInfo>> metricsByRelease =
        metricsBySourceAndVersion.get(entity);
    if (metricsByRelease != null) {
      List<MetricInfo> metricsForRelease = metricsByRelease.get(release);
      if (metricsForRelease != null) {
        builder.addAll(metricsForRelease);
      } else if (CdhReleases.ANY.equals(release)) {
        for (List<MetricInfo> metrics : metricsByRelease.asMapOfRanges().values()) {
          builder.addAll(metrics);
        }
      }
    }
    return builder.build().asList();
  }

  /**
   * Returns true if this metric applies to the activity or attempt entity and otherwise
   * only to Amon-related entities (activity, attempt, cluster), and false otherwise.
   */
  public boolean isActivityOnlyRelatedMetric(MetricInfo metricInfo) {
    Preconditions.checkNotNull(metricInfo);

    ImmutableSet<TimeSeriesEntityType> applicableEntities = metricInfo.getApplicableEntitiesForAllVersions();

    // tests that the number of applicable entities is not greater than the number of Amon related ones
    if (applicableEntities.size() > AMON_RELATED_METRIC_SOURCES.size()) {
      return false;
    }

    // tests that at least one from activity and attempt metric sources are in this metric's sources
    if (!(applicableEntities.contains(MonitoringTypes.ACTIVITY_ENTITY_TYPE)
            || applicableEntities.contains(MonitoringTypes.ATTEMPT_ENTITY_TYPE))) {
      return false;
    }

    // tests that no non Amon related entity is among the applicable entities
    return Sets.difference(applicableEntities, AMON_RELATED_METRIC_SOURCES).size() == 0;
  }

  /**
   * Get the metric used for constructing a weighted average.
   */
  public MetricInfo getWeightingMetric(MetricInfo baseMetric) {
    Preconditions.checkNotNull(baseMetric);
    if (null == baseMetric.getWeightingMetricName()) {
      return null;
    }
    return metricByName.get(baseMetric.getWeightingMetricName());
  }

  public boolean considerLowThroughput(MetricInfo metric) {
    if (metric.isCounter() && metric.isLowThroughput()) {
      return true;
    }
    // An aggregate counts as low throughput when its base metric is a low-throughput counter, even
    // if the aggregate itself is not.
    if (metric.isCrossEntityAggregate()) {
      MetricInfo baseMetric = metricByName.get(metric.getBaseMetric());
      // The base metric of an aggregate is expected to be in the schema.
      Preconditions.checkNotNull(baseMetric, "Base metric missing for " + metric.getName());
      if (baseMetric.isCounter() && baseMetric.isLowThroughput()) {
        return true;
      }
    }
    return false;
  }

  // Metadata and utility functions.

  public static String getAggregateSectionName(String name, String entityType) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(entityType);
      // The SUPPRESSED marker is matched ignoring case and passed through unchanged, so
      // suppression still holds for aggregates.
      if ((StringUtils.equalsIgnoreCase(name, MetricSchema.SUPPRESSED))) {
          return name;
      }
      // For example, name "cpu" and entity type "HOST" give "cpu.name::host.aggregate".
      return name + ".name::" + entityType.toLowerCase() + ".aggregate";
  }

  public List<String> getSectionsForEntity(MetricInfo metric, TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(entityType);

    if (metric.isCrossEntityAggregate()) {
      return getSectionsForEntityAggregate(metric, entityType);
    }

    List<String> sectionsForEntity = Lists.newArrayList();
    Map<String, List<String>> sections = metric.getSections();
    if (sections == null) {
      return sectionsForEntity;
    }

    // A section list for the exact entity type wins over DEFAULT. When neither is present, the
    // result is empty.
    if (sections.containsKey(entityType.toString())) {
      sectionsForEntity.addAll(sections.get(entityType.toString()));
    } else if (sections.containsKey("DEFAULT")) {
      sectionsForEntity.addAll(sections.get("DEFAULT"));
    }
    return sectionsForEntity;
  }

  /**
   * Returns the sections of a cross entity aggregate metric:
   * (1) If the base metric has an "&lt;ENTITY&gt;AGGREGATE" section, or a section for the given
   *     aggregation mode ("&lt;ENTITY&gt;TOTALAGGREGATE" or "&lt;ENTITY&gt;MEANAGGREGATE"), that section
   *     is returned. Having both is an error.
   * (2) Otherwise the base metric's sections for its base source are returned, converted to
   *     aggregate section names.
   */
  private List<String> getSectionsForEntityAggregate(MetricInfo metric, TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(metric);
    Preconditions.checkState(metric.isCrossEntityAggregate());
    Preconditions.checkNotNull(entityType);

    // Get the base metric's entityType sections.
    MetricInfo baseMetric = getMetricInfoByName(metric.getBaseMetric());
    Map<String, List<String>> baseMetricSections = baseMetric.getSections();
    if (baseMetricSections != null) {
      String eitherSectionKey = entityType.toString() + "AGGREGATE";
      String specificSectionKey = metric.isCrossEntityTotalMetric() ?
              entityType.toString() + "TOTALAGGREGATE" :
              entityType.toString() + "MEANAGGREGATE";
      // The generic "<ENTITY>AGGREGATE" key and the mode-specific key may not both be present. A
      // schema that has both fails this state check.
      if (baseMetricSections.containsKey(eitherSectionKey)) {
        Preconditions.checkState(!baseMetricSections.containsKey(specificSectionKey));
        return baseMetricSections.get(eitherSectionKey);
      } else if (baseMetricSections.containsKey(specificSectionKey)) {
        Preconditions.checkState(!baseMetricSections.containsKey(eitherSectionKey));
        return baseMetricSections.get(specificSectionKey);
      }
    }

    // Get the entity type assigned to the base metric source.
    String baseSource = metric.getBaseSource();
    TimeSeriesEntityType baseEntityType = TimeSeriesEntityType.fromString(baseSource);
    Preconditions.checkNotNull(baseEntityType, "No entity type for base source " + baseSource +
            " for metric " + metric.getName());

    // This falls back to the base metric's sections for its own base source, renamed to aggregate
    // section names, with that source as the entity part.
    List<String> sections = getSectionsForEntity(baseMetric, baseEntityType);
    List<String> munged = Lists.newArrayList();
    for (String section : sections) {
      munged.add(getAggregateSectionName(section, baseSource));
    }
    return munged;
  }
}
