package com.wellerix.cmon.tstore;

import com.wellerix.enterprise.dbpartition.PartitioningStore;

import java.io.Closeable;

/**
 * A sub-interface of {@code TimeSeriesStore} which also implements
 * {@code PartitioningStore}. If a store supports partitioning and these
 * additional methods then it should implement this interface, otherwise just
 * implement {@code TimeSeriesStore}.
 */
public interface PartitioningTimeSeriesStore
    extends TimeSeriesStore, PartitioningStore, Closeable {
}
