package com.wellerix.cmon;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmf.version.ReleaseUtils;
import com.wellerix.csd.validation.monitoring.MonitoringConventions;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.ThrottlingLogger;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents logical monitoring metrics. Different entities may
 * publish the same logical metric (with the same name). Note:
 * For performance reasons, code outside this class should use interned strings
 * as metric names.
 *
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE,
                getterVisibility = Visibility.NONE,
                isGetterVisibility = Visibility.NONE,
                setterVisibility = Visibility.NONE,
                creatorVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricInfo implements MetricDescription {
  private static final String NO_AGGREGATION_ATTRIBUTE_NAME = "no_aggregation";
  private static final String LOW_THROUGHPUT_ATTRIBUTE_NAME = "low_throughput";
  public static final String COUNTER_ATTRIBUTE_NAME = "counter";

  private static final String JSON_PROP_NAME_COLLECTION_FREQUENCY_MS
      = "collectionFrequencyMs";
  private static final String JSON_PROP_NAME_SECTIONS
      = "sections";
  private static final String JSON_PROP_NAME_METRIC_SOURCE
      = "metric_source";
  private static final String JSON_PROP_NAME_VERSION_RANGE_METRIC_SOURCE
      = "version_range_metric_source";
  private static final String JSON_PROP_NAME_TESTVAL
      = "test_value";
  private static final String JSON_PROP_NAME_ALIASES
      = "aliases";
  private static final String JSON_PROP_NAME_ATTRS
      = "attrs";
  private static final String JSON_PROP_NAME_CONTEXT
      = "context";
  private static final String JSON_PROP_NAME_UNITS
      = "units";
  private static final String JSON_PROP_NAME_WEIGHTING_METRIC
      = "weighting_metric";

  private static final String UNITS_DENOMINATOR = "denominator";
  private static final String UNITS_NUMERATOR = "numerator";

  private static final Logger LOG = LoggerFactory.getLogger(MetricInfo.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private static final ImmutableSet<String> NO_ALIASES = ImmutableSet.of();

  // We intern() all strings in MetricInfo, so we can compare string
  // references instead of comparing string content.


  public static final String ENTITY_AGGREGATE_MESSAGE_FORMAT = "message.metrics.aggregate.title";
  public static final String ENTITY_TOTAL_AGGREGATE_MESSAGE_FORMAT = "message.metrics.aggregate_total.title";


  private static final ImmutableSet<String> HIDDEN_UNITS = ImmutableSet.of(
      // VERY IMPORTANT: this must only be used for UI purposes, so
      // evaluate very carefully before adding new units.
      "SCM role state",
      "activity id",
      "activity name",
      "activity queue name",
      "activity status",
      "attempt status",
      "activity type",
      "canary health",
      "combiner",
      "connectivity",
      "delegation token id",
      "directory",
      "directory status",
      "duplex mode",
      "group",
      "groups",
      "hive job id",
      "hive query string",
      "host",
      "mapper",
      "master connectivity",
      "oozie job id",
      "parent id",
      "partitions",
      "phase",
      "pig inp signatures",
      "pig job id",
      "priority",
      "process state",
      "process user",
      "reducer",
      "safe mode status",
      "status",
      "task type",
      "tasktracker name",
      "timestamp",
      "transaction id",
      "user",
      "users",
      "web metric collection status",
      "solr core status collection status",
      "zookeeper server mode");


  private static final boolean GENERATE_CROSS_ENTITY_AGGREGATE_METRICS = true;

  /**
   * For certain types of metrics, we do not want the aggregate version to be computed. For example, computing an
   * aggregate quantile metric is not useful.
   */
  public enum SourceType {

    COLLECTED(true),

    // metrics that are output by the aggregation process.
    ENTITY_AGGREGATE_STATS("AGGREGATE$$", false),

    // metrics that are output by the cross entity statistics job
    ENTITY_AGGREGATE_TOTAL("TOTAL_AGGREGATE$$", false),

    /**
     * WORK_METRIC_AGGREGATE and WORK_METRIC prefixes are matched as whole source strings, not as
     * prefixes.
     */
    WORK_METRIC_AGGREGATE("WORK_AGGREGATES$$smon", false),

    WORK_METRIC("work item stream metric", false),

    CSD("CSD$$", true);

    @Nullable
    public final String sourcePrefix;
    public final boolean generateCrossEntityAggregateMetrics;

    /**
     * Metrics with no prefix are identified by source type alone, never by a source string.
     */
    private SourceType(boolean generateCrossEntityAggregateMetrics){
      this(null, generateCrossEntityAggregateMetrics);
    }

    private SourceType(
          @Nullable String sourcePrefix,
          boolean generateCrossEntityAggregateMetrics) {
      this.sourcePrefix = sourcePrefix;
      this.generateCrossEntityAggregateMetrics = generateCrossEntityAggregateMetrics;
    }
  }

  /** Orders metrics by their id. */
  public static final Comparator<MetricInfo> METRIC_ID_COMPARATOR = new Comparator<MetricInfo>() {
    @Override
    public int compare(MetricInfo o1, MetricInfo o2) {
      checkNotNull(o1);
      checkNotNull(o2);
      // Compares boxed ints; both arguments must be non-null.
      return Integer.valueOf(o1.getId()).compareTo(Integer.valueOf(o2.getId()));
    }
  };


  /** For controlling display grouping and options. */
  public enum MetricType {
    // WARNING: JSON definitions depend on these names matching the
    // string values in lowercase.
    LONG,
    STATE,
    GAUGE,
    COUNTER,
    STRING,
    BOOLEAN,
    TIMESTAMP,
    DOUBLE,

    // The STATUS type is a special type for metrics that do not expect, have
    // or allow any values: they simply assert that the agent is able to
    // determine a status for the entity in question. For example, if the
    // agent can determine if the entity process is running or not, or if
    // we can talk to the entity.
    STATUS
  }

  public static class Builder {
    private final String name;
    private String numerator;
    private String denominator;
    private final Map<TimeSeriesEntityType, ReleaseRangeMap<String>> metricSources;
    private List<String> choices;
    private final Set<String> contexts;
    private final Set<String> attributes;
    private final Set<String> aliases;
    private String weightingMetric;
    private double testValue;
    private Duration collectionFrequency;
    private final long id;
    private boolean deprecated;
    private MetricType type = MetricType.DOUBLE;
    private String baseMetric;
    private SourceType sourceType;
    private String baseSource;
    private boolean legacyAggregate;


    public static MetricInfo copyMetricAndSetDeprecated(MetricInfo metric, boolean deprecated) {
      checkNotNull(metric);
      Builder minfoBuilder = new MetricInfo.Builder(metric);
      minfoBuilder.setDeprecated(deprecated);
      return minfoBuilder.build();
    }


    /**
     * Initializes all internal state such that default field values match
     * the default values used by the JSON parsing path.
     * (Note that this constructor does not call the JSON-specific setName
     * setter.)
     */
    public Builder(String name, long id) {
      checkNotNull(name);

      this.name = name;
      this.id = id;

      this.metricSources = Maps.newHashMap();
      this.contexts = Sets.newHashSet();
      this.attributes = Sets.newHashSet();
      this.aliases = Sets.newHashSet();
    }

    /**
     * Initializes all internal state such that default field values match
     * the default values used by the JSON parsing path.
     * (Note that this constructor does not call the JSON-specific setName
     * setter.)
     */
    public Builder(String name, MetricIdGenerator idGenerator) {
      checkNotNull(name);
      checkNotNull(idGenerator);

      this.name = name;
      this.id = idGenerator.generateId(name);

      this.metricSources = Maps.newHashMap();
      this.contexts = Sets.newHashSet();
      this.attributes = Sets.newHashSet();
      this.aliases = Sets.newHashSet();
    }

    public Builder(MetricInfo metric) {
      checkNotNull(metric);

      this.name = metric.getName();
      this.id = metric.getId();

      this.type = metric.getType();

      this.numerator = metric.getNumerator();
      this.denominator = metric.getDenominator();
      this.metricSources = Maps.newHashMap();
      for (Map.Entry<TimeSeriesEntityType, ReleaseRangeMap<String>> entry
          : metric.getVersionedMetricSources().entrySet()) {
        ReleaseRangeMap<String> copy = ReleaseRangeMap.create();
        for (Map.Entry<Range<Release>, String> range : entry.getValue().asMapOfRanges().entrySet()) {
          copy.put(range.getKey(), range.getValue());
        }
        this.metricSources.put(entry.getKey(), copy);
      }

      // Keeps null distinct from an empty choice list, since isEqual() compares them.
      this.choices = (null == metric.getChoices()) ? null : Lists.newArrayList(metric.getChoices());

      this.contexts = Sets.newHashSet(metric.getContexts());
      this.attributes = Sets.newHashSet(metric.getAttributes());
      this.aliases = Sets.newHashSet(metric.getAliases());
      this.weightingMetric = metric.getWeightingMetricName();
      this.testValue = metric.getTestValue();
      // Copies the duration. A source metric with a null frequency would give a zero duration here
      // rather than null.
      this.collectionFrequency = new Duration(metric.getCollectionFrequency());
      this.deprecated = metric.getDeprecated();

      this.sourceType = metric.sourceType;
      this.baseMetric = metric.baseMetric;
      this.baseSource = metric.baseSource;
      this.legacyAggregate = metric.legacyAggregate;
    }

    public Builder setType(MetricType type) {
      this.type = type;
      return this;
    }

    public Builder setNumerator(String numerator) {
      this.numerator = numerator;
      return this;
    }

    public Builder setDenominator(String denominator) {
      this.denominator = denominator;
      return this;
    }

    public Builder addMetricSource(TimeSeriesEntityType source, Range<Release> releaseRange, String sourceDetails) {
      checkNotNull(source);
      checkNotNull(sourceDetails);

      ReleaseRangeMap<String> sourceVersions = metricSources.get(source);

      if (null == sourceVersions) {
        sourceVersions = ReleaseRangeMap.create();
        metricSources.put(source, sourceVersions);
      }

      // Adding a range that overlaps an existing one for this entity replaces the overlapped part.
      sourceVersions.put(releaseRange, sourceDetails);

      return this;
    }

    public Builder removeMetricSource(TimeSeriesEntityType source) {
      metricSources.remove(source);
      return this;
    }

    public Builder clearMetricSources() {
      metricSources.clear();
      return this;
    }

    public Builder setChoices(List<String> choices) {
      checkNotNull(choices);
      this.choices = choices;
      return this;
    }

    public Builder setContexts(Collection<String> contexts) {
      checkNotNull(contexts);
      this.contexts.clear();
      this.contexts.addAll(contexts);
      return this;
    }

    public void addContext(String context) {
      checkNotNull(context);
      this.contexts.add(context);
    }

    public Builder setAttributes(Collection<String> attributes) {
      checkNotNull(attributes);
      this.attributes.clear();
      this.attributes.addAll(attributes);
      return this;
    }

    public Builder setAliases(Collection<String> aliases) {
      checkNotNull(aliases);
      this.aliases.clear();
      this.aliases.addAll(aliases);
      return this;
    }

    public Builder setWeightingMetric(String weightingMetric) {
      this.weightingMetric = weightingMetric;
      return this;
    }

    public Builder setTestValue(double testValue) {
      this.testValue = testValue;
      return this;
    }

    public Builder setCollectionFrequency(Duration collectionFrequency) {
      checkNotNull(collectionFrequency);
      this.collectionFrequency = collectionFrequency;
      return this;
    }

    public Builder setDeprecated(boolean deprecated) {
      this.deprecated = deprecated;
      return this;
    }

    public Builder setBaseMetric(@Nullable String baseMetric) {
      // Interned so metric names can be compared by reference, as in the rest of this class.
      this.baseMetric = baseMetric != null ? baseMetric.intern() : baseMetric;
      return this;
    }


    public Builder setSourceType(@Nullable SourceType sourceType) {
      this.sourceType = sourceType;
      return this;
    }

    public Builder setBaseSource(@Nullable TimeSeriesEntityType source) {
      // Stored as the lower-case entity type name so it matches the base source parsed from
      // aggregate source strings.
      this.baseSource = source != null ? source.toString().toLowerCase().intern() : null;
      return this;
    }


    public MetricInfo build() {

      // STATUS metrics keep only id, name, type and source type; units, sources and attributes set
      // on the builder are dropped, and sourceType must be non-null.
      if (this.type == MetricType.STATUS) {
        // The long id is narrowed to int; ids beyond int range wrap.
        return new MetricInfo((int)this.id, this.name, this.type, this.sourceType);
      } else {
        return new MetricInfo(
            (int)this.id,
            this.name,
            this.type,
            this.numerator,
            this.denominator,
            this.metricSources,
            this.choices,
            this.contexts,
            this.attributes,
            this.aliases,
            this.weightingMetric,
            this.testValue,
            this.collectionFrequency,
            this.baseMetric,
            this.sourceType,
            this.baseSource,
            this.deprecated,
            this.legacyAggregate);
      }
      }
  }

  private String numerator = null;
  private String denominator = null;

  @JsonProperty
  private List<String> choices;
  private final SortedSet<String> contexts;
  private final SortedSet<String> attributes;
  private boolean counter = false;
  private boolean lowThroughput = false;
  private boolean skipAggregation = false;

  @JsonProperty(JSON_PROP_NAME_TESTVAL)
  private double testValue;


  @JsonProperty
  private boolean deprecated = false;

  private String baseSource = null;

  private String baseMetric = null;

  private boolean legacyAggregate = false;

  @JsonProperty(JSON_PROP_NAME_WEIGHTING_METRIC)
  @VisibleForTesting
  public String weightingMetric = null;

  private ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> versionedMetricSources;

  private ImmutableSet<String> aliases = NO_ALIASES;

  private Duration collectionFrequency = null;

  private Map<String, List<String>> sections = null;

  /** Where the values of this metric come from. */
  @VisibleForTesting
  public SourceType sourceType;

  /**
   * Holds the type of this metric.
   * Used to control display grouping and filtering. */
  private MetricType type = MetricType.DOUBLE;


  private MetricInfo() {
    contexts = Sets.newTreeSet();
    attributes = Sets.newTreeSet();
  }

  /**
   * Creates a metric that has no units. Only STATUS metrics may be created this way.
   */
  private MetricInfo(int id, String name, MetricType type, SourceType sourceType) {
    this();

    checkNotNull(id);
    checkNotNull(name);
    checkNotNull(type);
    // Only STATUS metrics may lack units, and they get no sources and a zero collection frequency.
    checkState(type == MetricType.STATUS);
    checkNotNull(sourceType);

    this.id = id;
    this.name = name.intern();
    this.type = type;
    this.sourceType = sourceType;
    this.versionedMetricSources = ImmutableMap.of();
    this.collectionFrequency = new Duration(0L);

  }

  private MetricInfo(
      int id,
      String name,
      MetricType type,
      String numerator,
      @Nullable String denominator,
      Map<TimeSeriesEntityType, ReleaseRangeMap<String>> metricSources,
      List<String> choices,
      Set<String> contexts,
      Set<String> attributes,
      Set<String> aliases,
      String weightingMetric,
      double testValue,
      Duration collectionFrequency,
      @Nullable String baseMetric,
      @Nullable SourceType sourceType,
      @Nullable String baseSource,
      boolean deprecated,
      boolean legacyAggregate) {
    checkNotNull(id);
    checkNotNull(type);
    // Non-STATUS metrics must have a numerator unit and a collection frequency.
    checkNotNull(numerator);
    checkNotNull(metricSources);
    checkNotNull(contexts);
    checkNotNull(attributes);
    checkNotNull(collectionFrequency);

    this.id = id;
    this.name = name.intern();
    this.type = type;
    this.numerator = numerator.intern();
    this.denominator = (denominator != null) ? denominator.intern() : denominator;

    // Copies only the outer map; the per-entity range maps are shared with the builder.
    this.versionedMetricSources = ImmutableMap.copyOf(metricSources);

    this.choices = (null != choices) ? Lists.newArrayList(choices) : null;

    this.contexts = Sets.newTreeSet();
    // Routed through the JSON setters so contexts are upper-cased and attributes set the counter,
    // aggregation and throughput flags exactly as on the JSON path.
    setContexts(Lists.newArrayList(contexts));

    this.attributes = Sets.newTreeSet();
    setAttributes(Lists.newArrayList(attributes));

    setAliases(aliases);
    this.testValue = testValue;
    this.collectionFrequency = collectionFrequency;
    this.weightingMetric = weightingMetric;
    this.baseMetric = baseMetric != null ? baseMetric.intern() : baseMetric;
    this.sourceType = sourceType;
    this.baseSource = baseSource != null ? baseSource.intern() : baseSource;
    this.deprecated = deprecated;
    this.legacyAggregate = legacyAggregate;
  }

  /**
   * Parses the versioned metric sources read from JSON into release range maps
   * per entity type, and sets the source type of the metric from them.
   * Unknown entity types and versions are dropped.
   */
  private static ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> parseMetricSource(
      MetricInfo info,
      Map<String, Map<String, String>> metricSources)
  {
    // Source type is derived only from the sources parsed here, so it must not already be set when
    // parsing begins; a second metric_source in the same JSON would trip this check.
    checkArgument(info.sourceType == null);
    ImmutableMap.Builder<TimeSeriesEntityType, ReleaseRangeMap<String>> sourcesBuilder = ImmutableMap.builder();

    for (String applicableEntity : metricSources.keySet()) {
      TimeSeriesEntityType entity = TimeSeriesEntityType.fromString(applicableEntity);
      if (null == entity) {
        THROTTLED_LOG.info("Found unknown source " + applicableEntity + ". Removing source from metric.");
        continue;
      }

      Map<String, String> versionedSources = metricSources.get(applicableEntity);

      ReleaseRangeMap<String> serviceVersionSources = ReleaseRangeMap.create();

      for (String version : versionedSources.keySet()) {
        if (!CdhVersionUtils.SUPPORTED_VERSIONS.contains(version)) {
          THROTTLED_LOG.info("Found unknown version " + version + ". Removing version from metric.");
          continue;
        }

        String source = versionedSources.get(version);

        Range<Release> cdhVersion = CdhVersionUtils.RELEASE_VERSION_STRING_EQUIVALENT.get(version);
        if (cdhVersion != null) {
          serviceVersionSources.put(cdhVersion, source);

          processSourceInformation(info, source);

        } else {
          // A version listed in SUPPORTED_VERSIONS but with no release-range equivalent is an
          // inconsistency between those two tables and aborts the whole parse rather than being
          // dropped.
          throw new UnsupportedOperationException("Unsupported version string: " + version);
        }
      }

      // There may not be any known versions for this service, so don't create an empty entity entry.
      if (!serviceVersionSources.asMapOfRanges().isEmpty()) {
        sourcesBuilder.put(entity, serviceVersionSources);
      }
    }

    // If no source set a source type, then assign this metric as a COLLECTED metric.
    if (info.sourceType == null){
      info.sourceType = SourceType.COLLECTED;
    }

    return sourcesBuilder.build();
  }


  /***
   * Derives the source type of the metric from a source string and, for cross entity
   * aggregates, the base source and base metric.
   *
   * @param info - The MetricInfo the source applies to
   * @param source - the source string
   */
  private static void processSourceInformation(MetricInfo info, String source){

    checkNotNull(info);
    checkNotNull(source);

    String[] splitValues = null;
    if (source.startsWith(SourceType.ENTITY_AGGREGATE_STATS.sourcePrefix)) {
      // Every source string of one metric must agree on its source type; mixing prefixes across
      // versions or entities fails here with IllegalStateException.
      checkState(info.sourceType == null || info.sourceType.equals(SourceType.ENTITY_AGGREGATE_STATS));

      info.sourceType = SourceType.ENTITY_AGGREGATE_STATS;

      splitValues = source.substring(SourceType.ENTITY_AGGREGATE_STATS.sourcePrefix.length()).split("::");
    } else if (source.startsWith(SourceType.ENTITY_AGGREGATE_TOTAL.sourcePrefix)) {
      checkState(info.sourceType == null || info.sourceType.equals(SourceType.ENTITY_AGGREGATE_TOTAL));

      splitValues = source.substring(SourceType.ENTITY_AGGREGATE_TOTAL.sourcePrefix.length()).split("::");
      info.sourceType = SourceType.ENTITY_AGGREGATE_TOTAL;

    } else if (source.equals(SourceType.WORK_METRIC_AGGREGATE.sourcePrefix)) {
      checkState(info.sourceType == null || info.sourceType.equals(SourceType.WORK_METRIC_AGGREGATE));
      info.sourceType = SourceType.WORK_METRIC_AGGREGATE;
      return;
    } else if (source.equals(SourceType.WORK_METRIC.sourcePrefix)) {
      checkState(info.sourceType == null || info.sourceType.equals(SourceType.WORK_METRIC));
      info.sourceType = SourceType.WORK_METRIC;
      return;
    } else if (source.startsWith(SourceType.CSD.sourcePrefix)) {
      checkState(info.sourceType == null || info.sourceType.equals(SourceType.CSD));
      info.sourceType = SourceType.CSD;
      return;
    } else{
      return;
    }

    int length = splitValues.length;

    // An aggregate source splits on "::" into base source, base metric and up to two more fields.
    // "AGGREGATE$$role::cpu" gives 2 fields; 3 or 4 fields mark a legacy aggregate, and anything
    // else is rejected.
    if (length < 2 || length > 4) {
       throw new UnsupportedOperationException("Aggregate format doesn't have the right number of fields " + source);
     }

      info.baseSource = splitValues[0].intern();
      info.baseMetric = splitValues[1].intern();

     if (length != 2) {
       // This is a 'legacy cross entity aggregate'.
      info.legacyAggregate = true;
     }

     return;
  }


  @Override
  public String toString() {
    return "Metric '" + name + "' (id " + id + ")";
  }

  @JsonProperty
  public String getName() {
    return name;

  }

  /**
   * Get a name that is convenient for users. It may not match the name which we use internally for reporting and storage.
   */
  public String getNameForUserFacingReadPath() {
    if (isCounter()) {
      return MonitoringConventions.convertCounterNameToUserFacingReadName(isCsdMetric(), name);
    }

    return name;
  }

  @JsonProperty
  private void setName(String name) {
    this.name = name.intern();
  }

  private String name;

  @JsonProperty
  public int getId() {
    return id;
  }

  @JsonProperty
  private void setId(int id) {
    this.id = id;
  }

  private int id;

  /** Pointer to the {@link MetricEnum} object that's corresponding to
   * this object. */
  private MetricEnum metricEnum;


  public MetricEnum getMetricEnum() {
    return this.metricEnum;
  }

  void setMetricEnum(MetricEnum metricEnum) {
    checkNotNull(metricEnum);
    this.metricEnum = metricEnum;
  }

  @JsonProperty
  public MetricType getType() {
    return type;
  }

  @JsonProperty
  public void setType(String type) {
    // Case-insensitive in input; an unknown name throws IllegalArgumentException from valueOf.
    this.type = MetricType.valueOf(type.toUpperCase());
  }

  private static String getMetricTitleKey(MetricInfo metricInfo) {
    return getMetricTitleKey(metricInfo.getName());
  }

  public static String getMetricTitleKey(String metricName) {
    return "message.metrics." + metricName + ".title";
  }

  private static String getMetricDescriptionKey(MetricInfo metricInfo) {
    return getMetricDescriptionKey(metricInfo.getName());
  }

  public static String getMetricDescriptionKey(String metricName) {
    return "message.metrics." + metricName + ".desc";
  }

  public String getAggregationSourceKeyPlural() {
    TimeSeriesEntityType type = TimeSeriesEntityType.fromString(baseSource);
    if (type == null) {
      return baseSource; // default
    }

    return type.getDisplayNamePluralKey();
  }

  public String getAggregationSourceKey() {
    TimeSeriesEntityType type = TimeSeriesEntityType.fromString(baseSource);
    if (type == null) {
      return baseSource; // default
    }

    return type.getDisplayName();
  }

  public HumanizeBase.PreTranslatedResultAndArgs getNameI18NDetails() {

    if (isCrossEntityTotalMetric()) {
      // Pretty print entity aggregates.
      return new HumanizeBase.PreTranslatedResultAndArgs(
        ENTITY_TOTAL_AGGREGATE_MESSAGE_FORMAT,
        // subject
        getAggregationSourceKeyPlural(),
        // base metric
        getMetricTitleKey(baseMetric));

    } else if (isCrossEntityAggregate()) {
      // Pretty print entity aggregates.
      return new HumanizeBase.PreTranslatedResultAndArgs(
         ENTITY_AGGREGATE_MESSAGE_FORMAT,
          // subject
          getAggregationSourceKeyPlural(),
          // base metric
          getMetricTitleKey(baseMetric));
    } else if (isServiceRPCMetric() && getName().startsWith("service_")) {
      return new HumanizeBase.PreTranslatedResultAndArgs(
          "message.metrics.service_rpc.title",
          getMetricTitleKey(getName().substring("service_".length())));
    } else if (isWorkAggregate()) {
      return new HumanizeBase.PreTranslatedResultAndArgs(WorkAggregatesMetricHelper.getTranslationKey(this.name, ".name"));
    } else if (isWorkAttributeMetric()) {
      return new HumanizeBase.PreTranslatedResultAndArgs(getWorkAttributeMetricBaseKey() + ".name");
    } else if (isHistogramMetric()) {
      // This is a percentile metric.
      YammerMetricExtractor.HistogramMetric metricNameAndType = YammerMetricExtractor.extractMetricNameAndType(name);
      return new HumanizeBase.PreTranslatedResultAndArgs(
          "message.metrics.histogram.title",
          "message.metrics.histogram." + metricNameAndType.type + ".title",
          getMetricTitleKey(metricNameAndType.baseName));
    }

    return new HumanizeBase.PreTranslatedResultAndArgs(getMetricTitleKey(this));
  }

  public HumanizeBase.PreTranslatedResultAndArgs getDescI18nDetails() {

    if (isCrossEntityTotalMetric()) {
      // Pretty print entity aggregates.
      return new HumanizeBase.PreTranslatedResultAndArgs(
        "message.metrics.aggregate_total.desc",
        // subject
        getAggregationSourceKey(),
        // base metric
        getMetricTitleKey(baseMetric));

    } else if (isCrossEntityAggregate()) {
      // Pretty print entity aggregates.
      return new HumanizeBase.PreTranslatedResultAndArgs(
         "message.metrics.aggregate.desc",
          // subject
          getAggregationSourceKey(),
          // base metric
          getMetricTitleKey(baseMetric));
    } else if (isServiceRPCMetric() && getName().startsWith("service_")) {
      return new HumanizeBase.PreTranslatedResultAndArgs(
          "message.metrics.service_rpc.desc",
          getMetricDescriptionKey(getName().substring("service_".length())));
    } else if (isWorkAggregate()) {
      return new HumanizeBase.PreTranslatedResultAndArgs(WorkAggregatesMetricHelper.getTranslationKey(this.name, ".description"));
    } else if (isWorkAttributeMetric()) {
      return new HumanizeBase.PreTranslatedResultAndArgs(getWorkAttributeMetricBaseKey() + ".description");
    } else if (isHistogramMetric()) {
      // This is a percentile metric.
      YammerMetricExtractor.HistogramMetric metricNameAndType = YammerMetricExtractor.extractMetricNameAndType(name);
      return new HumanizeBase.PreTranslatedResultAndArgs(
          "message.metrics.histogram.desc",
          "message.metrics.histogram." + metricNameAndType.type + ".desc",
          getMetricTitleKey(metricNameAndType.baseName));
    }
    return new HumanizeBase.PreTranslatedResultAndArgs(getMetricDescriptionKey(this));
  }

  public HumanizeBase.PreTranslatedResultAndArgs getDescI18nDetails(boolean tooltipsOkay) {

    if (tooltipsOkay) {
      if (isCrossEntityTotalMetric()) {
        // Pretty print entity aggregates.
        return new HumanizeBase.PreTranslatedResultAndArgs(
          "message.metrics.aggregate_total.desc_with_tooltip",
          // subject
          getAggregationSourceKey(),
          // base metric
          getMetricTitleKey(baseMetric),
          getMetricDescriptionKey(baseMetric));
      } else if (isCrossEntityAggregate()) {
        // Pretty print entity aggregates.
        return new HumanizeBase.PreTranslatedResultAndArgs(
          "message.metrics.aggregate.desc_with_tooltip",
          // subject
          getAggregationSourceKey(),
          // base metric
          getMetricTitleKey(baseMetric),
          getMetricDescriptionKey(baseMetric));
      }
    }

    return getDescI18nDetails();
  }

  /**
   * Returns the base translation key for a work attribute metric.
   */
  private String getWorkAttributeMetricBaseKey() {
    // Work attribute metrics take their translation key from the first entity in the source map. A
    // metric with no sources fails here, and entity types other than Impala queries and YARN
    // applications throw.
    TimeSeriesEntityType type = Iterables.getFirst(versionedMetricSources.keySet(), null);
    checkNotNull(type);
    if (type.equals(MonitoringTypes.IMPALA_QUERY_ENTITY_TYPE)) {
      return "impala.analysis." + this.name.toLowerCase();
    } else if (type.equals(MonitoringTypes.YARN_APPLICATION_ENTITY_TYPE)) {
      return "yarn.analysis." + this.name.toLowerCase();
    } else {
      throw new UnsupportedOperationException("Unknown work type: " + type.toString());
    }
  }

  /**
   * Get a generic string describing the units of this metric.
   */
  public String getUnitsString() {
    if (denominator == null) {
      return numerator;
    }
    return numerator + " / " + denominator;
  }

  private HumanizeBase.PreTranslatedResultAndArgs getUnitsNameI18nDetails(String numerator, String denominator) {
    if (denominator == null) {
      return new HumanizeBase.PreTranslatedResultAndArgs(getUnitI18nKey(numerator));
    }
    return new HumanizeBase.PreTranslatedResultAndArgs(
        "message.units.ratio", getUnitI18nKey(numerator), getUnitSingularI18nKey(denominator));
  }

  public HumanizeBase.PreTranslatedResultAndArgs getUnitsNameI18nDetails() {
    return getUnitsNameI18nDetails(getNumerator(), getDenominator());
  }

  public HumanizeBase.PreTranslatedResultAndArgs getUnitsNameI18nDetailsForUserFacingRead() {
    return getUnitsNameI18nDetails(getNumerator(), getDenominatorForUserFacingRead());
  }


  public String getUnitI18nKey(String unit) {
    checkNotNull(unit);
    // Spaces become underscores and text is lower-cased, so "process state" maps to
    // "message.units.process_state".
    return "message.units." + unit.toLowerCase().replace(" ", "_");
  }

  public String getUnitSingularI18nKey(String unit) {
    checkNotNull(unit);
    return "message.units.singular." + unit.toLowerCase().replace(" ", "_");
  }


  public boolean unitsMatch(MetricInfo info) {
    return StringUtils.equals(this.getNumerator(), info.getNumerator()) &&
            StringUtils.equals(this.getDenominator(), info.getDenominator());
  }

  public String getNumerator() {
    return numerator;
  }

  public String getDenominator() {
    return denominator;
  }

  /**
   *  Get the units for this metric, taking into account how we may have adjusted them.
   */
  public String getDenominatorForUserFacingRead() {
    // Counters are read back as a rate per second, so the user-facing denominator is always
    // "seconds" whatever is stored.
    return isCounter() ? "seconds" : denominator;
  }

  /** It is a code smell to see this method -- it has detail of UI plumbed into
   * monitoring. Avoid this method whenever possible.
   *
   * It tells whether a metric should be hidden from display in the UI.
   */
  @Deprecated
  public boolean isHidden() {
    // CSD metrics are never hidden, even when their numerator is one of the hidden units.
    if (isCsdMetric()) {
      return false;
    } else {
      return HIDDEN_UNITS.contains(getNumerator());
    }
  }

  public List<String> getChoices() {
    return choices;
  }

  public boolean hasContext(String ctx) {
    return contexts.contains(ctx);
  }

  @Override
  public int getUniqueMetricId() {
    return this.getId();
  }

  public boolean isCounter() {
    return counter;
  }

  public boolean isLowThroughput() {
    return lowThroughput;
  }

  /**
   * sourceType is dereferenced without a null check here and in the is*Metric methods; every
   * construction and JSON path leaves it non-null, and a null would throw NullPointerException.
   */
  public boolean skipCrossEntityAggregationMetricsGeneration() {
    // We may have explicitly specified that it should be skipped as well as been an enum that shouldn't have any aggregates generated..
    return skipAggregation || !sourceType.generateCrossEntityAggregateMetrics;
  }

  @JsonProperty
  public Double getTestValue() {
    return testValue;
  }

  @JsonProperty
  private void setTestValue(Double testValue) {
    this.testValue = testValue;
  }


  public boolean isApplicableToAnyVersionOfEntity(String entityName) {
    checkNotNull(entityName);
    // Names are upper-cased before lookup, so matching is case-insensitive in the input.
    TimeSeriesEntityType entity = TimeSeriesEntityType.fromString(entityName.toUpperCase());
    if (null == entity) {
      return false;
    }

    return isApplicableToAnyVersionOfEntity(entity);
  }

  public boolean isApplicableToAnyVersionOfEntity(TimeSeriesEntityType entity) {
    checkNotNull(entity);

    // A source listed under the generic role or service entity type applies to every role or
    // service type.
    if (entity.isRoleType() && versionedMetricSources.containsKey(MonitoringTypes.ROLE_ENTITY_TYPE))
      return true;

    if (entity.isServiceType() && versionedMetricSources.containsKey(MonitoringTypes.SERVICE_ENTITY_TYPE))
      return true;

    return versionedMetricSources.containsKey(entity);
  }

  @JsonProperty
  public String getBaseSource() { return baseSource; }

  @JsonProperty
  private void setBaseSource(String baseSource) { this.baseSource = baseSource != null ? baseSource.intern() : baseSource;}

  @JsonProperty
  public String getBaseMetric() { return baseMetric; }

  @JsonProperty
  private void setBaseMetric(String baseMetric) { this.baseMetric = baseMetric != null ? baseMetric.intern() : baseMetric;}

  @JsonProperty
  private String getSourceType() {return sourceType.name(); }

  @JsonProperty
  private void setSourceType(String sourceType) {
    // Unrecognized source type names fall back to COLLECTED instead of failing deserialization.
    try {
      this.sourceType = SourceType.valueOf(sourceType);
    }
    catch(Exception ex) {
      LOG.warn("Unknown sourceType " + sourceType + ". Assuming COLLECTED");
      this.sourceType = SourceType.COLLECTED;
    }
  }

  public boolean isCsdMetric(){
    return sourceType.equals(SourceType.CSD);
  }

  public boolean isCrossEntityAggregate(){
    return isCrossEntityStatsMetric() || isCrossEntityTotalMetric();
  }

  public boolean isCrossEntityTotalMetric(){
    return sourceType.equals(SourceType.ENTITY_AGGREGATE_TOTAL);
  }

  public boolean isCrossEntityStatsMetric(){
    return sourceType.equals(SourceType.ENTITY_AGGREGATE_STATS);
  }

  /**
   * This is a 'legacy' one that we don't want to attempt to create cross entity aggregates for, but it may show content.
   */
  public boolean isLegacyAggregate() {
    return legacyAggregate;
  }

  public boolean isAggregate(){
    return isWorkAggregate() || isCrossEntityAggregate();
  }

  @JsonProperty
  public String getWeightingMetricName() {
    return weightingMetric;
  }

  @JsonProperty
  private void setWeightingMetric(String weightingMetric) {
    this.weightingMetric = weightingMetric;
  }

  /**
   * Lookup order matches isApplicableToAnyVersionOfEntity: generic role, then generic service,
   * then the exact type. When a generic entry exists it wins over an exact one.
   */
  private ReleaseRangeMap<String> getSourceMapForEntity(TimeSeriesEntityType entity){
    if (entity.isRoleType() && versionedMetricSources.containsKey(MonitoringTypes.ROLE_ENTITY_TYPE)) {
      return versionedMetricSources.get(MonitoringTypes.ROLE_ENTITY_TYPE);
    }

    if (entity.isServiceType() && versionedMetricSources.containsKey(MonitoringTypes.SERVICE_ENTITY_TYPE)) {
      return versionedMetricSources.get(MonitoringTypes.SERVICE_ENTITY_TYPE);
    }

    return versionedMetricSources.get(entity);
  }

  public boolean isApplicableToEntity(TimeSeriesEntityType entity, Release release) {
    checkNotNull(entity);
    checkNotNull(release);

    ReleaseRangeMap<String> byVersion = getSourceMapForEntity(entity);

    // If we don't have any sources then this metric isn't applicable to the entity.
    if (byVersion == null)
      return false;

    return null != byVersion.get(release);
  }

  /**
   * Indicates whether a given metric info is valid over the entire specified release range.
   */
  public boolean isApplicableToEntity(
      TimeSeriesEntityType entity,
      Range<Release> releaseRange) {

    ReleaseRangeMap<String> byVersion = getSourceMapForEntity(entity);

    if (byVersion == null)
      return false;

    RangeMap<Release, String> forRange = byVersion.subRangeMap(releaseRange);

    // Check that all the relevant releases are contiguous for this range...
    Release prev = releaseRange.lowerEndpoint();
    for (Range<Release> subRange : forRange.asMapOfRanges().keySet()) {

      if (!subRange.lowerEndpoint().equals(prev)) {
        return false;
      }

      prev = subRange.upperEndpoint();
    }

    return prev.equals(releaseRange.upperEndpoint());
  }

  public boolean isWorkAggregate(){
    return sourceType.equals(SourceType.WORK_METRIC_AGGREGATE);
  }

  public boolean isWorkAttributeMetric(){
    return sourceType.equals(SourceType.WORK_METRIC);
  }

  public ImmutableSet<TimeSeriesEntityType> getApplicableEntitiesForAllVersions() {
    return versionedMetricSources.keySet();
  }

  public Duration getCollectionFrequency() {
    return collectionFrequency;
  }

  /**
   * Get a suggested validity window -- the amount of time to wait for for a
   * piece of data to be considered correct after it is reported. This is
   * 2x the collection frequency.
   *
   */
  public Duration getValidityWindow() {
    // Twice the collection frequency: a 60000 ms frequency gives a 120000 ms window.
    return new Duration(collectionFrequency.getMillis() * 2);
  }

  @JsonProperty(JSON_PROP_NAME_COLLECTION_FREQUENCY_MS)
  public long getCollectionFrequencyMs() {
    return collectionFrequency.getMillis();
  }

  @JsonProperty(JSON_PROP_NAME_COLLECTION_FREQUENCY_MS)
  private void setCollectionFrequencyMs(Long collectionFrequency) {
    // A missing collectionFrequencyMs becomes null here; Joda treats a null duration as zero
    // length.
    this.collectionFrequency = new Duration(collectionFrequency);
  }

  @JsonProperty(JSON_PROP_NAME_SECTIONS)
  public Map<String,List<String>> getSections() {
    return sections;
  }

  @JsonProperty(JSON_PROP_NAME_SECTIONS)
  private void setSections(Map<String,List<String>> sections) {
    this.sections = sections;
  }

  /**
   * Returns the set of entities to which this metric applies for a given
   * release version. A metric can be definitionally applicable to a given
   * entity. The return value of this method indicates the entities that
   * are actually known to publish this metric using the specified version.
   *
   * @param version The release for which to get the set of applicable entities.
   * @return The set of applicable entities. This method cannot return null.
   */
  public ImmutableSet<TimeSeriesEntityType> getApplicableEntities(Release version) {
    ImmutableSet.Builder<TimeSeriesEntityType> builder = ImmutableSet.builder();
    for (TimeSeriesEntityType entity : versionedMetricSources.keySet()) {

      ReleaseRangeMap<String> versions = versionedMetricSources.get(entity);

      // An entity counts only if some range in its map contains this exact release.
      if (null == versions.get(version))
        continue;

      builder.add(entity);
    }

    return builder.build();
  }

  /**
   * @param entityType The entity type for which to check metric source versions.
   * @return True if the specified {@link TimeSeriesEntityType} applies to
   *     the supported enterprise version. False if the specified
   *     {@link TimeSeriesEntityType} is not applicable to it.
   */
  public boolean appliesToEnterpriseVersion(TimeSeriesEntityType entityType) {
    checkNotNull(entityType);

    ReleaseRangeMap<String> version2source = versionedMetricSources.get(entityType);
    if (version2source == null) {
      return false;
    }

    // Checks only the single management release, not the platform releases.
    return version2source.get(CmReleases.MGMT) != null;
  }

  /**
   * @param entityType The entity type for which to check metric source versions.
   * @return True if the specified {@link TimeSeriesEntityType} applies to
   *     at least one supported platform version. False if the specified
   *     {@link TimeSeriesEntityType} is not applicable to supported platform
   *     versions.
   */
  public boolean appliesToPlatformVersion(TimeSeriesEntityType entityType) {
    checkNotNull(entityType);

    ReleaseRangeMap<String> version2source = versionedMetricSources.get(entityType);
    if (version2source == null) {
      return false;
    }

    // True as soon as any one supported platform release has a source.
    for (Release supportedRelease : CdhReleases.SUPPORTED) {
      if (version2source.get(supportedRelease) != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns a detailed map with metric type and metric source for each metric
   * in the model. Because using this inverted map could lead to bugs, this
   * method is now deprecated. Please avoid using it if you can.
   *
   * @deprecated The reason this is being deprecated is because version-specific
   * information could otherwise lead subtle bugs. Specifically, certain
   * metric sources can only support a single metric for an entity type.
   * If you use this inverted map,
   * you may have an error where you refer to one metric when you believe
   * you're in a completely different context. This is why the normal flow goes from entity to metric
   * (turning the time series entity into a version-specific context), then
   * to the metric source.
   */
  @Deprecated
  public ImmutableMap<TimeSeriesEntityType, ImmutableMap<Long, String>> getDetailedSources() {

    ImmutableMap.Builder<TimeSeriesEntityType, ImmutableMap<Long, String>> b = ImmutableMap.builder();

    for (Map.Entry<TimeSeriesEntityType, ReleaseRangeMap<String>> entry : versionedMetricSources.entrySet()) {
      ImmutableMap.Builder<Long, String> builder = ImmutableMap.builder();

      // Iterate over the versions for this entity and keep only the first
      // range seen for each major release number.
      ReleaseRangeMap<String> applicableVersions = entry.getValue();

      Set<Long> majorsSeen = Sets.newHashSet();
      for(Map.Entry<Range<Release>, String> versionRangeEntry : applicableVersions.asMapOfRanges().entrySet()) {

        Range<Release> range = versionRangeEntry.getKey();
        long minMajorRelease = range.lowerEndpoint().major();
        // Only the first range for each major release, in range order, is kept; later ranges under
        // the same major are dropped even if their sources differ.
        if (majorsSeen.contains(minMajorRelease)) {
          continue;
        }

        builder.put(minMajorRelease, versionRangeEntry.getValue());
        majorsSeen.add(minMajorRelease);
      }

      // Majors with no range starting in them may still be covered by a range begun in an earlier
      // major; looking up the major release itself picks those up.
      for(Release majorRelease : CdhReleases.MAJOR_SUPPORTED) {
        long majorVersion = majorRelease.major();
        if (majorsSeen.contains(majorVersion)) {
          continue;
        }

        String sourceString = applicableVersions.get(majorRelease);
        if (null != sourceString) {
          builder.put(majorVersion, sourceString);
        }
      }

      ImmutableMap<Long, String> sourcesForversions = builder.build();
      if (!sourcesForversions.isEmpty()) {
        // Builds a second copy equal to sourcesForversions; the result is the same map.
        b.put(entry.getKey(), builder.build());
      }
    }

    return b.build();
  }

  /**
   * Get the {@link ReleaseRangeMap} for all possible entity types. To check if a metric applies to a specific entity
   * type and a specific version, use {@link #isApplicableToEntity(TimeSeriesEntityType, Release)}.
   *
   */
  public ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> getVersionedMetricSources() {
    return this.versionedMetricSources;
  }

  /**
   * Returns a sorted map with entity type as key and the ReleaseRangeMap of
   * the metric source as value, for the purpose of rendering the values in
   * the Json document. To get the version-specific metric source from a
   * java context, use
   * {@link #getMetricSource(TimeSeriesEntityType, Release)}.
   */
  @JsonProperty(JSON_PROP_NAME_VERSION_RANGE_METRIC_SOURCE)
  private SortedMap<String, List<RangeMap<Release, String>>> getVersionRangeMetricSource() {
    SortedMap<String, List<RangeMap<Release, String>>> ret = Maps.newTreeMap();

    for (Map.Entry<TimeSeriesEntityType, ReleaseRangeMap<String>> entry :
        versionedMetricSources.entrySet()) {
      ret.put(entry.getKey().toString(), ReleaseUtils.serializeReleaseRangeMap(entry.getValue()));
    }

    return ret;
  }

  @JsonProperty(JSON_PROP_NAME_VERSION_RANGE_METRIC_SOURCE)
  private void setVersionRangeMetricSource(Map<String, List<RangeMap<Release, String>>> sources) {
    if (null == sources) {
      return;
    }

    ImmutableMap.Builder<TimeSeriesEntityType, ReleaseRangeMap<String>> b = ImmutableMap.builder();

    for(Map.Entry<String, List<RangeMap<Release, String>>> entry : sources.entrySet()) {
      TimeSeriesEntityType entity = TimeSeriesEntityType.fromString(entry.getKey());
      if (null == entity) {
        THROTTLED_LOG.info("Found unknown source " + entry.getKey() + ". Removing source from metric.");
        continue;
      }

      b.put(entity, ReleaseUtils.releaseRangeMapFromSerializedForm(entry.getValue()));
    }

    this.versionedMetricSources = b.build();
  }

  /**
   * Look up the metric source details for the external-to-CM entity
   * and version.
   *
   * @param entityType The entity type for which the metric
   *   source must be returned.
   * @param release The release version for the entity
   * @return The source of the metric, or null if it does not exist.
   */
  @Nullable
  public String getMetricSource(TimeSeriesEntityType entityType, Release release) {
    checkNotNull(entityType);
    checkNotNull(release);

    ReleaseRangeMap<String> entitySources = versionedMetricSources.get(entityType);
    if (entitySources == null) {
      return null;
    }

    String source = entitySources.get(release);

    if (source == null) {
      return null;
    }

    // Stored sources keep their type prefix, such as "CSD$$"; callers get the text after it.
    // WORK_METRIC's prefix is the whole source, so the result is an empty string.
    if (sourceType.sourcePrefix != null) {
      source = source.substring(sourceType.sourcePrefix.length());
    }

    return source;
  }


  @JsonProperty(JSON_PROP_NAME_ALIASES)
  public ImmutableSet<String> getAliases() {
    return aliases;
  }

  @JsonProperty(JSON_PROP_NAME_ALIASES)
  private void setAliases(Set<String> aliases) {
    // Aliases are sorted before freezing, so iteration order and isEqual() comparisons do not
    // depend on the input order.
    this.aliases = ImmutableSet.copyOf(Sets.newTreeSet(aliases));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MetricInfo that = (MetricInfo) o;

    // Identity is the numeric id alone, so two metrics with the same id but different names, units
    // or sources compare equal. Use isEqual() for a full field comparison.
    return id == that.id;
  }

  @Override
  public int hashCode() {
    // Hashes only id, matching equals(); 31 * id + id is 32 * id, so id 3 hashes to 96. Integer
    // overflow wraps silently and stays consistent with equals.
    return 31 * id + id;
  }

  /**
   * Performs full equality verification with "other" metric info.
   */
  public boolean isEqual(MetricInfo other) {
    checkNotNull(other);

    if (!Objects.equal(this.getAliases(), other.getAliases())) return false;
    if (!Objects.equal(this.getAttributes(), other.getAttributes())) return false;
    if (this.getDeprecated() != other.getDeprecated()) return false;
    if (!Objects.equal(this.getVersionedMetricSources(), other.getVersionedMetricSources())) return false;
    if (!Objects.equal(this.getChoices(), other.getChoices())) return false;
    if (!Objects.equal(this.getContexts(), other.getContexts())) return false;
    if (!Objects.equal(this.getDenominator(), other.getDenominator())) return false;
    if (this.id != other.id) return false;
    if (!Objects.equal(this.name, other.name)) return false;
    if (!Objects.equal(this.getNumerator(), other.getNumerator())) return false;
    if (this.testValue != other.testValue) return false;
    if (!Objects.equal(this.type, other.type)) return false;
    if (!Objects.equal(this.getWeightingMetricName(), other.getWeightingMetricName())) return false;
    if (!Objects.equal(this.getCollectionFrequency(), other.getCollectionFrequency())) return false;

    return true;
  }

  @JsonProperty(JSON_PROP_NAME_METRIC_SOURCE)
  private void setMetricSource(Map<String, Map<String, String>> sources) {

    this.versionedMetricSources = MetricInfo.parseMetricSource(this, sources);
  }

  @JsonProperty(JSON_PROP_NAME_UNITS)
  private SortedMap<String,String> getUnits() {
    SortedMap<String,String> ret = Maps.newTreeMap();
    ret.put(UNITS_NUMERATOR, this.getNumerator());
    if (null != this.getDenominator()) {
      ret.put(UNITS_DENOMINATOR, this.getDenominator());
    }
    return ret;
  }

  @JsonProperty(JSON_PROP_NAME_UNITS)
  private void setUnits(Map<String, String> units) {
    // A units map without a numerator leaves numerator null; getUnits would then store a null
    // value in its sorted map.
    this.numerator = units.get(UNITS_NUMERATOR);
    if (this.numerator != null) {
      this.numerator = this.numerator.intern();
    }

    this.denominator = units.get(UNITS_DENOMINATOR);
    if (this.denominator != null) {
      this.denominator = this.denominator.intern();
    }
  }

  @JsonProperty(JSON_PROP_NAME_CONTEXT)
  @VisibleForTesting
  SortedSet<String> getContexts() {
    return Collections.unmodifiableSortedSet(contexts);
  }

  @JsonProperty(JSON_PROP_NAME_CONTEXT)
  private void setContexts(List<String> contexts) {
    for (String elem : contexts) {
      // Contexts are stored upper-cased, so hasContext() matches only upper-case arguments.
      this.contexts.add(elem.toUpperCase().intern());
    }
  }

  @JsonProperty(JSON_PROP_NAME_ATTRS)
  SortedSet<String> getAttributes() {
    return Collections.unmodifiableSortedSet(attributes);
  }

  @JsonProperty(JSON_PROP_NAME_ATTRS)
  private void setAttributes(List<String> attributes) {
    // Attributes are only added, never cleared, so flags such as counter stay set once any
    // attribute sets them.
    for (String elem : attributes) {
      this.attributes.add(elem.intern());
      if (COUNTER_ATTRIBUTE_NAME.equals(elem)) {
        counter = true;
      } else if (NO_AGGREGATION_ATTRIBUTE_NAME.equals(elem)) {
        skipAggregation = true;
      } else if (LOW_THROUGHPUT_ATTRIBUTE_NAME.equals(elem)) {
        lowThroughput = true;
      }
    }
  }

  public boolean getDeprecated() {
    return deprecated;
  }

  @JsonProperty
  private void setDoc(String ignored) {
    // Any doc property marks the metric deprecated; its value is not used.
    deprecated = true;
  }

  /**
   * Returns true if this is a Service RPC metric.
   */
  public boolean isServiceRPCMetric() {
    return attributes.contains("service_rpc_metric");
  }

  /**
   * Returns true if this is a Histogram metric.
   */
  public boolean isHistogramMetric() {
    return attributes.contains("histogram_metric");
  }


  /**
   * Interface for classes that can return a MetricInfo for a specified name.
   *
   */
  public interface MetricInfoSource {
    MetricInfo getMetricInfoByName(String name);

    MetricInfo getMetricInfoByNameForUserFacingReadPath(String name);
  }



}
