/*
 * Checks IndentableStringBuilder: appendNoIndent and chained appends stay on one line, indent()
 * prefixes later lines with two spaces, and dedent() removes the prefix.
 */
package com.wellerix.enterprise;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestIndentableStringBuilder {

  @Test
  public void testIndentableStringBuilder() {
    IndentableStringBuilder isb = new IndentableStringBuilder();
    isb.append("x");
    isb.appendNoIndent("y").append("z").newline();
    isb.indent();
    isb.append("w").newline();
    isb.append("v").newline();
    isb.dedent();
    isb.append("u");
    assertEquals("xyz\n  w\n  v\nu", isb.toString());
  }
}
