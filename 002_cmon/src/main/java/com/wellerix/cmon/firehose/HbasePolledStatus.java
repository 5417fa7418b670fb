package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;

import java.io.IOException;
import java.util.List;

import org.joda.time.Instant;

/**
 * Interface to collect and store hbase polled information.
 */
public interface HbasePolledStatus {
  /**
   * Update with the latest info collected from the current hbase active master and
   * the service descriptor.
   */
  void update(ReadOnlyScmDescriptorPlus descriptor, ReadOnlyServiceDescriptor serviceDescriptor,
      HConnection hConnection) throws IOException;

  /**
   * Update if current snapshot fails because it could not find a running active hbase master.
   */
  void updateForNoRunningMaster();

  /**
   * Adds the write entries for tsquery.
   */
  void addWriteEntries(TimeSeriesHelper tsHelper, Instant now,
      List<TimeSeriesDataStore.WriteEntry<MetricEnum>> newEntries);

  /**
   * Get region server role entity.
   */
  TimeSeriesMetadataStore.TimeSeriesEntity getRegionServerRoleTsid(TimeSeriesHelper helper,
      String assignedHostId);
}
