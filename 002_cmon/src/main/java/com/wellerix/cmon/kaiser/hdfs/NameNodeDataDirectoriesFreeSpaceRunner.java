/*
 * Checks free space on the NameNode name directories by supplying the directory list, message
 * codes and thresholds to the shared role directory free space runner. The constructor fills a
 * per-instance MessageCodes holder with data-directory codes, and getMessageCodes returns that
 * holder. Both threshold lookups use the subject's own type string as the role type, and both
 * parse with the same relation constant.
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
 * Health test that looks at the free space for individually configured namenode data directories.
 */
public class NameNodeDataDirectoriesFreeSpaceRunner extends RoleDirectoryFreeSpaceRunner {
  /**
   * The constructor fills this in with codes for four cases: no directories, the unhealthy prefix,
   * the per-directory unhealthy entry, and all directories healthy.
   */
  private final DirectoryFreeSpaceRunner.MessageCodes messageCodes = new DirectoryFreeSpaceRunner.MessageCodes();

  public NameNodeDataDirectoriesFreeSpaceRunner() {
    super(HdfsTestDescriptors.NAME_NODE_DATA_DIRECTORIES_FREE_SPACE);
    messageCodes.noDirectories = MessageCode.HEALTH_TEST_NO_DATA_DIRECTORIES_RESULT;
    messageCodes.redOrYellowDirectoriesPrefix =
        MessageCode.HEALTH_TEST_UNHEALTHY_DATA_DIRECTORIES_FREE_SPACE_RESULT;
    messageCodes.redOrYellowDirectoriesListEntry =
        MessageCode.HEALTH_TEST_UNHEALTHY_DATA_DIRECTORIES_FREE_SPACE_ENTRY;
    messageCodes.greenDirectories = MessageCode.HEALTH_TEST_HEALTHY_DATA_DIRECTORIES_FREE_SPACE_RESULT;

  }

  /**
   * The time series store argument is unused here. The directory list comes only from
   * configuration for the subject's config key and version.
   */
  @Override
  public List<String> getDirectories(HealthTestSubject subject, TimeSeriesStore<TimeSeriesCategories> tstore,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return ConfigUtilities.getNameNodeNameDirectories(scmConfigDescriptor,
        subject.getConfigKey(), subject.getVersion());
  }

  @Override
  protected DirectoryFreeSpaceRunner.MessageCodes getMessageCodes() {
    return messageCodes;
  }

  /**
   * Returns the parsed absolute thresholds as they are; this class applies no null or validity
   * check to them.
   */
  @Override
  protected DualThreshold getAbsoluteThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString = scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        subject.getSubjectType().toString(), subject.getVersion(),
        HdfsThresholdConstants.NAMENODE_DATA_DIRECTORIES_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME);
    return DualThreshold.safeFromJsonString(thresholdsString, HdfsThresholdConstants.NAMENODE_DATA_DIRECTORIES_FREE_SPACE_RELATION);
  }

  /**
   * Reads a separate configuration key from the absolute thresholds but parses with the same
   * relation constant.
   */
  @Override
  protected DualPercentThreshold getPercentageThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString = scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
        subject.getSubjectType().toString(), subject.getVersion(),
        HdfsThresholdConstants.NAMENODE_DATA_DIRECTORIES_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME);
    return DualPercentThreshold.safeFromJsonString(thresholdsString, HdfsThresholdConstants.NAMENODE_DATA_DIRECTORIES_FREE_SPACE_RELATION);
  }
}
