/*
 * Health check that reports a role's view of its host's overall health. getResult requires the
 * host-health enabled setting to exist and be true, then a valid role status, then looks up the
 * host status by the role's host id. The result copies the host's summary and builds a message
 * from a per-summary code followed by lists of failing host checks. getAdditionalRequiredSubjects
 * names the host record as an extra subject needed once a role has a host id.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public class HostHealthRunner extends AbstractTestRunner {
  private static class HostHealthResult extends AbstractHealthTestResult {
    private final Summary summary;

    private final String message;

    public HostHealthResult(HealthTestDescriptor descriptor, HostStatus hostStatus) {
      super(descriptor);
      Preconditions.checkNotNull(hostStatus);

      MessageCode code = null;
      boolean appendYellow = false;
      boolean appendRed = false;

      StringBuilder messageBuilder = new StringBuilder();
      ImmutableList.Builder<MessageCode> codes = ImmutableList.builder();

      // RED sets both flags, so a bad-host message lists red checks first and then yellow ones.
      // YELLOW lists only yellow checks, and GREEN, DISABLED and any other summary add no check
      // list.
      switch(hostStatus.getHostHealthSummary()) {
        case YELLOW:
          code = MessageCode.HEALTH_TEST_HOST_HEALTH_CONCERNING_RESULT;
          appendYellow = true;
          break;
        case GREEN:
          code = MessageCode.HEALTH_TEST_HOST_HEALTH_GOOD_RESULT;
          break;
        case RED:
          code = MessageCode.HEALTH_TEST_HOST_HEALTH_BAD_RESULT;
          appendRed = true;
          appendYellow = true;
          break;
        case DISABLED:
          code = MessageCode.HEALTH_TEST_HOST_HEALTH_DISABLED_RESULT;
          break;
        default:
          code = MessageCode.HEALTH_TEST_HOST_HEALTH_UNKNOWN_RESULT;
          break;
      }
      codes.add(code);
      messageBuilder.append(Translator.t(code.key));

      if (appendRed) {
        appendHealthCheckResults(MonitoringTypes.HOST_SUBJECT_TYPE,
            hostStatus,
            MessageCode.HEALTH_CHECKS_BAD.key,
            Summary.RED,
            messageBuilder);
      }
      if (appendYellow) {
        appendHealthCheckResults(MonitoringTypes.HOST_SUBJECT_TYPE,
            hostStatus,
            MessageCode.HEALTH_CHECKS_CONCERNING.key,
            Summary.YELLOW,
            messageBuilder);
      }

      // The test summary mirrors the host summary directly, so a summary that falls to the default
      // unknown message is still returned unchanged.
      this.summary = hostStatus.getHostHealthSummary();
      this.message = messageBuilder.toString();
    }

    /** {@inheritDoc} */
    @Override
    public Summary getTestSummary() {
      return summary;
    }

    /** {@inheritDoc} */
    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  public HostHealthRunner(HealthTestDescriptor desc) {
    super(desc);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    //
    // If the host health overall config is missing, it means that client is using old metadata
    // that is not compatible
    //
    String enabledString =
        getConfig(subject, scmConfigDescriptor, subject.getSubjectType().getHostHealthEnabledName());
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Boolean.valueOf treats any value other than a case-insensitive true as false, so an
    // unrecognized setting is reported as user-disabled rather than invalid.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    HealthTestResult validationFailure = validateRoleStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    RoleStatus roleStatus = getRoleStatus(subject, session);
    HostStatus hostStatus = getHostStatus(roleStatus.getHostId(), session);
    // A host with no status record in this session yields an unavailable result rather than a
    // guess at its health.
    if (hostStatus == null) {
      return new UnavailableHealthTestResult(descriptor);
    }

    return new HostHealthResult(descriptor, hostStatus);
  }

  @Override
  public ImmutableSet<SubjectRecordId> getAdditionalRequiredSubjects(HealthTestSubject subject,
      AbstractSubjectStatus subjectRecord) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(subjectRecord);
    // Only role records are accepted; any other record type raises IllegalStateException from this
    // precondition.
    Preconditions.checkState(subjectRecord instanceof RoleStatus);

    RoleStatus roleStatus = (RoleStatus) subjectRecord;
    // Role record came before it was assigned to a host. This is not the role we're
    // looking for.
    if (roleStatus.getHostId().isEmpty()) {
      return ImmutableSet.of();
    }
    // The extra subject is keyed by the role's host id under the host subject type, the same id
    // getResult uses to look up the host status.
    return ImmutableSet.of(SubjectRecordId
        .createForSubjectType(roleStatus.getHostId(), MonitoringTypes.HOST_SUBJECT_TYPE));
  }
}
