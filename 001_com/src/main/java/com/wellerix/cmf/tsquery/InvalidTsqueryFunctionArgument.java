package com.wellerix.cmf.tsquery;

import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A function called with the wrong number or kind of arguments.
 */
public class InvalidTsqueryFunctionArgument extends QueryException {

  private static final long serialVersionUID = 1L;

  /** The position of an argument. */
  public enum ArgIndex {
    FIRST,
    SECOND,
    THIRD;

    /**
     * The key comes from the lowercased constant name, so FIRST reads
     * "tsquery.error.function_argument.index.first". Renaming a constant needs a matching bundle
     * key.
     */
    String getText() {
      return Translator.t("tsquery.error.function_argument.index." + name().toLowerCase());
    }
  }

  /** What an argument must be. */
  public enum ArgType {
    METRIC_EXPRESSION,
    DOUBLE,
    STRICT_POSITIVE_DOUBLE,
    STAT_FUNCTION,
    ROLE_TYPE,
    ROLE_STATE_OR_HEALTH,
    FACT_NAME;

    /**
     * The key is built the same way: STRICT_POSITIVE_DOUBLE reads
     * "tsquery.error.function_argument.type.strict_positive_double".
     */
    String getText() {
      return Translator.t("tsquery.error.function_argument.type." + name().toLowerCase());
    }
  }

  /**
   * Private so that instances come only from the factories below, which fix each key together with
   * the order of its arguments.
   */
  private InvalidTsqueryFunctionArgument(String key, List<String> args) {
    super(key, args);
  }

  /** The function takes exactly {@code expected} arguments. */
  public static InvalidTsqueryFunctionArgument newInvalidTsqueryFunctionArgument(
      String function, int expected, int actual) {
    // The order is function, expected, actual, and the bundle message depends on it.
    return new InvalidTsqueryFunctionArgument("tsquery.error.function_argument.count",
        ImmutableList.of(function, String.valueOf(expected), String.valueOf(actual)));
  }

  /** The argument at the given position is not of the given kind. */
  public static InvalidTsqueryFunctionArgument newInvalidTsqueryFunctionArgument(
      String function, ArgIndex index, ArgType expectedType) {
    return new InvalidTsqueryFunctionArgument("tsquery.error.function_argument.type",
        ImmutableList.of(function, index.getText(), expectedType.getText()));
  }

  /** The function takes between {@code min} and {@code max} arguments. */
  public static InvalidTsqueryFunctionArgument newInvalidTsqueryFunctionVarNumArgument(
      String function, int min, int max, int actual) {
    return new InvalidTsqueryFunctionArgument("tsquery.error.function_argument.var_count",
        ImmutableList.of(function, String.valueOf(min), String.valueOf(max),
            String.valueOf(actual)));
  }

  /** No argument of the given kind was given. */
  public static InvalidTsqueryFunctionArgument newInvalidTsqueryFunctionMissingArgument(
      String function, ArgType missingType) {
    return new InvalidTsqueryFunctionArgument("tsquery.error.function_argument.missing",
        ImmutableList.of(function, missingType.getText()));
  }
}
