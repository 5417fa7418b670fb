/*
 * Sets up the shared certificate-expiry check for the management certificates. It supplies the
 * warning, failure and success message codes, the expiry metric and the name of the threshold
 * config. Unlike runners that read per-subject metrics, it takes its data from the CM server
 * metrics held by the session. It declares a requirement only for the CMSERVER metric type.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractCertificateExpiryRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class MgmtCertificatesExpiryRunner extends AbstractCertificateExpiryRunner {

  public MgmtCertificatesExpiryRunner() {
    this(MgmtTestDescriptors.MGMT_CERTIFICATES_EXPIRY);
  }

  /**
   * Lets a caller choose another descriptor while keeping the same metric, messages and threshold
   * config.
   */
  public MgmtCertificatesExpiryRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  protected MessageCode getWarningThresholdMessage() {
    return MessageCode.HEALTH_TEST_MGMT_CERTIFICATES_EXPIRY_WARNING;
  }

  @Override
  protected MessageCode getFailureThresholdMessage() {
    return MessageCode.HEALTH_TEST_MGMT_CERTIFICATES_EXPIRY_FAILURE;
  }

  @Override
  protected MessageCode getSuccessThresholdMessage() {
    return MessageCode.HEALTH_TEST_MGMT_CERTIFICATES_EXPIRY_SUCCESS;
  }

  @Override
  protected MetricEnum getMetricEnum() {
    return MetricEnum.MGMT_CERT_EXPIRY;
  }

  @Override
  protected String getThresholdsConfigName() {
    return MgmtThresholdConstants.MGMT_CERTIFICATE_EXPIRY_THRESHOLDS_NAME;
  }

  /**
   * The subject, config and metric arguments are not used; the CM server metrics from the session
   * are returned whatever metric is asked for.
   */
  @Override
  protected Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> getMetrics(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor,
      MetricEnum metric) {
    // The certificate metric comes from the CM server
    return getCmServerMetrics(session);
  }

  @Override
  protected boolean isCertMetrics(HealthTestSubject subject,
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData) {
    MetricEnum metric = getMetricEnum();
    // Certificate data counts as present only when the CM server data holds the expiry metric; the
    // subject is not consulted.
    return requiredCmserverMetricsPresent(tsData, ImmutableSet.of(metric));
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredMetrics(HealthTestRunner.MetricsType type, HealthTestSubject subject) {
    // Only the CMSERVER type needs the expiry metric; every other type gets NO_METRICS, so no
    // metrics are requested for the subject itself.
    switch(type) {
    case CMSERVER:
      return ImmutableSet.of(getMetricEnum());
    default:
      return NO_METRICS;
    }
  }
}
