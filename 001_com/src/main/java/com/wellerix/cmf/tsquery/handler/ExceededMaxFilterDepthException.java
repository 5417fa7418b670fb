package com.wellerix.cmf.tsquery.handler;

/**
 * A filter nested deeper than the handler factory allows.
 */
public class ExceededMaxFilterDepthException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ExceededMaxFilterDepthException(int maxDepth) {
    // Example: maxDepth 3 gives Filter nested deeper than 3 levels.
    super("Filter nested deeper than " + maxDepth + " levels");
  }
}
