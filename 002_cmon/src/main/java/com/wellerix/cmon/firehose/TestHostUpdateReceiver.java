/*
 * Checks that HostUpdateReceiver turns an agent host report into time-series entities and prunes
 * entities the report no longer lists. The first test only needs receiveItem to return something
 * when the message has no host report, so the store and proxy are unstubbed mocks. The second test
 * registers a host in an SCM descriptor and backs the proxy with it, then seeds stale children in
 * rawTStore. It sends one message with one metric for the host and for each of its directories,
 * disks, interfaces and filesystems, then checks which entities exist. rawTStore,
 * createScmDescriptor and createAndPopulateProxy are inherited from KaiserTestBase.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.DiskUpdate;
import com.wellerix.cmon.firehose.event.FsUpdate;
import com.wellerix.cmon.firehose.event.HostDirUpdate;
import com.wellerix.cmon.firehose.event.HostUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.NicUpdate;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.collect.ImmutableList;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestHostUpdateReceiver extends KaiserTestBase {
  
  @Test
  public void testIrrelevantMessage() throws Exception {
    HostUpdateReceiver receiver = new HostUpdateReceiver(Mockito.mock(TimeSeriesStore.class),
        Mockito.mock(PollingScmProxy.class), CMONConfiguration.getSingleton());
    // The cast picks the single-argument ActivityUpdate constructor for the null, so the message
    // carries no AgentMsg at all.
    Assert.assertNotNull(receiver.receiveItem(new FhMessage((ActivityUpdate) null)));
  }
  
  @Test
  public void testMessageHandling() throws Exception {
    // Create message.
    AgentMsg message = new AgentMsg();
    // "hostId" is the key that ties everything together: it must match the host added to the
    // descriptor, the owner of the seeded stale children and every id used in the lookups below.
    message.setHostId("hostId");
    message.setHostname("hostname");
    // The timestamp is the current time in whole seconds by integer division, so 1500 ms would
    // become 1. Every metric is zero because the test checks only which entities are created, not
    // the values stored.
    message.setHostUpdate(HostUpdate.newBuilder()
        .setTsSecs(new Instant().getMillis() / 1000)
        .setAgentLogDirectory("/agent/log/dir")
        .setAgentProcessDirectory("/agent/process/dir")
        .setAgentParcelDirectory("")
        .setMetrics(ImmutableList.of(
            MetricValue.newBuilder()
              .setId(MetricEnum.SWAP_OUT.getUniqueMetricId())
              .setValue(0.0)
              .build()))
        .setDirUpdates(ImmutableList.of(
            HostDirUpdate.newBuilder()
              .setPath("/dir/path")
              .setPartition("/sda")
              .setMountpoint("/sda")
              .setMountOptions("rw,noexec")
              .setMetrics(ImmutableList.of(
                  MetricValue.newBuilder()
                    .setId(MetricEnum.CAPACITY.getUniqueMetricId())
                    .setValue(0.0)
                    .build()))
              .build()))
        .setDiskUpdates(ImmutableList.of(
            DiskUpdate.newBuilder()
              .setDevice("/sda")
              .setPartition(false)
              .setMetrics(ImmutableList.of(
                  MetricValue.newBuilder()
                      .setId(MetricEnum.BYTES_READ.getUniqueMetricId())
                      .setValue(0.0)
                      .build()))
              .build()))
        .setNicUpdates(ImmutableList.of(
            NicUpdate.newBuilder()
              .setIface("eth0")
              .setMetrics(ImmutableList.of(
                  MetricValue.newBuilder()
                    .setId(MetricEnum.PACKETS_RECEIVE.getUniqueMetricId())
                    .setValue(0.0)
                    .build()))
              .build()))
        .setFsUpdates(ImmutableList.of(
            FsUpdate.newBuilder()
              .setPartition("/sda")
              .setMountpoint("/sda")
              .setMountOptions("rw,noexec")
              .setMetrics(ImmutableList.of(
                  MetricValue.newBuilder()
                    .setId(MetricEnum.CAPACITY.getUniqueMetricId())
                    .setValue(0.0)
                    .build()))
              .build()))
        .build());
    
    
    // Prepare proxy.
    ScmDescriptor descriptor = createScmDescriptor();
    // Only the id matches the message; the host name here, "hostName", differs in case from the
    // message's "hostname".
    descriptor.addHost(new HostDescriptor.Builder("hostId", "hostName", "ipAddress").build());
    // The receiver resolves hosts through this proxy, so the host must be in the descriptor before
    // the proxy is built from it.
    PollingScmProxy scmProxy = createAndPopulateProxy(new ReadOnlyScmDescriptorPlus(descriptor));
    
    // Create receiver.
    HostUpdateReceiver receiver =
        new HostUpdateReceiver(rawTStore, scmProxy, CMONConfiguration.getSingleton());
    
    // Create fake children with invalid identifiers.
    TimeSeriesEntityBuilder.getOrCreateDisk(rawTStore, "oldDeviceName", false, "hostId");
    // These stale children belong to the same host but use names the message never reports, so a
    // correct prune removes them.
    TimeSeriesEntityBuilder.getOrCreateNetworkInterface(rawTStore, "oldInterfaceName", "hostId");
    TimeSeriesEntityBuilder.getOrCreateHostDirectory(rawTStore, "oldPath", "hostId");
    
    // Receive message.
    receiver.receiveItem(new FhMessage(message, false));
    
    // Ensure the host and its reported entities were created.
    Assert.assertNotNull(TimeSeriesEntityRetriever.getHost(rawTStore, "hostId"));
    // The disk is looked up by its device name "/sda" and the not-a-partition flag set on the
    // DiskUpdate.
    Assert.assertNotNull(TimeSeriesEntityRetriever.getDisk(rawTStore, "/sda", "hostId"));
    Assert.assertNotNull(TimeSeriesEntityRetriever.getHostDirectory(rawTStore, "/dir/path", "hostId"));
    // The filesystem's partition and mountpoint are both "/sda", so this lookup passes whichever
    // of the two the store keys on.
    Assert.assertNotNull(TimeSeriesEntityRetriever.getFileSystem(rawTStore, "/sda", "hostId"));
    Assert.assertNotNull(TimeSeriesEntityRetriever.getNetworkInterface(rawTStore, "eth0", "hostId"));
    
    // Ensure children with invalid identifiers were removed.
    Assert.assertNull(TimeSeriesEntityRetriever.getDisk(rawTStore, "oldDeviceName", "hostId"));
    // No stale filesystem was seeded, so pruning is checked only for disks, interfaces and host
    // directories.
    Assert.assertNull(TimeSeriesEntityRetriever.getNetworkInterface(rawTStore, "oldInterfaceName", "hostId"));
    Assert.assertNull(TimeSeriesEntityRetriever.getHostDirectory(rawTStore, "oldPath", "hostId"));
  }

}
