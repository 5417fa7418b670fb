package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Health test reporting whether a slave role is connected to its master, softened to DISABLED
 * while the role or master has only just started.
 */
public abstract class SlaveMasterConnectivityRunner extends AbstractTestRunner {

  /**
   * Result of the slave to master connectivity test.
   */
  static class SlaveMasterConnectivityResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

     /**
      * Extracts the test summary information (result and message) of a single
      * test for a particular subject (host/role).
      *
      * @param descriptor a descriptor that represents an instance of a test or check
      * @param slaveType type of slave role - e.g. DataNode
      * @param connectivityTarget the target of connectivity checks
      * @param masterType type of master role - e.g. NameNode
      * @param connectivity a {@link SlaveMasterConnectivity} describing connectivity
      *                     behavior - e.g. CONNECTED
      * @param isStartedRecently whether the role was started recently or not
      */
    public SlaveMasterConnectivityResult(HealthTestDescriptor descriptor,
                                         String slaveType,
                                         String connectivityTarget,
                                         String masterType,
                                         SlaveMasterConnectivity connectivity,
                                         boolean isStartedRecently) {
      super(descriptor);
      StringBuilder m = new StringBuilder();
      // CONNECTED, MASTER_NOT_RUNNING and master-recently-started are decided without regard to
      // isStartedRecently, so no role-start prefix is added to their messages.
      if (connectivity == SlaveMasterConnectivity.CONNECTED) {
        result = Summary.GREEN;
        MessageCode code = MessageCode.HEALTH_TEST_SLAVE_CONNECTED_RESULT;
        m.append(Translator.t(code.key, slaveType, connectivityTarget));
      } else if (connectivity == SlaveMasterConnectivity.MASTER_NOT_RUNNING) {
        result = Summary.DISABLED;
        MessageCode code = MessageCode.HEALTH_TEST_SLAVE_MASTER_NOT_RUNNING_RESULT;
        m.append(Translator.t(code.key, slaveType, connectivityTarget, masterType));
      } else if (connectivity ==
          SlaveMasterConnectivity.NOT_CONNECTED_MASTER_RECENTLY_STARTED) {
        result = Summary.DISABLED;
        MessageCode code = MessageCode.HEALTH_TEST_SLAVE_NOT_CONNECTED_MASTER_RECENTLY_STARTED_RESULT;
        m.append(Translator.t(code.key, slaveType, connectivityTarget, masterType));
      } else {
        // A recent role start turns what would be RED or NOT_AVAIL into DISABLED, and its message
        // is prefixed to the connectivity clause with a separating space.
        if (isStartedRecently) {
          // this message is concatenated with all the other clauses
          MessageCode code;
          code = MessageCode.ROLE_STARTED_RECENTLY;
          m.append(Translator.t(code.key, slaveType));
          m.append(" ");
        }
        if (connectivity == SlaveMasterConnectivity.NOT_CONNECTED) {
          result = isStartedRecently ? Summary.DISABLED : Summary.RED;
          MessageCode code = MessageCode.HEALTH_TEST_SLAVE_NOT_CONNECTED_RESULT;
          m.append(Translator.t(code.key, slaveType, connectivityTarget));
        } else {
          // Reached for UNKNOWN and for any other value, such as a null connectivity.
          result = isStartedRecently ? Summary.DISABLED : Summary.NOT_AVAIL;
          MessageCode code = MessageCode.HEALTH_TEST_SLAVE_UNKNOWN_CONNECTIVITY_RESULT;
          m.append(Translator.t(code.key, slaveType, connectivityTarget));
        }
      }
      this.message = m.toString();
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

  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.SLAVE_MASTER_CONNECTIVITY,
          MetricEnum.SCM_ROLE_STATE,
          MetricEnum.ROLE_START_TIME);

  public SlaveMasterConnectivityRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    /* Check for test specific configuration */
    HealthTestResult configCheckResult =
        checkTestConfig(scmConfigDescriptor, subject);
    // A non-null result from the test-specific configuration check replaces the whole test.
    if (configCheckResult != null) {
      return configCheckResult;
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    HealthTestResult validationFailure =
        validateRoleMetrics(tsData, session, subject);
    // Validation returns null when the role and its metrics allow the test to run.
    if (validationFailure != null) {
      return validationFailure;
    }

    // Detect if the role has started in the last
    // roleStartToleranceSeconds, in which case connectivity
    // could be in flux and it is not appropriate to report this
    // check as red.
    Instant recentStart = getRecentStartSeconds(
        (long) getMostRecentMetricValue(tsData, MetricEnum.ROLE_START_TIME),
        subject, session, scmConfigDescriptor, getSlaveRoleType(),
        getRoleStartToleranceConfigName(), 180);

    // get the most recent datapoint for connectivity. If it happens to be
    // for a sample time earlier than the start of the role, return a result
    // of UNKNOWN.
    TimeSeriesDataStore.DataPoint connectedPoint =
        Iterables.getLast(tsData.get(MetricEnum.SLAVE_MASTER_CONNECTIVITY));
    SlaveMasterConnectivity connectivity =
        SlaveMasterConnectivity.safeFromInt((int)connectedPoint.getValue());
    // A sample taken before the recent start reflects the previous run of the role, so it is
    // treated as UNKNOWN.
    if (recentStart != null && connectedPoint.getTimestamp()
        .isBefore(recentStart)) {
      connectivity = SlaveMasterConnectivity.UNKNOWN;
    }

    return new SlaveMasterConnectivityResult(this.descriptor,
        getSlaveTypeDisplayName(),
        getConnectivityTargetDisplayName(),
        getMasterTypeDisplayName(),
        connectivity,
        recentStart != null);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(
      HealthTestSubject subject
      ) {
     return requiredMetrics;
  }

  /**
   * Return the role type of the slave
   */
  protected abstract String getSlaveRoleType();

  /**
   * The display name of the slave role type
   */
  protected abstract String getSlaveTypeDisplayName();

  /**
   * The display name of the connectivity target role type; defaults to the
   * master's display name
   */
  protected String getConnectivityTargetDisplayName() {
    return getMasterTypeDisplayName();
  }

  /**
   * The display name of the master role type
   */
  protected abstract String getMasterTypeDisplayName();

  /**
   * Name of config that defines the length of time after a role start
   * during which connectivity is not reported as a problem
   */
  protected abstract String getRoleStartToleranceConfigName();

  /**
   * Checks test specific configuration. Returns a result to report instead of
   * running the test, or null if the test should run.
   */
  protected abstract HealthTestResult checkTestConfig(
      ReadOnlyConfigDescriptor configuration, HealthTestSubject subject);

}
