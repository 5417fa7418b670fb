package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * The SMON implementation of the DescriptorListener interface.
 */
public class SMONDescriptorListener implements MetricWritingPollingScmProxy.DescriptorListener {

  private final TimeSeriesStore metricStore;
  private final LDBSubjectRecordStore subjectRecordStore;

  /**
   * Writes entities, per-role descriptor metrics and cluster subject records for each descriptor
   * it is given.
   */
  public SMONDescriptorListener(TimeSeriesStore metricStore,
      LDBSubjectRecordStore subjectRecordStore) {
    Preconditions.checkNotNull(metricStore);
    Preconditions.checkNotNull(subjectRecordStore);

    this.metricStore = metricStore;
    this.subjectRecordStore = subjectRecordStore;
  }

  @Override
  public void processDescriptor(ReadOnlyScmDescriptorPlus descriptor, Instant timestamp) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(timestamp);

    List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals =
        Lists.newArrayList();

    // Cluster records are built for every cluster, monitored or not, and written in one batch at
    // the end.
    SubjectRecordId.SubjectRecords clusterRecords = new SubjectRecordId.SubjectRecords();

    // For each cluster in the SCM Descriptor
    for (ReadOnlyClusterDescriptor cluster : descriptor.getClusters().values()) {
      byte[] clusterRecord =
          KaiserSubjectRecordFactory.createForCluster(cluster);
      clusterRecords.addClusterRecord(cluster.getId().toString(), clusterRecord);

      // Make sure the cluster entity is defined
      TimeSeriesEntityBuilder.getOrCreateCluster(metricStore, cluster);
    }

    // For each service in the SCM descriptor
    for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      // Only write time series data for the supported service types
      if (!SubjectType.isMonitoredServiceType(service.getServiceType())) {
        continue;
      }

      // Make sure the service entity is defined
      TimeSeriesEntityBuilder.getOrCreateService(metricStore, service);

      // HDFS Nameservices get their own entities to hang time series information
      // off of.
      if (service.getServiceType().equals("HDFS")) {
        // Each HDFS nameservice gets its own entity named from the service name plus the
        // nameservice name, shown as the service display name followed by the nameservice name.
        for (String nameServiceName : descriptor.getNameServices(service)) {
          String nameServiceID =
              ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(service.getName(),
                  nameServiceName);
          // Skip a nameservice whose ID is the service name itself
          if (nameServiceID.equals(service.getName())) {
            continue;
          }
          TimeSeriesEntityBuilder.getOrCreateService(metricStore, nameServiceID,
              service.getDisplayName() + " " + nameServiceName,
              service.getServiceType(), service.getClusterId());
        }
      }

      // For each role in the service that we care about
      for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
        if (!SubjectType.isMonitoredRoleType(service.getServiceType(), role.getRoleType())) {
          continue;
        }

        // Runs before the role metrics are read, for monitored roles only.
        KaiserSubjectRecordFactory.setScmHealthAndReason(role);

        ReadOnlyHostDescriptor host = descriptor.getHost(role);

        // Do not create the unknown rack.
        if (!"<unknown>".equals(host.getRackId())) {
          TimeSeriesEntityBuilder.getOrCreateRack(metricStore, host.getRackId());
        }

        // Make sure that the role is defined
        TimeSeriesMetadataStore.TimeSeriesEntity entity =
            TimeSeriesEntityBuilder.getOrCreateRole(metricStore, role, service, host);

        // All role metrics share the descriptor timestamp and go out in a single bulk write.
        bulkVals.add(new TimeSeriesDataStore.WriteEntry<MetricEnum>(entity, timestamp,
            getDescriptorMetricsForRole(role)));
      }
    }

    // Empty batches are not sent to either store.
    if (!bulkVals.isEmpty()) {
      // Write out the interesting metrics from the SCM descriptor
      metricStore.writeBulk(bulkVals);
    }

    if (!clusterRecords.getSubjectRecords().isEmpty()) {
      subjectRecordStore.write(clusterRecords.getSubjectRecords(),
          timestamp);
    }
  }

  /**
   * Given a role, pull out interesting metrics.
   */
  private Map<MetricEnum, Double> getDescriptorMetricsForRole(ReadOnlyRoleDescriptor role) {
    Map<MetricEnum, Double> metrics = Maps.newHashMap();

    // ROLE_STATE
    metrics.put(MetricEnum.SCM_ROLE_STATE, (double) role.getConfiguredStatus().value);

    metrics.put(MetricEnum.ROLE_START_TIME, (double) role.getStartTimeMs());

    return metrics;
  }
}
