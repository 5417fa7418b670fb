/*
 * Checks free space in the host agent's log directory. The shared host directory free-space runner
 * relies on these overrides. validateSubjectStatus returns a result that stops the test, or null
 * to go on. getDirectories gives the one path to measure, and the path comes from the status the
 * host reports, not from configuration. The two threshold getters read the absolute and percentage
 * limits from the host's configuration. getMessages supplies message keys built on the
 * agent_log_directory prefix.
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

public class HostAgentLogDirectoryFreeSpaceRunner extends HostDirectoryFreeSpaceRunner {

  /**
   * Built once in the constructor and returned unchanged by every getMessages call.
   */
  private final DirectoryFreeSpaceRunner.Messages messages;

  public HostAgentLogDirectoryFreeSpaceRunner() {
    super(HostTestDescriptors.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE);
    messages = new DirectoryFreeSpaceRunner.MessageKeys("agent_log_directory");
  }

  @Override
  protected DualThreshold getAbsoluteThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Reads the host-level absolute limits setting and parses it with the log directory free-space
    // relation constant.
    String thresholdsString = scmConfigDescriptor.getConfigForHost(subject.getConfigKey(),
        HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS_NAME);
    return DualThreshold.safeFromJsonString(thresholdsString,
        HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_RELATION);
  }

  @Override
  protected DualPercentThreshold getPercentageThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Percentage counterpart of the absolute thresholds. It uses its own setting name but the same
    // relation constant.
    String thresholdsString = scmConfigDescriptor.getConfigForHost(subject.getConfigKey(),
        HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS_NAME);
    return DualPercentThreshold.safeFromJsonString(thresholdsString,
        HostThresholdConstants.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_RELATION);
  }

  @Override
  public List<String> getDirectories(HealthTestSubject subject,
      @Nullable AbstractSubjectStatus subjectStatus,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Capacity one because at most one path is added. A null status or a null directory gives an
    // empty list.
    List<String> directories = Lists.newArrayListWithCapacity(1);
    if (subjectStatus != null) {
      // Any status that is not a HostStatus throws IllegalStateException before the cast below.
      Preconditions.checkState(subjectStatus instanceof HostStatus);
      HostStatus hostStatus = (HostStatus) subjectStatus;
      // Only null is skipped here, so an empty string would be added. validateSubjectStatus also
      // treats an empty directory as unavailable.
      if (hostStatus.getAgentLogDirectory() != null) {
        directories.add(hostStatus.getAgentLogDirectory());
      }
    }
    return directories;
  }

  @Override
  protected DirectoryFreeSpaceRunner.Messages getMessages() {
    return messages;
  }

  /**
   * If subject status is unavailable, or the agent log location is not present.
   */
  @Override
  protected HealthTestResult validateSubjectStatus(AbstractSubjectStatus subjectStatus) {
    // A null status means nothing to check. A status whose log directory is null or "" also gives
    // an unavailable result rather than a measurement.
    if (subjectStatus == null) {
      return new UnavailableHealthTestResult(descriptor);
    }
    Preconditions.checkState(subjectStatus instanceof HostStatus);
    HostStatus status = (HostStatus) subjectStatus;
    if (StringUtils.isEmpty(status.getAgentLogDirectory())) {
      return new UnavailableHealthTestResult(descriptor);
    }
    // Null tells the caller that validation passed.
    return null;
  }
}
