/*
 * Immutable metric definition assembled in code through its Builder: the builder collects the
 * fields, build() checks that the name and numerator unit were set, and the private constructor
 * copies the builder's values, so later builder calls do not change a built descriptor.
 */
package com.wellerix.csd.tools;

import com.wellerix.csd.descriptors.MetricDescriptor;
import com.google.common.base.Preconditions;

/**
 * A metric definition built in code. Its name is the lower-cased prefix of its service or role
 * type, an underscore, and the given name.
 */
public class MetricDescriptorImpl implements MetricDescriptor {
  private final String name;
  private final String label;
  private final String description;
  private final String numeratorUnit;
  private final boolean counter;

  private MetricDescriptorImpl(Builder b) {
    this.name = b.name;
    this.label = b.label;
    this.description = b.description;
    this.numeratorUnit = b.numeratorUnit;
    this.counter = b.counter;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getNumeratorUnit() {
    return numeratorUnit;
  }

  @Override
  public boolean isCounter() {
    return counter;
  }

  public static class Builder {
    private String name;
    private String label;
    private String description;
    private String numeratorUnit;
    private boolean counter;

    /**
     * Joins the lower-cased prefix and the name with an underscore, e.g. prefix "HDFS" and name
     * "reads" give "hdfs_reads"; only the prefix is lower-cased, so the name keeps its case. A
     * null prefix or name throws NullPointerException.
     */
    public Builder setName(String prefix, String name) {
      Preconditions.checkNotNull(prefix);
      Preconditions.checkNotNull(name);
      this.name = prefix.toLowerCase() + "_" + name;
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

    public Builder setNumeratorUnit(String numeratorUnit) {
      this.numeratorUnit = numeratorUnit;
      return this;
    }

    public Builder setIsCounter(boolean counter) {
      this.counter = counter;
      return this;
    }

    /**
     * Label and description may stay null; a name or numerator unit that was never set throws
     * NullPointerException here.
     */
    public MetricDescriptorImpl build() {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(numeratorUnit);
      return new MetricDescriptorImpl(this);
    }
  }
}
