package com.wellerix.cmon.kaiser.cdsw;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableList;

/**
 * Health test descriptors for Cloudera Data Science Workbench (CDSW) services.
 */
public class CdswTestDescriptors {

    /**
     * Time window used to check for the CDSW health test.
     */
    public static final long CDSW_HEALTH_TEST_TIME_WINDOW_SEC =
            Long.getLong("com.wellerix.cmon.kaiser.cdsw.CdswTestDescriptors.CDSW_HEALTH_TEST_TIME_WINDOW_SEC",
                         300l /* i.e., 5 minutes */);


    /**
     * Returns the static health test descriptors for the CDSW service.
     */
    public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
        ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();
        // The lookup can return null when no CDSW subject type is registered; the list is then
        // empty instead of failing.
        SubjectType service = SubjectType.fromServiceType("CDSW");
        if (service != null) {
            b.add(new HealthTestDescriptor.Builder()
                    .setSubjectScope(service)
                    .setUniqueName(CDSW_STATUS_TEST)
                    .setNextGen(true)
                    .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
                    .setDescriptionKey("health.test.cdsw_status_health.description")
                    .setShortDescriptionKey("health.test.cdsw_status_health.description.short")
                    .build());
        }

        // Always returns a new immutable list, so callers cannot alter the descriptors.
        return b.build();
    }

    /**
     * Read at call time by getAllDescriptors, so its place after the method does not matter.
     */
    public static final String CDSW_STATUS_TEST = "CDSW_STATUS_HEALTH";
}
