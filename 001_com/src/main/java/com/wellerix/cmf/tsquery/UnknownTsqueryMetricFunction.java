package com.wellerix.cmf.tsquery;

import com.google.common.collect.ImmutableList;

/**
 * A function name that the language does not know. The message is the name.
 */
public class UnknownTsqueryMetricFunction extends QueryException {

  private static final long serialVersionUID = 1L;

  private final String functionName;

  public UnknownTsqueryMetricFunction(String functionName) {
    super("tsquery.error.unknown_metric_function", ImmutableList.of(functionName));
    // The name is also kept as the message argument.
    this.functionName = functionName;
  }

  @Override
  public String getMessage() {
    // The message is the bare name, not text built from the error key.
    return functionName;
  }
}
