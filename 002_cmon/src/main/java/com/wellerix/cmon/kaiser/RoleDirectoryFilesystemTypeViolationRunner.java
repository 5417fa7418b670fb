/*
 * A role health test that reads a role's directory monitoring results and reports directories on
 * forbidden filesystem types. getResult checks that the directory config is present and that its
 * policy parses. A policy with no forbidden filesystem types counts as disabled by the user. It
 * then validates the role status and collects two kinds of violation for the directory template,
 * forbidden types and types that could not be found. The nested result is GREEN when the list is
 * empty and RED otherwise, with a message that gives one entry per violating path.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.firehose.nozzle.DirectoryFilesystemTypeViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryUnknownFilesystemTypeViolation;
import com.wellerix.cmon.firehose.nozzle.DirectoryViolation;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health test to check for forbidden filesystem types of a role directory,
 * based on the role status.
 */
public class RoleDirectoryFilesystemTypeViolationRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(RoleDirectoryFilesystemTypeViolationRunner.class);
  /**
   * Wraps LOG with a 30-minute duration so that the policy-parse warning, which can recur on every
   * run, is throttled.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Interpreter for role directory directory filesystem type status.
   */
  static class RoleDirectoryFilesystemTypeViolationResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public RoleDirectoryFilesystemTypeViolationResult(HealthTestDescriptor descriptor,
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
            "health.test.role_directories_filesystem_type_violation_good.result" :
            "health.test.role_directory_filesystem_type_violation_good.result";
        message = Translator.t(messageCode, displayName);
      } else {
        result = HealthTestResult.Summary.RED;

        StringBuilder m = new StringBuilder();
        String messageCode = directoryParams.isMultipleDirectoryMonitor() ?
            "health.test.role_directories_filesystem_type_violation_bad.result" :
            "health.test.role_directory_filesystem_type_violation_bad.result";
        m = m.append(Translator.t(messageCode, displayName));
        m.append(" ");
        List<String> entries = Lists.newArrayList();

        // Entries keep the order of the list, which holds the forbidden-type violations first and
        // the unknown-type ones after them.
        for (DirectoryViolation violation : violations) {
          // A directory whose filesystem type could not be found is listed as such.
          if (violation.getDetails() instanceof DirectoryUnknownFilesystemTypeViolation) {
            entries.add(Translator.t("health.test.role_directory_filesystem_type_violation.unknown_entry",
                violation.getPath()));
            continue;
          }
          // Every detail that is not an unknown-type violation must be a forbidden-type one;
          // anything else throws IllegalStateException.
          Preconditions.checkState(violation.getDetails() instanceof DirectoryFilesystemTypeViolation);
          DirectoryFilesystemTypeViolation details = (DirectoryFilesystemTypeViolation) violation.getDetails();

          // Each entry names the path and the filesystem type found on it; all entries are joined
          // by ", " after the bad message and a space.
          entries.add(Translator.t("health.test.role_directory_filesystem_type_violation.entry",
              violation.getPath(),
              details.getIllegalFsType()));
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

  public RoleDirectoryFilesystemTypeViolationRunner(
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
    // Only forbidden filesystem types enable this test; an empty set counts as switched off by the
    // user, before any role-status check.
    if (dirPolicy.getForbiddenFsTypes().isEmpty()) {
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
    // The checker reports a directory of unknown filesystem type apart from a forbidden one; both
    // count here.
    List<DirectoryViolation> violations = status.getDirectoryMonitoringViolations(
        directoryParams.getDirectoryTemplateName(), DirectoryFilesystemTypeViolation.class);
    // Appending the unknown-type violations to the first list places them after the forbidden-type
    // ones in the message.
    violations.addAll(status.getDirectoryMonitoringViolations(
        directoryParams.getDirectoryTemplateName(), DirectoryUnknownFilesystemTypeViolation.class));
    return new RoleDirectoryFilesystemTypeViolationResult(descriptor, directoryParams, violations);
  }
}
