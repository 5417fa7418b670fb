/*
 * Specializes the role directory free-space health test for the ZooKeeper server data directory.
 * It reads the absolute and percentage thresholds from role config under the subject's role type
 * and takes the single directory from the "dataDir" setting of the SERVER role. It also provides
 * the data-directory message codes that the inherited test uses for its messages.
 */
package com.wellerix.cmon.kaiser.zookeeper;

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
 * Health test runner for the "ZooKeeper Server Data Directory Free Space" test.
 */
public class ZooKeeperServerDataDirectoryFreeSpaceRunner extends RoleDirectoryFreeSpaceRunner {
  /**
   * Filled once in the constructor with the data-directory codes and then returned unchanged by
   * getMessageCodes.
   */
  private final DirectoryFreeSpaceRunner.MessageCodes messageCodes =
      new DirectoryFreeSpaceRunner.MessageCodes();

  public ZooKeeperServerDataDirectoryFreeSpaceRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_DATA_DIRECTORY_FREE_SPACE);
    messageCodes.noDirectories = MessageCode.HEALTH_TEST_NO_DATA_DIRECTORY_RESULT;
    messageCodes.redOrYellowDirectoriesPrefix =
        MessageCode.HEALTH_TEST_UNHEALTHY_DATA_DIRECTORY_FREE_SPACE_RESULT;
    messageCodes.redOrYellowDirectoriesListEntry =
        MessageCode.HEALTH_TEST_UNHEALTHY_DATA_DIRECTORY_FREE_SPACE_ENTRY;
    messageCodes.greenDirectories = MessageCode.HEALTH_TEST_HEALTHY_DATA_DIRECTORY_FREE_SPACE_RESULT;
  }

  @Override
  protected DualThreshold getAbsoluteThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both threshold readers use the subject's own role type, while getDirectories always reads
    // the SERVER role.
    String thresholdsString =
        scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
            subject.getSubjectType().toString(), subject.getVersion(),
            ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_DATA_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME);
    return DualThreshold.safeFromJsonString(thresholdsString,
        ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_DATA_DIRECTORY_FREE_SPACE_RELATION);
  }

  @Override
  protected DualPercentThreshold getPercentageThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    String thresholdsString =
        scmConfigDescriptor.getConfigForRole(subject.getConfigKey(),
            subject.getSubjectType().toString(), subject.getVersion(),
            ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_DATA_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME);
    return DualPercentThreshold.safeFromJsonString(thresholdsString,
        ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_DATA_DIRECTORY_FREE_SPACE_RELATION);
  }

  @Override
  public List<String> getDirectories(HealthTestSubject subject,
      TimeSeriesStore<TimeSeriesCategories> tstore,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // At most one directory is ever added, hence capacity 1.
    List<String> directories = Lists.newArrayListWithCapacity(1);
    String dataDirectory =
        scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "SERVER",
            subject.getVersion(), "dataDir");
    // When dataDir is not configured the list is returned empty rather than holding a null.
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
