/*
 * Rates a region server's largest store-file count against HBase's blocking store-files limit.
 * getResult checks the "regionserver_store_files_enabled" flag, reads
 * hbase_hstore_blockingStoreFiles from configuration, validates the role metrics and passes the
 * latest RS_MAX_STORE_FILES value to the result. The result turns RED above the limit, YELLOW when
 * within one of it, and GREEN otherwise.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public class RegionServerStoreFilesRunner extends AbstractTestRunner {
  static class RegionServerStoreFilesResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public RegionServerStoreFilesResult(long maxStoreFiles, long blockingStoreFiles) {
      super(HbaseTestDescriptors.REGION_SERVER_STORE_FILES);

      // With a limit of 7, a count of 8 or more gives RED, 6 or 7 gives YELLOW, and 5 or fewer
      // gives GREEN.
      if (maxStoreFiles > blockingStoreFiles) {
        result = HealthTestResult.Summary.RED;
      } else if (maxStoreFiles >= blockingStoreFiles - 1) {
        result = HealthTestResult.Summary.YELLOW;
      } else {
        result = HealthTestResult.Summary.GREEN;
      }
      MessageCode code = MessageCode.HEALTH_TEST_STORE_FILES_COUNT_RESULT;
      // The message always reports both numbers, whatever the colour.
      message = Translator.t(code.key, maxStoreFiles, blockingStoreFiles);
      messageCodes = ImmutableList.of(code);
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public ImmutableList<MessageCode> getTestResultMessageCodes() {
      return messageCodes;
    }
  }

  public RegionServerStoreFilesRunner() {
    super(HbaseTestDescriptors.REGION_SERVER_STORE_FILES);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus configDescriptor) {

    validateGetResultArguments(subject, session, configDescriptor);

    // Is it enabled?
    String enabledString = configDescriptor.getConfigForRole(subject.getConfigKey(),
        "REGIONSERVER", subject.getVersion(),
        "regionserver_store_files_enabled");
    // A missing flag means invalid configuration; only "true" in any letter case, via
    // Boolean.valueOf, leaves the test enabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else {
      boolean enabled = Boolean.valueOf(enabledString);
      if (!enabled) {
        return new UserDisabledHealthTestResult(descriptor);
      }
    }

    // 7 is passed as the default for the blocking limit.
    long blockingStoreFiles = getLongFromConfig(subject, configDescriptor,
        "REGIONSERVER", "hbase_hstore_blockingStoreFiles", 7);

    Map<MetricEnum, Collection<TimeSeriesStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, configDescriptor);
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }
    // The cast truncates the most recent metric value to a whole count.
    long maxStoreFiles = (long) getMostRecentMetricValue(tsData, MetricEnum.RS_MAX_STORE_FILES);
    return new RegionServerStoreFilesResult(maxStoreFiles, blockingStoreFiles);
  }

  /**
   * Store-file count plus the role state and start time metrics that validateRoleMetrics checks.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.RS_MAX_STORE_FILES, MetricEnum.SCM_ROLE_STATE, MetricEnum.ROLE_START_TIME);

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }
}
