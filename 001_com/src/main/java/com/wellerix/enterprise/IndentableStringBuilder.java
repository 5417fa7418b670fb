package com.wellerix.enterprise;

/**
 * A string builder for indented multi-line dumps: {@link #append} starts with the current
 * indentation, {@link #appendNoIndent} continues a line.
 */
public class IndentableStringBuilder {
  private static final String INDENT = "  ";

  private final StringBuilder sb = new StringBuilder();
  private int level = 0;

  public IndentableStringBuilder append(String s) {
    // Indentation is written on every append call, so two append calls on one line indent it twice
    // in the middle.
    for (int i = 0; i < level; i++) {
      sb.append(INDENT);
    }
    sb.append(s);
    return this;
  }

  public IndentableStringBuilder appendNoIndent(String s) {
    sb.append(s);
    return this;
  }

  public IndentableStringBuilder newline() {
    sb.append('\n');
    return this;
  }

  public IndentableStringBuilder indent() {
    level++;
    return this;
  }

  public IndentableStringBuilder dedent() {
    // Extra dedent calls stop at zero instead of going negative.
    if (level > 0) {
      level--;
    }
    return this;
  }

  @Override
  public String toString() {
    return sb.toString();
  }
}
