package com.wellerix.cmon.kaiser;

/**
 * Health test runner for role's log directory free space
 */
public class LogDirectoryFreeSpaceRunner extends RoleDirectoryFreeSpaceRunner {

  /**
   * Thresholds come both as absolute values and as percentages; the trailing false is passed to
   * the superclass unchanged.
   */
  public LogDirectoryFreeSpaceRunner(HealthTestDescriptor descriptor) {
    super(descriptor, "log_directory_free_space_absolute_thresholds",
          "log_directory_free_space_percentage_thresholds",
          "config.common.log_dir",
          descriptor.getSubjectScope().getLogDirectoryName(), false);
  }
}
