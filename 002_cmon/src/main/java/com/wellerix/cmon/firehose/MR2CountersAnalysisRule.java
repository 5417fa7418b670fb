/*
 * Turns the counter list of a MapReduce application record into a flat map of string attributes,
 * and describes the derived ones for filtering. process normalizes each counter's group and name
 * with getFullCounterName and writes its total, map and reduce values under three prefixed keys.
 * It also keeps a name-to-counter map, which getSumOfTotalCounters reads to add fixed sets of job
 * counters into task, slot, memory and vcore totals and map locality percentages. Each derived
 * attribute is written only when at least one of its source counters is present. getFilterMetadata
 * returns one entry per derived attribute and none for the per-counter keys.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.cmon.firehose.nozzle.MR2Counter;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Translates map-reduce counters from the firehose to a variety of facts used for
 * job filtering.
 */
public class MR2CountersAnalysisRule implements YarnAnalysisRule {

  // Attribute names for counters are of the form (value in parentheses):
  //  counter:<group>.<name> (total value)
  //  map_counter:<group>.<name> (map value)
  //  reduce_counter:<group>.<name> (reduce value)

  public static final String COUNTER_PREFIX = "counter:";
  public static final String MAP_COUNTER_PREFIX = "map_counter:";
  public static final String REDUCE_COUNTER_PREFIX = "reduce_counter:";

  /**
   * Groups the three per-counter key prefixes. Every prefix ends in a colon and none of the
   * derived attribute names below contains one, so per-counter keys and derived keys cannot
   * collide.
   */
  public static final ImmutableSet<String> PREFIXES = ImmutableSet.of(COUNTER_PREFIX,
    MAP_COUNTER_PREFIX, REDUCE_COUNTER_PREFIX);

  /**
   * Names of the derived attributes that process writes and getFilterMetadata describes. The first
   * six are sums of a map counter and a reduce counter; the last three are percentages of all
   * located maps.
   */
  public static final String NUM_FAILED_TASKS = "num_failed_tasks";
  public static final String TOTAL_LAUNCHED_TASKS = "total_launched_tasks";
  public static final String SLOTS_MILLIS = "slots_millis";
  public static final String FALLOW_SLOTS_MILLIS = "fallow_slots_millis";
  public static final String MB_MILLIS = "mb_millis";
  public static final String VCORES_MILLIS = "vcores_millis";
  public static final String DATA_LOCAL_MAPS_PERCENTAGE = "data_local_maps_percentage";
  public static final String RACK_LOCAL_MAPS_PERCENTAGE = "rack_local_maps_percentage";
  public static final String OTHER_LOCAL_MAPS_PERCENTAGE = "other_local_maps_percentage";

  /**
   * Builds the lookup key by joining group and name with a dot, replacing each whitespace run with
   * one underscore and lowercasing. Leading and trailing whitespace is dropped. Group
   * org.apache.hadoop.mapreduce.JobCounter with name NUM_FAILED_MAPS gives
   * org.apache.hadoop.mapreduce.jobcounter.num_failed_maps, the exact form the lookups in process
   * use. Group File System Counters with name BYTES READ gives file_system_counters.bytes_read.
   */
  public static String getFullCounterName(MR2Counter counter) {
    Preconditions.checkNotNull(counter);
    String fullName = counter.getGroup() + "." + counter.getName();
    // Splitting on whitespace and rejoining with underscores turns spaces, tabs and repeated
    // blanks into single underscores, so a key never contains whitespace.
    fullName = StringUtils.join(StringUtils.split(fullName), '_');
    return fullName.toLowerCase();
  }

  @Override
  public Map<String, String> process(AvroYarnApplicationDetails details) {
    // Only details itself must be non-null; a missing MapReduce record or counter list returns an
    // empty immutable map instead of throwing.
    Preconditions.checkNotNull(details);

    MR2ApplicationData data = details.getMr2Data();
    if (data == null) {
      return Collections.emptyMap();
    }

    List<MR2Counter> counters = data.getCounters();
    if (counters == null) {
      return Collections.emptyMap();
    }

    Map<String, String> result = Maps.newHashMap();
    // Keyed by normalized name so the derived sums below can find Hadoop job counters without
    // scanning the list. If two counters normalize to the same name, the later one wins both here
    // and in the three prefixed keys.
    Map<String, MR2Counter> name2counter = Maps.newHashMap();

    for (MR2Counter counter : counters) {
      String fullName = getFullCounterName(counter);

      name2counter.put(fullName, counter);

      // A counter with full name g.n yields three entries, counter:g.n, map_counter:g.n and
      // reduce_counter:g.n, each holding the decimal string of the matching long value.
      String attrName = COUNTER_PREFIX + fullName;
      String totalValue = Long.toString(counter.getTotalValue());

      String mapAttrName = MAP_COUNTER_PREFIX + fullName;
      String mapValue = Long.toString(counter.getMapValue());

      String reduceAttrName = REDUCE_COUNTER_PREFIX + fullName;
      String reduceValue = Long.toString(counter.getReduceValue());

      result.put(attrName, totalValue);
      result.put(mapAttrName, mapValue);
      result.put(reduceAttrName, reduceValue);
    }

    // Failed tasks are failed maps plus failed reduces. If maps is 3 and reduces is absent, the
    // attribute is 3; if both are absent, the attribute is not written at all.
    Long failedTasks =
        getSumOfTotalCounters(name2counter,
          "org.apache.hadoop.mapreduce.jobcounter.num_failed_maps",
          "org.apache.hadoop.mapreduce.jobcounter.num_failed_reduces");
    if (null != failedTasks) {
      result.put(NUM_FAILED_TASKS, Long.toString(failedTasks));
    }

    Long launchedTasks =
        getSumOfTotalCounters(name2counter,
          "org.apache.hadoop.mapreduce.jobcounter.total_launched_maps",
          "org.apache.hadoop.mapreduce.jobcounter.total_launched_reduces");
    if (null != launchedTasks) {
      result.put(TOTAL_LAUNCHED_TASKS, Long.toString(launchedTasks));
    }

    // The slot, fallow slot, memory and vcore figures follow the same pattern: the map total plus
    // the reduce total, written only when either counter exists.
    Long slotsMillis =
        getSumOfTotalCounters(name2counter,
          "org.apache.hadoop.mapreduce.jobcounter.slots_millis_maps",
          "org.apache.hadoop.mapreduce.jobcounter.slots_millis_reduces");
    if (null != slotsMillis) {
      result.put(SLOTS_MILLIS, Long.toString(slotsMillis));
    }

    Long fallowSlotsMillis =
        getSumOfTotalCounters(name2counter,
          "org.apache.hadoop.mapreduce.jobcounter.fallow_slots_millis_maps",
          "org.apache.hadoop.mapreduce.jobcounter.fallow_slots_millis_reduces");
    if (null != fallowSlotsMillis) {
      result.put(FALLOW_SLOTS_MILLIS, Long.toString(fallowSlotsMillis));
    }

    Long mbMillis =
        getSumOfTotalCounters(name2counter,
          "org.apache.hadoop.mapreduce.jobcounter.mb_millis_maps",
          "org.apache.hadoop.mapreduce.jobcounter.mb_millis_reduces");
    if (null != mbMillis) {
      result.put(MB_MILLIS, Long.toString(mbMillis));
    }

    Long vcoreMillis =
        getSumOfTotalCounters(name2counter,
          "org.apache.hadoop.mapreduce.jobcounter.vcores_millis_maps",
          "org.apache.hadoop.mapreduce.jobcounter.vcores_millis_reduces");
    if (null != vcoreMillis) {
      result.put(VCORES_MILLIS, Long.toString(vcoreMillis));
    }

    // data local, rack local, and other local maps percentages
    Long allMaps =
        getSumOfTotalCounters(name2counter,
          "org.apache.hadoop.mapreduce.jobcounter.data_local_maps",
          "org.apache.hadoop.mapreduce.jobcounter.rack_local_maps",
          "org.apache.hadoop.mapreduce.jobcounter.other_local_maps");
    // The total is data-local plus rack-local plus other-local maps, and percentages are computed
    // only when it is above zero, so the percentage helper never gets a zero total. With 8, 1 and
    // 1 the total is 10, and each present counter is turned into its share of 10. With only
    // data-local present at 5, the total is 5; the rack and other percentages are skipped because
    // their lookups return null.
    if (null != allMaps && allMaps > 0) {
      Long mapCounter =
          getSumOfTotalCounters(name2counter,
            "org.apache.hadoop.mapreduce.jobcounter.data_local_maps");
      if (null != mapCounter) {
        result.put(DATA_LOCAL_MAPS_PERCENTAGE,
            Long.toString(WorkItemUtils.computePercentage(mapCounter, allMaps)));
      }
      mapCounter =
          getSumOfTotalCounters(name2counter,
            "org.apache.hadoop.mapreduce.jobcounter.rack_local_maps");
      if (null != mapCounter) {
        result.put(RACK_LOCAL_MAPS_PERCENTAGE,
            Long.toString(WorkItemUtils.computePercentage(mapCounter, allMaps)));
      }
      mapCounter =
          getSumOfTotalCounters(name2counter,
            "org.apache.hadoop.mapreduce.jobcounter.other_local_maps");
      if (null != mapCounter) {
        result.put(OTHER_LOCAL_MAPS_PERCENTAGE,
            Long.toString(WorkItemUtils.computePercentage(mapCounter, allMaps)));
      }
    }

    return result;
  }

  /**
   * Adds the total values of whichever named counters are present. It returns null only when none
   * of them is, so callers can tell a missing counter from a real zero. Names must already be in
   * the normalized form built by getFullCounterName.
   */
  private Long getSumOfTotalCounters(Map<String, MR2Counter> name2counter, String... counters) {
    Preconditions.checkNotNull(name2counter);
    Preconditions.checkNotNull(counters);
    long ret = 0;
    boolean found = false;
    for (String counterName : counters) {
      MR2Counter counter = name2counter.get(counterName);
      if (null != counter) {
        found = true;
        ret += counter.getTotalValue();
      }
    }
    return found ? ret : null;
  }

  /**
   * Returns one entry per derived attribute name, each keyed yarn.analysis.<name>.name and
   * .description. Every entry supports histograms and has an empty list of valid values.
   */
  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    AttributeMetadata numFailedTasksMetadata =
        AttributeMetadata.newBuilder().setName(NUM_FAILED_TASKS)
            .setDisplayNameKey("yarn.analysis.num_failed_tasks.name")
            .setDescriptionKey("yarn.analysis.num_failed_tasks.description")
            .setFilterType(AttributeDataType.NUMBER).setValidValues(ImmutableList.of())
            .setSupportsHistograms(true).setUnitHint("tasks").build();

    AttributeMetadata numLaunchedTasksMetadata =
        AttributeMetadata.newBuilder().setName(TOTAL_LAUNCHED_TASKS)
        .setDisplayNameKey("yarn.analysis.total_launched_tasks.name")
        .setDescriptionKey("yarn.analysis.total_launched_tasks.description")
        .setFilterType(AttributeDataType.NUMBER).setValidValues(ImmutableList.of())
        .setSupportsHistograms(true).setUnitHint("tasks").build();

    // Unlike the task, memory, vcore and percentage attributes, the two slot durations are typed
    // MILLISECONDS and carry no unit hint.
    AttributeMetadata slotsMillisMetadata =
        AttributeMetadata.newBuilder().setName(SLOTS_MILLIS)
        .setDisplayNameKey("yarn.analysis.slots_millis.name")
        .setDescriptionKey("yarn.analysis.slots_millis.description")
        .setFilterType(AttributeDataType.MILLISECONDS)
        .setValidValues(ImmutableList.of()).setSupportsHistograms(true).build();

    AttributeMetadata fallowSlotsMillisMetadata =
        AttributeMetadata.newBuilder().setName(FALLOW_SLOTS_MILLIS)
            .setDisplayNameKey("yarn.analysis.fallow_slots_millis.name")
            .setDescriptionKey("yarn.analysis.fallow_slots_millis.description")
            .setFilterType(AttributeDataType.MILLISECONDS)
            .setValidValues(ImmutableList.of()).setSupportsHistograms(true).build();

    AttributeMetadata mbMillisMetadata =
        AttributeMetadata.newBuilder().setName(MB_MILLIS)
            .setDisplayNameKey("yarn.analysis.mb_millis.name")
            .setDescriptionKey("yarn.analysis.mb_millis.description")
            .setFilterType(AttributeDataType.NUMBER).setValidValues(ImmutableList.of())
            .setSupportsHistograms(true).setUnitHint("mb millis").build();

    AttributeMetadata vcoresMillisMetadata =
        AttributeMetadata.newBuilder().setName(VCORES_MILLIS)
            .setDisplayNameKey("yarn.analysis.vcores_millis.name")
            .setDescriptionKey("yarn.analysis.vcores_millis.description")
            .setFilterType(AttributeDataType.NUMBER).setValidValues(ImmutableList.of())
            .setSupportsHistograms(true).setUnitHint("vcore millis").build();

    // Percentage values reach filters as whole numbers, because process writes them with
    // Long.toString.
    AttributeMetadata dataLocalMapsPercentageMetadata =
        AttributeMetadata.newBuilder().setName(DATA_LOCAL_MAPS_PERCENTAGE)
            .setDisplayNameKey("yarn.analysis.data_local_maps_percentage.name")
            .setDescriptionKey("yarn.analysis.data_local_maps_percentage.description")
            .setFilterType(AttributeDataType.NUMBER).setValidValues(ImmutableList.of())
            .setSupportsHistograms(true).setUnitHint("percent").build();

    AttributeMetadata rackLocalMapsPercentageMetadata =
        AttributeMetadata.newBuilder().setName(RACK_LOCAL_MAPS_PERCENTAGE)
            .setDisplayNameKey("yarn.analysis.rack_local_maps_percentage.name")
            .setDescriptionKey("yarn.analysis.rack_local_maps_percentage.description")
            .setFilterType(AttributeDataType.NUMBER).setValidValues(ImmutableList.of())
            .setSupportsHistograms(true).setUnitHint("percent").build();

    AttributeMetadata otherLocalMapsPercentageMetadata =
        AttributeMetadata.newBuilder().setName(OTHER_LOCAL_MAPS_PERCENTAGE)
            .setDisplayNameKey("yarn.analysis.other_local_maps_percentage.name")
            .setDescriptionKey("yarn.analysis.other_local_maps_percentage.description")
            .setFilterType(AttributeDataType.NUMBER).setValidValues(ImmutableList.of())
            .setSupportsHistograms(true).setUnitHint("percent").build();

    return ImmutableList.of(numFailedTasksMetadata, numLaunchedTasksMetadata,
      slotsMillisMetadata, fallowSlotsMillisMetadata, mbMillisMetadata, vcoresMillisMetadata,
      dataLocalMapsPercentageMetadata, rackLocalMapsPercentageMetadata,
      otherLocalMapsPercentageMetadata);
  }
}
