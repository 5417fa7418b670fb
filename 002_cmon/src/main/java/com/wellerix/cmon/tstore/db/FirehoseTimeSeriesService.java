/*
 * Service that holds the DB time series store and an optional cache and only reports their state;
 * starting and stopping do nothing. reportState writes HTML fragments with cache hit, partial hit,
 * miss and eviction counts when a cache exists, then whether the store is open.
 */
package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;

import java.io.PrintWriter;

/**
 * Time series service on top of the DB time series store.
 */
public class FirehoseTimeSeriesService extends EnterpriseService {

  protected final DbTimeSeriesStore timeSeriesStore;
  private final CachingTimeSeriesStore cache;

  public FirehoseTimeSeriesService(String name, CMONConfiguration config,
      DbTimeSeriesStore timeSeriesStore, CachingTimeSeriesStore cache) {
    super(name);
    this.timeSeriesStore = timeSeriesStore;
    this.cache = cache;
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    // Unimplemented
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    // Unimplemented
  }

  @Override
  public void reportState(PrintWriter writer) {
    // A null cache is allowed and skips all cache lines, leaving only the store line.
    if (null != cache) {
      writer.println("<br><br>" + cache.getHitCount() + " time-series cache hits.");
      writer.println("<br>" + cache.getPartialHitCount() + " time-series cache partial hits.");
      writer.println("<br>" + cache.getMissCount() + " time-series cache misses.");
      writer.println("<br>" + cache.getEvictionCount() + " time-series cache evictions.");
      // The evicted element's id is printed only when the cache returns one.
      String recentlyEvictedItem = cache.getRecentlyEvictedElement();
      if (null != recentlyEvictedItem) {
        writer.println("<br> ID of recently evicted item: " + recentlyEvictedItem);
      }
    }

    // Unlike the cache, the store is dereferenced unchecked, so the constructor must receive a
    // non-null store.
    writer.println("<br><br>TimeSeriesStore is" + (timeSeriesStore.isOpen() ? "" : " not")
        + " open for transactions");
  }
}
