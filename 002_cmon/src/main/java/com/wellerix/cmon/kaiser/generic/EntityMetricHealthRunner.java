/*
 * Grades a health test that reads one metric over a recent time window, optionally divided by a
 * second metric, as red, yellow or green against descriptor thresholds. getResult runs its checks
 * in a fixed order: enable flag, role or service status, metric lookup and type rules, then
 * time-series entity lookup. Any failed check returns a disabled, invalid-configuration or
 * unavailable result before data is read. The points are then reduced with AggrFunc and compared
 * with ComparisonOp, and the chosen message is interpolated with the formatted value through
 * DescriptorBasedVariableProvider.
 */
package com.wellerix.cmon.kaiser.generic;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricInfo.MetricType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.health.EntityMetricHealthTestDescriptor;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityMetricHealthRunner extends AbstractTestRunner {

  /**
   * Key under which the formatted aggregate is offered to message templates; the subject's config
   * values are consulted only for names not in this map.
   */
  public static final String VAR_METRIC_VALUE = "metric.value";

  /**
   * Formats with at most two fraction digits and no trailing zeros: 3.14159 prints as 3.14 and 2.0
   * prints as 2.
   */
  private static final DecimalFormat DF = new DecimalFormat("#.##");

  private static final Logger LOG =
    LoggerFactory.getLogger(EntityMetricHealthRunner.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final EntityMetricHealthTestDescriptor desc;
  private final StringInterpolator stringInterpolator = new StringInterpolator();

  /**
   * Create a EntityMetricHealthRunner from the given HealthTestDescriptor and
   * EntityMetricHealthTestDescriptor.
   *
   * @param descriptor the descriptor for this health test runner
   * @param desc the next gen descriptor for this health test runner
   */
  public EntityMetricHealthRunner(HealthTestDescriptor descriptor,
      EntityMetricHealthTestDescriptor desc) {
    super(checkNotNull(descriptor));
    // Only descriptors flagged as next generation are accepted; for any other descriptor,
    // checkArgument throws IllegalArgumentException.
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
    // Boolean.valueOf is true only for "true" in any letter case, so any other value that is set,
    // such as "yes", disables the test; an unset parameter leaves it enabled.
    if (enabledString != null && !Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Duration testWindow = Duration.standardSeconds(desc.getTimeWindowSec());

    // The scope determines what to check : roles or services
    SubjectType scope = getDescriptor().getSubjectScope();
    if (scope.isRoleSubjectType()) {

      Duration roleStartupTolerance = CMONConfiguration.getSingleton().getRoleStartupTolerance();

      // The status look-back is the longer of the test window and the startup tolerance: a 300 s
      // window with a 180 s tolerance uses 300 s.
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

    Set<MetricInfo> metrics = Sets.newHashSet();

    MetricInfo metric =
        session.getMetricInfoByName(desc.getMetric());
    if (metric == null) {
      THROTTLED_LOG.warn("Metric named {} not found", desc.getMetric());
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    metrics.add(metric);

    MetricInfo divisorMetric = null;
    if (desc.getDivisorMetric() != null) {
      divisorMetric = session.getMetricInfoByName(desc.getDivisorMetric());
      if (divisorMetric == null) {
        THROTTLED_LOG.warn("Divisor metric named {} not found",
            desc.getDivisorMetric());
        return new InvalidConfigurationHealthTestResult(descriptor);
      }
      metrics.add(divisorMetric);
    }

    MetricType metricType = null;
    // Every collected metric must share one type and none may be an aggregate; the first mismatch
    // or aggregate found ends the test as an invalid configuration.
    for (MetricInfo metricInfo : metrics) {
      if (metricType == null) {
        metricType = metricInfo.getType();
      } else if (!metricType.equals(metricInfo.getType())) {
        THROTTLED_LOG.warn("Type of all metrics must be identical: {} has type {}",
            metricInfo.getName(), metricInfo.getType());
        return new InvalidConfigurationHealthTestResult(descriptor);
      }
      if (metricInfo.isAggregate()) {
        THROTTLED_LOG.warn("Metric {} cannot be an aggregate for test {}",
            metricInfo.getName(), desc.getName());
        return new InvalidConfigurationHealthTestResult(descriptor);
      }
    }
    // Only DOUBLE and COUNTER pass; extractValues treats them differently, reading counters as
    // deltas and doubles as raw values.
    if (metricType != MetricType.DOUBLE && metricType != MetricType.COUNTER) {
      THROTTLED_LOG.warn("Metric type {} invalid for test {}", metricType,
          desc.getName());
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    TimeSeriesEntity entity = session.lookupTimeSeriesEntity(subject);
    if (entity == null) {
      THROTTLED_LOG.warn("Time series entity for subject {} not found",
          subject.toString());
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // The window ends now and starts getTimeWindowSec seconds earlier, so 600 covers the last ten
    // minutes.
    Instant end = new Instant();
    Instant start =
        end.minus(TimeUnit.SECONDS.toMillis(desc.getTimeWindowSec()));

    ReadResult<MetricInfo> tseries = session.getTimeSeriesStore()
        .read(entity, start, end, metrics);

    double[] values = extractValues(tseries, metric);
    // If no usable points remain, including a counter whose deltas were all zero or negative, the
    // result is unavailable rather than an aggregate of an empty array.
    if (values.length == 0) {
      return new UnavailableHealthTestResult(descriptor, Summary.NOT_AVAIL);
    }

    double aggregate = AggrFunc.from(desc.getAggregationFunction())
        .aggregate(values);

    if (divisorMetric != null) {
      double[] divisorValues = extractValues(tseries, divisorMetric);
      double divisorAgg = AggrFunc.from(desc.getAggregationFunction())
          .aggregate(divisorValues);
      // A zero divisor aggregate returns unavailable instead of dividing by zero. Because the
      // divisor uses the same aggregation function, an empty divisor series also yields 0 and
      // lands here.
      if (divisorAgg == 0) {
        return new UnavailableHealthTestResult(descriptor);
      }
      // For example, SUM of 50 over SUM of 200 gives 0.25, and that ratio is what is compared and
      // shown.
      aggregate = aggregate / divisorAgg;
    }

    Map<String, String> variables = Maps.newHashMap();
    // Only the displayed string is rounded; the comparisons below use the unrounded aggregate, so
    // 89.996 shows as 90 yet is not greater than 90.
    variables.put(VAR_METRIC_VALUE, DF.format(aggregate));
    DescriptorBasedVariableProvider varProvider =
        DescriptorBasedVariableProvider.of(subject, scmConfigDescriptor,
            variables);

    ComparisonOp comparisonOp = ComparisonOp.from(desc.getComparisonOperator());
    // Red is tested before yellow, and a null threshold skips its level. With GT, red 90 and
    // yellow 75, a value of 80 is yellow, 95 is red and 70 is green.
    if (desc.getRedThreshold() != null &&
        comparisonOp.compare(aggregate, desc.getRedThreshold())) {
      return new GenericHealthTestResult(descriptor, Summary.RED,
          stringInterpolator.interpolate(desc.getRedMessage(), varProvider));
    } else if (desc.getYellowThreshold() != null &&
        comparisonOp.compare(aggregate, desc.getYellowThreshold())) {
      return new GenericHealthTestResult(descriptor, Summary.YELLOW,
          stringInterpolator.interpolate(desc.getYellowMessage(), varProvider));
    }

    return new GenericHealthTestResult(descriptor, Summary.GREEN,
        stringInterpolator.interpolate(desc.getGreenMessage(), varProvider));
  }

  /**
   * Copies one metric's points from the read result into an array; checkState throws
   * IllegalStateException for any point that is not a RawDataPointResult.
   */
  private double[] extractValues(ReadResult<MetricInfo> tseries,
      MetricInfo metric) {
    boolean isCounter = metric.getType() == MetricType.COUNTER;
    List<DataPoint> dataPoints = tseries.getResults().get(metric);
    double[] values = new double[dataPoints.size()];

    int idx = 0;
    for (DataPoint dataPoint : dataPoints) {
      checkState(dataPoint instanceof RawDataPointResult);

      // Counters contribute only their positive deltas
      if (isCounter) {
        // Deltas of zero or less are dropped, so deltas of 5, 0, -3 and 2 yield 5 and 2.
        double counterDelta = RawDataPointResult.getCounterDelta(dataPoint);
        if (counterDelta > 0) {
          values[idx++] = counterDelta;
        }
      } else {
        values[idx++] = dataPoint.getValue();
      }
    }
    // The array was sized for every point; when counter deltas were dropped, it is trimmed to the
    // filled prefix, which here shrinks it from four entries to two.
    if (idx == values.length) {
      return values;
    }
    return Arrays.copyOf(values, idx);
  }
}
