/*
 * Accumulates additive metric values per time-series entity in memory and periodically writes the
 * running totals to the time-series store. incrementCounters adds deltas, and run, scheduled by
 * the periodic base service at writeFrequency, snapshots every cached entity under one timestamp
 * into a single bulk write. A write never resets the totals, so each one carries the sum since the
 * entity's counters were created.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicDouble;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class PeriodicCounterWriter extends PeriodicEnterpriseService {
  private final Cache<TimeSeriesMetadataStore.TimeSeriesEntity, ConcurrentMap<MetricDescription,
    AtomicDouble>> metrics;

  private final TimeSeriesStore store;
  private final Duration writeFrequency;

  private Counter metricsWritten = Metrics.newCounter(PeriodicCounterWriter.class, "num-metrics-written");

  public PeriodicCounterWriter(TimeSeriesStore store, Duration writeFrequency) {
    super(writeFrequency, PeriodicCounterWriter.class.getName());
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(writeFrequency);
    this.writeFrequency = writeFrequency;
    this.store = store;

    // Expiry is by access, so an idle entity is evicted along with its totals and restarts from
    // zero if seen again.
    Duration expirationDuration = CMONConfiguration.getSingleton().getTsExpirationHours();
    metrics = CacheBuilder.newBuilder()
      .expireAfterAccess(expirationDuration.getStandardSeconds(), TimeUnit.SECONDS)
      .build();
  }

  public void incrementCounters(final TimeSeriesMetadataStore.TimeSeriesEntity entity, Map<? extends MetricDescription,
    Double> values) {
    ConcurrentMap<MetricDescription, AtomicDouble> entityCounters;
    try {
      // The loader runs at most once per entity even under concurrent callers; its failure
      // surfaces as ExecutionException and is rethrown unchecked.
      entityCounters = metrics.get(entity, new Callable<ConcurrentMap<MetricDescription, AtomicDouble>>() {
        @Override
        public ConcurrentMap<MetricDescription, AtomicDouble> call() throws Exception {
          return Maps.newConcurrentMap();
        }
      });
    } catch (ExecutionException e) {
      throw Throwables.propagate(e);
    }

    for (Map.Entry<? extends MetricDescription, Double> entry : values.entrySet()) {
      AtomicDouble counter = entityCounters.get(entry.getKey());
      if (counter == null) {
        AtomicDouble newCounter = new AtomicDouble(0.0);
        // If another thread installed a counter first, putIfAbsent returns it and that one is
        // used, so racing deltas such as 2.0 and 3.0 on a new metric still total 5.0.
        counter = entityCounters.putIfAbsent(entry.getKey(), newCounter);
        if (counter == null) {
          counter = newCounter;
        }
      }
      counter.addAndGet(entry.getValue());
    }
  }

  public void run() {
    Instant now = new Instant();
    // do the actual writing of the counters
    List<TimeSeriesDataStore.WriteEntry<MetricDescription>> writeEntries = Lists.newArrayList();
    for (Map.Entry<TimeSeriesMetadataStore.TimeSeriesEntity, ConcurrentMap<MetricDescription, AtomicDouble>>
      tsidEntry : metrics.asMap().entrySet()) {
      Map<MetricDescription, Double> bulkVals = Maps.newHashMap();
      for (Map.Entry<MetricDescription, AtomicDouble> entry : tsidEntry.getValue().entrySet()) {
        // Each counter is read separately, so increments arriving during the loop may land in this
        // write or only the next; metricsWritten grows by one per metric, e.g. two entities with
        // three metrics each add six.
        bulkVals.put(entry.getKey(), entry.getValue().get());
      }
      writeEntries.add(new TimeSeriesDataStore.WriteEntry<MetricDescription>(tsidEntry.getKey(), now, bulkVals));
      metricsWritten.inc(bulkVals.size());
    }
    store.writeBulk(writeEntries);
  }

  @Override
  public void reportState(PrintWriter writer) {
    super.reportState(writer);
    writer.println("<br>");
    writer.println("Write frequency seconds: " + writeFrequency.getStandardSeconds() + "<br>");
    writer.println("Metrics written: " + metricsWritten.count() + "<br>");
    writer.println("Counter map size: " + metrics.size() + "<br>");
    reportLastException(writer);
  }
}
