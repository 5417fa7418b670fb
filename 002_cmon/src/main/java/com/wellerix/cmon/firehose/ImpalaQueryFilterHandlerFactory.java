package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.Work;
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

/**
 * Factory class to produce a FilterHandlerFactory configured for Impala queries.
 */
public class ImpalaQueryFilterHandlerFactory {

  // Filter names (attribute names) that correspond to enums.
  private static final ImmutableSet<String> enumFilterNames = ImmutableSet
    .of("queryState", "queryType");

  // Transformations that must be applied if any filters with the given names are seen.
  private static final ImmutableMap<String, ImmutableList<String>> OR_FILTER_TRANFORMATIONS =
    ImmutableMap.of();

  public static final String PREDICATE_QUERY_DURATION = "query_duration";
  public static final String PREDICATE_ROWS_PRODUCED = "rows_produced";
  public static final String PREDICATE_STATEMENT = "statement";
  public static final String PREDICATE_QUERY_TYPE = "query_type";
  public static final String PREDICATE_QUERY_STATE = "query_state";
  public static final String PREDICATE_USER = "user";
  public static final String PREDICATE_DATABASE = "database";
  public static final String PREDICATE_EXECUTING = "executing";
  public static final String PREDICATE_COORINDATOR = "coordinator_host_id";
  public static final String PREDICATE_QUERY_ID = "query_id";
  public static final String PREDICATE_SERVICE_NAME = "service_name";

  // These filter fields will have predefined values for the API and the value extraction is
  // handled specially
  @VisibleForTesting
  static final ImmutableSet<AttributeMetadata> PREDEFINED_FILTER_DETAILS = ImmutableSet.of(
      FilterHandlerFactory.createPredefinedFilterMetadata(
        PREDICATE_QUERY_DURATION, "impala.analysis.query_duration",
        AttributeDataType.MILLISECONDS, ImmutableList.<String>of(), true,
        FilterHandlerFactory.NO_UNIT_HINT),
      FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_ROWS_PRODUCED,
        "impala.analysis.rows_produced", AttributeDataType.NUMBER,
        ImmutableList.<String>of(), true, "rows"),
      FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_STATEMENT,
        "impala.analysis.statement", AttributeDataType.STRING, ImmutableList.<String>of(),
        false, FilterHandlerFactory.NO_UNIT_HINT),
      FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_USER, "impala.analysis.user",
        AttributeDataType.STRING, ImmutableList.<String>of(),
        true, FilterHandlerFactory.NO_UNIT_HINT),
      FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_DATABASE, "impala.analysis.database",
        AttributeDataType.STRING, ImmutableList.<String>of(),
        true, FilterHandlerFactory.NO_UNIT_HINT),
      FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_COORINDATOR, "impala.analysis.coordinator",
        AttributeDataType.STRING, ImmutableList.<String>of(),
        true, FilterHandlerFactory.NO_UNIT_HINT),
      FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_QUERY_ID, "impala.analysis.query_id",
        AttributeDataType.STRING, ImmutableList.<String>of(),
        false, FilterHandlerFactory.NO_UNIT_HINT),
      FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_SERVICE_NAME, "impala.analysis.service_name",
        AttributeDataType.STRING, ImmutableList.<String>of(),
        false, FilterHandlerFactory.NO_UNIT_HINT),
      FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_EXECUTING, "impala.analysis.executing",
          AttributeDataType.BOOLEAN,
          ImmutableList.<String>of("true", "false"),
          false, FilterHandlerFactory.NO_UNIT_HINT));

  /**
   * @return The set of predefined and single-valued enum attribute names.
   */
  public static Set<String> getPredefinedFilterPredicates() {
    // Fails fast if this runs while the static set has not yet been set up, for example from an
    // earlier static initializer in a class-init cycle.
    Preconditions.checkNotNull(PREDEFINED_FILTER_DETAILS);
    Set<String> ret = Sets.newHashSet();
    for (AttributeMetadata details : PREDEFINED_FILTER_DETAILS) {
      ret.add(details.getName());
    }
    // The enum names are the Java attribute names ("queryState", "queryType"), not the predicate
    // strings, so the result holds both naming styles.
    ret.addAll(enumFilterNames);
    return ret;
  }

  /**
   * @return predefined attribute metadata
   */
  public static ImmutableSet<AttributeMetadata> getPredefinedAttributeMetadata() {
    // The set is immutable, so callers get the shared instance and cannot change it.
    return PREDEFINED_FILTER_DETAILS;
  }

  /**
   * Builds a FilterHandlerFactory given the supplied parameters.
   *
   * @param workDetailsManager           Work Details Manager for Impala service
   * @param validQueryStates             Valid Impala query states for this version of Impala
   * @param validQueryTypes              Allowable Impala query types for this version of Impala
   * @param getter                       Extracts the attribute with the given name from an Impala
   *                                     query.
   * @param defaultWorkloadAttributes    The attributes used when computing and displaying workload
   *                                     level details, in addition to the predefined and enumerated
   *                                     fields.
   * @param defaultSingleQueryAttributes The attributes used when computing and displaying
   *                                     single query details, in addition to the predefined and
   *                                     enumerated fields.
   * @return A FilterHandlerFactory configured for Impala queries.
   */
  public static FilterHandlerFactory<ImpalaQuery> buildImpalaQueryFilterHandlerFactory(
    WorkDetailsManager<?> workDetailsManager,
    ImmutableList<String> validQueryStates, ImmutableList<String> validQueryTypes,
    AttributeGetter<ImpalaQuery> getter,
    ImmutableSet<String> defaultWorkloadAttributes,
    ImmutableSet<String> defaultSingleQueryAttributes) {
    // Every argument is required; a null one fails here rather than later inside
    // FilterHandlerFactory.
    Preconditions.checkNotNull(workDetailsManager);
    Preconditions.checkNotNull(validQueryStates);
    Preconditions.checkNotNull(validQueryTypes);
    Preconditions.checkNotNull(getter);
    Preconditions.checkNotNull(defaultWorkloadAttributes);
    Preconditions.checkNotNull(defaultSingleQueryAttributes);

    // The query type and state filters are built per call because their allowed values depend on
    // the Impala version the caller supplies.
    List<AttributeMetadata> enumFilters = Lists.newArrayList();

    enumFilters.add(FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_QUERY_TYPE,
      "impala.analysis.query_type", AttributeDataType.STRING, validQueryTypes, true,
      FilterHandlerFactory.NO_UNIT_HINT));

    enumFilters.add(FilterHandlerFactory.createPredefinedFilterMetadata(PREDICATE_QUERY_STATE,
      "impala.analysis.query_state", AttributeDataType.STRING, validQueryStates, true,
      FilterHandlerFactory.NO_UNIT_HINT));

    // Order is enum filters, then the fixed predefined filters, then whatever the work details
    // manager adds; any duplicate-name handling is left to FilterHandlerFactory.
    List<AttributeMetadata> allMetadata = Lists.newArrayList();
    allMetadata.addAll(enumFilters);
    allMetadata.addAll(PREDEFINED_FILTER_DETAILS);
    allMetadata.addAll(workDetailsManager.getAttributeMetadata());

    // OR_FILTER_TRANFORMATIONS is empty, so no OR-filter rewriting is set up for Impala queries.
    FilterHandlerFactory<ImpalaQuery> factory =
      new FilterHandlerFactory<ImpalaQuery>(Work.WorkType.IMPALA_QUERY, getter,
        allMetadata, defaultWorkloadAttributes, defaultSingleQueryAttributes,
        OR_FILTER_TRANFORMATIONS);
    return factory;
  }

}
