/*
 * Collects the results of an HBase region health canary run through chained setters and adders,
 * then turns them into a SimpleEvent. build checks that each required value has been set and
 * writes counts, hosts, tables, regions, errors and exception types as event attributes. Region
 * results are grouped per table in a map keyed by table name, and the whole map is stored as one
 * JSON string. extractHBaseTableHealthResults reads that JSON attribute back from an event into
 * the two nested result classes, which Jackson maps in both directions. The builder state is
 * mutable and has no synchronization.
 */
package com.wellerix.cmf.event;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseRegionHealthCanaryEventBuilder {
  /**
   * The only log call, in build when JSON serialization fails, goes through this wrapper, which is
   * built with a fifteen-minute duration.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(
      LoggerFactory.getLogger(HBaseRegionHealthCanaryEventBuilder.class),
      Duration.standardMinutes(15));

  /**
   * Written into the EVENT_VERSION attribute as the string "1".
   */
  private final int EVENT_VERSION = 1;
  private Long numUnhealthyRegions;
  private Long totalNumRegions;
  private Date timestamp;
  private String content;
  private String service;

  private Duration canaryDuration;
  /**
   * Starts at INFORMATIONAL and can only be raised by setSeverity, never lowered.
   */
  private EventSeverity severity = EventSeverity.INFORMATIONAL;
  private Set<String> hosts = Sets.newHashSet();
  private List<String> regions = Lists.newLinkedList();
  /**
   * Keyed by table name; a HashMap keeps no insertion order, so the TABLE attribute and the JSON
   * array may list tables in any order.
   */
  private Map<String, HBaseTableHealthResults> name2tableResults = Maps
      .newHashMap();
  private List<String> errors = Lists.newLinkedList();
  private Set<String> exceptionTypes = Sets.newHashSet();

  /**
   * Filled only by build, once all required values are known.
   */
  private final EventAttributeMapBuilder attributes =
      new EventAttributeMapBuilder();

  public HBaseRegionHealthCanaryEventBuilder() {}

  public HBaseRegionHealthCanaryEventBuilder setTimestamp(long timestamp) {
    this.timestamp = new Date(timestamp);
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setContent(String content) {
    this.content = content;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setSeverity(
      EventSeverity severity) {
    // An ordinal lower than or equal to the current one is ignored, so repeated calls keep the
    // highest severity seen; a null argument throws a NullPointerException here.
    if (severity.ordinal() > this.severity.ordinal()) {
      this.severity = severity;
    }
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setService(String service) {
    this.service = service;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setCanaryDuration(
      Duration duration) {
    this.canaryDuration = duration;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setNumUnhealthyRegions(long count) {
    this.numUnhealthyRegions = count;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setTotalNumRegions(long count) {
    this.totalNumRegions = count;
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder setTableDisabled(String tableName) {
    HBaseTableHealthResults tableResults = name2tableResults.get(tableName);
    // A disabled table gets an entry with an empty region list, so it appears in TABLE and in the
    // JSON even if no region results were added for it.
    if (tableResults == null) {
      tableResults = new HBaseTableHealthResults(tableName,
          Lists.<HBaseRegionHealthResult> newLinkedList());
      name2tableResults.put(tableName, tableResults);
    }

    tableResults.setTableDisabled();
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder addCanaryExecutionError(
      Throwable error) {
    // The message is stored as Throwable.toString(), for example "java.io.IOException: timeout";
    // the type set collapses duplicates across errors.
    errors.add(error.toString());
    exceptionTypes.addAll(LogEvent.getExceptionTypes(error));
    return this;
  }

  public HBaseRegionHealthCanaryEventBuilder addRegionResult(String tableName,
      String regionName, String hostname, String content, Throwable error) {

    // A region error only adds exception types; it never goes into the errors list, so
    // HBASE_CANARY_ERRORS holds only canary execution errors.
    if (error != null) {
      exceptionTypes.addAll(LogEvent.getExceptionTypes(error));
    }

    HBaseTableHealthResults tableResults = name2tableResults.get(tableName);
    if (tableResults == null) {
      tableResults = new HBaseTableHealthResults(tableName,
          Lists.<HBaseRegionHealthResult> newLinkedList());
      name2tableResults.put(tableName, tableResults);
    }
    // Appends through the list that getRegionResults returns. A null region name, hostname or
    // content makes the result constructor throw after the exception types and any new table entry
    // have already been recorded.
    tableResults.getRegionResults().add(
        new HBaseRegionHealthResult(regionName, hostname, content));
    // Hosts are deduplicated, but regions keeps one entry per call, so a region reported twice is
    // listed twice.
    hosts.add(hostname);
    regions.add(regionName);
    return this;
  }

  /**
   * Checks run in a fixed order and only the first missing value is reported; the counts are
   * checked for presence only, not that the unhealthy count is at most the total.
   */
  public SimpleEvent build() throws InsufficientInformationException {
    if (content == null) {
      throw new InsufficientInformationException("No content provided");
    }
    if (timestamp == null) {
      throw new InsufficientInformationException("No timestamp provided");
    }
    if (service == null) {
      throw new InsufficientInformationException("No service provided");
    }
    if (canaryDuration == null) {
      throw new InsufficientInformationException(
          "No canary duration provided");
    }
    if (totalNumRegions == null) {
      throw new InsufficientInformationException(
          "Number of regions not provided");
    }
    if (numUnhealthyRegions == null) {
      throw new InsufficientInformationException(
          "Number of unhealthy regions not provided");
    }

    // Set the common attributes
    attributes.put(EventAttribute.EVENT_VERSION,
        Integer.toString(EVENT_VERSION));
    attributes.put(EventAttribute.CATEGORY, EventCategory.HBASE.name());
    attributes.put(EventAttribute.EVENTCODE,
        EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name());
    attributes.put(EventAttribute.SEVERITY, severity.name());
    // Copied from the hash set, so host order is not defined.
    attributes.put(EventAttribute.HOSTS, Lists.newArrayList(hosts));
    attributes.put(EventAttribute.TABLE,
        Lists.newArrayList(name2tableResults.keySet()));
    attributes.put(EventAttribute.REGION, regions);
    attributes.put(EventAttribute.SERVICE, service);

    // Set the custom attributes
    attributes.put(EventAttribute.DURATION_MS,
        Long.toString(canaryDuration.getMillis()));
    attributes.put(EventAttribute.HBASE_CANARY_TOTAL_REGIONS,
        Long.toString(totalNumRegions));
    // Counts become decimal strings, for example 3 unhealthy of 120 gives "3" and "120".
    attributes.put(EventAttribute.HBASE_CANARY_UNHEALTHY_REGION_COUNT,
        Long.toString(numUnhealthyRegions));
    attributes.put(EventAttribute.HBASE_CANARY_ERRORS, errors);
    attributes.put(EventAttribute.EXCEPTION_TYPES,
        Lists.newArrayList(exceptionTypes));

    String jsonResults;
    try {
      // Serializes the map's values, so each table appears once with its nested region results.
      jsonResults =
          JsonUtil.valueAsString(name2tableResults.values());
    } catch (JsonUtil.JsonRuntimeException e) {
      THROTTLED_LOG.error("Could not serialize table results");
      // Falls back to a serialized empty list, so the table results attribute is still set when
      // serialization fails.
      jsonResults = JsonUtil.valueAsString(Lists
          .<HBaseTableHealthResults> newArrayListWithCapacity(0));
    }
    attributes.put(EventAttribute.HBASE_CANARY_TABLE_RESULTS, jsonResults);

    return new SimpleEvent(content, timestamp, attributes.build());
  }

  /**
   * Fixes the JSON field order; ignoreUnknown lets reading succeed when the JSON carries fields
   * this class lacks.
   */
  @JsonPropertyOrder({"regionName", "hostname", "content"})
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class HBaseRegionHealthResult {
    @JsonProperty
    private String regionName;
    @JsonProperty
    private String hostname;
    @JsonProperty
    private String content;

    // Required as Jackson requires a default constructor to de-serialize.
    public HBaseRegionHealthResult() {
    }

    public HBaseRegionHealthResult(String regionName, String hostname,
        String content) {
      Preconditions.checkNotNull(regionName);
      Preconditions.checkNotNull(hostname);
      Preconditions.checkNotNull(content);

      this.regionName = regionName;
      this.hostname = hostname;
      this.content = content;
    }

    public String getRegionName() {
      return regionName;
    }

    public String getHostname() {
      return hostname;
    }

    public String getContent() {
      return content;
    }

    @Override
    public String toString() {
      // Gives, for example, "Region Name: r1, Hostname: h1, Content: ok".
      StringBuilder builder = new StringBuilder();
      builder.append("Region Name: ");
      builder.append(regionName);
      builder.append(", Hostname: ");
      builder.append(hostname);
      builder.append(", Content: ");
      builder.append(content);
      return builder.toString();
    }
  }

  /**
   * Serialized by build as an element of the table results array and read back by
   * extractHBaseTableHealthResults.
   */
  @JsonPropertyOrder({"tableName", "tableDisabled", "regionResults"})
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class HBaseTableHealthResults {
    @JsonProperty
    private String tableName;
    @JsonProperty
    private boolean tableDisabled;
    @JsonProperty
    private List<HBaseRegionHealthResult> regionResults;

    // Required as Jackson requires a default constructor to de-serialize.
    public HBaseTableHealthResults() {
    }

    public HBaseTableHealthResults(String tableName,
        List<HBaseRegionHealthResult> regionResults) {
      // Tables start out not disabled; setTableDisabled is the only way to flip the flag
      // afterwards.
      this(tableName, false, regionResults);
    }

    public HBaseTableHealthResults(String tableName, boolean tableDisabled,
        List<HBaseRegionHealthResult> regionResults) {
      Preconditions.checkNotNull(tableName);
      Preconditions.checkNotNull(regionResults);

      this.tableName = tableName;
      this.tableDisabled = tableDisabled;
      this.regionResults = regionResults;
    }

    public String getTableName() {
      return tableName;
    }

    public boolean getTableDisabled() {
      return tableDisabled;
    }

    public List<HBaseRegionHealthResult> getRegionResults() {
      // Returns the stored list itself, not a copy; addRegionResult depends on this to append
      // results in place.
      return regionResults;
    }

    // One-way: there is no method to clear the flag again.
    public void setTableDisabled() {
      this.tableDisabled = true;
    }
  }

  public static List<HBaseTableHealthResults> extractHBaseTableHealthResults(
      Event event) {
    Preconditions.checkNotNull(event);
    // Events that are not HBase events, or whose first code is not the canary results code, are
    // rejected with an IllegalArgumentException.
    Preconditions.checkArgument(EventUtil.isHBaseEvent(event));
    Preconditions.checkArgument(EventUtil.getFirstCode(event) ==
        EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS);

    // Passes null as the default, so an event without the attribute makes this method return null
    // rather than an empty list.
    String jsonTableResults =
        EventUtil.getSafeAttribute(event,
            EventAttribute.HBASE_CANARY_TABLE_RESULTS, null);
    if (null != jsonTableResults) {
      return JsonUtil.valueFromString(
          new TypeReference<List<HBaseTableHealthResults>>() {
          }, jsonTableResults);
    } else {
      return null;
    }
  }
}
