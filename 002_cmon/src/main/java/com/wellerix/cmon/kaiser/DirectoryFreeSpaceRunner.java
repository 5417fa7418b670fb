/*
 * Runs a health test that reads capacity and free-capacity metrics for each directory a subclass
 * names, then grades every directory against either absolute byte thresholds or percentage
 * thresholds. getResult checks both threshold sets, rejects ANY (-1.0) values, then runs subclass
 * hooks for configuration, subject metrics, subject status and directory metrics in that order,
 * returning the first failure result any hook gives. It then builds a DirectorySpace per directory
 * from the most recent metric values and passes the map to a result class. Absolute thresholds are
 * used whenever they are enabled; percentages are used only when absolute thresholds are disabled.
 * The result classes compute the highest-ordinal grade and assemble the explanation from a
 * Messages implementation.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks to see that directory have enough free space.
 *
 */
public abstract class DirectoryFreeSpaceRunner
  extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(DirectoryFreeSpaceRunner.class);

  /**
   * Wraps LOG with a 30-minute Duration; getResult sends its ANY-threshold warning here because
   * the same bad configuration is seen on every run.
   */
  private static Logger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Grades all directories once, in the constructor, and keeps the summary and explanation;
   * subclasses only decide how one directory is graded and how a threshold value is printed.
   */
  static abstract class DirectoryFreeSpaceResult
    extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    public DirectoryFreeSpaceResult(HealthTestDescriptor descriptor,
      Map<String, DirectorySpace> directory2space,
      DualThreshold thresholds,
      Messages messages) {
      super(descriptor);
      // Starting at DISABLED means an empty map yields DISABLED; a directory replaces the running
      // value when its ordinal is equal or higher, so the result is the grade declared latest in
      // Summary among all directories.
      HealthTestResult.Summary worstResult = HealthTestResult.Summary.DISABLED;
      for (DirectorySpace space : directory2space.values()) {
        HealthTestResult.Summary directoryResult = getTestSummary(space, thresholds);
        worstResult = (directoryResult.ordinal() >= worstResult.ordinal()) ? directoryResult : worstResult;
      }
      StringBuilder m = new StringBuilder();
      if (directory2space.isEmpty()) {
        m.append(Translator.t(messages.getNoDirectories()));
      } else {
        // Sections go RED, then YELLOW, then GREEN, each appended only if it has at least one
        // directory; a directory graded anything else appears in no section.
        buildMessageForUnhealthyDirectories(directory2space, thresholds, HealthTestResult.Summary.RED, messages,
          m);
        buildMessageForUnhealthyDirectories(directory2space, thresholds, HealthTestResult.Summary.YELLOW, messages,
          m);
        buildMessageForHealthyDirectories(directory2space, thresholds, messages, m);
      }
      this.result = worstResult;
      this.message = m.toString();
    }

    /**
     * Classify a single directory against the thresholds.
     *
     * @param directorySpace The space figures of the directory.
     * @param thresholds The thresholds.
     * @return The result for the directory.
     */
    protected abstract
      HealthTestResult.Summary getTestSummary(DirectorySpace directorySpace,
    DualThreshold thresholds);

    /**
     * Get a string of the threshold.
     *
     * @param threshold The threshold.
     * @return A threshold string.
     */

    protected abstract String getThresholdString(double threshold);

    /**
     * Collects every directory graded exactly as result into a comma-separated list of entries
     * (path, humanized free bytes, free percentage to 2 places, humanized capacity), then appends
     * that level's prefix and the list to m.
     */
    private void buildMessageForUnhealthyDirectories(Map<String, DirectorySpace> directory2space,
      DualThreshold thresholds,
      HealthTestResult.Summary result,
      Messages messages,
      StringBuilder m) {
      int count = 0;
      StringBuilder list = new StringBuilder();
      for (Map.Entry<String, DirectorySpace> e : directory2space.entrySet()) {
        DirectorySpace space = e.getValue();
        HealthTestResult.Summary directoryResult = getTestSummary(space, thresholds);
        if (directoryResult == result) {
          count++;
          // The separator goes only between entries, so one match gives no comma.
          if (list.length() != 0) {
            list.append(", ");
          }
          list.append(messages.getUnhealthyDirectoryEntry(e.getKey(), MgmtHumanize.humanizeBytes(space.freeBytes),
            MgmtHumanize.humanizePercentage(space.freeSpacePercentage, 2), MgmtHumanize.humanizeBytes(space.capacityBytes)));
        }
      }
      if (count != 0) {
        final String thresholdString;
        // RED prints the critical threshold and YELLOW the warning threshold; any other level
        // throws, but only once some directory matched it.
        switch (result) {
          case RED:
            thresholdString = getThresholdString(thresholds.getCritical());
            break;
          case YELLOW:
            thresholdString = getThresholdString(thresholds.getWarning());
            break;
          default:
            throw new UnsupportedOperationException("Invalid threshold level.");
        }

        // A space is added only when an earlier section already wrote text, so the message never
        // starts with a space.
        if (m.length() != 0) {
          m.append(" ");
        }

        m.append(messages.getUnhealthyDirectoryPrefix(thresholdString));
        m.append(" ");
        m.append(list);
      }
    }

    /**
     * Appends one section naming only the GREEN directories, without their figures, using the
     * warning threshold in the prefix.
     */
    private void buildMessageForHealthyDirectories(Map<String, DirectorySpace> directory2space,
      DualThreshold thresholds,
      Messages messages,
      StringBuilder m) {
      int count = 0;
      StringBuilder list = new StringBuilder();
      for (Map.Entry<String, DirectorySpace> e : directory2space.entrySet()) {
        DirectorySpace space = e.getValue();
        HealthTestResult.Summary directoryResult = getTestSummary(space, thresholds);
        if (directoryResult == HealthTestResult.Summary.GREEN) {
          count++;
          if (list.length() != 0) {
            list.append(", ");
          }
          list.append(e.getKey());
        }
      }

      if (count != 0) {
        if (m.length() != 0) {
          m.append(" ");
        }
        double threshold = thresholds.getWarning();
        // A warning value of -2.0 falls back to the critical threshold
        if (threshold == -2.0) {
          threshold = thresholds.getCritical();
        }
        m.append(messages.getHealthyDirectoryPrefix(getThresholdString(threshold), list.toString()));
      }
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  /**
   * Grades each directory by its free-space percentage and prints thresholds as percentages.
   */
  static class DirectoryFreeSpacePercentageResult
      extends DirectoryFreeSpaceResult {
    public DirectoryFreeSpacePercentageResult(HealthTestDescriptor descriptor,
        Map<String, DirectorySpace> directory2space,
        DualPercentThreshold thresholds,
        Messages codes) {
      super(descriptor, directory2space, thresholds, codes);
    }

    @Override
    protected
        HealthTestResult.Summary getTestSummary(DirectorySpace directorySpace,
        DualThreshold thresholds) {
      return getValidatedTestSummary(directorySpace.freeSpacePercentage, thresholds);
    }

    @Override
    protected String getThresholdString(double threshold) {
      return getPercentThresholdString(threshold);
    }
  }

  /**
   * Grades each directory by its free bytes and prints thresholds as byte sizes.
   */
  static class DirectoryFreeSpaceAbsoluteResult
      extends DirectoryFreeSpaceResult {
    public DirectoryFreeSpaceAbsoluteResult(HealthTestDescriptor descriptor,
        Map<String, DirectorySpace> directory2space,
        DualThreshold thresholds,
        Messages code) {
      super(descriptor, directory2space, thresholds, code);
    }

    @Override
    protected
        HealthTestResult.Summary getTestSummary(DirectorySpace directorySpace,
        DualThreshold thresholds) {
      return getValidatedTestSummary(directorySpace.freeBytes, thresholds);
    }

    @Override
    protected String getThresholdString(double threshold) {
      // The cast truncates, so a threshold of 1536.7 is humanized as 1536 bytes.
      return MgmtHumanize.humanizeBytes((long) threshold);
    }
  }

  /**
   * getResult reads both per directory: CAPACITY for capacityBytes and CAPACITY_FREE for
   * freeBytes.
   */
  private static final ImmutableSet<MetricEnum> requiredDirectoryMetrics =
    ImmutableSet.of(MetricEnum.CAPACITY, MetricEnum.CAPACITY_FREE);

  public DirectoryFreeSpaceRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredMetrics(HealthTestRunner.MetricsType type,
    HealthTestSubject subject) {
    // SUBJECT metrics come from the inherited getRequiredSubjectMetrics; any other type needs
    // none.
    switch (type) {
      case SUBJECT:
        return getRequiredSubjectMetrics(subject);
      case DIRECTORY:
        return requiredDirectoryMetrics;
      default:
        return NO_METRICS;
    }
  }

  /**
   * Only DIRECTORY is handled here: the IDs come from getDirectoryIDs over the subclass's
   * directory list. subject, config and store must be non-null; subjectStatus may be null.
   */
  @Override
  public ImmutableSet<TimeSeriesMetadataStore.TimeSeriesEntity> getTimeSeriesIDs(HealthTestSubject subject,
    @Nullable AbstractSubjectStatus subjectStatus,
    ReadOnlyConfigDescriptor scmConfigDescriptor,
    HealthTestRunner.MetricsType type,
    TimeSeriesStore tstore) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    Preconditions.checkNotNull(tstore);

    if (type != HealthTestRunner.MetricsType.DIRECTORY) {
      return super.getTimeSeriesIDs(subject, subjectStatus, scmConfigDescriptor, type, tstore);
    }

    // Collecting into an ImmutableSet drops duplicate entities.
    ImmutableSet.Builder<TimeSeriesMetadataStore.TimeSeriesEntity> b = ImmutableSet.builder();
    b.addAll(getDirectoryIDs(subject, subjectStatus, tstore,
      getDirectories(subject, subjectStatus, scmConfigDescriptor)).values());

    return b.build();
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // get the absolute thresholds
    DualThreshold absoluteThresholds = getAbsoluteThresholds(subject, scmConfigDescriptor);
    // A missing or invalid absolute set ends the test before anything else is read.
    if (absoluteThresholds == null || !absoluteThresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // get the percentage free space thresholds
    DualPercentThreshold percentageThresholds = getPercentageThresholds(subject, scmConfigDescriptor);
    if (percentageThresholds == null || !percentageThresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Check for disabled results
    if (absoluteThresholds.disabled() &&
      percentageThresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // Final validation of input: -1.0 (ANY) is not allowed here
    if (absoluteThresholds.getCritical() == -1.0 ||
      absoluteThresholds.getWarning() == -1.0 ||
      percentageThresholds.getCritical() == -1.0 ||
      percentageThresholds.getWarning() == -1.0) {
      THROTTLED_LOG.warn("Invalid thresholds configuration for " + descriptor + ". " +
        "ANY is not a valid warning or critical value.");
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    /*
     * Check that the subject is in a state where it makes sense to perform the check.
     */
    HealthTestResult validationFailure = validateConfiguration(subject, scmConfigDescriptor);
    if (validationFailure != null) return validationFailure;

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> subjectTsData =
      getSubjectMetrics(subject, session, scmConfigDescriptor);
    validationFailure = validateSubjectMetrics(subjectTsData, session, subject);
    if (validationFailure != null) return validationFailure;

    // The status record is fetched only after the subject metrics pass, and is passed on to
    // getDirectories and getDirectoryMetrics.
    AbstractSubjectStatus subjectStatus = session.getStatusRecord(subject);
    validationFailure = validateSubjectStatus(subjectStatus);
    if (validationFailure != null) return validationFailure;

    List<String> directories = getDirectories(subject, subjectStatus, scmConfigDescriptor);
    Map<String, Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>>> directoryTsData =
      getDirectoryMetrics(subject, subjectStatus, directories, session, scmConfigDescriptor);
    // Once this passes, each listed directory is looked up in directoryTsData without a null
    // check.
    validationFailure = validateDirectoryMetrics(directories, directoryTsData, subject);
    if (validationFailure != null) return validationFailure;

    // Create the input objects for the result
    Map<String, DirectorySpace> directory2space = Maps.newHashMap();
    for (String directory : directories) {
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> directoryMetrics = directoryTsData.get(directory);
      DirectorySpace space = new DirectorySpace();
      // The most recent values are cast from double to long, dropping any fraction.
      space.freeBytes = (long) getMostRecentMetricValue(directoryMetrics, MetricEnum.CAPACITY_FREE);
      space.capacityBytes = (long) getMostRecentMetricValue(directoryMetrics, MetricEnum.CAPACITY);
      // Examples: free 25 with capacity 100 gives 25.0; free 120 with capacity 100 gives 100.0;
      // capacity 0 gives 0 and avoids dividing by zero.
      if (space.capacityBytes <= 0) {
        // Guard against invalid capacity
        space.freeSpacePercentage = 0;
      } else if (space.freeBytes >= space.capacityBytes) {
        // Guard against more space free than capacity.
        space.freeSpacePercentage = 100.0d;
      } else {
        space.freeSpacePercentage = 100 * ((double) space.freeBytes / (double) space.capacityBytes);
      }
      // Keyed by name in a HashMap, so a repeated directory keeps only its last figures and
      // message order does not follow the list.
      directory2space.put(directory, space);
    }

    // When both sets are enabled the percentage thresholds are not used.
    if (!absoluteThresholds.disabled()) {
      return new DirectoryFreeSpaceAbsoluteResult(getDescriptor(), directory2space, absoluteThresholds, getMessages());
    } else {
      return new DirectoryFreeSpacePercentageResult(getDescriptor(), directory2space, percentageThresholds, getMessages());
    }
  }

  /**
   * Get the directories to be checked for this host.
   *
   * @param subject        The subject
   * @param subjectStatus  The status record for the subject.
   * @param scmConfigDescriptor The configuration of the subject
   * @return A list of directories.
   */
  public abstract List<String> getDirectories(HealthTestSubject subject,
                                              @Nullable AbstractSubjectStatus subjectStatus,
                                              ReadOnlyConfigDescriptor scmConfigDescriptor);

  /**
   * Default accepts any status; an override returning a result stops getResult with it.
   */
  protected HealthTestResult validateSubjectStatus(AbstractSubjectStatus subjectStatus) {
    return null;
  }

  /**
   * Default accepts any configuration; it runs before any metrics are fetched, and a non-null
   * result ends getResult.
   */
  protected HealthTestResult validateConfiguration(HealthTestSubject subject,
    ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return null;
  }

  /**
   * A null or invalid return makes getResult report an invalid configuration.
   */
  protected abstract DualThreshold getAbsoluteThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor);

  protected abstract DualPercentThreshold getPercentageThresholds(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor);

  /**
   * Supplies the texts for whichever result class getResult builds.
   */
  protected abstract Messages getMessages();

  /**
   * A non-null return ends getResult with that result before the status record is read.
   */
  protected abstract HealthTestResult validateSubjectMetrics(Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> subjectTsData,
    HealthCheckSession session, HealthTestSubject subject);

  /**
   * Per-directory figures filled in getResult; freeSpacePercentage stays between 0 and 100
   * inclusive.
   */
  private static class DirectorySpace {
    long freeBytes;
    long capacityBytes;
    double freeSpacePercentage;
  }

  /**
   * Builds translation keys by inserting directoryType into fixed patterns; with directoryType x
   * the no-directories key is health.test.no_x.result.
   */
  public static class MessageKeys implements Messages {
    private final String directoryType;

    public MessageKeys(String directoryType) {
      Preconditions.checkNotNull(directoryType);
      this.directoryType = directoryType;
    }

    @Override
    public String getNoDirectories() {
      return Translator.t(String.format("health.test.no_%s.result", directoryType));
    }

    @Override
    public String getUnhealthyDirectoryEntry(String path, String free, String freePercentage, String capacity) {
      return Translator.t(String.format("health.test.unhealthy_%s.entry", directoryType),
       path, free, freePercentage, capacity);
    }

    @Override
    public String getHealthyDirectoryPrefix(String threshold, String directories) {
      return Translator.t(String.format("health.test.healthy_%s.result", directoryType), threshold, directories);
    }

    @Override
    public String getUnhealthyDirectoryPrefix(String threshold) {
      return Translator.t(String.format("health.test.unhealthy_%s.result", directoryType), threshold);
    }
  }

  /**
   * Supplies the four text pieces the result classes join into an explanation.
   */
  public interface Messages {
    String getNoDirectories();

    String getHealthyDirectoryPrefix(String threshold, String directories);

    String getUnhealthyDirectoryPrefix(String threshold);

    String getUnhealthyDirectoryEntry(String path, String free, String freePercent, String capacity);
  }
}
