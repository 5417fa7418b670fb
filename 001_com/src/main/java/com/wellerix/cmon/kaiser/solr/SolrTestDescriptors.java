/*
 * Publishes the single Solr core status collection health test and exposes it through a list fixed
 * at class load.
 */
package com.wellerix.cmon.kaiser.solr;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

public class SolrTestDescriptors {

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }

  public static final HealthTestDescriptor SOLR_CORE_STATUS_COLLECTION_HEALTH =
      new HealthTestDescriptor.Builder()
    .setSubjectScope(MonitoringTypes.SOLR_SERVER_SUBJECT_TYPE)
    .setUniqueName("SOLR_CORE_STATUS_COLLECTION_HEALTH")
    .setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH5)
    .setDescriptionKey("health.test.solr_core_status_collection.description")
    .setShortDescriptionKey("health.test.solr_core_status_collection.description.short")
    .build();

  /**
   * Filled by the static block below, which must stay after the descriptor field: static
   * initializers run in source order, and adding a still-null descriptor would make the Guava
   * builder throw.
   */
  static final ImmutableList<HealthTestDescriptor> all;

  static {
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();
    b.add(SOLR_CORE_STATUS_COLLECTION_HEALTH);
    all = b.build();
  }

}
