/*
 * Plugs host agent certificate expiry into the shared certificate expiry runner. It supplies the
 * warning, failure and success message codes, the metric to read and the name of the thresholds
 * setting, and the inherited runner does the rest. The metric returned by getMetricEnum is also
 * the only required metric, so the presence check and the required set always name the same
 * metric.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractCertificateExpiryRunner;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * Shows days until the expiration of host agent's certificate. If the remained days are less than the value of the
 * thresholds then show warning or error.
 */
public class HostAgentCertificatesExpiryRunner extends AbstractCertificateExpiryRunner {

  public HostAgentCertificatesExpiryRunner() {
    // Default wiring uses the host agent certificate expiry descriptor. The other constructor lets
    // a caller pass a different descriptor.
    this(HostTestDescriptors.HOST_AGENT_CERTIFICATE_EXPIRY);
  }

  public HostAgentCertificatesExpiryRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  protected MessageCode getWarningThresholdMessage() {
    return MessageCode.HEALTH_TEST_HOST_AGENT_CERTIFICATE_EXPIRY_WARNING;
  }

  @Override
  protected MessageCode getFailureThresholdMessage() {
    return MessageCode.HEALTH_TEST_HOST_AGENT_CERTIFICATE_EXPIRY_FAILURE;
  }

  @Override
  protected MessageCode getSuccessThresholdMessage() {
    return MessageCode.HEALTH_TEST_HOST_AGENT_CERTIFICATE_EXPIRY_SUCCESS;
  }

  @Override
  protected MetricEnum getMetricEnum() {
    return MetricEnum.AGENT_CERT_EXPIRY;
  }

  @Override
  protected String getThresholdsConfigName() {
    return HostThresholdConstants.HOST_AGENT_CERTIFICATE_EXPIRY_THRESHOLDS_NAME;
  }

  @Override
  protected boolean isCertMetrics(HealthTestSubject subject,
                Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData) {
    // Counts the data as certificate metrics exactly when the shared required-metrics check
    // accepts it for this subject.
    return requiredMetricsPresent(tsData, subject);
  }

  @Override
  protected ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    // Built from getMetricEnum, so changing the metric there changes the required set as well.
    return ImmutableSet.of(getMetricEnum());
  }
}
