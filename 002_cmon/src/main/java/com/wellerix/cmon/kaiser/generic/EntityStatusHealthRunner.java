/*
 * Grades a role or service by counting its stored status events of each type within a recent
 * window. getResult passes the same enable and role or service status gates as the metric runner,
 * then resolves the status metric and the time-series entity and reads that entity's status
 * records; too few records yields an unavailable result. The counts decide the grade in the order
 * red, yellow, all-unknown, green. The matching count, threshold and latest message go into the
 * variables map before the chosen template is interpolated.
 */
package com.wellerix.cmon.kaiser.generic;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.EntityStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.AvroEntityStatusType;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore.SubjectRecord;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.health.EntityStatusHealthTestDescriptor;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health test runner implementation for entity status health checks.
 *
 * The implementation works as follows: - retrieve the previously stored status
 * events from the store, based on the given descriptor, using a time window
 * and the desired status / metric - iterate through status events of interest,
 * counting how many we see with a given type
 *
 * Once we have confirmed that there's sufficient data to evaluate this
 * descriptor (the number of status events is at least the larger of the
 * warning / failure thresholds), assign the health status as described. The
 * test may return HealthTestResult.Summary.NOT_AVAIL or test-specific
 * application states (UnavailableHealthTestResult /
 * UserDisabledHealthTestResult, for instance)
 */
public class EntityStatusHealthRunner extends AbstractTestRunner {

  /**
   * Template variable names filled for each outcome; the threshold variable is set only for the
   * red and yellow outcomes.
   */
  public static final String VAR_STATUS_COUNT = "status.count";
  public static final String VAR_STATUS_THRESHOLD = "status.threshold";
  public static final String VAR_STATUS_MESSAGE = "status.message";

  private static final Logger LOG =
    LoggerFactory.getLogger(EntityStatusHealthRunner.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final EntityStatusHealthTestDescriptor desc;
  private final StringInterpolator stringInterpolator = new StringInterpolator();

  /**
   * Create a EntityStatusHealthRunner from the given HealthTestDescriptor and
   * EntityStatusHealthTestDescriptor.
   *
   * @param descriptor the descriptor for this health test runner
   * @param desc the next gen descriptor for this health test runner
   */
  public EntityStatusHealthRunner(HealthTestDescriptor descriptor,
      EntityStatusHealthTestDescriptor desc) {
    super(checkNotNull(descriptor));
    // Only next-generation descriptors are accepted; for any other descriptor, checkArgument
    // throws.
    checkArgument(descriptor.isNextGen());
    this.desc = checkNotNull(desc);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Disabling part
    String enabledString = getConfig(subject, scmConfigDescriptor,
        descriptor.getEnableParamName());
    // Any value that is set and is not "true" in some letter case disables the test; an unset
    // parameter leaves it enabled.
    if (enabledString != null && !Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Duration testWindow = Duration.standardSeconds(desc.getTimeWindowSec());

    // The scope determines what to check : roles or services
    SubjectType scope = getDescriptor().getSubjectScope();
    if (scope.isRoleSubjectType()) {

      Duration roleStartupTolerance = CMONConfiguration.getSingleton().getRoleStartupTolerance();

      // The look-back for role status is the longer of the test window and the startup tolerance;
      // for example, 120 s and 180 s give 180 s.
      HealthTestResult validationFailure = validateRoleStatus(subject, session,
          RoleStatus.class, testWindow.isLongerThan(roleStartupTolerance) ?
          testWindow : roleStartupTolerance);
      if (validationFailure != null) {
        return validationFailure;
      }

    } else if (scope.isServiceSubjectType()) {
      HealthTestResult validationFailure = validateServiceStatus(subject, session,
          ServiceStatus.class);
      if (validationFailure != null) {
        return validationFailure;
      }
    } else {
      throw new RuntimeException("Scope unsupported : " + scope);
    }

    MetricInfo metric = session.getMetricInfoByName(desc.getStatus());
    if (metric == null) {
      THROTTLED_LOG.warn("Status metric named {} not found", desc.getStatus());
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    TimeSeriesEntity entity = session.lookupTimeSeriesEntity(subject);
    if (entity == null) {
      THROTTLED_LOG.warn("Time series entity for subject {} not found",
          subject.toString());
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    Instant end = new Instant();
    Instant start =
        end.minus(TimeUnit.SECONDS.toMillis(desc.getTimeWindowSec()));

    // The record key combines the entity id with the status metric, and readSeries takes the key
    // in string form.
    SubjectRecordId srId = SubjectRecordId.createForEntityStatus(entity.getId(),
        metric);

    List<SubjectRecord> records =
        session.getSubjectStore().readSeries(srId.toString(), start, end);
    // Data counts as sufficient only when there are at least as many records as the larger
    // threshold: with warning 3 and failure 5, four records return NOT_AVAIL.
    if (records == null || records.size() < getMaxThreshold(desc)) {
      return new UnavailableHealthTestResult(descriptor, Summary.NOT_AVAIL);
    }

    EnumMap<AvroEntityStatusType, AtomicInteger> type2count =
        Maps.newEnumMap(AvroEntityStatusType.class);
    // Every status type starts at zero, so the four counts read below exist even for types never
    // seen.
    for (AvroEntityStatusType statusType : AvroEntityStatusType.values()) {
      type2count.put(statusType, new AtomicInteger(0));
    }
    for (SubjectRecord rec : records) {
      EntityStatus status = EntityStatus.createEntityStatus(rec.record);
      // Each record is decoded into an EntityStatus and counted under its type.
      type2count.get(status.getType()).incrementAndGet();
    }

    Map<String, String> variables = Maps.newHashMap();
    // The provider keeps this same map, so entries the branches below put into it are visible when
    // the message is interpolated.
    DescriptorBasedVariableProvider varProvider =
        DescriptorBasedVariableProvider.of(subject, scmConfigDescriptor, variables);

    int failureCount = type2count.get(AvroEntityStatusType.FAILURE).intValue();
    int warningCount = type2count.get(AvroEntityStatusType.WARNING).intValue();
    int okCount = type2count.get(AvroEntityStatusType.OK).intValue();
    int unknownCount = type2count.get(AvroEntityStatusType.UNKNOWN).intValue();

    // Failures alone are compared with the failure threshold, and failures plus warnings with the
    // warning threshold. With failure 5, warning 3 and counts of 1 failure and 2 warnings, red
    // fails (1 < 5) and yellow holds (3 >= 3), reporting a count of 3.
    if (failureCount >= desc.getFailureThreshold()) {
      variables.put(VAR_STATUS_COUNT, String.valueOf(failureCount));
      variables.put(VAR_STATUS_MESSAGE, getLastMessage(records,
          AvroEntityStatusType.FAILURE));
      variables.put(VAR_STATUS_THRESHOLD, String.valueOf(desc.getFailureThreshold()));
      return new GenericHealthTestResult(descriptor, Summary.RED,
          stringInterpolator.interpolate(desc.getRedMessage(), varProvider));
    } else if (failureCount + warningCount >= desc.getWarningThreshold()) {
      variables.put(VAR_STATUS_COUNT, String.valueOf(failureCount + warningCount));
      // The yellow message is the latest among warnings and failures, matching the combined count.
      variables.put(VAR_STATUS_MESSAGE, getLastMessage(records,
          AvroEntityStatusType.WARNING, AvroEntityStatusType.FAILURE));
      variables.put(VAR_STATUS_THRESHOLD, String.valueOf(desc.getWarningThreshold()));
      return new GenericHealthTestResult(descriptor, Summary.YELLOW,
          stringInterpolator.interpolate(desc.getYellowMessage(), varProvider));
    } else if (unknownCount == records.size()) {
      // When every record is UNKNOWN, the test is unavailable. Without an unavailable message a
      // plain unavailable result is returned; otherwise the message is interpolated with the
      // unknown count and the latest unknown message.
      if (desc.getUnavailableMessage() == null) {
        return new UnavailableHealthTestResult(descriptor);
      }
      variables.put(VAR_STATUS_COUNT, String.valueOf(unknownCount));
      variables.put(VAR_STATUS_MESSAGE, getLastMessage(records,
          AvroEntityStatusType.UNKNOWN));
      return new GenericHealthTestResult(descriptor, Summary.NOT_AVAIL,
          stringInterpolator.interpolate(desc.getUnavailableMessage(), varProvider));
    } else {
      // Green reports the OK count and the latest OK message. That message is empty when the
      // window held no OK records, for example only unknowns mixed with warnings below the
      // threshold.
      variables.put(VAR_STATUS_COUNT, String.valueOf(okCount));
      variables.put(VAR_STATUS_MESSAGE, getLastMessage(records,
          AvroEntityStatusType.OK));
      return new GenericHealthTestResult(descriptor, Summary.GREEN,
          stringInterpolator.interpolate(desc.getGreenMessage(), varProvider));
    }
  }

  /**
   * Minimum number of records getResult needs before grading, which is the larger of the two
   * thresholds.
   */
  private int getMaxThreshold(EntityStatusHealthTestDescriptor desc) {
    return Math.max(desc.getWarningThreshold(), desc.getFailureThreshold());
  }

  /**
   * Walks the records from the last element back and returns the message of the first one whose
   * type is in types; a null message, or no match at all, yields an empty string.
   */
  private String getLastMessage(List<SubjectRecord> records,
      AvroEntityStatusType... types) {
    Set<AvroEntityStatusType> typeSet =
        Sets.newHashSet(Lists.newArrayList(types));
    for (SubjectRecord rec : Lists.reverse(records)) {
      EntityStatus status = EntityStatus.createEntityStatus(rec.record);
      if (typeSet.contains(status.getType())) {
        return status.getMessage() == null ? "" : status.getMessage();
      }
    }
    return "";
  }
}
