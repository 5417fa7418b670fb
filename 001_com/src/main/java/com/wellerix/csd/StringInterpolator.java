package com.wellerix.csd;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each ${name} in a template with the value its VariableProvider gives for the name. A
 * name the provider has no value for (null) stays as written.
 */
public class StringInterpolator {
  /**
   * "[^}]+" needs at least one character, so "${}" is not matched and stays as written.
   */
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

  public interface VariableProvider {
    String provide(String variableName);
  }

  public String interpolate(String template, VariableProvider provider) {
    if (template == null) {
      return null;
    }
    Matcher m = VARIABLE.matcher(template);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = provider.provide(m.group(1));
      // quoteReplacement makes "$" and "\" in a value be copied literally rather than read as
      // group references.
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
