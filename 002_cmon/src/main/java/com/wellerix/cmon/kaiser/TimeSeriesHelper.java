package com.wellerix.cmon.kaiser;

import static com.wellerix.cmon.MonitoringTypes.ACTIVE_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.CLUSTER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.CLUSTER_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.HOST_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HOST_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.RACK_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.RACK_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.ROLE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.SERVICE_NAME_ATTRIBUTE;
import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.WorkItemTsEntity;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesHierarchyEvaluator;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers read and update time series entities; instance methods act on the store given to
 * the constructor.
 */
public class TimeSeriesHelper {
  /**
   * Passed to the private getLongestCollectionFrequency; its negation selects every metric with
   * metric info, not only counters.
   */
  public static final boolean COUNTERS_ONLY = true;

  protected final TimeSeriesStore tstore;
  private static final Logger LOG = LoggerFactory.getLogger(TimeSeriesHelper.class);
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * The store must not be null; every instance method reads or writes through it.
   */
  public TimeSeriesHelper(TimeSeriesStore tstore) {
    checkNotNull(tstore);
    this.tstore = tstore;
  }

  public TimeSeriesStore getTimeSeriesStore() {
    return tstore;
  }

  /**
   * Returns the last (most recent) value of a counter.
   *
   * @param metric the desired metric. The metric must be a counter.
   * @return the value of the metric, or null if there is no value for it, or if the last value is
   *         older than the {@code cutoff} time.
   */
  public static Double getLastCounterValue(
      Map<MetricEnum, List<DataPoint>> tsData,
      Instant cutoff, MetricEnum metric) {

    // Throws if the metric has no info in the current schema or is not a counter, even when the
    // series is empty.
    MetricInfo mi = MetricSchema.getCurrentSchema().getMetricInfo(metric);
    checkNotNull(mi);
    Preconditions.checkArgument(mi.isCounter());

    List<DataPoint> series = tsData.get(metric);
    if (series == null || series.isEmpty()) {
      return null;
    }

    // Only the last point is read, so the series must be in time order for it to be the most
    // recent.
    DataPoint dp = Iterables.getLast(series);
    double counterValue = RawDataPointResult.getCounterValue(dp);
    // A point exactly at the cutoff still counts; only points strictly before it give null.
    return dp.getTimestamp().isBefore(cutoff) ? null : counterValue;
  }

  /**
   * Same as getLastCounterValue but returns the raw value with no schema or counter check; null on
   * a missing, empty or stale series.
   */
  public static Double getLastValue(
      Map<MetricEnum, List<DataPoint>> tsData, Instant cutoff, MetricEnum metric) {

    List<DataPoint> series = tsData.get(metric);
    if (series == null || series.isEmpty()) {
      return null;
    }

    DataPoint res = Iterables.getLast(series);
    return res.getTimestamp().isBefore(cutoff) ? null : res.getValue();
  }

  /**
   * Checks if the attributes of the entity in the time series store need to be
   * updated, and if so updates them.
   */
  public static void updateAttributesIfNecessary(TimeSeriesMetadataStore store,
      TimeSeriesMetadataStore.TimeSeriesEntity entity, Map<String, String> newAttributes) {

    boolean attributesChanged = false;
    // Works on a copy so the entity's own attributes are left untouched; existing keys absent from
    // newAttributes are kept.
    Map<String, String> attributesAfterUpdate = Maps.newHashMap(entity.getAttributes());

    for (Map.Entry<String, String> entry : newAttributes.entrySet()) {

      String oldValue = attributesAfterUpdate.get(entry.getKey());
      // StringUtils.equals treats two nulls as equal, so a key mapped to null is only written when
      // its stored value differs.
      if (!StringUtils.equals(oldValue, entry.getValue())) {
        attributesChanged = true;
        attributesAfterUpdate.put(entry.getKey(), entry.getValue());
      }
    }
    // The whole merged map is written at once, and only when some value differed, so an unchanged
    // entity costs no store write.
    if (attributesChanged) {
      store.replaceTimeSeriesEntityAttributes(entity.getType(), entity.getName(),
          attributesAfterUpdate);
    }
  }

  public void updateAttributesIfNecessary(TimeSeriesMetadataStore.TimeSeriesEntity entity,
      Map<String, String> newAttributes) {
    updateAttributesIfNecessary(tstore, entity, newAttributes);
  }

  /**
   * Constructs a human-consumable display name for the given entity.
   *
   * @return the display name for the given entity
   */
  public String constructEntityDisplayName(
      TimeSeriesMetadataStore.TimeSeriesEntity entity) {
    checkNotNull(entity);

    // YARN applications are shown as "name (id)" from the work item instead of a format string,
    // e.g. "wordcount (app_1)".
    if (entity.getType().equals(MonitoringTypes.YARN_APPLICATION_ENTITY_TYPE)) {
      // Special-case for YARN applications: show the application name and id.
      @SuppressWarnings("unchecked")
      WorkItemTsEntity<YarnApplication> item =
          (WorkItemTsEntity<YarnApplication>) entity;
      return String.format("%s (%s)", item.getWorkItem().getName(),
          item.getWorkItem().getId());
    } else {
      String format = entity.getType().getEntityDisplayNameFormat();
      // Types with no display format fall back to the raw entity name.
      if (format == null) {
        return entity.getName();
      }
      final Map<String, String> attributes =
          tstore.getTimeSeriesEntityStore().getDenormalizedAttributes(entity);
      for (Entry<String, String> entry : attributes.entrySet()) {
        String attribute = entry.getKey();
        String value = entry.getValue();
        if (MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString().equals(attribute)) {
          value = MgmtHumanize.humanizeRoleType(value);
        } else if (MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString().equals(attribute)) {
          value = MgmtHumanize.humanizeServiceType(value);
        }
        // Each "$key" placeholder is replaced with the attribute value; placeholders with no
        // matching attribute stay in the text. A key that is a prefix of another key can also
        // replace part of the longer placeholder, depending on map order.
        format = format.replace("$" + entry.getKey(), value);
      }
      return format;
    }
  }

  /**
   * This function figures out if an entity should be looked at.
   * <p/>
   * An entity isn't worth looking at if any of the underlying entities is inactive. (Eg.: a role
   * in an inactive service is not active.)
   */
  public static boolean isActiveEntity(TimeSeriesMetadataStore.TimeSeriesEntity entity,
                                       ReadOnlyScmDescriptorPlus descriptor) {
    checkNotNull(entity);
    checkNotNull(descriptor);

    // An explicit active attribute takes precedence over the checks below.
    String isActiveAttribute = entity.getAttributes()
        .get(MonitoringTypes.ACTIVE_ATTRIBUTE.toString());
    // An explicit active attribute overrides every descriptor check; any value other than "true"
    // (case ignored) counts as inactive.
    if (isActiveAttribute != null) {
      return Boolean.valueOf(isActiveAttribute);
    }

    // Entity types that the descriptor tracks directly are answered by that lookup alone, without
    // checking their parent attributes.
    if (entity.getType().isServiceType()) {
      return descriptor.isActiveServiceOrNameService(entity.getName());
    } else if (entity.getType().isRoleType()) {
      return null != descriptor.getRoles().get(entity.getName());
    } else if (HOST_ENTITY_TYPE.equals(entity.getType())) {
      return null != descriptor.getHosts().get(entity.getName());
    } else if (CLUSTER_ENTITY_TYPE.equals(entity.getType())) {
      return descriptor.isActiveCluster(entity.getName());
    } else if (RACK_ENTITY_TYPE.equals(entity.getType())) {
      return descriptor.isActiveRack(entity.getName());
    }

    // For other types, each parent the entity names must also be active; one missing or inactive
    // parent makes the entity inactive.
    String hostId = entity.getAttributes().get(HOST_ID_ATTRIBUTE.toString());
    if (null != hostId && null == descriptor.getHosts().get(hostId)) {
      return false;
    }

    String roleName = entity.getAttributes().get(ROLE_NAME_ATTRIBUTE.toString());
    if (null != roleName && null == descriptor.getRoles().get(roleName)) {
      return false;
    }

    String serviceName = entity.getAttributes().get(SERVICE_NAME_ATTRIBUTE.toString());
    if (null != serviceName && !descriptor.isActiveServiceOrNameService(serviceName)) {
      return false;
    }

    String clusterId = entity.getAttributes().get(CLUSTER_ID_ATTRIBUTE.toString());
    if (null != clusterId && !descriptor.isActiveCluster(clusterId)) {
      return false;
    }

    String rackId = entity.getAttributes().get(RACK_ID_ATTRIBUTE.toString());
    if (null != rackId && !descriptor.isActiveRack(rackId)) {
      return false;
    }

    // An entity naming no parents counts as active.
    return true;
  }

  /**
   * Get the version of the given entity. May return null if the version is
   * unknown.
   */
  public Release getVersion(TimeSeriesMetadataStore.TimeSeriesEntity entity) {
    // Directory entities always report the management release without reading attributes.
    if (entity.getType().equals(MonitoringTypes.DIRECTORY_ENTITY_TYPE)) {
      return CmReleases.MGMT;
    }

    Map<String, String> denormalizedAttributes = getTimeSeriesStore().getTimeSeriesEntityStore()
        .getDenormalizedAttributes(entity);
    String versionStr = denormalizedAttributes.get(MonitoringTypes.VERSION_ATTRIBUTE.toString());
    if (versionStr == null) {
      return null; // unknown version
    }

    // A version string that fails to parse is logged at most every 30 minutes and treated as
    // unknown, so callers only see null.
    try {
      return Release.parse(versionStr);
    } catch (Exception e) {
      THROTTLED_LOG.warn("Couldn't parse time series version of entity: " + versionStr + " for " +
          "entity: " + entity.getName());
      return null; // unable to parse version
    }
  }

  /**
   * Get the collection frequency for a particular metric and time series entity.
   * <p/>
   * In some cases the collection frequency can vary based on the entity. For example, canary
   * durations of hive metastore instances use a configured interval.
   * <p/>
   * This method handles the special cases and returns the default value for those not specified.
   */
  public static Duration getCollectionFrequencyForEntity(MetricInfo metricInfo,
      TimeSeriesMetadataStore.TimeSeriesEntity entity) {
    checkNotNull(metricInfo);
    checkNotNull(entity);

    // Only canary duration on a role entity can have its own interval; every other case uses the
    // schema's collection frequency.
    if (metricInfo.getUniqueMetricId() != MetricEnum.CANARY_DURATION.getUniqueMetricId()) {
      return metricInfo.getCollectionFrequency();
    } else {
      if (!entity.getType().isRoleType()) {
        return metricInfo.getCollectionFrequency();
      }

      String roleType = entity.getAttributes().get(MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString());
      if (null == roleType) {
        return metricInfo.getCollectionFrequency();
      }

      // The role type is compared exactly, so a differently cased value gets the default
      // frequency.
      if (roleType.equals("HIVEMETASTORE")) {
        return CMONConfiguration.getSingleton().getHiveMetastoreCanaryInterval();
      } else {
        return metricInfo.getCollectionFrequency();
      }
    }
  }

  /**
   * Metadata used for linking to the CMUI.
   */
  public static class LinkMetadata {
    public final String category;
    public final String name;

    public LinkMetadata(String category, String name) {
      this.category = category;
      this.name = name;
    }
  }

  /**
   * Get metadata for the CMUI to know how to build the link for the health test result.
   */
  public LinkMetadata getLinkMetadata(TimeSeriesEntity entity,
      ReadOnlyScmDescriptorPlus descriptor) {
    checkNotNull(entity);
    checkNotNull(descriptor);

    // Falls back to the first linkable ancestor in the evaluator's order; if none is linkable, the
    // entity itself is used anyway.
    if (entity.getType().isLinkableInCMUI()) {
      return new LinkMetadata(entity.getType().getCategory(), entity.getName());
    } else {
      // Find a parent that is linkable
      TimeSeriesHierarchyEvaluator evaluator = new TimeSeriesHierarchyEvaluator(tstore, descriptor);
      Collection<TimeSeriesEntity> ancestors = evaluator.getAncestors(entity);
      for (TimeSeriesEntity ancestor : ancestors) {
        if (ancestor.getType().isLinkableInCMUI()) {
          return new LinkMetadata(ancestor.getType().getCategory(), ancestor.getName());
        }
      }

      return new LinkMetadata(entity.getType().getCategory(), entity.getName());
    }

  }

  /**
   * Deletes entities of given category whose name is not in the provided list of entities and whose
   * serviceName matches the provided serviceName. Delete as in -- totally delete, with metadata.
   */
  public void deleteOldEntitiesWithinService(String serviceName, Set<String> activeEntityNames,
      String category) {
    checkNotNull(serviceName);
    checkNotNull(activeEntityNames);
    checkNotNull(category);

    // A limit of -1 is passed so every entity with this service name is considered before the
    // unlisted ones are deleted.
    List<TimeSeriesEntity> entities = tstore.searchTimeSeriesEntities(
        category, ImmutableMap.of(SERVICE_NAME_ATTRIBUTE.toString(), serviceName), -1);
    for (TimeSeriesEntity entity : entities) {
      // An empty active set deletes every entity of the category within the service.
      if (!activeEntityNames.contains(entity.getName())) {
        tstore.deleteTimeSeriesEntity(entity);
      }
    }
  }

  /**
   * Deletes entities of given category whose name is not in the provided list of entities and whose
   * roleName matches the provided roleName. Delete as in -- totally delete, with metadata.
   */
  public void deleteOldEntitiesWithinRole(String roleName, Set<String> activeEntityNames,
      String category) {
    checkNotNull(roleName);
    checkNotNull(activeEntityNames);
    checkNotNull(category);

    List<TimeSeriesEntity> entities = tstore.searchTimeSeriesEntities(
        category, ImmutableMap.of(ROLE_NAME_ATTRIBUTE.toString(), roleName), -1);
    for (TimeSeriesEntity entity : entities) {
      if (!activeEntityNames.contains(entity.getName())) {
        tstore.deleteTimeSeriesEntity(entity);
      }
    }
  }

  /**
   * Same as deleteOldEntitiesWithinService, matching on host id instead.
   */
  public void deleteOldEntitiesWithinHost(String hostId, Set<String> activeEntityNames,
      String category) {
    checkNotNull(hostId);
    checkNotNull(activeEntityNames);
    checkNotNull(category);

    List<TimeSeriesEntity> entities = tstore.searchTimeSeriesEntities(
        category, ImmutableMap.of(HOST_ID_ATTRIBUTE.toString(), hostId), -1);
    for (TimeSeriesEntity entity : entities) {
      if (!activeEntityNames.contains(entity.getName())) {
        tstore.deleteTimeSeriesEntity(entity);
      }
    }
  }

  /**
   * Marks each entity in the service active or inactive by membership in the set; only entities
   * whose flag changes are written.
   */
  public void updateEntityActiveStatus(String serviceName, Set<String> activeEntityNames,
      String category) {
    checkNotNull(serviceName);
    checkNotNull(activeEntityNames);
    checkNotNull(category);

    List<TimeSeriesEntity> entities = tstore.searchTimeSeriesEntities(
        category, ImmutableMap.of(SERVICE_NAME_ATTRIBUTE.toString(), serviceName), -1);
    for (TimeSeriesEntity entity : entities) {
      Map<String, String> attributes = Maps.newHashMap(entity.getAttributes());
      if (activeEntityNames.contains(entity.getName())) {
        attributes.put(ACTIVE_ATTRIBUTE.toString(), Boolean.toString(true));
      } else {
        attributes.put(ACTIVE_ATTRIBUTE.toString(), Boolean.toString(false));
      }
      updateAttributesIfNecessary(entity, attributes);
    }
  }

  public static <U extends MetricDescription> Duration getLongestCounterCollectionFrequency(
      Collection<U> metrics) {
    checkNotNull(metrics);
    return getLongestCollectionFrequency(metrics, COUNTERS_ONLY);
  }

  public static <U extends MetricDescription> Duration getLongestCollectionFrequency(
      Collection<U> metrics)  {
    checkNotNull(metrics);
    return getLongestCollectionFrequency(metrics, !COUNTERS_ONLY);
  }

  /**
   * Metrics with no schema info are skipped and logged at most every 30 minutes. With no matching
   * metrics the result is a zero duration.
   */
  private static <U extends MetricDescription> Duration getLongestCollectionFrequency(
      Collection<U> metrics, boolean onlyCounters) {
    checkNotNull(metrics);
    long maxCounterCollectionFreqMs = 0;
    MetricInfo mi;
    MetricSchema metricSchema = MetricSchema.getCurrentSchema();
    for (U metric : metrics) {
      mi = metricSchema.getMetricInfo(metric.getUniqueMetricId());
      if (mi == null) {
        THROTTLED_LOG.info("No metric info for metricId=" + metric.getUniqueMetricId());
        continue;
      }
      if (onlyCounters && !mi.isCounter()) {
        continue;
      }
      maxCounterCollectionFreqMs = Math.max(maxCounterCollectionFreqMs,
          mi.getCollectionFrequencyMs());
    }
    return new Duration(maxCounterCollectionFreqMs);
  }
}
