package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.IsNullFilter;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.tsquery.TsqueryUtils;
import com.wellerix.cmf.tsquery.handler.BooleanFilterHandler;
import com.wellerix.cmf.tsquery.handler.BooleanFilterHandlerFactory;
import com.wellerix.cmf.tsquery.handler.BooleanOrFilterHandler;
import com.wellerix.cmf.tsquery.handler.ExceededMaxFilterDepthException;
import com.wellerix.cmf.tsquery.handler.QueryNumberFilterHandler;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is intended to be a helper for queries executed against the time series store.
 * It takes a work type and attributes relating to how a workload can be filtered. This is common code for 
 * all of the query handling that enforces a set of valid filter string names, validates the correctness of 
 * filters and makes a filter handler to actually execute the filter logic against a work entity.
 * 
 *
 * @param <T> The type of the workload entity that is being filtered
 */

public class FilterHandlerFactory<T> extends BooleanFilterHandlerFactory<T> {
  private static Logger LOG = LoggerFactory.getLogger(FilterHandlerFactory.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  
  /**
   * Read once when the class is loaded, so later configuration changes do not affect the depth
   * limit.
   */
  private static final int MAX_QUERY_RECURSION_DEPTH = CMONConfiguration.getSingleton().getMaxTsQueryRecursion();

  public static final String NO_UNIT_HINT = null;
  
  
  
  private final Work.WorkType workType;
  private final AttributeGetter<T> evaluator;
  private final ImmutableMap<String, AttributeMetadata> filterMetadataMap;
  
  // Given from the constructor, this is kept according to the specification of this class.
  private final List<AttributeMetadata> attributeMetadata;
  
  // The set of filters that have an OR'd transformation 
  private final Map<String, ImmutableList<String>> orFilterTransformations;
  
  // The set of attributes that by default should show up in the return values in a regular workload call.
  private final Set<String> defaultWorkloadAttributes;
  
  // The set of attributes that by default should show up in the return values in a specific single item workload call.
  private final Set<String> defaultSingleItemAttributes;
      
  @VisibleForTesting
  static AttributeMetadata createPredefinedFilterMetadata(String name, 
                                                                 String keyBase, 
                                                                 AttributeDataType type,
                                                                 ImmutableList<String> validValues,
                                                                 boolean supportsHistograms,
                                                                 String unitHint) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(keyBase);
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(validValues);

    
    AttributeMetadata.Builder builder = AttributeMetadata.newBuilder()
        .setName(name)
        .setDisplayNameKey(keyBase + ".name")
        .setDescriptionKey(keyBase + ".description")
        .setFilterType(type)
        .setValidValues(validValues)
        .setSupportsHistograms(supportsHistograms)
        .setAliases(ImmutableList.<String>of())
        .setUnitHint(unitHint);

    return builder.build();
  }
  
  /**
   * @param workType The type of the work entity this is filtering. Used to create exceptions for invalid queries.
   * @param getter The AttributeGetter for the type of workload entity that this is filtering.
   * @param attributeMetadata The list of AttributeMetadata pertaining to each filter
   * @param defaultWorkloadAttributes The attributes to show by default in for a Workload call
   * @param defaultSingleItemAttributes The attributes to show by default in a single item call.
   * @param orFilterTransformations For each filter, is the (group of filters it maps to, from an OR list perspective)
   */
  public FilterHandlerFactory(Work.WorkType workType, 
                              AttributeGetter<T> getter, 
                              List<AttributeMetadata> attributeMetadata,
                              Set<String> defaultWorkloadAttributes,
                              Set<String> defaultSingleItemAttributes,
                              Map<String, ImmutableList<String>> orFilterTransformations) {
    Preconditions.checkNotNull(workType);
    Preconditions.checkNotNull(getter);
    Preconditions.checkNotNull(attributeMetadata);
    Preconditions.checkNotNull(defaultWorkloadAttributes);
    Preconditions.checkNotNull(defaultSingleItemAttributes);

    
    this.workType = workType;
    this.evaluator = getter;
    
    this.attributeMetadata = attributeMetadata;
    
    // Each name and alias, with its camel-case form, maps to its metadata. ImmutableMap.Builder
    // rejects duplicate keys, so two attributes sharing any such name fail construction. An
    // underscore-free name maps to itself, but it lands in a Set first, so it is not duplicated.
    ImmutableMap.Builder<String, AttributeMetadata> filterBuilder = ImmutableMap.builder();
    for (AttributeMetadata metadata : attributeMetadata) {
      for (String name : getAllNamesForFilter(metadata)) {
        filterBuilder.put(name, metadata);
      }
    }
    this.filterMetadataMap = filterBuilder.build();
    this.defaultWorkloadAttributes = defaultWorkloadAttributes;
    this.defaultSingleItemAttributes = defaultSingleItemAttributes;

    // Validate
    for (List<String> mapValues : orFilterTransformations.values()) {
      Preconditions.checkArgument(!mapValues.isEmpty());
    }
    this.orFilterTransformations = orFilterTransformations;
  }
  
  public BooleanFilterHandler<T> createFilterHandler(String filterStr) {
    Preconditions.checkNotNull(filterStr);
    Filter filterRoot = TsqueryUtils.getParsedFilter(filterStr);
    
    return createFilterHandler(filterRoot);
  }

  public BooleanFilterHandler<T> createFilterHandler(Filter filter) {
    Preconditions.checkNotNull(filter);
    
    try {
      return getBooleanFilterHandler(filter, MAX_QUERY_RECURSION_DEPTH);
    } catch (ExceededMaxFilterDepthException e) {
      throw new QueryException("tsquery.error.exceeded_max_filter_depth", ImmutableList.<String>of());
    }
  }
 
  public BooleanFilterHandler<T> getLeafFilterHandler(Filter filter) {
    Preconditions.checkNotNull(filter);
    
    // IS_NULL filters skip the metadata lookup, so any predicate name is accepted for them.
    if (filter.getType().equals(Filter.FilterType.IS_NULL)) {
      IsNullFilter isNullFilter = (IsNullFilter) filter;
      return new GenericIsNullFilterHandler<T>(evaluator, isNullFilter.getPredicate(), isNullFilter.getShouldBeNull());
    }
        
    Preconditions.checkState(filter instanceof FilterEntityAttribute);
    FilterEntityAttribute predicate = (FilterEntityAttribute) filter;
    String predicateName = predicate.getPredicate();
    
    AttributeMetadata metadata = filterMetadataMap.get(predicateName);
    if (metadata == null) {
      // For YARN applications, names unknown to the metadata are treated as raw numeric attributes
      // instead of being rejected.
      if (workType.equals(Work.WorkType.YARN_APPLICATION)) {
        return new GenericNumberFilterHandler<T>(predicate, evaluator, QueryNumberFilterHandler.Format.RAW);
      } else {
        throw new QueryException("tsquery.error.invalid_filter_predicate", 
          Lists.newArrayList(predicate.toString(), predicate.getPredicate()));
      }
    }
    
    AvroFilterType type = WorkItemUtils.getAvroFilterType(metadata.getFilterType());
    
    // Predicate name will be the non-alias after this statement.
    predicate.setPredicate(metadata.getName());

    switch (type) {
    case NUMBER:
      return new GenericNumberFilterHandler<T>(predicate, evaluator, QueryNumberFilterHandler.Format.RAW);
    case BYTES:
      return new GenericNumberFilterHandler<T>(predicate, evaluator, QueryNumberFilterHandler.Format.BYTES);
    case MILLISECONDS:
      return new GenericNumberFilterHandler<T>(predicate, evaluator, QueryNumberFilterHandler.Format.MILLISECONDS);        
    case BYTES_PER_SECOND:
      return new GenericNumberFilterHandler<T>(predicate, evaluator, QueryNumberFilterHandler.Format.BYTES_PER_SECOND);  
    case BYTE_SECONDS:
      return new GenericNumberFilterHandler<T>(predicate, evaluator, QueryNumberFilterHandler.Format.BYTE_SECONDS);  
    case STRING: {
      // Ok, we use this predicate for an OR transformation, if we need to.
      List<String> orTransformations = orFilterTransformations.get(predicate.getPredicate());
      if (orTransformations == null) {
        return new GenericStringFilterHandler<T>(predicate, evaluator);
      } else {
        List<BooleanFilterHandler<T>> filters = Lists.newArrayList();
        for (String predicateStr : orTransformations) {
          FilterEntityAttribute entityPredicate = FilterEntityAttribute.createGeneratedStringFilter(predicateStr, 
                                                                                                   predicate.getValue(), 
                                                                                                   predicate.getOp());
          filters.add(new GenericStringFilterHandler<T>(entityPredicate, evaluator));
        }
        
        return (BooleanFilterHandler<T>) new BooleanOrFilterHandler<T>(filters);
      }
    }
    case BOOLEAN:
      return new GenericBooleanFilterHandler<T>(predicate, evaluator);
    default:
      THROTTLED_LOG.warn("Querying on invalid filter type: " + type);
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Given an AttributeMetadata, finds all of the different names associated with it (including aliases) that
   * are valid to use as a filter name.
   * @param metadata The attribute metadata
   * @return Any name that can be associated with filtering against this attribute, includes options
   *         for imv_component_stats and imvComponentStats, for example.
   */
  public static Set<String> getAllNamesForFilter(AttributeMetadata metadata) {
    Preconditions.checkNotNull(metadata);

    Set<String> ret = Sets.newHashSet();
    ret.add(metadata.getName());     
    ret.add(convertUnderscoreToCamelCase(metadata.getName()));
    for (String alias : metadata.getAliases()) {
      ret.add(alias);
      ret.add(convertUnderscoreToCamelCase(alias));
    }
    return ret;
  }
  
  private static String convertUnderscoreToCamelCase(String rawName) {
    Preconditions.checkNotNull(rawName);
    
    StringBuilder builder = new StringBuilder();
    boolean previousWasUnderscore = false;

    // Every underscore is dropped and the character after it is upper-cased, so
    // "imv_component_stats" becomes "imvComponentStats", and "a__b" becomes "a_B" because the
    // second underscore is upper-cased as itself. A trailing underscore is dropped.
    for (int i = 0; i < rawName.length(); i++) {
      char ch = rawName.charAt(i);
      Character newChar = null;
      if (previousWasUnderscore) {
        newChar = Character.toUpperCase(ch);
      } else {
        if (ch != '_') {
          newChar = ch;
        }
      }
      
      if (newChar != null) {
        builder.append(newChar);
      }
      
      previousWasUnderscore = (ch == '_');
    }
    
    return builder.toString();
  }

  private AvroFilterMetadata convertAttributeMetadataToAvro(AttributeMetadata metadata) {
    Preconditions.checkNotNull(metadata);
    
    AvroFilterMetadata.Builder builder = AvroFilterMetadata.newBuilder();
    builder.setAliases(metadata.getAliases());
    builder.setDisplayName(Translator.t(metadata.getDisplayNameKey()));
    builder.setDescription(Translator.t(metadata.getDescriptionKey()));
    builder.setFilterType(WorkItemUtils.getAvroFilterType(metadata.getFilterType()));
    builder.setName(metadata.getName());
    // The default flags are matched on the canonical name only, so an alias in the default sets
    // has no effect.
    builder.setSingleItemDefault(defaultSingleItemAttributes.contains(metadata.getName()));
    builder.setSupportsHistograms(metadata.getSupportsHistograms());
    builder.setUnitHint(metadata.getUnitHint());
    builder.setValidValues(metadata.getValidValues());
    builder.setWorkloadDefault(defaultWorkloadAttributes.contains(metadata.getName()));
    builder.setYarnCounterBased(metadata.isYarnCounterBased());
    
    return builder.build();
  }

  private List<AvroFilterMetadata> getAvroFilterMetadata() {
    List<AvroFilterMetadata> ret = Lists.newArrayList();
    for(AttributeMetadata metadata: attributeMetadata) {
      ret.add(convertAttributeMetadataToAvro(metadata));
    }
    return ret;
  }
  
  /**
   * Returns a list of filter metadata.
   * @return filter metadata
   */
  public GetFilterMetadataResponse generateFilterDetails() {
    List<AvroFilterMetadata> filterMetadata = getAvroFilterMetadata();
    return GetFilterMetadataResponse.newBuilder().setFilters(filterMetadata).build();
  }
  
  public List<AttributeMetadata> getAttributeMetadata() {
    return attributeMetadata;
  }
  
  /**
   * Takes a collection of attributes and attempts to resolve each of them to a filter metadata. This method is
   * case insensitive.
   * @param attributes A collection of attribute names to lookup
   * @return The metadata corresponding to each of the attributes. If there is no metadata corresponding to an attribute
   *         an exception is thrown.
   * 
   */
  public Map<String, AvroFilterMetadata> getFilterMetadataForAttribute(Collection<String> attributes) {
    // An empty collection returns an empty map. The Avro metadata, including translated text, is
    // rebuilt on every call.
    Map<String, AvroFilterMetadata> ret = Maps.newHashMap();
    
    List<AvroFilterMetadata> filterMetadata = getAvroFilterMetadata();
    Set<String> missingAttributes = Sets.newHashSet();
    
    // Matching ignores case but uses only the canonical name, so aliases and camel-case forms are
    // reported missing here even though filtering accepts them. Keys in the result keep the
    // caller's spelling.
    for (String attribute : attributes) {
      boolean foundMetadata = false;
      for (AvroFilterMetadata metadata : filterMetadata) {
        if (StringUtils.equalsIgnoreCase(metadata.getName(), attribute)) {
          ret.put(attribute, metadata);
          foundMetadata = true;
          break;
        }
      }
      
      if (!foundMetadata) {
        missingAttributes.add(attribute);
      }
    }
    
    // All unmatched names are gathered first so that a single exception lists every one of them.
    if (missingAttributes.size() > 0) {
      throw new QueryException("impala.error.invalid_attributes", Lists.newArrayList(StringUtils.join(missingAttributes,
        ", ")));
    } else {
      return ret;
    }
  }
}
