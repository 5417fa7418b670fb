/*
 * Reads a JSON document with blacklist and whitelist sections into two filters of string keys,
 * which can be handed to CrossEntityAggregateMetricBuilder. fromJson parses the text into
 * FiltersJsonData, the constructor turns each section into a Filter, and each Filter answers
 * matches by building every key the given source, target, metric and aggregation type could be
 * written as, including the ALL, ROLE and SERVICE wildcards, and checking them against its sets. A
 * section or set left out of the JSON yields a filter that matches nothing.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.JsonUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A JSON serialization of CrossEntityAggregateMetricFilter.Filter classes.
 * It has the following format, for each of blacklist and whitelist:
 * 
 * types:
 *   {source}::{target}::{aggregate_type},
 *   ...
 * streams:
 *   {source}::{target}::{metricname}::{aggregate_type},
 *   ...
 * 
 * where:
 * 
 * <ul>
 *   <li>{source}: ALL, ROLE, SERVICE or fully-qualified entity type name.</li>
 *   <li>{target}: fully-qualified entity type name. e.g. HDFS, HDFS.NAMENODE, etc.</li>
 *   <li>{metricname}: metric (stream) name.  e.g. mem_rss.</li>
 *   <li>{aggregate_type}: aggregation metric type: TOTAL or STATISTICAL.
 * </ul>
 */
public class JsonCrossEntityAggregateMetricFilters {
  
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class FiltersJsonData {
    /**
     * Defaults to an empty section so JSON without a blacklist or whitelist still produces a
     * filter; a JSON null is ignored by the setters below and keeps this default.
     */
    private FilterJsonData blacklist = new FilterJsonData();
    private FilterJsonData whitelist = new FilterJsonData();
    
    public void setBlacklist(FilterJsonData blacklist) {
      if (null != blacklist) {
        this.blacklist = blacklist;
      }
    }

    public void setWhitelist(FilterJsonData whitelist) {
      if (null != whitelist) {
        this.whitelist = whitelist;
      }
    }
  }
  
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class FilterJsonData {
    /**
     * Holds three-part source::target::aggregate_type keys, while streams holds four-part keys
     * with the metric name before the aggregation type; both start empty.
     */
    private Set<String> types = Sets.newHashSet();
    private Set<String> streams = Sets.newHashSet();
    public void setTypes(Set<String> types) {
      if (null != types) {
        this.types = types;
      }
    }
    
    public void setStreams(Set<String> streams) {
      if (null != streams) {
        this.streams = streams;
      }
    }
  }
  
  @VisibleForTesting
  static class Filter implements CrossEntityAggregateMetricFilter {
    
    private final ImmutableSet<String> types;
    private final ImmutableSet<String> streams;

    Filter(Set<String> types, Set<String> streams) {
      Preconditions.checkNotNull(types);
      Preconditions.checkNotNull(streams);
      
      // Copied into immutable sets, so later changes to the parsed sets do not reach the filter.
      this.types = ImmutableSet.copyOf(types);
      this.streams = ImmutableSet.copyOf(streams);
    }
    
    static Filter create(FilterJsonData data) {
      Preconditions.checkNotNull(data);
      return new Filter(data.types, data.streams);
    }
    
    /**
     * For a role source R, target T and TOTAL this yields R::T::TOTAL, ALL::T::TOTAL and
     * ROLE::T::TOTAL; a service source gets SERVICE in place of ROLE, and any other source only
     * the first two keys.
     */
    private List<String> typeKeys(TimeSeriesEntityType sourceType,
        TimeSeriesEntityType targetType, Type type)  {
      List<String> keys = Lists.newArrayList();
      keys.add(String.format("%s::%s::%s", sourceType.toString(),
          targetType.toString(), type.name()));
      keys.add(String.format("%s::%s::%s", "ALL", targetType.toString(),
          type.name()));
      
      if (sourceType.isRoleType()) {
        keys.add(String.format("%s::%s::%s", "ROLE",
            targetType.toString(), type.name()));
      } else if (sourceType.isServiceType()) {
        keys.add(String.format("%s::%s::%s", "SERVICE", 
            targetType.toString(), type.name()));
      }
      
      return keys;
    }
    
    private List<String> streamKeys(TimeSeriesEntityType sourceType,
        TimeSeriesEntityType targetType, MetricInfo metric, Type type) {
      List<String> keys = Lists.newArrayList();
      // The metric part is the user-facing read-path name with its case kept, the same name the
      // builder lowercases when it forms aggregate names.
      keys.add(String.format("%s::%s::%s::%s", sourceType.toString(),
          targetType.toString(), metric.getNameForUserFacingReadPath(), type.name()));
      keys.add(String.format("%s::%s::%s::%s", "ALL", targetType.toString(),
          metric.getNameForUserFacingReadPath(), type.name()));
      if (sourceType.isRoleType()) {
        keys.add(String.format("%s::%s::%s::%s", "ROLE", targetType.toString(),
            metric.getNameForUserFacingReadPath(), type.name()));
      }
      // These two checks are independent, unlike the else-if in typeKeys, so a source that reports
      // both kinds gets both wildcard keys.
      if (sourceType.isServiceType()) {
        keys.add(String.format("%s::%s::%s::%s", "SERVICE", targetType.toString(),
            metric.getNameForUserFacingReadPath(), type.name()));
      }
      
      return keys;
    }
    
    /**
     * Returns true on the first key found in either set, so a metric-specific stream entry can
     * match even when no type entry does.
     */
    @Override
    public boolean matches(TimeSeriesEntityType sourceType,
        TimeSeriesEntityType targetType, MetricInfo metric, Type type) {
      
      // We try to reconstruct all the possible keys.
      
      for (String typeKey : typeKeys(sourceType, targetType, type)) {
        if (types.contains(typeKey)) {
          return true;
        }
      }

      for (String streamKey: streamKeys(sourceType, targetType, metric, type)) {
        if (streams.contains(streamKey)) {
          return true;
        }
      }
      
      return false;
    }
    
  }

  private final Filter blacklist;
  private final Filter whitelist;
  
  public JsonCrossEntityAggregateMetricFilters(FiltersJsonData data) {
    Preconditions.checkNotNull(data);
    
    blacklist = Filter.create(data.blacklist);
    whitelist = Filter.create(data.whitelist);
  }
  
  public static JsonCrossEntityAggregateMetricFilters fromJson(String json) {
    Preconditions.checkNotNull(json);
    
    FiltersJsonData data =
      JsonUtil.valueFromString(FiltersJsonData.class, json);
    return new JsonCrossEntityAggregateMetricFilters(data);
  }
  
  public CrossEntityAggregateMetricFilter getBlacklist() {
    return blacklist;
  }
  
  public CrossEntityAggregateMetricFilter getWhitelist() {
    return whitelist;
  }

}
