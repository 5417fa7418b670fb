package com.wellerix.cmon.tstore;

/**
 * Simple interface for cleaning up TSEntity instances in a {@link TimeSeriesStore}.
 */
public interface TsEntityExpiringStore {
  /**
   * Set the {@link TsidExpirationService} used by this store.
   * 
   * @param expirationService The TsidExpirationService to use.
   */
  public void setTsidExpirationService(TsidExpirationService expirationService);
}
