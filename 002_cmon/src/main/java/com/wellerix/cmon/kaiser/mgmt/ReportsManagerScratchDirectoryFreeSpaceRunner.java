/*
 * Supplies the Reports Manager details to the inherited directory free-space check: the one
 * scratch directory to inspect, the absolute and percentage free-space thresholds, and
 * scratch-specific message codes. The constructor fills in the message codes once, and
 * getMessageCodes hands back that same object. Each threshold getter reads a JSON string from the
 * role configuration and parses it with the same relation constant.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.kaiser.DirectoryFreeSpaceRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceRunner;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MessageCode;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Runner class for the Scratch Directories Free Space check for Reports Manager. Details are in the
 * RoleDirectoryFreeSpaceRunner class that this class extends.
 */
public class ReportsManagerScratchDirectoryFreeSpaceRunner
    extends RoleDirectoryFreeSpaceRunner {
  /**
   * Filled in by the constructor and returned by getMessageCodes, so the base class receives the
   * scratch-directory codes.
   */
  private final DirectoryFreeSpaceRunner.MessageCodes messageCodes =
      new DirectoryFreeSpaceRunner.MessageCodes();

  public ReportsManagerScratchDirectoryFreeSpaceRunner() {
    super(MgmtTestDescriptors.REPORTS_MANAGER_SCRATCH_DIRECTORY_FREE_SPACE);
    messageCodes.noDirectories = MessageCode.HEALTH_TEST_NO_SCRATCH_DIRECTORY_RESULT;
    messageCodes.redOrYellowDirectoriesPrefix =
        MessageCode.HEALTH_TEST_UNHEALTHY_SCRATCH_DIRECTORY_FREE_SPACE_RESULT;
    messageCodes.redOrYellowDirectoriesListEntry =
        MessageCode.HEALTH_TEST_UNHEALTHY_SCRATCH_DIRECTORY_FREE_SPACE_ENTRY;
    messageCodes.greenDirectories =
        MessageCode.HEALTH_TEST_HEALTHY_SCRATCH_DIRECTORY_FREE_SPACE_RESULT;
  }

  @Override
  protected DualThreshold getAbsoluteThresholds(
      HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The role type comes from the subject's own type here, while getDirectories uses the fixed
    // "REPORTSMANAGER" string.
    String thresholdsString = scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        subject.getSubjectType().toString(),
        subject.getVersion(),
        MgmtThresholdConstants.REPORTSMANAGER_SCRATCH_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME);
    // Both threshold getters pass the same relation constant, so absolute and percentage limits
    // are parsed under one relation.
    return DualThreshold.safeFromJsonString(thresholdsString,
        MgmtThresholdConstants.REPORTSMANAGER_SCRATCH_DIRECTORY_FREE_SPACE_RELATION);
  }

  @Override
  protected DualPercentThreshold getPercentageThresholds(
      HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString = scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        subject.getSubjectType().toString(),
        subject.getVersion(),
        MgmtThresholdConstants.REPORTSMANAGER_SCRATCH_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME);
    return DualPercentThreshold.safeFromJsonString(thresholdsString,
        MgmtThresholdConstants.REPORTSMANAGER_SCRATCH_DIRECTORY_FREE_SPACE_RELATION);
  }

  @Override
  public List<String> getDirectories(HealthTestSubject subject,
                                     TimeSeriesStore<TimeSeriesCategories> tstore,
                                     ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // A capacity of one is enough because at most the single scratch directory is ever added.
    List<String> directories = Lists.newArrayListWithCapacity(1);
    String indexDirectory = scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(),
        "REPORTSMANAGER",
        subject.getVersion(),
        "headlamp_scratch_dir");
    // When the setting is absent the method returns an empty list rather than a list holding null.
    if (indexDirectory != null) {
      directories.add(indexDirectory);
    }
    return directories;
  }

  @Override
  protected DirectoryFreeSpaceRunner.MessageCodes getMessageCodes() {
    // Returns the instance built in the constructor, so every call yields the same object.
    return messageCodes;
  }
}
