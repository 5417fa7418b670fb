/*
 * Supplies the role-specific parts of a directory free space health test to
 * DirectoryFreeSpaceRunner: the config names for the absolute thresholds, the percentage
 * thresholds and the directory list, how role metrics are validated, and the translated messages.
 * Each threshold or directory lookup passes one of the stored config names to getConfig for the
 * given subject, so the same class serves any role directory set named at construction. The
 * directory list is parsed from a bracketed, comma-separated config string. The messages are built
 * once in the constructor and use singular or plural wording according to
 * isMultipleDirectoryMonitor.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Class that runs the directory free space health test for a role.
 */
public class RoleDirectoryFreeSpaceRunner extends DirectoryFreeSpaceRunner {

  /**
   * These are names of config entries, not threshold values; the threshold getters look each name
   * up through getConfig on every call.
   */
  private final String freeSpaceAbsoluteThresholdsName;
  private final String freeSpacePercentageThresholdsName;
  /**
   * Config name whose value is the bracketed, comma-separated list that getDirectories parses.
   */
  private final String directoryNames;
  private final DirectoryFreeSpaceRunner.Messages messages;

  public RoleDirectoryFreeSpaceRunner(
          HealthTestDescriptor descriptor,
          String freeSpaceAbsoluteThresholdsName,
          String freeSpacePercentageThresholdsName,
          String directoryI18nKeyPrefix,
          String directoryNames,
          final boolean isMultipleDirectoryMonitor) {
    super(descriptor);

    Preconditions.checkNotNull(freeSpaceAbsoluteThresholdsName);
    Preconditions.checkNotNull(freeSpacePercentageThresholdsName);
    Preconditions.checkNotNull(directoryNames);
    Preconditions.checkNotNull(directoryI18nKeyPrefix);

    this.freeSpaceAbsoluteThresholdsName = freeSpaceAbsoluteThresholdsName;
    this.freeSpacePercentageThresholdsName = freeSpacePercentageThresholdsName;
    this.directoryNames = directoryNames;
    // Derived from the caller's prefix, so a prefix p gives the key p.display_name; each message
    // translates this key when the message is built, not once here.
    final String directoryDisplayNameKey = directoryI18nKeyPrefix + ".display_name";
    // The anonymous Messages captures directoryDisplayNameKey and isMultipleDirectoryMonitor,
    // which fixes the wording for this runner at construction; the base class reads it through
    // getMessages.
    this.messages = new DirectoryFreeSpaceRunner.Messages() {
      @Override public String getNoDirectories() {
        return Translator.t("health.test.no_role_directory.result",
            Translator.t(directoryDisplayNameKey));
      }
      @Override public String getHealthyDirectoryPrefix(String threshold, String directories) {
        // isMultipleDirectoryMonitor selects the plural or the singular key; both keys receive the
        // translated display name, the threshold text and the directory text, in that order.
        return isMultipleDirectoryMonitor
            ? Translator.t(
                "health.test.healthy_role_directories.result",
                Translator.t(directoryDisplayNameKey),
                threshold,
                directories)
            : Translator.t(
                "health.test.healthy_role_directory.result",
                Translator.t(directoryDisplayNameKey),
                threshold,
                directories);
      }
      @Override public String getUnhealthyDirectoryPrefix(String threshold) {
        return isMultipleDirectoryMonitor
            ? Translator.t(
                "health.test.unhealthy_role_directories.result",
                Translator.t(directoryDisplayNameKey),
                threshold)
            : Translator.t(
                "health.test.unhealthy_role_directory.result",
                Translator.t(directoryDisplayNameKey),
                threshold);
      }
      // Unlike the prefixes, the entry wording has no singular or plural form, so one key serves
      // both kinds of monitor.
      @Override public String getUnhealthyDirectoryEntry(
          String path, String free, String freePercentage, String capacity) {
        return Translator.t(
            "health.test.unhealthy_role_directory.entry",
            path,
            free,
            freePercentage,
            capacity);
      }
    };
  }

  /**
   * One set shared by every instance, since getRequiredSubjectMetrics returns it whatever subject
   * is passed in.
   */
  private static final ImmutableSet<MetricEnum> requiredSubjectMetrics =
      ImmutableSet.of(MetricEnum.SCM_ROLE_STATE, MetricEnum.ROLE_START_TIME);

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredSubjectMetrics;
  }

  @Override
  protected HealthTestResult validateSubjectMetrics(
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> data,
      HealthCheckSession session,
      HealthTestSubject subject) {
    // Delegates to the role-wide check, which works on the role state and start time metrics
    // listed in requiredSubjectMetrics.
    return validateRoleMetrics(data, session, subject);
  }

  @Override
  protected Messages getMessages() {
    return messages;
  }

  @Override
  protected DualThreshold getAbsoluteThresholds(
      HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    final String thresholdsString = getConfig(subject, scmConfigDescriptor,
        freeSpaceAbsoluteThresholdsName);

    // CRITICAL_LESS is passed so that lower readings count as the worse side, because this test
    // watches free space.
    return DualThreshold.safeFromJsonString(thresholdsString, DualThreshold.Relation.CRITICAL_LESS);
  }

  @Override
  protected DualPercentThreshold getPercentageThresholds(
      HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    final String thresholdsString = getConfig(subject, scmConfigDescriptor,
        freeSpacePercentageThresholdsName);

    return DualPercentThreshold.safeFromJsonString(
        thresholdsString, DualThreshold.Relation.CRITICAL_LESS);
  }

  @Override
  public List<String> getDirectories(
      HealthTestSubject subject,
      @Nullable AbstractSubjectStatus subjectStatus,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    final List<String> directories = Lists.newArrayList();
    final String configString = getConfig(subject, scmConfigDescriptor, directoryNames);

    // A missing config value yields an empty, mutable list rather than null.
    if (configString == null) {
      return directories;
    }

    // Every square bracket is removed wherever it appears, and the remainder is split on commas:
    // "[/a,/b]" becomes "/a,/b" and then ["/a", "/b"]. Entries are added as they are, without
    // trimming.
    final String stripBrackets = configString.replaceAll("\\[|\\]", "");

    for (String path : stripBrackets.split(",")) {
      directories.add(path);
    }
    return directories;
  }
}
