/*
 * Supplies the StateStore role's enabled flag and duration thresholds for the web metric
 * collection health test; the collection and evaluation logic comes from
 * WebMetricCollectionRunner.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.WebMetricCollectionRunner;

public class StateStoreWebMetricCollectionRunner extends WebMetricCollectionRunner {

    public StateStoreWebMetricCollectionRunner() {
        super(ImpalaTestDescriptors.STATESTORE_WEB_METRIC_COLLECTION);
    }

    /**
     * Reads the enabled flag from STATESTORE role config, keyed by the subject's config key and
     * version.
     */
    @Override
    protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "STATESTORE",
                subject.getVersion(), ImpalaThresholdConstants.STATESTORE_WEB_METRIC_COLLECTION_ENABLED_NAME);
    }

    /**
     * Same lookup as the enabled flag but for the duration thresholds setting, returned as a raw
     * string.
     */
    @Override
    protected String getThresholdsString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
        return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "STATESTORE",
                subject.getVersion(), ImpalaThresholdConstants.STATESTORE_WEB_METRIC_COLLECTION_DURATION_THRESHOLDS_NAME);
    }
}
