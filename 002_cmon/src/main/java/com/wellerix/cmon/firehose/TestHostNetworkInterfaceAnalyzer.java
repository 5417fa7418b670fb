/*
 * Tests for HostNetworkInterfaceAnalyzer, which examines NIC updates for one host and tallies each
 * NIC seen, the names of NICs judged slow, and NICs whose state is partly unknown. Each test
 * builds a descriptor and may add per-host expected speed and duplex configs. It then passes
 * NicUpdate objects from getNicUpdate, together with a speed map, to addNetworkInterfaceMetrics
 * and checks slowNics, totalNumOfNics and unknownNics after each call. The counters accumulate
 * across calls on the same analyzer, so the expected numbers grow step by step.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.event.NicUpdate;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Test;

public class TestHostNetworkInterfaceAnalyzer {
  static final String DUMMY_NIC_NAME = "hostname:eth0";

  /**
   * Test that NIC speed and duplex mode configs are setup correctly.
   */
  @Test
  public void testSlowNicCounterChangeConfigs() throws Exception {
    // The host configs apply to host1: an expected speed of 100 and a duplex mode given as the
    // text Half, while NicUpdate carries the enum's int value.
    long expectedSpeed = 100;
    int expectedDuplexMode = HostNetworkInterfaceAnalyzer.DuplexMode.HALF_DUPLEX.value;
    ScmDescriptor descriptor = KaiserTestBase.createScmDescriptor();
    descriptor.addHostConfig("host_nic_expected_speed",
                             Long.toString(expectedSpeed), "host1");
    descriptor.addHostConfig("host_nic_expected_duplex_mode",
                             "Half", "host1");
    // The analyzer is bound to host1, so it reads the configs added above.
    HostNetworkInterfaceAnalyzer counter =
        new HostNetworkInterfaceAnalyzer(new ReadOnlyScmDescriptorPlus(descriptor),
                                         "host1");

    // Full duplex at 1000 is above both expectations, so this NIC is not slow.
    NicUpdate nicUpdate = getNicUpdate("hostname:eth0",
                                       HostNetworkInterfaceAnalyzer.DuplexMode.FULL_DUPLEX.value);

    counter.addNetworkInterfaceMetrics(nicUpdate,
                                       ImmutableMap.of(MetricEnum.SPEED,
                                            1000.0));
    Assert.assertEquals(0, counter.slowNics.size());
    Assert.assertEquals(1, counter.totalNumOfNics);
    Assert.assertEquals(0, counter.unknownNics);

    // The same interface name is fed again and counted again, so totalNumOfNics counts calls, not
    // distinct names.
    nicUpdate = getNicUpdate("hostname:eth0",
                       expectedDuplexMode);

    // Half duplex at a speed exactly equal to the expected 100 is not slow.
    counter.addNetworkInterfaceMetrics(nicUpdate,
                                       ImmutableMap.of(MetricEnum.SPEED,
                                               (double)expectedSpeed));
    Assert.assertEquals(0, counter.slowNics.size());
    Assert.assertEquals(2, counter.totalNumOfNics);
    Assert.assertEquals(0, counter.unknownNics);

    nicUpdate = getNicUpdate("ethfoobar", expectedDuplexMode);
    // A speed of 99 is one below the expected 100, so ethfoobar is flagged, and slowNics keeps
    // names in the order they were flagged.
    counter.addNetworkInterfaceMetrics(nicUpdate,
                                       ImmutableMap.of(MetricEnum.SPEED,
                                         (double)(expectedSpeed-1)));
    Assert.assertEquals(1, counter.slowNics.size());
    Assert.assertEquals("ethfoobar", counter.slowNics.get(0));
    Assert.assertEquals(3, counter.totalNumOfNics);
    Assert.assertEquals(0, counter.unknownNics);
  }

  /**
   * The update carries an empty metrics list; speed reaches the analyzer only through the map
   * passed to addNetworkInterfaceMetrics.
   */
  private NicUpdate getNicUpdate(String nicName, int duplexMode) {
    NicUpdate ret = new NicUpdate();
    ret.setIface(nicName);
    ret.setDuplexMode(duplexMode);
    ret.setMetrics(Lists.newArrayList());
    return ret;
  }

  @Test
  public void testSlowNicCounter() throws Exception {
    // No host configs are added, so the analyzer's defaults apply.
    ScmDescriptor descriptor = KaiserTestBase.createScmDescriptor();

    HostNetworkInterfaceAnalyzer counter =
        new HostNetworkInterfaceAnalyzer(new ReadOnlyScmDescriptorPlus(descriptor),
                                         "host1");

    NicUpdate nicUpdate = getNicUpdate("hostname:eth0",
                                       HostNetworkInterfaceAnalyzer.DuplexMode.FULL_DUPLEX.value);
    counter.addNetworkInterfaceMetrics(nicUpdate,
                                       ImmutableMap.of(MetricEnum.SPEED,
                                         1000.0));
    Assert.assertEquals(0, counter.slowNics.size());
    Assert.assertEquals(1, counter.totalNumOfNics);
    Assert.assertEquals(0, counter.unknownNics);

    // slow NIC
    nicUpdate = getNicUpdate("slow1", HostNetworkInterfaceAnalyzer.DuplexMode.HALF_DUPLEX.value);
    // Under the defaults, half duplex at 999 is slow.
    counter.addNetworkInterfaceMetrics(nicUpdate,
                                       ImmutableMap.of(MetricEnum.SPEED, 999d));
    Assert.assertEquals(1, counter.slowNics.size());
    Assert.assertEquals("slow1", counter.slowNics.get(0));
    Assert.assertEquals(2, counter.totalNumOfNics);
    Assert.assertEquals(0, counter.unknownNics);

    // slow NIC
    nicUpdate = getNicUpdate("slow2", HostNetworkInterfaceAnalyzer.DuplexMode.HALF_DUPLEX.value);
    // Half duplex at 1000 is still flagged, so under the defaults duplex mode alone can make a NIC
    // slow.
    counter.addNetworkInterfaceMetrics(nicUpdate,
                                       ImmutableMap.of(MetricEnum.SPEED,
                                         1000.0));
    Assert.assertEquals(2, counter.slowNics.size());
    Assert.assertEquals("slow2", counter.slowNics.get(1));
    Assert.assertEquals(3, counter.totalNumOfNics);
    Assert.assertEquals(0, counter.unknownNics);

    // slow NIC with unknown duplex mode
    nicUpdate = getNicUpdate("slow3", HostNetworkInterfaceAnalyzer.DuplexMode.UNKNOWN.value);
    // An unknown duplex mode raises unknownNics, while the speed of 999 still marks the NIC slow.
    counter.addNetworkInterfaceMetrics(nicUpdate,
                                       ImmutableMap.of(MetricEnum.SPEED, 999d));
    Assert.assertEquals(3, counter.slowNics.size());
    Assert.assertEquals("slow3", counter.slowNics.get(2));
    Assert.assertEquals(4, counter.totalNumOfNics);
    Assert.assertEquals(1, counter.unknownNics);

    // slow NIC with missing metrics
    nicUpdate = getNicUpdate("slow4", HostNetworkInterfaceAnalyzer.DuplexMode.HALF_DUPLEX.value);
    // With no speed entry, half duplex still marks the NIC slow, and the missing speed raises
    // unknownNics to 2.
    counter.addNetworkInterfaceMetrics(nicUpdate, ImmutableMap.of());
    Assert.assertEquals(4, counter.slowNics.size());
    Assert.assertEquals("slow4", counter.slowNics.get(3));
    Assert.assertEquals(5, counter.totalNumOfNics);
    Assert.assertEquals(2, counter.unknownNics);
  }

  @Test
  public void testSlowNicCounterMissingMetrics() throws Exception {
    ScmDescriptor descriptor = KaiserTestBase.createScmDescriptor();

    HostNetworkInterfaceAnalyzer counter =
        new HostNetworkInterfaceAnalyzer(new ReadOnlyScmDescriptorPlus(descriptor),
                                         "host1");

    NicUpdate nicUpdate = getNicUpdate("hostname:eth0",
                                       HostNetworkInterfaceAnalyzer.DuplexMode.UNKNOWN.value);
    // Unknown duplex and no speed leave nothing to show the NIC is slow, so it is not flagged, and
    // unknownNics rises once for this NIC rather than once per missing field.
    counter.addNetworkInterfaceMetrics(nicUpdate,
        ImmutableMap.of());
    Assert.assertEquals(0, counter.slowNics.size());
    Assert.assertEquals(1, counter.totalNumOfNics);
    Assert.assertEquals(1, counter.unknownNics);
  }
}
