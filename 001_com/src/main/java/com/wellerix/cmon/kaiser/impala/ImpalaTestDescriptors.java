/*
 * Declares the Impala health tests as shared HealthTestDescriptor constants, each tied to a
 * monitored subject type, a unique name and a release range, and gathers them into one immutable
 * list that getAllDescriptors hands out.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

public class ImpalaTestDescriptors {

  /**
   * The constructor form takes subject, name and version scope by position; the descriptors below
   * set the same three parts through the builder.
   */
  public static final HealthTestDescriptor IMPALAD_CONNECTIVITY =
          new HealthTestDescriptor(MonitoringTypes.IMPALAD_SUBJECT_TYPE,
                  "IMPALAD_CONNECTIVITY",
                  HealthTestDescriptor.CDH4_PLUS);

  public static final HealthTestDescriptor CATALOGSERVER_CONNECTIVITY =
          new HealthTestDescriptor(MonitoringTypes.CATALOGSERVER_SUBJECT_TYPE,
                  "CATALOGSERVER_CONNECTIVITY",
                  HealthTestDescriptor.CDH4_PLUS);

  public static final HealthTestDescriptor IMPALAD_READY_STATUS =
          new HealthTestDescriptor.Builder()
          .setSubjectScope(MonitoringTypes.IMPALAD_SUBJECT_TYPE)
          .setUniqueName("IMPALAD_READY_STATUS")
          .setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH5)
          .build();

  public static final HealthTestDescriptor QUERY_MONITORING_STATUS =
          new HealthTestDescriptor.Builder()
          .setSubjectScope(MonitoringTypes.IMPALAD_SUBJECT_TYPE)
          .setUniqueName("IMPALAD_QUERY_MONITORING_STATUS")
          .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
          .build();

  public static final HealthTestDescriptor IMPALAD_FRONTEND_CONNECTIONS =
          new HealthTestDescriptor.Builder()
          .setSubjectScope(MonitoringTypes.IMPALAD_SUBJECT_TYPE)
          .setUniqueName("IMPALAD_FRONTEND_CONNECTIONS")
          .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
          .build();

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }

  /**
   * Assigned in the static block below, which runs after the descriptor fields above are
   * initialised, so none of the added elements is null.
   */
  static final ImmutableList<HealthTestDescriptor> all;

  static {
    Builder<HealthTestDescriptor> b = ImmutableList.builder();
    // The order of these adds, connectivity checks first, is the order getAllDescriptors returns.
    b.add(IMPALAD_CONNECTIVITY);
    b.add(CATALOGSERVER_CONNECTIVITY);
    b.add(IMPALAD_READY_STATUS);
    b.add(QUERY_MONITORING_STATUS);
    b.add(IMPALAD_FRONTEND_CONNECTIONS);
    all = b.build();
  }
}
