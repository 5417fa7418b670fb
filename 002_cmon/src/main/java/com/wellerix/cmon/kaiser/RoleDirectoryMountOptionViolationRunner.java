/*
 * Turns the mount option violations reported in a role's status into a GREEN or RED health result
 * for one directory template. getResult runs its checks in a fixed order: directories must be
 * configured, the role directory policy must parse, the policy must forbid or require at least one
 * option, the role status must pass validation, and the status must carry directory monitoring
 * results. Each failed check returns its own result type instead of a verdict. Only after all
 * checks pass are the violations of type DirectoryMountOptionViolation gathered and passed to the
 * nested result class, which builds its translated message once, in its constructor.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.firehose.nozzle.DirectoryMountOptionViolation;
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
 * Health test to check for mount options violations on a role directory,
 * based on the role status.
 */
public class RoleDirectoryMountOptionViolationRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(RoleDirectoryMountOptionViolationRunner.class);
  /**
   * Wraps LOG with a 30-minute duration; only the policy parse warning in getResult goes through
   * it.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Interpreter for role directory mount option status.
   */
  static class RoleDirectoryMountOptionViolationResult extends AbstractHealthTestResult {
    /**
     * Both are set once in the constructor and returned unchanged by the two getters.
     */
    private final HealthTestResult.Summary result;
    private final String message;

    public RoleDirectoryMountOptionViolationResult(HealthTestDescriptor descriptor,
                                                   RoleDirectoryMonitorParams directoryParams,
                                                   List<DirectoryViolation> violations) {
      super(descriptor);

      Preconditions.checkNotNull(directoryParams);
      Preconditions.checkNotNull(violations);

      final String displayName =
          Translator.t(SubjectType.getDirectoryDisplayName(directoryParams.getDirectoryI18nKeyPrefix()));

      // An empty violation list means GREEN; the good message uses the plural key when the monitor
      // covers several directories.
      if (violations.isEmpty()) {
        result = HealthTestResult.Summary.GREEN;

        String messageCode = directoryParams.isMultipleDirectoryMonitor() ?
            "health.test.role_directories_mount_option_violation_good.result" :
            "health.test.role_directory_mount_option_violation_good.result";
        message = Translator.t(messageCode, displayName);
      } else {
        result = HealthTestResult.Summary.RED;

        StringBuilder m = new StringBuilder();
        String messageCode = directoryParams.isMultipleDirectoryMonitor() ?
            "health.test.role_directories_mount_option_violation_bad.result" :
            "health.test.role_directory_mount_option_violation_bad.result";
        m = m.append(Translator.t(messageCode, displayName));
        m.append(" ");
        List<String> entries = Lists.newArrayList();
        for (DirectoryViolation violation : violations) {
          // The runner requests only DirectoryMountOptionViolation details, so any other kind
          // throws IllegalStateException here instead of failing at the cast.
          Preconditions.checkState(violation.getDetails() instanceof DirectoryMountOptionViolation);
          DirectoryMountOptionViolation details = (DirectoryMountOptionViolation) violation.getDetails();
          
          List<String> optionViolations = Lists.newArrayList();
          // A path's entry holds up to two parts, forbidden options that are present and required
          // options that are missing; a part is left out when its set is empty, so a path with
          // only forbidden options gets one part.
          if (!details.getIllegalMountOptions().isEmpty()) {
            optionViolations.add(Translator.t("health.test.role_directory_mount_option_violation_forbidden.entry", 
                details.getIllegalMountOptions()));
          }

          if (!details.getMissingMountOptions().isEmpty()) {
            optionViolations.add(Translator.t("health.test.role_directory_mount_option_violation_missing.entry", 
                details.getMissingMountOptions()));
          }

          // The parts are joined with ", "; when both sets are empty the joined text is empty, but
          // the entry for the path is still added.
          entries.add(Translator.t("health.test.role_directory_mount_option_violation.entry", 
              violation.getPath(),
              Joiner.on(", ").join(optionViolations)));
        }
        // The final message is the translated bad summary, one space, then every path entry joined
        // with ", ".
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

  /**
   * Supplies the directory template name used for config and status lookups, plus the i18n prefix
   * and the multiple-directory flag that the result wording uses.
   */
  private final RoleDirectoryMonitorParams directoryParams;

  public RoleDirectoryMountOptionViolationRunner(
      HealthTestDescriptor descriptor, RoleDirectoryMonitorParams directoryParams) {
    super(descriptor);
    Preconditions.checkNotNull(directoryParams);
    this.directoryParams = directoryParams;
  }

  @Override
  public HealthTestResult getResult(
      HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    // Argument validation comes before any config or status access.
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Without configured directories for the template there is nothing to check, so the
    // configuration is reported as invalid.
    if (!directoriesPresent(subject, scmConfigDescriptor, directoryParams.getDirectoryTemplateName())) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    RoleDirectoryPolicy dirPolicy = getRoleDirectoryPolicy(subject, scmConfigDescriptor,
        directoryParams.getDirectoryTemplateName());
    // A null policy is treated as a parse failure; it is logged through the throttled logger and
    // reported as an invalid configuration.
    if (dirPolicy == null) {
      THROTTLED_LOG.warn("Error parsing role directory policy for " + directoryParams.getDirectoryTemplateName());
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    // A policy that neither forbids nor requires any mount option turns the test off, and the
    // result is reported as user-disabled.
    if (dirPolicy.getForbiddenMountOptions().isEmpty() && dirPolicy.getRequiredMountOptions().isEmpty()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // A non-null return means the role status is not usable; it must be checked before
    // getRoleStatus is called.
    HealthTestResult validationFailure = validateRoleStatus(subject, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    RoleStatus status = getRoleStatus(subject, session);

    // The role may be running without having reported directory checks yet; that case is reported
    // as unavailable, not as healthy.
    if (!status.containsDirectoryMonitoringResults()) {
      return new UnavailableHealthTestResult(descriptor);
    }
    // Only violations recorded for this template and of the mount option kind are collected, which
    // the nested result's type check relies on.
    List<DirectoryViolation> violations = status.getDirectoryMonitoringViolations(
        directoryParams.getDirectoryTemplateName(), DirectoryMountOptionViolation.class);
    return new RoleDirectoryMountOptionViolationResult(descriptor, directoryParams, violations);
  }
}
