package com.wellerix.cmf.tsquery;

import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A query that cannot be answered as written. The message is a key of a message bundle; its
 * arguments are completed with the query text when the message is shown.
 */
public class QueryException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  static final String INVALID_SYNTAX_KEY = "tsquery.error.invalid_syntax";

  private final String key;
  private final List<String> args;

  public QueryException(String key, List<String> args) {
    // The runtime message is the key followed by the argument list, for example
    // "tsquery.error.unknown_table [foo]".
    super(key + " " + args);
    this.key = Preconditions.checkNotNull(key);
    this.args = ImmutableList.copyOf(args);
  }

  /** An error whose message is already written out; it is shown as it is. */
  public QueryException(String message) {
    super(Preconditions.checkNotNull(message));
    // A null key marks a message that is already written out; getMessage(String) returns it
    // without translating.
    this.key = null;
    this.args = ImmutableList.of();
  }

  /** A syntax error, with the parser's own message. */
  static QueryException newInvalidSyntax(String parserMessage) {
    return new QueryException(INVALID_SYNTAX_KEY, ImmutableList.of(parserMessage));
  }

  public String getKey() {
    return key;
  }

  public List<String> getArgs() {
    return args;
  }

  /** The message for the user, naming the query it is about. */
  public String getMessage(String tsquery) {
    if (null == key) {
      return getMessage();
    }
    List<Object> all = Lists.<Object>newArrayList(args);
    // The query text comes after the stored arguments, so with two arguments it fills the third
    // placeholder.
    all.add(tsquery);
    return Translator.t(key, all.toArray());
  }

  /** Same as {@link #getMessage(String)}. */
  public String getTranslatedErrorMessage(String tsquery) {
    return getMessage(tsquery);
  }
}
