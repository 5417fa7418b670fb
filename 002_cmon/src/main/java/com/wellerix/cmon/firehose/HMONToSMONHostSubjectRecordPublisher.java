package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.event.WriteStatusRecordsRequest;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener of persisted subject records that sends the host subject records to SMON.
 */
public class HMONToSMONHostSubjectRecordPublisher
  implements LDBSubjectRecordStore.SubjectRecordsPersistedListener {

  private static Logger LOG = LoggerFactory.getLogger(
      HMONToSMONHostSubjectRecordPublisher.class);

  private static Logger THROTTLED_LOG = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));
  private final PollingScmProxy pollingScmProxy;
  /**
   * Not final because it is replaced when the SMON address changes, and set to null after a failed
   * connection so the next call tries again.
   */
  private FirehoseClient smonClient;
  private final Histogram createClientDurationMillisHistogram = Metrics.newHistogram(getClass(),
      "createClientDurationMillis", true);
  private final Histogram recordSendDurationMillisHistogram = Metrics.newHistogram(getClass(),
      "recordSendDurationMillis", true);
  private final Counter recordSendErrorCount = Metrics.newCounter(getClass(),
      "recordSendErrors");

  public HMONToSMONHostSubjectRecordPublisher(PollingScmProxy pollingScmProxy) {
    Preconditions.checkNotNull(pollingScmProxy);
    this.pollingScmProxy = pollingScmProxy;
  }

  /**
   * Sends only the host subject records of the batch. It returns quietly when the batch is empty,
   * there is no descriptor yet, no SMON address is known, or no client can be made. A failed send
   * is logged and counted but not retried here.
   */
  @Override
  public void processRecords(Map<String, byte[]> records, Instant timestamp) {
    Preconditions.checkNotNull(records);
    Preconditions.checkNotNull(timestamp);

    if (records.isEmpty()) {
      return;
    }

    ReadOnlyScmDescriptorPlus descriptor = pollingScmProxy.getScmDescriptor();
    if (descriptor == null) {
      return; // If we don't have one, just wait for it.
    }
    InetSocketAddress smonAddress = ConfigUtilities.getSMONAddress(descriptor);
    if (smonAddress == null) {
      THROTTLED_LOG.warn("Could not get SMON address from descriptor.");
      return;  // nowhere to send it.
    }

    try {
      ensureSMONClientExists(smonAddress);
    } catch (Exception e) {
      THROTTLED_LOG.warn("Failed to get a client connection to SMON at " + smonAddress, e);
      this.smonClient = null; // Force a new client to be created the next time.
      return;  // maybe we'll have more success next time.
    }

    // Check if we have any records that we should consider sending.
    Map<String, ByteBuffer> recordsForAvro = Maps.newHashMapWithExpectedSize(records.size());
    for (Map.Entry<String, byte[]> entry : records.entrySet()) {
      SubjectRecordId id = SubjectRecordId.createFromSubjectId(entry.getKey());
      if (MonitoringTypes.HOST_SUBJECT_TYPE.equals(id.getSubjectType())) {
        // The byte arrays are wrapped rather than copied, so the buffers share memory with the
        // caller's map.
        recordsForAvro.put(entry.getKey(), ByteBuffer.wrap(entry.getValue()));
      }
    }

    if (recordsForAvro.isEmpty()) {
      return;  // nothing to send
    }

    Instant start = new Instant();
    try {
      smonClient.writeStatusRecords(WriteStatusRecordsRequest.newBuilder()
          .setRecords(recordsForAvro)
          .setTimestampMillis(timestamp.getMillis())
          .setSubjectRecordSchemaVersion(9L)
          .build());
    } catch (Exception e) {
      THROTTLED_LOG.warn("Failed to send messages to SMON.", e);
      recordSendErrorCount.inc();
      // Just log and count the failure; the next batch of records will be sent again.
    }
    // The duration is recorded whether or not the send failed.
    Duration duration = new Duration(start, null);
    recordSendDurationMillisHistogram.update(duration.getMillis());
  }

  /**
   * Reuses the client while its host and port match the address. The first check runs without a
   * lock so the common case is cheap; it is repeated under the lock so two threads do not both
   * build a client.
   */
  private void ensureSMONClientExists(InetSocketAddress address)
      throws IOException {
    // Fast and optimistic check.
    if (smonClient != null &&
        smonClient.getHost().equals(address.getHostName()) &&
        smonClient.getPort() == address.getPort()) {
      return; // the host and port match, so we'll assume its valid.
    }

    // If we're here, then we're dealing with the case where we need to connect to a SMON
    // or when we need to change SMON destinations.
    synchronized(this) {
      // double check we still need to change the endpoints
      if (smonClient != null &&
          smonClient.getHost().equals(address.getHostName()) &&
          smonClient.getPort() == address.getPort()) {
        return; // the host and port match, so we'll assume its valid
      }

      Instant start = new Instant();
      smonClient = new FirehoseClient(address.getHostName(), address.getPort());
      Duration duration = new Duration(start, null);
      createClientDurationMillisHistogram.update(duration.getMillis());
    }
  }
}
