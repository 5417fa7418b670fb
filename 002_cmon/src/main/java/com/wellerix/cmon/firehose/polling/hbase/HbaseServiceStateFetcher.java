package com.wellerix.cmon.firehose.polling.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractHConnectionClientTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import org.joda.time.Instant;

/**
 * Fetches the service-level state from an HBase service (inside of an AbstractHConnectionClientTask).
 * Namely, which HBase master is active, and what are all the HBase region servers.
 */
public class HbaseServiceStateFetcher extends AbstractHConnectionClientTask {

  private HbaseServiceState serviceState;

  public HbaseServiceStateFetcher(ReadOnlyScmDescriptorPlus descriptor,
      ReadOnlyServiceDescriptor service, 
      CMONConfiguration config,
      TimeSeriesStore tstore,
      HBaseConnectionManager connectionManager) {
    super(descriptor, service, config, tstore, connectionManager);

    // A fresh state is made after each persist, so no status carries over from one poll to the
    // next.
    this.serviceState = new HbaseServiceState(descriptor, service);
  }

  @Override
  public void doWork(ImmutableMap<String, String> hbaseConf,
                     HConnection connection) throws Exception {
    Preconditions.checkNotNull(hbaseConf);
    Preconditions.checkNotNull(connection);
    this.serviceState.update(descriptor, service, connection);
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    // When pollingStart is unset, the current time is used so persist always receives a non-null
    // instant.
    if (null == pollingStart) {
      pollingStart = Instant.now();
    }
    // Persists even when doWork failed or never ran, so the values written are the ones this poll
    // found, and unknown for the rest.
    this.serviceState.persist(tstore, pollingStart);
    this.serviceState = new HbaseServiceState(descriptor, service);
  }
}
