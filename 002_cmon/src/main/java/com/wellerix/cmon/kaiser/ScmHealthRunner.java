/*
 * Health test that reports a role's health straight from the SCM health stored in its status
 * record. getResult checks the subject type's process-health-enabled config, fetches the status
 * record from the session and wraps it in ScmHealthResult. That result maps its summary from the
 * record's SCM health. Its message is built by ScmHealthUtil from the health, its reason and the
 * translated role state.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.Enums;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Reports the role's health directly from the SCM health found in the
 * role's status record.
 */
public class ScmHealthRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(ScmHealthRunner.class);

  public static class ScmHealthResult extends AbstractHealthTestResult {
    private final Enums.ScmHealth health;
    private final String message;

    public ScmHealthResult(HealthTestDescriptor descriptor,
        RoleStatus roleStatus) {
      super(descriptor);
      Preconditions.checkNotNull(roleStatus);
      this.health = roleStatus.getScmHealth();
      // The role state is translated to a display word first and passed as the status text that
      // ScmHealthUtil places into most reason messages.
      this.message =
          ScmHealthUtil.translateScmHealthReason(
              roleStatus.getScmHealth(),
              roleStatus.getScmHealthReason(),
              Translator.t(
                  RoleStateDisabledHealthTestResult
                      .getStatusStringKey(roleStatus.getScmRoleState())));
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return HealthTestResult.Summary.fromScmHealth(health);
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  public ScmHealthRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    String enabledString =
        getConfig(
            subject,
            scmConfigDescriptor,
            subject.getSubjectType().getProcessHealthEnabledName());

    // A missing setting is a configuration error. Boolean.valueOf accepts only "true" in any
    // letter case, so any other value, such as "yes", disables the test.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    AbstractSubjectStatus status = session.getStatusRecord(subject);
    // With no status record yet, the result is unavailable rather than failed.
    if (status == null) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // Subjects of this test must have role status records; any other kind of record throws
    // IllegalStateException.
    Preconditions.checkState(status instanceof RoleStatus);
    RoleStatus roleStatus = (RoleStatus) status;
    return new ScmHealthResult(descriptor, roleStatus);
  }
}
