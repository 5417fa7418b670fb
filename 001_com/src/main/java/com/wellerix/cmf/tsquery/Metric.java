package com.wellerix.cmf.tsquery;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A metric expression of a tsquery: a schema metric, a constant, an arithmetic combination or a
 * function call. Every recursive walk takes the depth it may still descend, and a tree deeper
 * than that is refused with {@link TooManyNestedParenthesisQueryException}.
 */
public abstract class Metric {

  public enum MetricType {
    ATOM,
    SCALAR,
    COMPOSITE,
    SCHEMA_FUNCTION,
    FACT_FUNCTION
  }

  /** What an expression yields: one value, or a series of values. */
  public enum DataType {
    SCALAR,
    STREAM
  }

  /** How many points of the schema metrics an expression reads. */
  public enum DataPointsNeeded {
    ALL,
    LAST_VALUE
  }

  /** The schema metrics an expression reads, and whether their last value is enough. */
  public static class TsquerySchemaMetrics {
    public final Set<MetricInfo> metrics;
    private DataPointsNeeded dataPointsNeeded;

    public TsquerySchemaMetrics(Set<MetricInfo> metrics, DataPointsNeeded dataPointsNeeded) {
      // Copied into a mutable set so that addAll and clear never touch the caller's set. Callers
      // may pass an immutable set.
      this.metrics = Sets.newHashSet(Preconditions.checkNotNull(metrics));
      this.dataPointsNeeded = Preconditions.checkNotNull(dataPointsNeeded);
    }

    public boolean onlyNeedLastValue() {
      return dataPointsNeeded == DataPointsNeeded.LAST_VALUE;
    }

    public void addAll(TsquerySchemaMetrics other) {
      metrics.addAll(other.metrics);
      // One part that needs all points makes the whole need all points. Only clear() brings
      // LAST_VALUE back.
      if (!other.onlyNeedLastValue()) {
        dataPointsNeeded = DataPointsNeeded.ALL;
      }
    }

    public void clear() {
      metrics.clear();
      dataPointsNeeded = DataPointsNeeded.LAST_VALUE;
    }

    /** The union: the last value is enough only when it is enough for every part. */
    public static TsquerySchemaMetrics combineSchemaMetrics(Collection<TsquerySchemaMetrics> all) {
      // Starts at LAST_VALUE so that an empty collection, such as a node with no metric children,
      // reads nothing and needs no points.
      TsquerySchemaMetrics ret =
          new TsquerySchemaMetrics(Sets.<MetricInfo>newHashSet(), DataPointsNeeded.LAST_VALUE);
      for (TsquerySchemaMetrics one : all) {
        ret.addAll(one);
      }
      return ret;
    }
  }

  /** Units as numerators over denominators. */
  public static class Units {
    public static final Units UNKNOWN_UNITS =
        new Units(ImmutableList.<String>of("UNKNOWN"), ImmutableList.<String>of());
    static final Units NO_UNITS =
        new Units(ImmutableList.<String>of(), ImmutableList.<String>of());

    private final List<String> numerators;
    private final List<String> denominators;

    Units(List<String> numerators, List<String> denominators) {
      this.numerators = ImmutableList.copyOf(numerators);
      this.denominators = ImmutableList.copyOf(denominators);
    }

    public List<String> getNumerators() {
      return numerators;
    }

    public List<String> getDenominators() {
      return denominators;
    }

    /** The product, with units that stand above and below cancelled. */
    Units times(Units other) {
      // This is an identity check, so only the shared UNKNOWN_UNITS instance spreads to the
      // product.
      if (this == UNKNOWN_UNITS || other == UNKNOWN_UNITS) {
        return UNKNOWN_UNITS;
      }
      List<String> num = Lists.newArrayList(numerators);
      num.addAll(other.numerators);
      List<String> den = Lists.newArrayList(denominators);
      den.addAll(other.denominators);
      // Loops over a copy because num is changed inside the loop. Each match cancels one
      // occurrence on each side: bytes/seconds times seconds gives bytes with no denominator.
      for (String unit : ImmutableList.copyOf(num)) {
        if (den.remove(unit)) {
          num.remove(unit);
        }
      }
      return new Units(num, den);
    }

    Units inverse() {
      if (this == UNKNOWN_UNITS) {
        return UNKNOWN_UNITS;
      }
      // Swaps the lists. UNKNOWN_UNITS is returned as itself so that identity checks still find
      // it.
      return new Units(denominators, numerators);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Units)) {
        return false;
      }
      Units other = (Units) o;
      // The lists are compared in order, so [a, b] and [b, a] are different units.
      return numerators.equals(other.numerators) && denominators.equals(other.denominators);
    }

    @Override
    public int hashCode() {
      return numerators.hashCode() * 31 + denominators.hashCode();
    }
  }

  private final MetricType type;
  private final String expression;

  protected Metric(MetricType type, String expression) {
    this.type = Preconditions.checkNotNull(type);
    this.expression = Preconditions.checkNotNull(expression);
  }

  public MetricType getType() {
    return type;
  }

  /** The expression as written in the query. */
  public String getExpression() {
    return expression;
  }

  /** The operands or arguments; empty for atoms and constants. */
  public List<Metric> getChildMetrics() {
    return ImmutableList.of();
  }

  /** The operations between the operands of a composite; empty otherwise. */
  public List<CompositeMetric.ArithmeticOperation> getOperations() {
    return ImmutableList.of();
  }

  /** The schema metric of an atom, once known; null otherwise. */
  public MetricInfo getMetricInfo() {
    return null;
  }

  public abstract DataType getReturnType();

  /** The children that are metric expressions (function arguments such as a role type are not). */
  protected List<Metric> getMetricChildren() {
    return getChildMetrics();
  }

  /**
   * Returns the budget left for the children. A depth of 0 still lets this node through and leaves
   * -1, so any child throws. Depth 2 therefore allows the root, a child and a grandchild, and a
   * great-grandchild throws.
   */
  protected static int checkDepth(int depth) {
    if (depth < 0) {
      throw new TooManyNestedParenthesisQueryException();
    }
    return depth - 1;
  }

  public TsquerySchemaMetrics calculateSchemaMetrics(int depth) {
    int next = checkDepth(depth);
    List<TsquerySchemaMetrics> parts = Lists.newArrayList();
    // A node without metric children gets an empty set with LAST_VALUE.
    for (Metric child : getMetricChildren()) {
      parts.add(child.calculateSchemaMetrics(next));
    }
    return TsquerySchemaMetrics.combineSchemaMetrics(parts);
  }

  /** The names of the atoms that the schema does not know. */
  public ImmutableList<String> calculateUnknownMetrics(int depth) {
    int next = checkDepth(depth);
    ImmutableList.Builder<String> ret = ImmutableList.builder();
    for (Metric child : getMetricChildren()) {
      ret.addAll(child.calculateUnknownMetrics(next));
    }
    return ret.build();
  }

  public abstract Units calculateUnits(int depth);

  /** True when computing the expression needs data from before or after the query window. */
  public boolean calculateRequiresPadding(int depth) {
    int next = checkDepth(depth);
    for (Metric child : getMetricChildren()) {
      if (child.calculateRequiresPadding(next)) {
        return true;
      }
    }
    return false;
  }

  /** The entity types for which every fact the expression reads can be looked up. */
  public ImmutableSet<TimeSeriesEntityType> calculateEntityTypesForFactMetrics(int depth) {
    int next = checkDepth(depth);
    // Starts from every entity type, and each child narrows the set. A node with no metric
    // children keeps all types.
    Set<TimeSeriesEntityType> ret = Sets.newHashSet(TimeSeriesEntityType.getAllTypes());
    for (Metric child : getMetricChildren()) {
      ret.retainAll(child.calculateEntityTypesForFactMetrics(next));
    }
    return ImmutableSet.copyOf(ret);
  }

  /** Looks up the schema metric of every atom in the given source. */
  public void updateFromMetricInfoSource(MetricInfo.MetricInfoSource source, int depth) {
    Preconditions.checkNotNull(source);
    int next = checkDepth(depth);
    for (Metric child : getMetricChildren()) {
      child.updateFromMetricInfoSource(source, next);
    }
  }

  @Override
  public String toString() {
    return expression;
  }
}
