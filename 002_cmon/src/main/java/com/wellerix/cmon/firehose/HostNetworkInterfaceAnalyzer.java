package com.wellerix.cmon.firehose;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.event.NicUpdate;
import com.wellerix.cmon.firehose.nozzle.AvroHostNetworkInterfaceInfo;
import com.wellerix.cmon.kaiser.host.HostThresholdConstants;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To identify potential slow/misconfigured network links based on host level network interface
 * metrics. This takes in speed and duplex mode as input and generates: a) a list of slow Nics b)
 * how many Nics don't report speed or have unknown duplex mode.
 */
public class HostNetworkInterfaceAnalyzer {

  private static final Logger LOG = LoggerFactory
      .getLogger(HostNetworkInterfaceAnalyzer.class);

  // Throttles repeated warnings.
  private static final Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  // Potential slow Nics. A slow Nic has a lower link speed than the expected or a duplex mode that
  // is more restrictive than the expected one. Nics with unknown speed are only added if their
  // duplex mode is more restrictive.
  @VisibleForTesting
  final List<String> slowNics;

  // The number of Nics that don't report speed or have an unknown duplex mode.
  @VisibleForTesting
  int unknownNics;

  @VisibleForTesting
  int totalNumOfNics; // The total number of Nics.

  private final DuplexMode expectedDuplexMode;
  private final long expectedLinkSpeed;

  @VisibleForTesting
  enum DuplexMode {
    /**
     * The ordering of values matters: a lower value is a more restrictive duplex mode. UNKNOWN is
     * the largest, so it is never treated as more restrictive than the expected mode.
     */
    HALF_DUPLEX(0), FULL_DUPLEX(1), UNKNOWN(Integer.MAX_VALUE);

    private static final ImmutableMap<Integer, DuplexMode> byValue = buildIndices();

    private static ImmutableMap<Integer, DuplexMode> buildIndices() {
      ImmutableMap.Builder<Integer, DuplexMode> builder = ImmutableMap
          .builder();
      for (DuplexMode duplexMode : DuplexMode.values()) {
        builder.put(duplexMode.value, duplexMode);
      }
      return builder.build();
    }

    public final int value;

    private DuplexMode(int value) {
      this.value = value;
    }

    /**
     * Convert an int value to a DuplexMode, or DuplexMode.UNKNOWN if the value isn't known. Null
     * will return UNKNOWN.
     */
    public static DuplexMode safeFromInt(@Nullable Integer value) {
      // A null or unlisted value returns UNKNOWN instead of failing.
      DuplexMode ret = byValue.get(value);
      return null != ret ? ret : UNKNOWN;
    }
  }

  /**
   * Constructor.
   * 
   * @param hostId The Id of the host.
   * @param descriptor The descriptor from SCM.
   */
  public HostNetworkInterfaceAnalyzer(ReadOnlyScmDescriptorPlus descriptor,
      String hostId) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(hostId);

    this.slowNics = Lists.newArrayList();

    // The defaults apply when a config value fails to parse. Only the config that failed keeps its
    // default; the other can still be read.
    long expectedLinkSpeed = 1000L;
    int expectedDuplexMode = HostThresholdConstants.DUPLEX_MODES.get("Full");
    try {
      expectedLinkSpeed = Long.parseLong(descriptor.getConfigForHost(hostId,
          "host_nic_expected_speed"));
    } catch (Exception e) {
      THROTTLING_LOGGER
          .warn("Unable to parse host network interface speed config for hostId=" + hostId);
    }

    try {
      expectedDuplexMode = HostThresholdConstants.DUPLEX_MODES.get(
          descriptor.getConfigForHost(hostId, "host_nic_expected_duplex_mode"));
    } catch (Exception e) {
      THROTTLING_LOGGER
          .warn("Unable to parse host network interface duplex mode config for hostId=" + hostId);
    }

    // A duplex config missing from DUPLEX_MODES falls back to UNKNOWN. With UNKNOWN expected, no
    // known mode compares lower, so duplex never marks a NIC slow.
    this.expectedDuplexMode = DuplexMode.safeFromInt(expectedDuplexMode);
    this.expectedLinkSpeed = expectedLinkSpeed;
  }

  /**
   * Add metrics for a host network interface. If this interface's speed is lower than the expected,
   * or its duplex mode is more restrictive than the expected, then it is considered as a slow Nic.
   * 
   * @param nicUpdate The NicUpdate the reports the metrics of the network interface.
   * @param metricValues The values for the NIC metrics defined in MetricEnums.
   */
  public void addNetworkInterfaceMetrics(NicUpdate nicUpdate, Map<MetricEnum, Double> metricValues) {
    Preconditions.checkNotNull(nicUpdate);
    Preconditions.checkNotNull(metricValues);

    DuplexMode duplexMode = DuplexMode.safeFromInt(nicUpdate.getDuplexMode());
    Double nicLinkSpeed = metricValues.get(MetricEnum.SPEED);

    ++totalNumOfNics;

    // A NIC is slow for either reason alone. A missing speed does not make it slow, but a more
    // restrictive duplex mode still can.
    if ((null != nicLinkSpeed && nicLinkSpeed < expectedLinkSpeed)
        || duplexMode.value < expectedDuplexMode.value) {
      slowNics.add(nicUpdate.getIface());
    }

    // This counts NICs with no speed or an unknown duplex mode, so a NIC can be counted both here
    // and as slow.
    if (null == nicLinkSpeed || DuplexMode.UNKNOWN.equals(duplexMode)) {
      ++unknownNics;
    }
  }

  /**
   * Generates an AvroHostNetworkInterfaceInfo based on the members of this class.
   * 
   * @param hostId The Id of the host.
   * @return Generated AvroHostNetworkInterfaceInfo.
   */
  public AvroHostNetworkInterfaceInfo generateNicsInfo(String hostId) {
    Preconditions.checkNotNull(hostId);

    AvroHostNetworkInterfaceInfo nicsInfo = new AvroHostNetworkInterfaceInfo();

    // The list is copied, so later updates to this analyzer do not change the returned info.
    nicsInfo.setSlowNics(Lists.newArrayList(slowNics));
    nicsInfo.setTotalNics(totalNumOfNics);
    nicsInfo.setNicsWithUnknownSpeed(unknownNics);

    return nicsInfo;
  }
}
