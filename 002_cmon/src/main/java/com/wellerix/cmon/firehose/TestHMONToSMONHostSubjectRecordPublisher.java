/*
 * Runs a real agent RPC service on a random local port as the receiving side, with a mocked
 * pipeline and subject store behind it. The publisher is driven through a mocked SCM proxy whose
 * descriptor leads it to that port. It is handed one host record and one RegionServer record, and
 * the store must see a single write that holds only the host record's bytes, stamped with the
 * instant passed in.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/**
 * The host monitor hands the host subject records it persists to the service monitor's agent RPC
 * port, found through the descriptor; other subject records stay behind.
 */
public class TestHMONToSMONHostSubjectRecordPublisher {

  @Test
  @SuppressWarnings("unchecked")
  public void testHostRecordsReachServiceMonitor() throws Exception {
    // The service monitor side: the agent RPC service over a pipeline whose subject store is
    // watched.
    int port = ServiceHelper.getRandomPort();
    // Mocked, so that the verify below sees exactly what the RPC service stored.
    LDBSubjectRecordStore smonStore = Mockito.mock(LDBSubjectRecordStore.class);
    FirehosePipeline smonPipeline = Mockito.mock(FirehosePipeline.class);
    Mockito.doReturn(smonStore).when(smonPipeline).getSubjectRecordStore();
    // Started before publishing, so the publisher has a listener to reach.
    AgentMessageService smon = new AgentMessageService("localhost", port, smonPipeline);
    smon.start();

    // The host monitor side: a descriptor naming the service monitor role, its host and port.
    ReadOnlyRoleDescriptor smonRole = Mockito.mock(ReadOnlyRoleDescriptor.class);
    Mockito.when(smonRole.getName()).thenReturn("mgmt-SERVICEMONITOR");
    Mockito.when(smonRole.getRoleType()).thenReturn("SERVICEMONITOR");
    ReadOnlyScmDescriptorPlus descriptor = Mockito.mock(ReadOnlyScmDescriptorPlus.class);
    Mockito.when(descriptor.findMgmtServiceSingletonRole("SERVICEMONITOR")).thenReturn(smonRole);
    Mockito.when(descriptor.getHostname(smonRole)).thenReturn("localhost");
    // A firehose_port lookup for any role, service and release returns the random port, so the
    // publisher's lookup leads to smon.
    Mockito.when(descriptor.getConfigForRole(anyString(), anyString(), anyString(),
        any(Release.class), eq("firehose_port"))).thenReturn(Integer.toString(port));
    PollingScmProxy proxy = Mockito.mock(PollingScmProxy.class);
    Mockito.when(proxy.getScmDescriptor()).thenReturn(descriptor);

    String hostId = SubjectRecordId.createForSubjectType(
        "host1", MonitoringTypes.HOST_SUBJECT_TYPE).toString();
    String roleId = SubjectRecordId.createForSubjectType(
        "regionserver1", MonitoringTypes.REGIONSERVER_SUBJECT_TYPE).toString();
    // Built from milliseconds; eq(now) later requires this same instant to arrive at the store.
    Instant now = new Instant(Instant.now().getMillis());
    try {
      new HMONToSMONHostSubjectRecordPublisher(proxy).processRecords(
          ImmutableMap.of(hostId, new byte[] {1, 2, 3}, roleId, new byte[] {4}), now);

      ArgumentCaptor<Map> written = ArgumentCaptor.forClass(Map.class);
      // Plain verify means exactly one write.
      Mockito.verify(smonStore).write(written.capture(), eq(now));
      // A size of 1 shows that the RegionServer record was left out.
      assertEquals(1, written.getValue().size());
      assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) written.getValue().get(hostId));
    } finally {
      smon.stop();
    }
  }
}
