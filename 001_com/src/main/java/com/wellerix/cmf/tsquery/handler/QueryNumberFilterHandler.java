/*
 * Base for leaf handlers that test a numeric attribute. The constructor checks the operator and
 * turns the filter value into a number in the attribute's base unit, and satisfiesFilter compares
 * the subclass's reading against that number. A Format supplies the accepted unit suffixes and the
 * error key used when the value cannot be read.
 */
package com.wellerix.cmf.tsquery.handler;

import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.QueryException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares a numeric attribute with a value, using =, !=, <, <=, > or >=. The value may carry a
 * unit that suits the attribute's format (5s, 1KB, 10Bps); a plain number is in the base unit
 * (milliseconds, bytes, bytes per second, byte seconds). An object without the attribute passes
 * no comparison.
 */
public abstract class QueryNumberFilterHandler<T> implements BooleanFilterHandler<T> {

  /** How the value of the filter is written. */
  public enum Format {
    /**
     * RAW has no units, so only a bare number is accepted.
     */
    RAW("tsquery.error.invalid_filter_value.number", ImmutableMap.<String, Double>of()),
    BYTES("tsquery.error.invalid_filter_value.bytes", bytes("")),
    MILLISECONDS("tsquery.error.invalid_filter_value.milliseconds",
        ImmutableMap.<String, Double>builder()
            .put("ms", 1.0)
            .put("s", 1000.0)
            .put("m", 60 * 1000.0)
            .put("h", 60 * 60 * 1000.0)
            .put("d", 24 * 60 * 60 * 1000.0)
            .build()),
    BYTES_PER_SECOND("tsquery.error.invalid_filter_value.bytes_per_second", bytes("ps")),
    BYTE_SECONDS("tsquery.error.invalid_filter_value.byte_seconds", bytes("s"));

    private final String errorKey;
    private final Map<String, Double> units;

    Format(String errorKey, Map<String, Double> units) {
      this.errorKey = errorKey;
      this.units = units;
    }

    /**
     * Builds the suffixes b, kb, mb, gb, tb and pb, each followed by the given suffix, with each
     * factor 1024 times the one before; with "ps", kbps maps to 1024.
     */
    private static Map<String, Double> bytes(String suffix) {
      ImmutableMap.Builder<String, Double> b = ImmutableMap.builder();
      String[] prefixes = { "", "K", "M", "G", "T", "P" };
      double factor = 1;
      for (String prefix : prefixes) {
        // Keys are lowercase because parse lowercases the unit before the lookup, so KB and kb
        // both match.
        b.put((prefix + "B" + suffix).toLowerCase(), factor);
        factor *= 1024;
      }
      return b.build();
    }
  }

  /**
   * A signed decimal number, optional whitespace, then optional letters; exponents and a leading
   * plus sign do not match.
   */
  private static final Pattern NUMBER_WITH_UNIT =
      Pattern.compile("(-?[0-9]+(?:\\.[0-9]+)?)\\s*([a-zA-Z]*)");

  protected final FilterEntityAttribute filter;
  private final double value;

  public QueryNumberFilterHandler(FilterEntityAttribute filter, Format format) {
    this.filter = Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(format);
    // Only the six equality and ordering operators pass; any other operator fails at construction
    // with the invalid_operator error.
    switch (filter.getOp()) {
    case EQUAL:
    case NOT_EQUAL:
    case LESS:
    case LESS_EQUAL:
    case GREATER:
    case GREATER_EQUAL:
      break;
    default:
      throw new QueryException("tsquery.error.invalid_operator",
          ImmutableList.of(filter.getFilterExpression(), filter.getOp().name()));
    }
    this.value = parse(filter, format);
  }

  private static double parse(FilterEntityAttribute filter, Format format) {
    Matcher m = NUMBER_WITH_UNIT.matcher(filter.getValue().trim());
    if (m.matches()) {
      double number = Double.parseDouble(m.group(1));
      String unit = m.group(2).toLowerCase();
      if (unit.isEmpty()) {
        return number;
      }
      // A unit missing from the format's map, such as kb for MILLISECONDS, falls through to the
      // error below.
      Double factor = format.units.get(unit);
      if (null != factor) {
        // Example: "1.5 h" with MILLISECONDS gives 1.5 × 3,600,000 = 5,400,000.
        return number * factor;
      }
    }
    throw new QueryException(format.errorKey,
        ImmutableList.of(filter.getFilterExpression(), filter.getValue()));
  }

  /** The attribute of the object, or null. */
  public abstract Double getValue(T object, String filterPredicate);

  @Override
  public boolean satisfiesFilter(T t) {
    Double actual = getValue(t, filter.getPredicate());
    // A missing attribute fails every operator, != included.
    if (null == actual) {
      return false;
    }
    // Double.compare orders NaN above every number and -0.0 below 0.0, which == does not do.
    int cmp = Double.compare(actual, value);
    switch (filter.getOp()) {
    case EQUAL:
      return cmp == 0;
    case NOT_EQUAL:
      return cmp != 0;
    case LESS:
      return cmp < 0;
    case LESS_EQUAL:
      return cmp <= 0;
    case GREATER:
      return cmp > 0;
    case GREATER_EQUAL:
      return cmp >= 0;
    default:
      throw new IllegalStateException(filter.getOp().toString());
    }
  }
}
