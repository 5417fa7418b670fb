/*
 * Health check that grades a host by how many of its network interfaces report a slow link speed.
 * getResult reads a JSON dual threshold from the host's config and returns early in several cases:
 * thresholds are invalid or disabled, validateHostStatus rejects the host, NIC data is
 * unavailable, or no NIC has a known speed. Otherwise it builds the nested result. That result
 * grades the slow-NIC count against the thresholds and builds its explanation from up to three
 * translated parts: the slow NIC names, the known-speed count and the unknown-speed count.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DisabledHealthTestResult;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

/**
 * This test checks if any of the host NICs is running at a slow link speed.
 */
public class HostNetworkInterfacesSlowModeRunner extends AbstractTestRunner {
  private static class HostNetworkInterfacesSlowModeResult
      extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;
    /**
     * Grading and message are fixed at construction; checkArgument rejects a status without NIC
     * information, which getResult rules out before calling.
     */
    public HostNetworkInterfacesSlowModeResult(HealthTestDescriptor td,
        HostStatus hostStatus,
        DualThreshold thresholds) {
      super(td);
      Preconditions.checkNotNull(hostStatus);
      Preconditions.checkArgument(hostStatus
          .isNicsInformationAvailable());
      Preconditions.checkNotNull(thresholds);
      final int slowNics = hostStatus.getSlowNics().size();
      // Only the number of slow NICs is graded, through the inherited getValidatedTestSummary;
      // their names appear only in the message.
      this.result = getValidatedTestSummary(slowNics, thresholds);

      final int unknownNics = hostStatus.getNicsWithUnknownSpeed();
      // Slow NICs are not subtracted here, so with 4 total and 1 unknown, knownNics is 3 whether
      // or not some of those are slow.
      final int knownNics = hostStatus.getTotalNics() - unknownNics;
      // Parts are appended with no separator, so any spacing between them must come from the
      // translated text.
      StringBuilder msg = new StringBuilder();
      if (slowNics > 0) {
        msg.append(Translator.t("health.test.host_network_interfaces_slow.slow_nics_message", Joiner.on(",").join(hostStatus
          .getSlowNics())));
      }
      if (knownNics > 0) {
        msg.append(Translator.t("health.test.host_network_interfaces_slow.good_nics_message", knownNics));
      }
      if (unknownNics > 0) {
        msg.append(Translator.t("health.test.host_network_interfaces_slow.unknown_nics_message", unknownNics));
      }
      this.message = msg.toString();
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  public HostNetworkInterfacesSlowModeRunner() {
    super(HostTestDescriptors.HOST_NETWORK_INTERFACES_SLOW_MODE);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession hcSession,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, hcSession, scmConfigDescriptor);

    String thresholdsString = scmConfigDescriptor.getConfigForHost(subject.getConfigKey(),
        HostThresholdConstants.HOST_NETWORK_INTERFACES_SLOW_MODE_THRESHOLDS_NAME);
    DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdsString,
        HostThresholdConstants.HOST_NETWORK_INTERFACES_SLOW_MODE_RELATION);

    // A null from safeFromJsonString and a threshold failing valid() are both reported as bad
    // configuration, and this is checked before disabled(), so malformed settings are never shown
    // as user-disabled.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Validation of the host against new/missing/lost status
    HealthTestResult ret = validateHostStatus(subject, hcSession);
    if (ret != null) {
      return ret;
    }

    HostStatus hostStatus = hcSession.getStatusRecord(subject);
    // Returning here keeps the result constructor's checkArgument on NIC information from failing.
    if (!hostStatus.isNicsInformationAvailable()) {
      return new UnavailableHealthTestResult(HostTestDescriptors.
          HOST_NETWORK_INTERFACES_SLOW_MODE);
    }
    // Using <= also covers an unknown count above the total; e.g. 3 total and 3 unknown leaves
    // knownNics at 0.
    if (hostStatus.getTotalNics() <= hostStatus.getNicsWithUnknownSpeed()) {
      // no known good, nor known bad nics.
      return new DisabledHealthTestResult(HostTestDescriptors.HOST_NETWORK_INTERFACES_SLOW_MODE,
          "health.test.host_network_interfaces_slow.disabled.result");
    }
    // Getting here means knownNics is above 0, so the explanation always includes the known-speed
    // part.
    return new HostNetworkInterfacesSlowModeResult(this.descriptor, hostStatus,
      thresholds);
  }
}
