/*
 * A plain bean for one metric health test, filled through setters when the SDL is read; it only
 * holds the test's settings and evaluates nothing. The thresholds are boxed Doubles, so a
 * threshold the JSON leaves out stays null, while the window is a primitive long that reads as 0
 * when absent.
 */
package com.wellerix.csd.descriptors.health;

/**
 * A health test that aggregates a metric (optionally divided by another) over a time window and
 * compares the result with a red and a yellow threshold.
 */
public class EntityMetricHealthTestDescriptor extends HealthTestDescriptor {
  private String metric;
  /**
   * Null when the metric is used on its own rather than as a ratio.
   */
  private String divisorMetric;
  /**
   * Jackson reads this from the constant's name as written in the JSON, such as AVG or LAST.
   */
  private CsdAggregationFunction aggregationFunction;
  private CsdComparisonOperator comparisonOperator;
  /**
   * Boxed so that a missing threshold can be told apart from a threshold of 0.
   */
  private Double redThreshold;
  private Double yellowThreshold;
  /**
   * Seconds; a primitive, so 0 when the JSON leaves it out.
   */
  private long timeWindowSec;
  /**
   * One message per outcome colour, matching the red and yellow thresholds above plus the passing
   * case.
   */
  private String greenMessage;
  private String yellowMessage;
  private String redMessage;

  public String getMetric() {
    return metric;
  }

  public void setMetric(String metric) {
    this.metric = metric;
  }

  public String getDivisorMetric() {
    return divisorMetric;
  }

  public void setDivisorMetric(String divisorMetric) {
    this.divisorMetric = divisorMetric;
  }

  public CsdAggregationFunction getAggregationFunction() {
    return aggregationFunction;
  }

  public void setAggregationFunction(CsdAggregationFunction aggregationFunction) {
    this.aggregationFunction = aggregationFunction;
  }

  public CsdComparisonOperator getComparisonOperator() {
    return comparisonOperator;
  }

  public void setComparisonOperator(CsdComparisonOperator comparisonOperator) {
    this.comparisonOperator = comparisonOperator;
  }

  public Double getRedThreshold() {
    return redThreshold;
  }

  public void setRedThreshold(Double redThreshold) {
    this.redThreshold = redThreshold;
  }

  public Double getYellowThreshold() {
    return yellowThreshold;
  }

  public void setYellowThreshold(Double yellowThreshold) {
    this.yellowThreshold = yellowThreshold;
  }

  public long getTimeWindowSec() {
    return timeWindowSec;
  }

  public void setTimeWindowSec(long timeWindowSec) {
    this.timeWindowSec = timeWindowSec;
  }

  public String getGreenMessage() {
    return greenMessage;
  }

  public void setGreenMessage(String greenMessage) {
    this.greenMessage = greenMessage;
  }

  public String getYellowMessage() {
    return yellowMessage;
  }

  public void setYellowMessage(String yellowMessage) {
    this.yellowMessage = yellowMessage;
  }

  public String getRedMessage() {
    return redMessage;
  }

  public void setRedMessage(String redMessage) {
    this.redMessage = redMessage;
  }
}
