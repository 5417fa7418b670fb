/*
 * Checks free space on the Secondary NameNode checkpoint directories by plugging the directory
 * list, message codes and thresholds into the shared role directory free space runner. The
 * constructor fills a per-instance MessageCodes holder with checkpoint-directory codes, and
 * getMessageCodes returns that holder. Threshold settings are looked up under the subject's own
 * type string as the role type. The absolute and percentage strings are both parsed with the same
 * relation constant.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.TimeSeriesCategories;
import com.wellerix.cmon.kaiser.DirectoryFreeSpaceRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceRunner;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MessageCode;

import java.util.List;

/**
 * Health test that looks at the free space for all configured Secondary NameNode checkpoint
 * directories.
 */
public class SecondaryNameNodeCheckpointDirectoriesFreeSpaceRunner extends RoleDirectoryFreeSpaceRunner {
  /**
   * Each runner owns its own holder. The constructor sets all four codes it uses: none configured,
   * the unhealthy prefix, the unhealthy entry and all healthy.
   */
  private final DirectoryFreeSpaceRunner.MessageCodes messageCodes = new DirectoryFreeSpaceRunner.MessageCodes();

  public SecondaryNameNodeCheckpointDirectoriesFreeSpaceRunner() {
    super(HdfsTestDescriptors.SECONDARY_NAME_NODE_CHECKPOINT_DIRECTORIES_FREE_SPACE);
    messageCodes.noDirectories = MessageCode.HEALTH_TEST_NO_CHECKPOINT_DIRECTORIES_RESULT;
    messageCodes.redOrYellowDirectoriesPrefix =
        MessageCode.HEALTH_TEST_UNHEALTHY_CHECKPOINT_DIRECTORIES_FREE_SPACE_RESULT;
    messageCodes.redOrYellowDirectoriesListEntry =
        MessageCode.HEALTH_TEST_UNHEALTHY_CHECKPOINT_DIRECTORIES_FREE_SPACE_ENTRY;
    messageCodes.greenDirectories =
        MessageCode.HEALTH_TEST_HEALTHY_CHECKPOINT_DIRECTORIES_FREE_SPACE_RESULT;

  }

  /**
   * Ignores the time series store. The checkpoint directories come only from configuration for the
   * subject's config key and version.
   */
  @Override
  public List<String> getDirectories(HealthTestSubject subject, TimeSeriesStore<TimeSeriesCategories> tstore,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return ConfigUtilities.getSecondaryNameNodeCheckpointDirectories(scmConfigDescriptor,
        subject.getConfigKey(), subject.getVersion());
  }

  @Override
  protected DirectoryFreeSpaceRunner.MessageCodes getMessageCodes() {
    return messageCodes;
  }

  /**
   * Returns the parsed absolute thresholds without any null or validity check of its own.
   */
  @Override
  protected DualThreshold getAbsoluteThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString = scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        subject.getSubjectType().toString(), subject.getVersion(),
        HdfsThresholdConstants.SECONDARY_NAMENODE_CHECKPOINT_DIRECTORIES_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME);
    return DualThreshold
        .safeFromJsonString(thresholdsString, HdfsThresholdConstants.SECONDARY_NAMENODE_CHECKPOINT_DIRECTORIES_FREE_SPACE_RELATION);
  }

  /**
   * Reads a separate percentage setting but shares the relation constant with the absolute
   * thresholds.
   */
  @Override
  protected DualPercentThreshold getPercentageThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString = scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        subject.getSubjectType().toString(), subject.getVersion(),
        HdfsThresholdConstants.SECONDARY_NAMENODE_CHECKPOINT_DIRECTORIES_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME);
    return DualPercentThreshold.safeFromJsonString(thresholdsString,
        HdfsThresholdConstants.SECONDARY_NAMENODE_CHECKPOINT_DIRECTORIES_FREE_SPACE_RELATION);
  }
}
