package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.kaiser.host.HostThresholdConstants;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for counting the number of slow network interfaces on a host and
 * writing it to its own metric.
 */
public class HostSlowNetworkInterfaceCounter {

  private static final Logger LOG = LoggerFactory.getLogger(HostSlowNetworkInterfaceCounter.class);
  private static final Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  @VisibleForTesting
  public static List<MetricEnum> REQUIRED_METRICS = ImmutableList.of(MetricEnum.SPEED, MetricEnum.DUPLEX_MODE);

  private final PollingScmProxy pollingScmProxy;
  @VisibleForTesting
  public int slowNicCount;

  /**
   * Constructs a HostSlowNetworkInterfaceCounter
   * @param pollingScmProxy object from which ReadOnly configuration is obtained
   */
  public HostSlowNetworkInterfaceCounter(PollingScmProxy pollingScmProxy) {
    Preconditions.checkNotNull(pollingScmProxy);
    this.pollingScmProxy = pollingScmProxy;
    // The count only grows. Nothing here resets it, so each write reports the running total since
    // construction.
    slowNicCount = 0;
  }

  /**
   * Increments the number of slow network interfaces based on the configuration of the host.
   * @param hostId the host id
   * @param metricValues network interface speed and mode metrics
   */
  public void addNetworkInterfaceMetrics(String hostId, Map<MetricEnum, Double> metricValues) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(metricValues);

    // Without a descriptor no NIC is counted, despite the log text. The same is true when a
    // required metric is missing.
    ReadOnlyScmDescriptorPlus descriptor = pollingScmProxy.getScmDescriptor();
    if (descriptor == null) {
      LOG.info("Using default expected link and duplex mode NIC configuration values. May occur on startup.");
      return;
    }

    for (MetricEnum metric : REQUIRED_METRICS) {
      if (!metricValues.containsKey(metric)) {
        THROTTLING_LOGGER.trace("Cannot add NIC metrics because one or more metrics including {} is missing", metric);
        return;
      }
    }

    try {
      // Fallbacks of 1000 and "Full" apply when the speed config is absent or fails to parse.
      long expectedLinkSpeed = 1000L;
      int expectedDuplexMode = HostThresholdConstants.DUPLEX_MODES.get("Full");
      try {
        expectedLinkSpeed = Long.parseLong(descriptor.getConfigForHost(hostId, "host_nic_expected_speed"));
      } catch (Exception e) {
        THROTTLING_LOGGER.warn("Unable to parse host network interface speed config for hostId=" + hostId);
      }
      try {
        String configValue = descriptor.getConfigForHost(hostId, "host_nic_expected_duplex_mode");
        // An unknown mode string makes get() return null, and the unboxing throws. That is caught
        // below, so the earlier default is kept.
        expectedDuplexMode = HostThresholdConstants.DUPLEX_MODES.get(configValue);
      } catch (Exception e) {
        THROTTLING_LOGGER.warn("Unable to parse host network interface duplex mode config for hostId=" + hostId);
      }

      long nicLinkSpeed = metricValues.get(MetricEnum.SPEED).longValue();
      int nicDuplexMode = metricValues.get(MetricEnum.DUPLEX_MODE).intValue();

      // A NIC counts as slow if either its speed or its duplex mode is below the expected value.
      // The duplex check relies on DUPLEX_MODES giving higher numbers to better modes.
      if ((nicLinkSpeed < expectedLinkSpeed) || (nicDuplexMode < expectedDuplexMode)) {
        slowNicCount++;
      }
    } catch (Exception e) {
      THROTTLING_LOGGER.error("Unable to add link mode metrics", e);
    }
  }

  /**
   * Writes the slow network interface metric based on the accumulated metric values.
   * @param hostId the host id
   * @param when the time for which this metric is being written.
   * @param bulkVals the list to contain the metric entry
   */
  public void writeHostMetric(TimeSeriesMetadataStore.TimeSeriesEntity hostId,
      Instant when,
      List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals) {
    // The count is written as a double under SLOW_MODE for the given entity and time. bulkVals is
    // changed in place.
    Map<MetricEnum,Double> values = Maps.newHashMap();
    values.put(MetricEnum.SLOW_MODE, (double) slowNicCount);
    bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(hostId, when, values));
  }
}
