/*
 * Handles each SCM descriptor by registering every cluster, host and known rack as a time series
 * entity. It also writes one subject record per cluster to the record store at the descriptor's
 * timestamp. Hosts are registered whether or not they belong to a cluster.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.base.Preconditions;

import org.joda.time.Instant;

/**
 * Manages processing of SCM descriptors for Host Monitoring.
 */
public class HMONDescriptorListener implements MetricWritingPollingScmProxy.DescriptorListener {
  private final TimeSeriesStore metricStore;
  private final LDBSubjectRecordStore subjectRecordStore;

  public HMONDescriptorListener(TimeSeriesStore metricStore,
                                LDBSubjectRecordStore subjectRecordStore) {
    Preconditions.checkNotNull(metricStore);
    Preconditions.checkNotNull(subjectRecordStore);

    this.metricStore = metricStore;
    this.subjectRecordStore = subjectRecordStore;
  }


  @Override
  public void processDescriptor(ReadOnlyScmDescriptorPlus descriptor,
                                Instant timestamp) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(timestamp);

    // grab the clusters, hosts and racks
    SubjectRecordId.SubjectRecords clusterRecords = new SubjectRecordId.SubjectRecords();
    // Each cluster is encoded by KaiserSubjectRecordFactory and keyed by its id as a string; its
    // time series entity is created if it does not already exist.
    for (ReadOnlyClusterDescriptor cluster : descriptor.getClusters().values()) {
      byte[] clusterRecord = KaiserSubjectRecordFactory.createForCluster(cluster);
      clusterRecords.addClusterRecord(cluster.getId().toString(),
                                      clusterRecord);
      TimeSeriesEntityBuilder.getOrCreateCluster(metricStore, cluster);
    }

    // Add all hosts of the descriptor, including those not in a cluster,
    // and their racks when known.
    for (ReadOnlyHostDescriptor host: descriptor.getHosts().values()) {
      TimeSeriesEntityBuilder.getOrCreateHost(metricStore, host);
      // A host whose rack id is the literal "<unknown>" gets no rack entity.
      if (!"<unknown>".equals(host.getRackId())) {
        TimeSeriesEntityBuilder.getOrCreateRack(metricStore, host.getRackId());
      }
    }

    // The store is written only when at least one cluster exists, so a descriptor with no clusters
    // causes no write.
    if (!clusterRecords.getSubjectRecords().isEmpty()) {
      subjectRecordStore.write(clusterRecords.getSubjectRecords(), timestamp);
    }
  }
}
