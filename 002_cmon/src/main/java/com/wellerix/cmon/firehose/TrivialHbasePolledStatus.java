/*
 * Implements HbasePolledStatus with empty bodies. Updates record nothing, addWriteEntries leaves
 * the bulk list unchanged, and no region server entity is ever returned.
 */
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
 * No-op {@link HbasePolledStatus}.
 */
public class TrivialHbasePolledStatus implements HbasePolledStatus {
  @Override
  public void update(ReadOnlyScmDescriptorPlus cluster,
      ReadOnlyServiceDescriptor hbase, HConnection hConnection)
      throws IOException {
  }

  @Override
  public void updateForNoRunningMaster() {
  }

  @Override
  public void addWriteEntries(TimeSeriesHelper tsHelper, Instant t,
      List<TimeSeriesDataStore.WriteEntry<MetricEnum>> bulkVals) {
  }

  /**
   * Returns null for any helper and role key, so callers receive no region server entity.
   */
  @Override
  public TimeSeriesMetadataStore.TimeSeriesEntity getRegionServerRoleTsid(TimeSeriesHelper tsHelper,
      String roleKey) {
    return null;
  }
}
