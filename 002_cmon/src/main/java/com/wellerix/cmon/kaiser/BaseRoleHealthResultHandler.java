/*
 * Base for handlers that turn a health-check session into time series write entries. One
 * CachingTimeSeriesStore is shared, both directly and through the two helpers built over it, so
 * subclasses read and write one cache.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Handles health results from roles.
 */
public abstract class BaseRoleHealthResultHandler {
  protected final HealthTestSubjectHelper subjectHelper;
  protected final CachingTimeSeriesHelper tsHelper;
  protected final CachingTimeSeriesStore tstore;

  /**
   * The null check runs first, so no helper is ever built over a null store.
   */
  public BaseRoleHealthResultHandler(CachingTimeSeriesStore tstore) {
    Preconditions.checkNotNull(tstore);
    this.tstore = tstore;
    this.subjectHelper = new HealthTestSubjectHelper(tstore);
    this.tsHelper = new CachingTimeSeriesHelper(tstore);
  }

  public abstract void handleRoleHealthResults(HealthCheckSession session,
          ReadOnlyScmDescriptorPlus descriptor,
          List<TimeSeriesDataStore.WriteEntry<TimeSeriesCategories, MetricEnum>> bulkVals);
}
