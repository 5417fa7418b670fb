package com.wellerix.csd.tools.codahale;

/**
 * The kinds of Codahale (Yammer) metrics, and the derived statistics of the complex ones, each
 * published under the base metric name plus its suffix.
 */
public class CodahaleMetricTypes {

  public enum CodahaleMetricType {
    COUNTER, GAUGE, HISTOGRAM, METER, TIMER
  }

  /** A statistic derived from a histogram or a timer. */
  public interface ComplexCodahaleMetric {
    String suffix();
  }

  /**
   * A published name is the base name plus the suffix. For example, "requests" with PERCENTILE_99
   * gives "requests_99th_percentile". Changing a suffix changes the published name.
   */
  public enum HistogramMetricType implements ComplexCodahaleMetric {
    COUNT("_count"),
    MAX("_max"),
    MIN("_min"),
    MEAN("_mean"),
    STDDEV("_stddev"),
    MEDIAN("_median"),
    PERCENTILE_75("_75th_percentile"),
    PERCENTILE_99("_99th_percentile"),
    PERCENTILE_999("_999th_percentile");

    private final String suffix;

    HistogramMetricType(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String suffix() {
      return suffix;
    }
  }

  /**
   * The first nine constants match HistogramMetricType; a timer adds three rate statistics.
   */
  public enum TimerMetricType implements ComplexCodahaleMetric {
    COUNT("_count"),
    MAX("_max"),
    MIN("_min"),
    MEAN("_mean"),
    STDDEV("_stddev"),
    MEDIAN("_median"),
    PERCENTILE_75("_75th_percentile"),
    PERCENTILE_99("_99th_percentile"),
    PERCENTILE_999("_999th_percentile"),
    ONE_MIN_RATE("_1min_rate"),
    FIVE_MIN_RATE("_5min_rate"),
    FIFTEEN_MIN_RATE("_15min_rate");

    private final String suffix;

    TimerMetricType(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String suffix() {
      return suffix;
    }
  }

  private CodahaleMetricTypes() {
  }
}
