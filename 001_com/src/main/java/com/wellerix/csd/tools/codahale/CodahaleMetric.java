/*
 * Immutable definition of one Codahale metric, built only through the nested Builder: each setter
 * records one field and returns the builder for chaining, build() checks the required fields, and
 * the private constructor copies every field across.
 */
package com.wellerix.csd.tools.codahale;

import com.google.common.base.Preconditions;

/**
 * The definition of a Codahale metric that a component publishes: its name, texts, kind, units
 * and the JMX context it is read from.
 */
public class CodahaleMetric {
  private final String name;
  private final String label;
  private final String description;
  /**
   * One of the five CodahaleMetricType values; build() refuses null here.
   */
  private final CodahaleMetricTypes.CodahaleMetricType codahaleMetricType;
  private final String numerator;
  private final String denominator;
  private final String numeratorForCounterMetric;
  private final String context;

  /**
   * Copies the builder's values into final fields, so changing the builder after build() leaves
   * the built metric as it was.
   */
  private CodahaleMetric(Builder b) {
    this.name = b.name;
    this.label = b.label;
    this.description = b.description;
    this.codahaleMetricType = b.codahaleMetricType;
    this.numerator = b.numerator;
    this.denominator = b.denominator;
    this.numeratorForCounterMetric = b.numeratorForCounterMetric;
    this.context = b.context;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public String getDescription() {
    return description;
  }

  public CodahaleMetricTypes.CodahaleMetricType getCodahaleMetricType() {
    return codahaleMetricType;
  }

  public String getNumerator() {
    return numerator;
  }

  public String getDenominator() {
    return denominator;
  }

  public String getNumeratorForCounterMetric() {
    return numeratorForCounterMetric;
  }

  public String getContext() {
    return context;
  }

  /**
   * A builder can be reused: build() reads its current fields, so each call yields a separate
   * metric with the values set so far.
   */
  public static class Builder {
    private String name;
    private String label;
    private String description;
    private CodahaleMetricTypes.CodahaleMetricType codahaleMetricType;
    private String numerator;
    private String denominator;
    private String numeratorForCounterMetric;
    private String context;

    /**
     * Stored as given, with no prefix or case change, unlike the name built by
     * MetricDescriptorImpl.Builder.
     */
    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setLabel(String label) {
      this.label = label;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setCodahaleMetricType(CodahaleMetricTypes.CodahaleMetricType type) {
      this.codahaleMetricType = type;
      return this;
    }

    public Builder setNumerator(String numerator) {
      this.numerator = numerator;
      return this;
    }

    public Builder setDenominator(String denominator) {
      this.denominator = denominator;
      return this;
    }

    public Builder setNumeratorForCounterMetric(String numeratorForCounterMetric) {
      this.numeratorForCounterMetric = numeratorForCounterMetric;
      return this;
    }

    public Builder setContext(String context) {
      this.context = context;
      return this;
    }

    /**
     * Only the name and the metric type are required; a null in either throws
     * NullPointerException, while label, description, numerator, denominator and context may stay
     * null.
     */
    public CodahaleMetric build() {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(codahaleMetricType);
      return new CodahaleMetric(this);
    }
  }
}
