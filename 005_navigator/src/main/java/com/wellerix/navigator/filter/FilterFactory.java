package com.wellerix.navigator.filter;

import com.wellerix.navigator.tracker.FieldEvaluator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds audit event filters from their JSON configuration (the service setting
 * navigator_audit_event_filter):
 *
 * <pre>
 * {"defaultAction": "accept",
 *  "rules": [{"action": "discard", "fields": [{"name": "username", "match": "(?:hdfs|mapred)"}]}]}
 * </pre>
 *
 * The first rule whose fields all match decides; when none matches, the default action does
 * ("accept" when not given). A field names a property of the event (its getter, e.g. "username"
 * for getUsername()); it matches when its value, as a string, matches the regular expression
 * whole. A null value matches only the empty expression.
 */
public class FilterFactory {

  public Filter createFilter(String json) throws IOException {
    // Unknown keys are ignored; a missing defaultAction stays "accept" and missing rules leave an
    // empty list.
    return new ObjectMapper().readValue(json, RuleFilter.class);
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static class RuleFilter implements Filter {
    @JsonProperty
    String defaultAction = "accept";
    @JsonProperty
    List<Rule> rules = ImmutableList.of();

    @Override
    public boolean accept(Object event) {
      for (Rule rule : rules) {
        if (rule.matches(event)) {
          // Rule order matters: the first match decides and later rules are not looked at.
          return isAccept(rule.action);
        }
      }
      return isAccept(defaultAction);
    }

    private static boolean isAccept(String action) {
      if ("accept".equalsIgnoreCase(action)) {
        return true;
      }
      if ("discard".equalsIgnoreCase(action)) {
        return false;
      }
      // Actions are checked only when used, so a misspelled action throws on the first event that
      // reaches it, not when parsed.
      throw new IllegalArgumentException("Unknown filter action " + action);
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static class Rule {
    @JsonProperty
    String action;
    @JsonProperty
    List<Field> fields = ImmutableList.of();

    /**
     * A rule with no fields matches every event.
     */
    boolean matches(Object event) {
      for (Field field : fields) {
        if (!field.matches(event)) {
          return false;
        }
      }
      return true;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static class Field {
    private FieldEvaluator evaluator;
    private Pattern match;

    @JsonProperty("name")
    void setName(String name) {
      evaluator = new FieldEvaluator(name);
    }

    @JsonProperty("match")
    void setMatch(String regex) {
      // An invalid expression fails when the configuration is parsed; "hdfs" matches "hdfs" but
      // not "hdfs2".
      match = Pattern.compile(regex);
    }

    boolean matches(Object event) {
      Object value = evaluator.eval(event);
      // A null value is matched as the empty string.
      return match.matcher(value == null ? "" : value.toString()).matches();
    }
  }
}
