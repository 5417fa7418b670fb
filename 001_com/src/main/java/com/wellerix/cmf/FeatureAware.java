/*
 * Lets an implementing type report one ProductState.Feature through getFeature.
 */
package com.wellerix.cmf;

public interface FeatureAware {
  public ProductState.Feature getFeature();
}
