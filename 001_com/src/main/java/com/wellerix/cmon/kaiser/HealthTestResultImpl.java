package com.wellerix.cmon.kaiser;

import com.google.common.base.Preconditions;

/**
 * This generic class provides a health test result for a test and a subject
 * combination.
 */
public class HealthTestResultImpl extends HealthTestSummaryImpl implements HealthTestResult {

  /**
   * @see {@link HealthTestResult#getTestResultExplanation()}.
   */
  private final String explanation;

  /**
   * Constructor for {@link HealthTestResultImpl}.
   *
   * @param descriptor the descriptor for the health test, cannot be
   *        <code>null</code>.
   * @param summary the health test summary, including result i.e. GREEN,
   *        RED,...
   * @param explanation A human readable explanation for the result. Must not be
   *        <code>null</code>
   * @param suppressed Indicate whether the health test is suppressed.
   */
  public HealthTestResultImpl(HealthTestDescriptor descriptor,
      Summary summary, String explanation, boolean suppressed) {

    super(descriptor, summary, suppressed);

    // Checked after super(), so a null explanation fails only once the descriptor and summary are
    // accepted.
    Preconditions.checkNotNull(explanation);

    // Interning shares storage when many results carry the same explanation text.
    this.explanation = explanation.intern();
  }

  @Override
  public String getTestResultExplanation() {
    return explanation;
  }
}
