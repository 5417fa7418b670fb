/*
 * Checks free space on the JournalNode edits directory by filling in the hooks of the role
 * directory free-space check: absolute and percentage thresholds, the directory list, and message
 * codes. Both threshold lookups read role configuration under the subject's own type and parse
 * JSON with the same relation constant, while the directory comes from one fixed JournalNode
 * setting. The message codes are built once in the constructor and handed back on each request.
 */
package com.wellerix.cmon.kaiser.hdfs;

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
 * Health check for free space of HDFS journal node.
 * Examines the journal node subject only.
 */
public class JournalNodeEditsDirectoryFreeSpaceRunner
    extends RoleDirectoryFreeSpaceRunner {

  /**
   * Shared by every call to getMessageCodes and filled in once by the constructor with
   * edits-directory wording.
   */
  private final DirectoryFreeSpaceRunner.MessageCodes messageCodes =
      new DirectoryFreeSpaceRunner.MessageCodes();

  public JournalNodeEditsDirectoryFreeSpaceRunner() {
    super(HdfsTestDescriptors.JOURNAL_NODE_EDITS_DIRECTORY_FREE_SPACE);
    messageCodes.noDirectories =
        MessageCode.HEALTH_TEST_NO_EDITS_DIRECTORY_RESULT;
    messageCodes.redOrYellowDirectoriesPrefix =
        MessageCode.HEALTH_TEST_UNHEALTHY_EDITS_DIRECTORY_FREE_SPACE_RESULT;
    messageCodes.redOrYellowDirectoriesListEntry =
        MessageCode.HEALTH_TEST_UNHEALTHY_EDITS_DIRECTORY_FREE_SPACE_ENTRY;
    messageCodes.greenDirectories =
        MessageCode.HEALTH_TEST_HEALTHY_EDITS_DIRECTORY_FREE_SPACE_RESULT;
  }

  @Override
  protected DualThreshold getAbsoluteThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {

    // Uses the subject's own type name rather than the fixed JOURNALNODE string that
    // getDirectories uses.
    String thresholdsString = scmConfigDescriptor.getConfigForRole(subject
        .getConfigKey(), subject.getSubjectType().toString(), subject.getVersion(),
        HdfsThresholdConstants.JOURNALNODE_EDITS_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME);

    // Parsed with the same relation constant as the percentage thresholds below.
    return DualThreshold.safeFromJsonString(thresholdsString,
        HdfsThresholdConstants.JOURNALNODE_EDITS_DIRECTORY_FREE_SPACE_RELATION);
  }
  
  @Override
  protected DualPercentThreshold getPercentageThresholds(
      HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    
    String thresholdsString = scmConfigDescriptor.getConfigForRole(subject
        .getConfigKey(), subject.getSubjectType().toString(),
        subject.getVersion(),
        HdfsThresholdConstants.JOURNALNODE_EDITS_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME);

    return DualPercentThreshold.safeFromJsonString(thresholdsString,
        HdfsThresholdConstants.JOURNALNODE_EDITS_DIRECTORY_FREE_SPACE_RELATION);
  }

  @Override
  public List<String> getDirectories(HealthTestSubject subject,
      TimeSeriesStore<TimeSeriesCategories> tstore,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Capacity of one because at most a single directory, the configured edits directory, is ever
    // added.
    List<String> directories = Lists.newArrayListWithCapacity(1);
    String dataDirectory = scmConfigDescriptor.getConfigForRole(
        subject.getConfigKey(), "JOURNALNODE",
        subject.getVersion(),
        "dfs_journalnode_edits_dir");
    // If the lookup yields null, an empty list is returned instead of one holding null.
    if (dataDirectory != null) {
      directories.add(dataDirectory);
    }
    return directories;
  }

  @Override
  protected DirectoryFreeSpaceRunner.MessageCodes getMessageCodes() {
    return messageCodes;
  }
}
