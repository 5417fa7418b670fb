/*
 * A parsed tsquery function call, built by newFunctionMetric from a case-insensitive name. The
 * MetricFunction enum holds each function's return type, minimum argument count and argument
 * kinds. These drive which arguments count as metric children, the return type and the metric
 * type. The schema metrics, padding, fact entity types and units it computes change the parent
 * Metric's results for certain functions.
 */
package com.wellerix.cmf.tsquery;

import com.wellerix.cmf.tsquery.InvalidTsqueryFunctionArgument.ArgType;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * A function call of a tsquery, such as {@code dt(m)}, {@code last(m)} or
 * {@code count_service_roles(datanode, busy)}.
 */
public class FunctionMetric extends Metric {

  /**
   * For each function this gives the return type, the fewest arguments allowed and the kind of
   * each argument position.
   */
  public enum MetricFunction {
    DT(DataType.STREAM, 1, ArgType.METRIC_EXPRESSION),
    DT0(DataType.STREAM, 1, ArgType.METRIC_EXPRESSION),
    GETHOSTFACT(DataType.SCALAR, 2, ArgType.FACT_NAME, ArgType.DOUBLE),
    GETCLUSTERFACT(DataType.SCALAR, 2, ArgType.FACT_NAME, ArgType.DOUBLE),
    MOVING_AVG(DataType.STREAM, 2, ArgType.METRIC_EXPRESSION, ArgType.STRICT_POSITIVE_DOUBLE),
    MIN(DataType.SCALAR, 1, ArgType.METRIC_EXPRESSION),
    MAX(DataType.SCALAR, 1, ArgType.METRIC_EXPRESSION),
    GREATEST(DataType.STREAM, 2, ArgType.METRIC_EXPRESSION, ArgType.METRIC_EXPRESSION),
    LEAST(DataType.STREAM, 2, ArgType.METRIC_EXPRESSION, ArgType.METRIC_EXPRESSION),
    LAST(DataType.SCALAR, 1, ArgType.METRIC_EXPRESSION),
    AVG(DataType.SCALAR, 1, ArgType.METRIC_EXPRESSION),
    /**
     * With a minimum of 0, count_service_roles may be called with no arguments, while its two
     * positions still have kinds.
     */
    COUNT_SERVICE_ROLES(DataType.SCALAR, 0, ArgType.ROLE_TYPE, ArgType.ROLE_STATE_OR_HEALTH),
    SUM(DataType.SCALAR, 1, ArgType.METRIC_EXPRESSION),
    INTEGRAL(DataType.STREAM, 1, ArgType.METRIC_EXPRESSION),
    STATS(DataType.STREAM, 2, ArgType.METRIC_EXPRESSION, ArgType.STAT_FUNCTION),
    COUNTER_DELTA(DataType.STREAM, 1, ArgType.METRIC_EXPRESSION);

    /** The statistics that {@code stats(m, stat)} reads. */
    public enum TsqueryStat {
      AVG,
      COUNTER,
      MAX,
      MIN,
      SAMPLE,
      STD_DEV,
      TOTAL
    }

    private final DataType returnType;
    private final int minRequiredArgs;
    private final List<ArgType> inputTypes;

    MetricFunction(DataType returnType, int minRequiredArgs, ArgType... inputTypes) {
      this.returnType = returnType;
      this.minRequiredArgs = minRequiredArgs;
      this.inputTypes = ImmutableList.copyOf(inputTypes);
    }

    /** The kind of each argument; its size is the most arguments the function takes. */
    public List<ArgType> getInputTypes() {
      return inputTypes;
    }

    public int getMinRequiredArgs() {
      return minRequiredArgs;
    }

    public boolean returnsScalar() {
      return returnType == DataType.SCALAR;
    }

    @Override
    public String toString() {
      // The lower-case name is how the function is written in a tsquery, so MOVING_AVG prints as
      // moving_avg.
      return name().toLowerCase();
    }
  }

  private final MetricFunction function;
  private final List<Metric> args;

  /**
   * The host fact, cluster fact and service role count functions are fact functions. All others
   * are schema functions.
   */
  private FunctionMetric(MetricFunction function, List<Metric> args, String expression) {
    super(function == MetricFunction.GETHOSTFACT || function == MetricFunction.GETCLUSTERFACT
        || function == MetricFunction.COUNT_SERVICE_ROLES
        ? MetricType.FACT_FUNCTION : MetricType.SCHEMA_FUNCTION, expression);
    this.function = function;
    this.args = ImmutableList.copyOf(args);
  }

  /**
   * @param args the arguments as written
   * @param expression the call as written
   * @param functionName the name of the function, in any case
   * @throws UnknownTsqueryMetricFunction if no function has that name
   */
  public static FunctionMetric newFunctionMetric(List<? extends Metric> args, String expression,
      String functionName) {
    Preconditions.checkNotNull(args);
    Preconditions.checkNotNull(expression);
    Preconditions.checkNotNull(functionName);
    MetricFunction function;
    try {
      // Lookup ignores case, so "Moving_Avg" finds MOVING_AVG. A name with no match becomes an
      // UnknownTsqueryMetricFunction.
      function = MetricFunction.valueOf(functionName.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new UnknownTsqueryMetricFunction(functionName);
    }
    return new FunctionMetric(function, ImmutableList.<Metric>copyOf(args), expression);
  }

  public MetricFunction getMetricFunction() {
    return function;
  }

  @Override
  public List<Metric> getChildMetrics() {
    return args;
  }

  /** The arguments in metric-expression positions; names and numbers are left out. */
  @Override
  protected List<Metric> getMetricChildren() {
    List<Metric> ret = Lists.newArrayList();
    List<ArgType> types = function.getInputTypes();
    // Arguments past the declared positions are ignored. For example, stats(m, avg) has the kinds
    // [METRIC_EXPRESSION, STAT_FUNCTION], so only m is kept.
    for (int i = 0; i < args.size() && i < types.size(); i++) {
      if (types.get(i) == ArgType.METRIC_EXPRESSION) {
        ret.add(args.get(i));
      }
    }
    return ret;
  }

  @Override
  public DataType getReturnType() {
    return function.returnType;
  }

  @Override
  public TsquerySchemaMetrics calculateSchemaMetrics(int depth) {
    TsquerySchemaMetrics ret = super.calculateSchemaMetrics(depth);
    // last(m) keeps the data points the parent computed.
    if (function == MetricFunction.LAST) {
      return ret;
    }
    // Every other function reads the whole window of its arguments.
    TsquerySchemaMetrics all = new TsquerySchemaMetrics(ret.metrics, DataPointsNeeded.ALL);
    // With no schema metrics, the parent's result is returned unchanged.
    if (ret.metrics.isEmpty()) {
      return ret;
    }
    return all;
  }

  @Override
  public boolean calculateRequiresPadding(int depth) {
    // These functions read neighboring points, so they always report padding. checkDepth still
    // enforces the depth limit on them.
    if (function == MetricFunction.DT || function == MetricFunction.DT0
        || function == MetricFunction.MOVING_AVG || function == MetricFunction.INTEGRAL
        || function == MetricFunction.COUNTER_DELTA) {
      checkDepth(depth);
      return true;
    }
    return super.calculateRequiresPadding(depth);
  }

  @Override
  public ImmutableSet<TimeSeriesEntityType> calculateEntityTypesForFactMetrics(int depth) {
    ImmutableSet<TimeSeriesEntityType> ret = super.calculateEntityTypesForFactMetrics(depth);
    // The parent's entity types are narrowed to roles and hosts. For example, a set of host and
    // cluster types keeps only the host type.
    if (function == MetricFunction.GETHOSTFACT) {
      // Host facts are found for hosts and for the roles on them.
      Set<TimeSeriesEntityType> hostTypes = Sets.newHashSet(TimeSeriesEntityType.getRoleTypes());
      hostTypes.add(MonitoringTypes.HOST_ENTITY_TYPE);
      return ImmutableSet.copyOf(Sets.intersection(ret, hostTypes));
    }
    return ret;
  }

  @Override
  public Units calculateUnits(int depth) {
    int next = checkDepth(depth);
    // The units follow the function. dt(bytes) gives bytes per second, and integral(bytes per
    // second) gives bytes. Each seconds factor added by dt or integral cancels the other.
    switch (function) {
    case GETHOSTFACT:
    case GETCLUSTERFACT:
      return Units.UNKNOWN_UNITS;
    case COUNT_SERVICE_ROLES:
      return new Units(ImmutableList.of("roles"), ImmutableList.<String>of());
    case DT:
    case DT0:
      if (args.isEmpty()) {
        return Units.UNKNOWN_UNITS;
      }
      return args.get(0).calculateUnits(next)
          .times(new Units(ImmutableList.<String>of(), ImmutableList.of("seconds")));
    case INTEGRAL:
      if (args.isEmpty()) {
        return Units.UNKNOWN_UNITS;
      }
      return args.get(0).calculateUnits(next)
          .times(new Units(ImmutableList.of("seconds"), ImmutableList.<String>of()));
    case GREATEST:
    case LEAST:
      // For greatest and least, a stream argument decides the units over a scalar one. If no
      // argument is a stream, the first argument decides.
      for (Metric arg : args) {
        if (arg.getReturnType() == DataType.STREAM) {
          return arg.calculateUnits(next);
        }
      }
      return args.isEmpty() ? Units.UNKNOWN_UNITS : args.get(0).calculateUnits(next);
    default:
      // The other functions, such as avg or moving_avg, keep their first argument's units. With no
      // arguments the units are UNKNOWN_UNITS.
      return args.isEmpty() ? Units.UNKNOWN_UNITS : args.get(0).calculateUnits(next);
    }
  }
}
