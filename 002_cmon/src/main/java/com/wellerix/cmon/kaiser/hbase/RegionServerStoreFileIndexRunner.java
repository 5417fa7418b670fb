/*
 * Measures the store file index size as a percentage of the JVM max heap on a region server.
 * getResult parses the percent thresholds and returns early if they are invalid or disabled. It
 * then fetches and validates role metrics, converts the index size from bytes to MB, and divides
 * by the heap in MB. The nested result class maps that percentage to a summary through the
 * thresholds and builds a message that shows the percentage with two decimals, plus threshold text
 * when the summary calls for it.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * A percentage-based health monitor that checks the heap usage by store files
 * index on the regionserver.
 */
public class RegionServerStoreFileIndexRunner extends AbstractTestRunner {

  /**
   * Unlike the memstore result, this class takes a percentage that has already been computed and
   * performs no range checks of its own.
   */
  static class RegionServerStoreFilesIndexResult extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;

    /**
     * @param storeFilesSizePercent store file index size by percents
     * @param thresholds thresholds to check the index size against
     */
    public RegionServerStoreFilesIndexResult(double storeFilesSizePercent,
      DualPercentThreshold thresholds) {
      super(HbaseTestDescriptors.REGION_SERVER_STORE_FILE_IDX_SIZE);

      // The summary comes straight from comparing the percentage with the thresholds, for example
      // 5.0 against the warning and critical percentages.
      result = getValidatedTestSummary(storeFilesSizePercent, thresholds);

      MessageCode code = MessageCode.HEALTH_TEST_STORE_FILES_INDEX_SIZE_RESULT;
      String percentString = MgmtHumanize.humanizePercentage(storeFilesSizePercent, 2);

      StringBuilder m = new StringBuilder();
      m.append(Translator.t(code.key, percentString));

      // Threshold text may be appended after the main message, depending on the summary.
      appendThresholdsMessageIfNecessary(result, thresholds, m);

      message = m.toString();
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  /**
   * Role state and start time are requested along with the two values used in the calculation.
   */
  private final static ImmutableSet<MetricEnum> requiredMetricsCdh5AndUp = ImmutableSet.of(
    MetricEnum.STOREFILE_INDEX_SIZE, MetricEnum.JVM_MAX_MEMORY_MB,
    MetricEnum.SCM_ROLE_STATE, MetricEnum.ROLE_START_TIME);

  public RegionServerStoreFileIndexRunner() {
    super(HbaseTestDescriptors.REGION_SERVER_STORE_FILE_IDX_SIZE);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    final String thresholdString = getConfig(subject, scmConfigDescriptor,
      "regionserver_store_file_idx_size_thresholds");
    final DualPercentThreshold thresholds;
    // This call uses the two-argument form, with only the config string and the relation constant.
    thresholds = DualPercentThreshold.safeFromJsonString(thresholdString,
      HbaseThresholdConstants.REGIONSERVER_STORE_FILE_IDX_RELATION);

    // A null or invalid threshold config ends the test before any metric is fetched, and before
    // the disabled check.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    final Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject,
      session, scmConfigDescriptor);

    // A non-null result from role metric validation stops the test before any value is read.
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The index size arrives in bytes: 52428800 divided by 1048576 gives 50MB. The heap metric is
    // already in MB.
    final double indexSizeMb = getMostRecentMetricValue(tsData,
      MetricEnum.STOREFILE_INDEX_SIZE) / (1024.0 * 1024.0);
    final double heapSizeMb = getMostRecentMetricValue(tsData, MetricEnum.JVM_MAX_MEMORY_MB);

    double percent = 0;
    // A zero heap leaves the percentage at 0 instead of dividing by zero. Otherwise, 50MB of index
    // in a 1000MB heap gives 5.0 percent.
    if (heapSizeMb != 0) {
      percent = 100.0 * indexSizeMb / heapSizeMb;
    }

    return new RegionServerStoreFilesIndexResult(percent, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    // A null subject throws NullPointerException. For any non-null subject the same set is
    // returned.
    Preconditions.checkNotNull(subject);
    return requiredMetricsCdh5AndUp;
  }
}
