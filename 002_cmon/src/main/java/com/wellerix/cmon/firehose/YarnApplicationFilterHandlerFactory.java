/*
 * Builds the attribute metadata used to filter YARN applications and hands it to a
 * FilterHandlerFactory. A fixed set of predefined attributes is combined with metadata derived
 * from each YARN counter description and with whatever the work details manager supplies, in that
 * order. The factory is then constructed together with the OR transformations for mapper and
 * reducer class. Counter attributes get their name, display key, description key, type and unit
 * hint from small helpers. Each helper prefers an explicit field on the counter and otherwise
 * derives a value from the counter's dotted name. The counter-key map uses the same name
 * derivation, so the map and the metadata agree on attribute names.
 */
package com.wellerix.cmon.firehose;

import static com.wellerix.cmon.firehose.FilterHandlerFactory.NO_UNIT_HINT;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.enterprise.Translator;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class YarnApplicationFilterHandlerFactory {

  /**
   * Keys are filter names and values are the names grouped with them, each list starting with the
   * key itself. The map reaches the FilterHandlerFactory unchanged when
   * buildYarnApplicationFilterHandlerFactory runs.
   */
  @SuppressWarnings("serial")
  final private static ImmutableMap<String, ImmutableList<String>> OR_FILTER_TRANFORMATIONS =
      ImmutableMap.of("mapper_class", ImmutableList.of("mapper_class", "simple_mapper_class"),
          "reducer_class", ImmutableList.of("reducer_class", "simple_reducer_class"));

  /**
   * Each constant is passed as the first argument to createPredefinedFilterMetadata in
   * PREDEFINED_FILTER_DETAILS, so these strings are the names the predefined filters are built
   * from.
   */
  public final static String PREDICATE_NAME = "name";
  public final static String PREDICATE_USER = "user";
  public final static String PREDICATE_EXECUTING = "executing";
  public final static String PREDICATE_APPLICATION_ID = "application_id";
  public final static String PREDICATE_APPLICATION_TYPE = "application_type";
  public final static String PREDICATE_SERVICE_NAME = "service_name";
  public final static String PREDICATE_APPLICATION_DURATION = "application_duration";
  public final static String PREDICATE_PROGRESS = "progress";
  public final static String PREDICATE_POOL = "pool";
  public final static String PREDICATE_STATE = "state";
  public final static String PREDICATE_ALLOCATED_MEMORY_SECONDS = "allocated_memory_seconds";
  public final static String PREDICATE_ALLOCATED_VCORE_SECONDS = "allocated_vcore_seconds";
  public final static String PREDICATE_APPLICATION_TAGS = "application_tags";
  public final static String PREDICATE_ALLOCATED_MB = "allocated_mb";
  public final static String PREDICATE_ALLOCATED_VCORES = "allocated_vcores";
  public final static String PREDICATE_RUNNING_CONTAINERS = "running_containers";
  public final static String PREDICATE_USED_MEMORY_MAX = "used_memory_max";
  public final static String PREDICATE_UNUSED_MEMORY_SECONDS = "unused_memory_seconds";
  public final static String PREDICATE_UNUSED_VCORE_SECONDS = "unused_vcore_seconds";

  /**
   * Each entry gives the name, a message key formed as "yarn.analysis." plus the name, the data
   * type, the allowed values, a boolean flag and a unit hint. Allowed values are listed only for
   * executing, application_type and state; every other entry passes an empty list. Only numeric
   * entries that carry a real unit (progress, used_memory_max and the memory and vcore seconds
   * totals) pass a unit string; the rest use NO_UNIT_HINT.
   */
  @VisibleForTesting
  static final ImmutableSet<AttributeMetadata> PREDEFINED_FILTER_DETAILS =
      ImmutableSet.of(
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_NAME,
              "yarn.analysis.name", AttributeDataType.STRING, ImmutableList.of(), true,
              NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_USER,
              "yarn.analysis.user", AttributeDataType.STRING, ImmutableList.of(), true,
              NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_EXECUTING,
              "yarn.analysis.executing",
              AttributeDataType.BOOLEAN, ImmutableList.of("true", "false"), false, NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_APPLICATION_ID,
              "yarn.analysis.application_id", AttributeDataType.STRING, ImmutableList.of(), false,
              NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_APPLICATION_TYPE,
              "yarn.analysis.application_type", AttributeDataType.STRING,
              ImmutableList.of("YARN", "MAPREDUCE", "SPARK"), true, NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_SERVICE_NAME,
              "yarn.analysis.service_name", AttributeDataType.STRING, ImmutableList.of(), false,
              NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_APPLICATION_DURATION,
              "yarn.analysis.application_duration", AttributeDataType.MILLISECONDS,
              ImmutableList.of(), true, NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_PROGRESS,
              "yarn.analysis.progress", AttributeDataType.NUMBER, ImmutableList.of(), true,
              "percent"),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_POOL, "yarn.analysis.pool",
              AttributeDataType.STRING, ImmutableList.of(), true, NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_STATE, "yarn.analysis.state",
              AttributeDataType.STRING, ImmutableList.of("NEW", "NEW_SAVING", "SUBMITTED",
                  "ACCEPTED", "RUNNING", "FINISHING", "SUCCEEDED", "FAILED", "KILLED", "ERROR"),
              true, NO_UNIT_HINT),
          FilterHandlerFactory
              .createPredefinedFilterMetadata(PREDICATE_ALLOCATED_MEMORY_SECONDS,
                  "yarn.analysis.allocated_memory_seconds", AttributeDataType.NUMBER,
                  ImmutableList.of(), true, "megabyte seconds"),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_ALLOCATED_VCORE_SECONDS,
              "yarn.analysis.allocated_vcore_seconds", AttributeDataType.NUMBER,
              ImmutableList.of(), true, "vcore seconds"),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_APPLICATION_TAGS,
              "yarn.analysis.application_tags", AttributeDataType.STRING, ImmutableList.of(), false,
              NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_ALLOCATED_MB,
              "yarn.analysis.allocated_mb", AttributeDataType.NUMBER, ImmutableList.of(), false,
              NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_ALLOCATED_VCORES,
              "yarn.analysis.allocated_vcores", AttributeDataType.NUMBER, ImmutableList.of(), false,
              NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_RUNNING_CONTAINERS,
              "yarn.analysis.running_containers", AttributeDataType.NUMBER, ImmutableList.of(),
              false, NO_UNIT_HINT),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_USED_MEMORY_MAX,
              "yarn.analysis.used_memory_max", AttributeDataType.NUMBER, ImmutableList.of(), true,
              "megabytes"),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_UNUSED_MEMORY_SECONDS,
              "yarn.analysis.unused_memory_seconds",
              AttributeDataType.NUMBER, ImmutableList.of(), true, "megabyte seconds"),
          FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_UNUSED_VCORE_SECONDS,
              "yarn.analysis.unused_vcore_seconds", AttributeDataType.NUMBER, ImmutableList.of(),
              true, "vcore seconds"));

  /**
   * Builds a new mutable HashSet on every call, so callers may change the result without touching
   * the shared constant. Entries that report the same name collapse into one element.
   */
  public static Set<String> getPredefinedFilterPredicates() {
    Preconditions.checkNotNull(PREDEFINED_FILTER_DETAILS);

    Set<String> ret = Sets.newHashSet();
    for (final AttributeMetadata details : PREDEFINED_FILTER_DETAILS) {
      // Predicate name should be the same as attribute name
      ret.add(details.getName());
    }

    return ret;
  }

  /**
   * Returns the shared immutable set itself rather than a copy; Guava's ImmutableSet rejects
   * modification.
   */
  public static ImmutableSet<AttributeMetadata> getPredefinedAttributeMetadata() {
    return PREDEFINED_FILTER_DETAILS;
  }

  /**
   * An explicit attributeName wins. Otherwise the name is the last dot-separated segment of
   * counter.name, lowercased. For example, "org.example.Task.MAP_INPUT_RECORDS" becomes
   * "map_input_records", and a name without dots is lowercased whole.
   */
  private static String getCounterAttributeName( YarnCounterDescription counter) {
    Preconditions.checkNotNull(counter);
    
    if (counter.attributeName != null) {
      return counter.attributeName;
    } else {
      final String[] parts = counter.name.split("\\.");
      return parts[parts.length - 1].toLowerCase();
    }
  }

  /**
   * An explicit displayName is returned as is. Otherwise the key "yarn.analysis.<attribute>.name"
   * is used when Translator.present reports it, and the raw counter name is the fallback. A
   * counter ending in ".MAP_INPUT_RECORDS" with no such key therefore shows its full dotted name.
   */
  private static String getCounterDisplayNameKey( YarnCounterDescription counter) {
    Preconditions.checkNotNull(counter);
    
    if (counter.displayName != null) {
      return counter.displayName;
    } else {
      HumanizeBase.PreTranslatedResult p =
          new HumanizeBase.PreTranslatedResult("yarn.analysis." + getCounterAttributeName(counter)
              + ".name");
      return Translator.present(p) ? p.key : counter.name;
    }
  }

  /**
   * Mirrors getCounterDisplayNameKey, trying "yarn.analysis.<attribute>.description" before
   * falling back to the raw counter name.
   */
  private static String getCounterDescriptionKey( YarnCounterDescription counter) {
    Preconditions.checkNotNull(counter);
    
    if (counter.description != null) {
      return counter.description;
    } else {
      HumanizeBase.PreTranslatedResult p =
          new HumanizeBase.PreTranslatedResult("yarn.analysis." + getCounterAttributeName(counter)
              + ".description");
      return Translator.present(p) ? p.key : counter.name;
    }
  }

  /**
   * Maps the units string to a typed attribute: "bytes" gives BYTES, "ms" gives MILLISECONDS and
   * "byte seconds" gives BYTE_SECONDS. Any other value, including null, gives NUMBER; commons-lang
   * StringUtils.equals treats null as unequal to these literals.
   */
  private static AttributeDataType getCounterFilterType( YarnCounterDescription counter) {
    Preconditions.checkNotNull(counter);
    
    if (StringUtils.equals("bytes", counter.units)) {
      return AttributeDataType.BYTES;
    } else if (StringUtils.equals("ms", counter.units)) {
      return AttributeDataType.MILLISECONDS;
    } else if (StringUtils.equals("byte seconds", counter.units)) {
      return AttributeDataType.BYTE_SECONDS;
    }
    
    return AttributeDataType.NUMBER;
  }

  /**
   * The unit hint is kept only for plain NUMBER counters, where the units string is the only unit
   * information. For example, "records" yields "records", "bytes" yields null because BYTES
   * already encodes the unit, and null units yield null.
   */
  private static String getCounterUnitHint( YarnCounterDescription counter) {
    Preconditions.checkNotNull(counter);
    
    return getCounterFilterType(counter).equals(AttributeDataType.NUMBER) ? counter.units : null;
  }



  /**
   * Returns AttributeMetadata objects for all the counters.
   *
   * @param counterDescriptions the counter descriptions
   * @return List<AttributeMetadata> containing attribute metadata for all counters
   */
  public static List<AttributeMetadata> getCounterAttributeMetadata(
       List<YarnCounterDescription> counterDescriptions) {

    // An empty list gives an empty result; a null list fails here before any counter is read.
    Preconditions.checkNotNull(counterDescriptions);
    
    final List<AttributeMetadata> ret = Lists.newArrayList();

    // Produces one entry per counter in input order. Every counter entry supports histograms, is
    // marked counter-based, and has no valid values or aliases.
    for ( YarnCounterDescription counter : counterDescriptions) {
      ret.add(AttributeMetadata.newBuilder()
          .setName(getCounterAttributeName(counter))
          .setDisplayNameKey(getCounterDisplayNameKey(counter))
          .setDescriptionKey(getCounterDescriptionKey(counter))
          .setFilterType(getCounterFilterType(counter))
          .setValidValues(ImmutableList.<String> of())
          .setSupportsHistograms(true)
          .setAliases(ImmutableList.<String> of())
          .setUnitHint(getCounterUnitHint(counter))
          .setYarnCounterBased(true)
          .build());
    }

    return ret;
  }

  /**
   * Maps "counter:" plus the raw counter name to the derived attribute name. For example,
   * "counter:org.example.Task.MAP_INPUT_RECORDS" maps to "map_input_records". Guava's
   * ImmutableMap.Builder.build throws IllegalArgumentException if two descriptions share a counter
   * name.
   */
  public static ImmutableMap<String, String> getCounterKeyToAttributeNameMap(
       List<YarnCounterDescription> counterDescriptions) {

    Preconditions.checkNotNull(counterDescriptions);
    
    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
    for ( YarnCounterDescription counter : counterDescriptions) {
      final String metadataName = "counter:" + counter.name;
      final String attributeName = getCounterAttributeName(counter);
      b.put(metadataName, attributeName);
    }

    return b.build();
  }



  /**
   * All five arguments must be non-null. The attribute sets are forwarded to the factory
   * untouched.
   */
  public static FilterHandlerFactory<YarnApplication> buildYarnApplicationFilterHandlerFactory(
       WorkDetailsManager<?> workDetailsManager,
       AttributeGetter<YarnApplication> getter,
       ImmutableSet<String> defaultWorkloadAttributes,
       ImmutableSet<String> defaultSingleApplicationAttributes,
       List<YarnCounterDescription> counterDescriptions) {

    Preconditions.checkNotNull(workDetailsManager);
    Preconditions.checkNotNull(getter);
    Preconditions.checkNotNull(defaultWorkloadAttributes);
    Preconditions.checkNotNull(defaultSingleApplicationAttributes);
    Preconditions.checkNotNull(counterDescriptions);
    
    // Metadata is concatenated into a plain list in the order predefined, counters, then work
    // details manager. No de-duplication happens here, so a name appearing in two sources reaches
    // the factory twice.
    List<AttributeMetadata> allMetadata = Lists.newArrayList();
    allMetadata.addAll(PREDEFINED_FILTER_DETAILS);
    allMetadata.addAll(getCounterAttributeMetadata(counterDescriptions));
    allMetadata.addAll(workDetailsManager.getAttributeMetadata());

    return new FilterHandlerFactory<YarnApplication>(Work.WorkType.YARN_APPLICATION,
        getter,
        allMetadata,
        defaultWorkloadAttributes,
        defaultSingleApplicationAttributes,
        OR_FILTER_TRANFORMATIONS);
  }

}
