package com.wellerix.cmon;

import com.wellerix.cmon.domain.MetricContext;
import com.wellerix.cmon.firehose.MetricCache;
import com.wellerix.cmon.firehose.nozzle.ContextType;

import java.util.List;

/**
 * One page of contexts (hosts, activities or attempts) for a report, with the cache that holds
 * their metrics and the number of contexts before paging.
 */
public class ContextReportList<T extends MetricContext> {
  private final List<T> contexts;
  /**
   * Counted before paging, so it can exceed contexts.size(). For example, page 2 at 10 per page
   * over 35 contexts holds 10 contexts with a prePaginationSize of 35.
   */
  private final int prePaginationSize;
  private final ContextType contextType;
  private final MetricCache<?, ?> cache;

  /**
   * Stored as given; the list is not copied.
   */
  public ContextReportList(List<T> contexts, int prePaginationSize, ContextType contextType,
      MetricCache<?, ?> cache) {
    this.contexts = contexts;
    this.prePaginationSize = prePaginationSize;
    this.contextType = contextType;
    this.cache = cache;
  }

  public List<T> getContexts() {
    return contexts;
  }

  public int getPrePaginationSize() {
    return prePaginationSize;
  }

  public ContextType getContextType() {
    return contextType;
  }

  public MetricCache<?, ?> getCache() {
    return cache;
  }
}
