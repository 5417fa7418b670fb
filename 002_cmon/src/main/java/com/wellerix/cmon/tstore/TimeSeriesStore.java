package com.wellerix.cmon.tstore;

/**
 * Data store that supports reading, writing, and deleting time series data
 * and metadata. 
 */
public interface TimeSeriesStore extends TimeSeriesMetadataStore, TimeSeriesDataStore,
                                         TsEntityExpiringStore { 
}
