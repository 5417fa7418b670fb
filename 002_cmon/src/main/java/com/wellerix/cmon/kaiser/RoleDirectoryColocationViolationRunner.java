/*
 * A role health test that turns the directory monitoring results in a role's status into a GREEN
 * or RED result. getResult first checks that the directory config is present and that its policy
 * parses, and treats a policy without forbidden colocated types as disabled by the user. It then
 * validates the role status and reads the colocation violations recorded for the directory
 * template. The nested result is GREEN when no violations were found; otherwise it is RED, and its
 * message lists each violating path with the forbidden directory types found on the same drive,
 * sorted by type name.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.firehose.nozzle.DirectoryColocationViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryViolation;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health test to check for directories of forbidden types sharing a drive with a role directory,
 * based on the role status.
 */
public class RoleDirectoryColocationViolationRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(RoleDirectoryColocationViolationRunner.class);
  /**
   * Wraps LOG with a 30-minute duration so that the policy-parse warning, which can recur on every
   * run, is throttled.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Interpreter for role directory directory colocation status.
   */
  static class RoleDirectoryColocationViolationResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public RoleDirectoryColocationViolationResult(HealthTestDescriptor descriptor,
                                                  RoleDirectoryMonitorParams directoryParams,
                                                  List<DirectoryViolation> violations) {
      super(descriptor);

      Preconditions.checkNotNull(directoryParams);
      Preconditions.checkNotNull(violations);

      // The display name is built from the directory's i18n key prefix and is used in both the
      // good and the bad message.
      final String displayName =
          Translator.t(SubjectType.getDirectoryDisplayName(directoryParams.getDirectoryI18nKeyPrefix()));

      if (violations.isEmpty()){
        result = HealthTestResult.Summary.GREEN;

        // Monitors of several directories use the plural message key and monitors of a single
        // directory use the singular one; the same choice is made for the bad message below.
        String messageCode = directoryParams.isMultipleDirectoryMonitor() ?
            "health.test.role_directories_colocated_directories_violation_good.result" :
            "health.test.role_directory_colocated_directories_violation_good.result";
        message = Translator.t(messageCode, displayName);
      } else {
        result = HealthTestResult.Summary.RED;

        StringBuilder m = new StringBuilder();
        String messageCode = directoryParams.isMultipleDirectoryMonitor() ?
            "health.test.role_directories_colocated_directories_violation_bad.result" :
            "health.test.role_directory_colocated_directories_violation_bad.result";
        m = m.append(Translator.t(messageCode, displayName));
        m.append(" ");
        List<String> entries = Lists.newArrayList();

        for (DirectoryViolation violation : violations) {
          // Only colocation details are expected here, since getResult asks the status for that
          // violation class; any other detail throws IllegalStateException.
          Preconditions.checkState(violation.getDetails() instanceof DirectoryColocationViolation);
          DirectoryColocationViolation details = (DirectoryColocationViolation) violation.getDetails();

          // One part per forbidden directory type found on the same drive, with its paths.
          List<String> colocated = Lists.newArrayList();
          for (Map.Entry<String, List<String>> e :
              new TreeMap<String, List<String>>(details.getForbiddenColocatedDirectoryTypes()).entrySet()) {
            colocated.add(Translator.t("health.test.role_directory_colocated_directories_violation.type_entry",
                e.getKey(), Joiner.on(", ").join(e.getValue())));
          }
          // Each entry holds the violating path and its type parts joined by "; ", and the entries
          // themselves are joined by ", " after the bad message and a space.
          entries.add(Translator.t("health.test.role_directory_colocated_directories_violation.entry",
              violation.getPath(),
              Joiner.on("; ").join(colocated)));
        }
        m.append(Joiner.on(", ").join(entries));

        message = m.toString();
      }
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }
  }

  private final RoleDirectoryMonitorParams directoryParams;

  public RoleDirectoryColocationViolationRunner(
      HealthTestDescriptor descriptor, RoleDirectoryMonitorParams directoryParams){
    super(descriptor);
    Preconditions.checkNotNull(directoryParams);
    this.directoryParams = directoryParams;
  }

  @Override
  public HealthTestResult getResult(
      HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // A directory config that is absent counts as invalid configuration, before the policy is
    // parsed.
    if (!directoriesPresent(subject, scmConfigDescriptor, directoryParams.getDirectoryTemplateName())) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    RoleDirectoryPolicy dirPolicy = getRoleDirectoryPolicy(subject, scmConfigDescriptor,
        directoryParams.getDirectoryTemplateName());
    if (dirPolicy == null) {
      THROTTLED_LOG.warn("Error parsing role directory policy for " + directoryParams.getDirectoryTemplateName());
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // Only forbidden colocated directory types enable this test; an empty set counts as switched
    // off by the user, before any role-status check.
    if (dirPolicy.getForbiddenColocatedDirectoryTypes().isEmpty()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    HealthTestResult validationFailure = validateRoleStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The status is read only after validateRoleStatus returned null, so the role state has
    // already passed that check here.
    RoleStatus status = getRoleStatus(subject, session);

    // A status without directory monitoring results gives no basis for GREEN or RED, so the test
    // is unavailable.
    if (!status.containsDirectoryMonitoringResults()) {
      return new UnavailableHealthTestResult(descriptor);
    }
    List<DirectoryViolation> violations = status.getDirectoryMonitoringViolations(
        directoryParams.getDirectoryTemplateName(), DirectoryColocationViolation.class);
    return new RoleDirectoryColocationViolationResult(descriptor, directoryParams, violations);
  }
}
