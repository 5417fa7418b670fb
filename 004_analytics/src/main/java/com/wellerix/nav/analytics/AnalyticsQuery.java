/*
 * Holds one analytics request, built from JSON through the annotated constructor: a required
 * source name, either a select list or a groupby list but not both, and optional metrics, filters,
 * a top offset/limit and a cursor table. The constructor enforces the source and select/groupby
 * rules before storing anything. The @Valid fields let a bean validator descend into each groupby,
 * metric and filter element, such as the field-name patterns on Groupby. Getters return the stored
 * references, and equals/hashCode let queries be compared or used as map keys.
 */
package com.wellerix.nav.analytics;

import com.wellerix.nav.analytics.filter.Filter;
import com.wellerix.nav.analytics.groupby.Groupby;
import com.wellerix.nav.analytics.metric.Metric;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Collection;

import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Contains all information about an analytics query.
 */
public class AnalyticsQuery {

  private final String source;
  @Valid
  private final Collection<? extends Groupby> groupby;
  @Valid
  private final Collection<? extends Metric> metrics;
  @Valid
  private final Collection<? extends Filter> filters;
  private final TopLimit top;
  private final DataTable cursor;

  private Collection<? extends Select> select;

  @JsonCreator
  public AnalyticsQuery(@JsonProperty("source") String source,
                        @JsonProperty("select") Collection<? extends Select> select,
                        @JsonProperty("groupby") Collection<? extends Groupby> groupby,
                        @JsonProperty("metrics") Collection<? extends Metric> metrics,
                        @JsonProperty("filters") Collection<? extends Filter> filters,
                        @JsonProperty("top") TopLimit top,
                        @JsonProperty("cursor") DataTable cursor) {
    // Both checks throw IllegalArgumentException before any field is set; e.g. a null source
    // fails, select = [x] with groupby empty gives false XOR true = true and passes, while both
    // empty gives true XOR true = false and fails.
    Preconditions.checkArgument(StringUtils.isNotEmpty(source));
    // Exactly one of select and groupby must be given.
    Preconditions.checkArgument(CollectionUtils.isEmpty(select) ^ CollectionUtils.isEmpty(groupby));
    this.source = source;
    this.select = select;
    this.groupby = groupby;
    this.metrics = metrics;
    this.filters = filters;
    this.top = top;
    this.cursor = cursor;
  }

  public String getSource() {
    return source;
  }

  public Collection<? extends Groupby> getGroupby() {
    return groupby;
  }

  public Collection<? extends Metric> getMetrics() {
    return metrics;
  }

  public Collection<? extends Filter> getFilters() {
    return filters;
  }

  public Collection<? extends Select> getSelect() {
    return select;
  }

  public TopLimit getTop() {
    return top;
  }

  public DataTable getCursor() {
    return cursor;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;

    AnalyticsQuery o = (AnalyticsQuery) other;
    // Each optional field is compared null-safely, where the ternary is true when the two sides
    // differ; source is compared directly because the constructor guarantees it is non-empty.
    return
        !(filters != null ? !filters.equals(o.filters) : o.filters != null) &&
        !(top != null ? !top.equals(o.top) : o.top != null) &&
        source.equals(o.source) &&
        !(groupby != null ? !groupby.equals(o.groupby) : o.groupby != null) &&
        !(metrics != null ? !metrics.equals(o.metrics) : o.metrics != null) &&
        !(select != null ? !select.equals(o.select) : o.select != null) &&
        !(cursor != null ? !cursor.equals(o.cursor) : o.cursor != null);
  }

  @Override
  public int hashCode() {
    // Only source, groupby, metrics, filters and top feed the hash, so queries differing only in
    // select or cursor hash alike, which equals still permits; null fields are skipped rather than
    // mixed in as zero.
    int hashCode = source.hashCode();
    if (groupby != null) hashCode = 31 * hashCode + groupby.hashCode();
    if (metrics != null) hashCode = 31 * hashCode + metrics.hashCode();
    if (filters != null) hashCode = 31 * hashCode + filters.hashCode();
    if (top != null) hashCode = 31 * hashCode + top.hashCode();
    return hashCode;
  }
}
