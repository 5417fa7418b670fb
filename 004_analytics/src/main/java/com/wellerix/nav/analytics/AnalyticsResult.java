/*
 * Wraps the collection of result tables from one analytics query and returns that same collection
 * from its getter.
 */
package com.wellerix.nav.analytics;

import java.util.Collection;

/**
 * Container object for holding analytics results.
 */
public class AnalyticsResult {

  private final Collection<DataTable> tables;

  public AnalyticsResult(Collection<DataTable> tables) {
    this.tables = tables;
  }

  public Collection<DataTable> getTables() {
    return tables;
  }
}
