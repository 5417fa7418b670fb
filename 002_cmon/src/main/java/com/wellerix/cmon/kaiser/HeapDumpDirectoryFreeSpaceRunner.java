/*
 * Free-space health check for a role's out-of-memory heap dump directory. It reuses the role
 * directory free-space logic with heap-dump threshold and directory settings, and reports the test
 * as disabled when heap dumps are off.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.enterprise.MessageCode;

public class HeapDumpDirectoryFreeSpaceRunner extends RoleDirectoryFreeSpaceRunner {
  public HeapDumpDirectoryFreeSpaceRunner(HealthTestDescriptor descriptor) {
    super(descriptor,
      "heap_dump_directory_free_space_absolute_thresholds",
      "heap_dump_directory_free_space_percentage_thresholds",
      "config.oom_heap_dump_dir",
      descriptor.getSubjectScope().getHeapDumpDirectoryName(),
      false);
  }

  @Override
  protected HealthTestResult validateConfiguration(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    Boolean heapDumpEnabled =
        Boolean.valueOf(getConfig(subject, scmConfigDescriptor,
            "oom_heap_dump_enabled"));
    // Boolean.valueOf yields false for a missing or non-true value, so an unset flag also disables
    // the test.
    if (!heapDumpEnabled) {
      return new DisabledHealthTestResult(descriptor,
          MessageCode.HEALTH_TEST_DISABLED_NO_OOM_HEAP_DUMP);
    }
    return null;
  }
}
