package com.wellerix.csd.descriptors;

/**
 * The definition of a metric a service descriptor declares.
 */
public interface MetricDescriptor {
  /**
   * Read-only: the interface declares no setters and sets no rule on null values.
   */
  String getName();

  String getLabel();

  String getDescription();

  String getNumeratorUnit();

  boolean isCounter();
}
