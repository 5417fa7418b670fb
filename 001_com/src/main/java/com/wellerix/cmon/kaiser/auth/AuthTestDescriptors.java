/*
 * Declares the health test descriptors for the auth subject type: a single login-failure
 * descriptor, limited to the enterprise release range and gathered into an immutable list.
 */
package com.wellerix.cmon.kaiser.auth;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

public class AuthTestDescriptors {

    /**
     * Returns the same shared immutable list on every call, so callers cannot change it.
     */
    public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
        return all;
    }

    /** 
     * This is the template name of the per-topic settings related to the login check.
     */
    public static final String LOGIN_CHECK_TEMPLATE_NAME = "login_check_enabled";

    /**
     * Must stay declared above all, since static fields initialize in textual order and
     * ImmutableList.of rejects a null element.
     */
    public static final HealthTestDescriptor AUTH_LOGIN_FAILURE =
            new HealthTestDescriptor.Builder()
                    .setSubjectScope(MonitoringTypes.AUTH_SUBJECT_TYPE)
                    .setUniqueName("AUTH_LOGIN_FAILURE")
                    .setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).build();

    // All descriptors
    private static final ImmutableList<HealthTestDescriptor> all = ImmutableList.of(
        AUTH_LOGIN_FAILURE
    );
}
