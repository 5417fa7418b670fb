package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

/**
 * Parses tsquery text. A syntax error is thrown as a {@link QueryException} whose message reads
 * {@code Invalid syntax: <parser message>. <query>}.
 */
public class TsqueryUtils {

  private TsqueryUtils() {
  }

  /**
   * Each call builds its own lexer and parser, so no two parses share state.
   */
  private static TsqueryParser newParser(String text) {
    TsqueryLexer lexer = new TsqueryLexer(new ANTLRStringStream(text));
    return new TsqueryParser(new CommonTokenStream(lexer));
  }

  private static QueryException syntaxError(TsqueryParser parser, RecognitionException e) {
    // The parser's own text for the error, written in terms of its token names.
    return QueryException.newInvalidSyntax(parser.getErrorMessage(e, parser.getTokenNames()));
  }

  /** The statements of a tsquery ({@code q1; q2; ...}), in order. */
  public static List<TimeSeriesQuery> getParsedQuery(String tsquery) {
    // A null text fails here, before any lexer is built.
    Preconditions.checkNotNull(tsquery);
    TsqueryParser parser = newParser(tsquery);
    try {
      // Only RecognitionException becomes a syntax error; anything else the parser throws passes
      // through unchanged.
      return parser.queries();
    } catch (RecognitionException e) {
      throw syntaxError(parser, e);
    }
  }

  /** A filter alone, as work item searches write them ({@code query_duration > 5s and ...}). */
  public static Filter getParsedFilter(String filter) {
    Preconditions.checkNotNull(filter);
    TsqueryParser parser = newParser(filter);
    try {
      return parser.filterOnly();
    } catch (RecognitionException e) {
      throw syntaxError(parser, e);
    }
  }

  /** The leaf filters of every statement of a tsquery, in order. */
  public static List<Filter> getAllFilters(String tsquery) {
    // A statement without a filter adds nothing, so a tsquery with no filters gives an empty list.
    List<Filter> ret = Lists.newArrayList();
    for (TimeSeriesQuery query : getParsedQuery(tsquery)) {
      Filter root = query.getSpec().getRootFilter();
      if (null == root) {
        continue;
      }
      addLeaves(root, ret);
    }
    return ret;
  }

  private static void addLeaves(Filter filter, List<Filter> leaves) {
    // A node with no children counts as a leaf. AND and OR nodes are never added, only what they
    // hold, depth first and in order. Example: a and (b or c) gives a, b, c.
    if (filter.getFilters().isEmpty()) {
      leaves.add(filter);
    }
    for (Filter child : filter.getFilters()) {
      addLeaves(child, leaves);
    }
  }

  /** A trigger: {@code IF (condition) DO action}. */
  public static Alarm getParsedAlarm(String alarm) {
    Preconditions.checkNotNull(alarm);
    TsqueryParser parser = newParser(alarm);
    try {
      return parser.alarm();
    } catch (RecognitionException e) {
      throw syntaxError(parser, e);
    }
  }
}
