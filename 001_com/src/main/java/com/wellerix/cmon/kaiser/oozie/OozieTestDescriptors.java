/*
 * Holds the Oozie server health test descriptors as static constants and hands them out together
 * as one list.
 */
package com.wellerix.cmon.kaiser.oozie;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

public class OozieTestDescriptors {

  /**
   * Applies to Oozie server subjects across the supported release range, while the shared library
   * check after it is scoped to the range since CDH5 and registers under
   * OOZIE_SERVER_SHARED_LIB_VERSION_HEALTH, not its field name.
   */
  public static final HealthTestDescriptor OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH =
    new HealthTestDescriptor.Builder()
    .setSubjectScope(MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE)
    .setUniqueName("OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH")
    .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
    .setDescriptionKey("health.test.oozie_server_callablequeue_size.description")
    .setShortDescriptionKey("health.test.oozie_server_callablequeue_size.description.short")
    .build();

  /**
   * Whether the sharedlib version matches the oozie server's version.
   */
  public static final HealthTestDescriptor OOZIE_SERVER_SHARED_LIB_CHECK =
    new HealthTestDescriptor.Builder()
    .setSubjectScope(MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE)
    .setUniqueName("OOZIE_SERVER_SHARED_LIB_VERSION_HEALTH")
    .setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH5)
    .setDescriptionKey("health.test.oozie_server.shared_lib.description")
    .setShortDescriptionKey("health.test.oozie_server.shared_lib.description.short")
    .build();

  /**
   * Returns a fresh immutable list of both descriptors on each call, in the order they are
   * declared.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ImmutableList.of(
        OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH,
        OOZIE_SERVER_SHARED_LIB_CHECK
        );
  }
}
