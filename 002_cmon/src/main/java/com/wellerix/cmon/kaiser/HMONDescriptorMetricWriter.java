/*
 * Turns a descriptor snapshot into host health datapoints in the active store. One call collects
 * at most one entry per host, holding SCM_HEALTH as the host health enum's value cast to double,
 * into a single list. The caching helper drops hosts whose cached value is unchanged and still
 * fresh, and the remaining entries go out in one writeBulk call. When updateAttributes is true it
 * also pushes cluster display name and version, then host name, id, cluster id and rack id,
 * through the helper, independent of whether a metric entry was kept.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesAttributeName;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Given a ReadOnlyScmDescriptorPlus, writes the descriptor's host-level metrics into
 * the active time series store and optionally updates cluster and host attributes.
 */
public class HMONDescriptorMetricWriter
    implements MetricWritingPollingScmProxy.DescriptorMetricWriter {
  /**
   * Static, so every bulk write from any instance carries the same source event, named after this
   * class's simple name.
   */
  private static final TimeSeriesSourceEvent SOURCE_EVENT =
      new TimeSeriesSourceEvent(HMONDescriptorMetricWriter.class.getSimpleName());

  /**
   * The helper wraps the store given to the constructor, so its freshness checks read the last
   * values cached in that same store.
   */
  private final CachingTimeSeriesHelper tsHelper;

  /**
   * Creates an HMONDescriptorMetricWriter which writes metrics to the specified
   * CachingTimeSeriesStore.
   *
   * @param tstore the caching time series store to which to write metrics
   */
  public HMONDescriptorMetricWriter(CachingTimeSeriesStore tstore) {
    this.tsHelper = new CachingTimeSeriesHelper(tstore);
  }

  /**
   * Writes the host-level metrics for all hosts discovered in the descriptor and,
   * if requested, updates the cluster and host attributes.
   */
  @Override
  public void writeDescriptorMetrics(ReadOnlyScmDescriptorPlus descriptor,
                                     Instant timestamp, boolean updateAttributes) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(timestamp);

    List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals =
        Lists.newArrayList();

    // This will also populate the tsHelper's TimeSeriesEntityCache that caches TSIds
    for (ReadOnlyClusterDescriptor cluster : descriptor.getClusters().values()) {
      // With updateAttributes false this loop does nothing at all.
      if (updateAttributes) {
        updateClusterAttributes(cluster);
      }
    }

    // Write back the necessary host-level information
    for (ReadOnlyHostDescriptor host : descriptor.getHosts().values()) {
      Map<MetricEnum, Double> metrics = Maps.newHashMap();

      Enums.ScmHealth health = host.getHealth();
      // The enum's numeric value is widened to a double, so a health whose value is 2 is stored as
      // 2.0.
      metrics.put(MetricEnum.SCM_HEALTH, (double) health.value);

      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> desc =
          tsHelper.getOrCreateHost(host.getHostId());
      // Added only when the helper finds no cached point, a different value, or a cached point
      // that is not newer than timestamp minus the freshness period. With 5 minutes and an equal
      // value cached at 12:00, a 12:03 timestamp is skipped while 12:05 or later is added.
      tsHelper.addWriteEntryIfWorthInserting(bulkVals, desc, timestamp, metrics);

      if (updateAttributes) {
        // Attributes are refreshed even when the metric entry above was skipped as unchanged.
        updateHostAttributes(host, desc);
      }
    }

    // Skips the store call when there were no hosts or every host was filtered out.
    if (!bulkVals.isEmpty()) {
      tsHelper.getTimeSeriesStore().writeBulk(bulkVals, SOURCE_EVENT);
    }
  }

  private void updateHostAttributes(ReadOnlyHostDescriptor host,
      TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> desc) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    builder.put(TimeSeriesAttributeName.HOSTNAME.toString(), host.getName());
    builder.put(TimeSeriesAttributeName.HOST_ID.toString(), host.getHostId());

    // Cluster and rack ids are optional and are left out of the map rather than stored as the
    // string "null".
    if (host.getClusterId() != null) {
      builder.put(TimeSeriesAttributeName.CLUSTER_ID.toString(),
          String.valueOf(host.getClusterId()));
    }
    if (host.getRackId() != null) {
      builder.put(TimeSeriesAttributeName.RACK_ID.toString(), host.getRackId());
    }
    tsHelper.updateAttributesIfNecessary(desc, builder.build());
  }

  /**
   * Looks up or creates the cluster entity by id and name, then passes its display name and
   * stringified version to the helper.
   */
  private void updateClusterAttributes(ReadOnlyClusterDescriptor cluster) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    builder.put(TimeSeriesAttributeName.DISPLAY_NAME.toString(), cluster.getName());
    builder.put(TimeSeriesAttributeName.VERSION.toString(), String.valueOf(cluster
        .getVersion()));

    TimeSeriesMetadataStore.TimeSeriesEntity<TimeSeriesCategories> desc =
        tsHelper.getOrCreateCluster(cluster.getId(), cluster.getName());
    tsHelper.updateAttributesIfNecessary(desc, builder.build());
  }
}
