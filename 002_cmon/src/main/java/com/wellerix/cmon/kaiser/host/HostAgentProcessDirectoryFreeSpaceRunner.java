/*
 * Checks free space in the host agent's process directory. validateSubjectStatus stops the test
 * when the status is missing or the directory is null or empty. getDirectories returns that one
 * reported path. The two threshold getters read absolute and percentage limits from the host's
 * configuration using the process directory setting names and relation. getMessages returns keys
 * built on the agent_process_directory prefix, created once in the constructor.
 */
package com.wellerix.cmon.kaiser.host;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmon.kaiser.DirectoryFreeSpaceRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostDirectoryFreeSpaceRunner;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class HostAgentProcessDirectoryFreeSpaceRunner extends HostDirectoryFreeSpaceRunner {

  /**
   * Created in the constructor and never replaced.
   */
  private final DirectoryFreeSpaceRunner.Messages messages;

  public HostAgentProcessDirectoryFreeSpaceRunner() {
    super(HostTestDescriptors.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE);
    messages = new DirectoryFreeSpaceRunner.MessageKeys("agent_process_directory");
  }

  @Override
  protected DualThreshold getAbsoluteThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Absolute limits come from the host-level setting for the process directory and are parsed
    // with its relation.
    String thresholdsString = scmConfigDescriptor.getConfigForHost(subject.getConfigKey(),
        HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME);
    return DualThreshold.safeFromJsonString(thresholdsString,
        HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_RELATION);
  }

  @Override
  protected DualPercentThreshold getPercentageThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Percentage limits use their own setting name but the same relation constant as the absolute
    // ones.
    String thresholdsString = scmConfigDescriptor.getConfigForHost(subject.getConfigKey(),
        HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME);
    return DualPercentThreshold.safeFromJsonString(thresholdsString,
        HostThresholdConstants.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_RELATION);
  }

  @Override
  public List<String> getDirectories(HealthTestSubject subject,
      @Nullable AbstractSubjectStatus subjectStatus,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // At most one path is added, so the list holds zero or one entry.
    List<String> directories = Lists.newArrayListWithCapacity(1);
    if (subjectStatus != null) {
      // A status of any other type throws IllegalStateException, because the cast depends on
      // HostStatus.
      Preconditions.checkState(subjectStatus instanceof HostStatus);
      HostStatus hostStatus = (HostStatus) subjectStatus;
      // Adds the path unless it is null. Empty strings are filtered earlier by
      // validateSubjectStatus, not here.
      if (hostStatus.getAgentProcessDirectory() != null) {
        directories.add(hostStatus.getAgentProcessDirectory());
      }
    }
    return directories;
  }

  @Override
  protected DirectoryFreeSpaceRunner.Messages getMessages() {
    return messages;
  }

  /**
   * If subject status is unavailable, or the agent process location is not present.
   */
  @Override
  protected HealthTestResult validateSubjectStatus(AbstractSubjectStatus subjectStatus) {
    // A missing status makes the test unavailable.
    if (subjectStatus == null) {
      return new UnavailableHealthTestResult(descriptor);
    }
    Preconditions.checkState(subjectStatus instanceof HostStatus);
    HostStatus status = (HostStatus) subjectStatus;
    // Null and "" are both treated as no process directory and give an unavailable result.
    if (StringUtils.isEmpty(status.getAgentProcessDirectory())) {
      return new UnavailableHealthTestResult(descriptor);
    }
    // Null means validation passed.
    return null;
  }
}
