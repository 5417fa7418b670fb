/*
 * Holds a health test descriptor together with a summary and an explanation message. The runners
 * build it after choosing a grade and interpolating the message, and its two getters return those
 * values as given.
 */
package com.wellerix.cmon.kaiser.generic;

import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;

public class GenericHealthTestResult extends AbstractHealthTestResult {

  private final Summary summary;
  private final String message;

  public GenericHealthTestResult(HealthTestDescriptor descriptor, Summary summary,
                                 String message) {
    super(descriptor);
    this.summary = summary;
    this.message = message;
  }

  @Override
  public Summary getTestSummary() {
    return summary;
  }

  @Override
  public String getTestResultExplanation() {
    return message;
  }

}
