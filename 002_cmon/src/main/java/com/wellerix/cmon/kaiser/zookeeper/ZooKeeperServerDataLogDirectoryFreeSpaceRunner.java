/*
 * Provides the free-space health test for a ZooKeeper server's data log directory by filling in
 * the hooks that a role directory free-space base runner calls. Two hooks read absolute and
 * percentage thresholds from role configuration, one returns the single directory to check, and
 * one returns the message codes for each result. The constructor fills those message codes once,
 * and getMessageCodes hands back that same object on every call. Both threshold kinds are parsed
 * with the same relation constant.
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

public class ZooKeeperServerDataLogDirectoryFreeSpaceRunner
  extends RoleDirectoryFreeSpaceRunner
{
  /**
   * Starts out empty and is filled by the constructor; this one instance is shared across all test
   * runs.
   */
  private final DirectoryFreeSpaceRunner.MessageCodes messageCodes = new DirectoryFreeSpaceRunner.MessageCodes();

  public ZooKeeperServerDataLogDirectoryFreeSpaceRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_DATA_LOG_DIRECTORY_FREE_SPACE);

    messageCodes.noDirectories = MessageCode.HEALTH_TEST_NO_DATA_LOG_DIRECTORY_RESULT;
    messageCodes.redOrYellowDirectoriesPrefix = MessageCode.HEALTH_TEST_UNHEALTHY_DATA_LOG_DIRECTORY_FREE_SPACE_RESULT;
    messageCodes.redOrYellowDirectoriesListEntry = MessageCode.HEALTH_TEST_UNHEALTHY_DATA_LOG_DIRECTORY_FREE_SPACE_ENTRY;
    messageCodes.greenDirectories = MessageCode.HEALTH_TEST_HEALTHY_DATA_LOG_DIRECTORY_FREE_SPACE_RESULT;
  }

  @Override
  protected DualThreshold getAbsoluteThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor descriptor)
  {
    // The role type comes from the subject's own type string here, whereas getDirectories uses the
    // literal "SERVER".
    String thresholdsString = descriptor.getConfigForRole(subject.getConfigKey(),
                                                          subject.getSubjectType().toString(),
                                                          subject.getVersion(),
                                                          ZooKeeperThresholdConstants.
                                                            ZOOKEEPER_SERVER_DATA_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME);

    // Absolute and percentage thresholds use the same relation, so both compare free space in the
    // same direction.
    return DualThreshold.safeFromJsonString(thresholdsString, ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_DATA_LOG_DIRECTORY_FREE_SPACE_RELATION);
  }

  @Override
  protected DualPercentThreshold getPercentageThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor descriptor)
  {
    String thresholdsString = descriptor.getConfigForRole(subject.getConfigKey(),
                                                          subject.getSubjectType().toString(),
                                                          subject.getVersion(),
                                                          ZooKeeperThresholdConstants.
                                                            ZOOKEEPER_SERVER_DATA_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME);

    return DualPercentThreshold.safeFromJsonString(thresholdsString, ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_DATA_LOG_DIRECTORY_FREE_SPACE_RELATION);
  }


  @Override
  public List<String> getDirectories(HealthTestSubject subject, TimeSeriesStore<TimeSeriesCategories> tstore,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Capacity is 1 because at most one directory, the configured dataLogDir, is ever added.
    List<String> directories = Lists.newArrayListWithCapacity(1);

    String dataLogDirectory = scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), "SERVER", subject.getVersion(), "dataLogDir");

    // When dataLogDir is unset, the list stays empty rather than holding a null entry.
    if (dataLogDirectory != null) {
      directories.add(dataLogDirectory);
    }

    return directories;
  }

  @Override
  protected DirectoryFreeSpaceRunner.MessageCodes getMessageCodes() {
    // Returns the mutable instance filled in the constructor, not a copy.
    return messageCodes;
  }
}
