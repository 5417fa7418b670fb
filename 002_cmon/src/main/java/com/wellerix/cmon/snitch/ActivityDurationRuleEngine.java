package com.wellerix.cmon.snitch;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ActivityDurationRuleEngine translates regular expressions of
 * "monitored activities" into maximum durations.
 * <p/>
 * For example, maybe you want to see all MapReduce jobs in the USER pool to finish
 * within 10 minutes, while all others can finish up to 1 hour:
 * <p/>
 * mapreduce\.job\.pool\=USER = 10
 * mapreduce\.job=60
 * <p/>
 * IF a rule can't be parsed immediately in the constructor, then the rule engine
 * will always say there is no valid duration for the activity and
 * hasValidConfiguration() will return false for diagnosing the problem.
 */
public class ActivityDurationRuleEngine {

  static final Logger LOG = LoggerFactory.getLogger(
      ActivityDurationRuleEngine.class);

  /**
   * Stays empty when parsing fails, so getMaxDuration returns null for every activity.
   */
  private final List<DurationRule> durationRules;
  private final String rulesString;
  private final boolean validConfiguration;

  /**
   * Left at 0 when the configuration is valid.
   */
  private int badLineNum;
  private int badColumnNum;

  /**
   * A syntax error is logged and recorded, never thrown; no rule from a bad string is kept, even
   * from the lines before the error.
   */
  ActivityDurationRuleEngine(String rulesString) {
    this.rulesString = rulesString;
    this.durationRules = Lists.newArrayList();

    boolean validConfiguration = true;
    try {
      durationRules.addAll(parseRules(rulesString));
    } catch (ActivityDurationSyntaxException e) {
      LOG.error("Invalid activity rules Slow activity processing disabled!", e);
      validConfiguration = false;

      this.badColumnNum = e.getColNum();
      this.badLineNum = e.getLineNum();
    }
    this.validConfiguration = validConfiguration;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).
        add("validConfiguration", validConfiguration).
        toString();
  }

  @VisibleForTesting
  static class DurationRule {
    private final String regex;
    private final Pattern pattern;
    private final Duration duration;

    @VisibleForTesting
    DurationRule(String regex, Duration duration) {
      this.regex = regex;
      this.pattern = Pattern.compile(regex);
      this.duration = duration;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).
          add("regex", regex).
          add("duration", duration).
          toString();
    }

    /**
     * Uses matches(), so the regex has to match the whole activity string, not just part of it.
     */
    private boolean matches(String requestString) {
      Matcher matcher = pattern.matcher(requestString);
      return matcher.matches();
    }

    Duration getDuration() {
      return duration;
    }

    String getRegex() {
      return regex;
    }
  }


  /**
   * Each non-blank line has the form "regex = minutes". The split is at the last '=', so the regex
   * may contain '='. For example, "a\=b = 10" gives the regex "a\=b" with 600000 ms. Line numbers
   * start at 1.
   */
  public static List<DurationRule> parseRules(String durations) throws
      ActivityDurationSyntaxException {
    List<DurationRule> response = Lists.newArrayList();


    // Matches \n and \r\n
    String[] lines = durations.split("\\r?\\n");
    // Blank lines are skipped but still counted, so reported line numbers match the input.
    for (int lineNum = 1; lineNum <= lines.length; lineNum++) {
      String line = lines[lineNum - 1];
      // Skip empty lines
      if (line.matches("^\\s*$")) {
        continue;
      }

      int equalIndex = line.lastIndexOf('=');
      if (equalIndex == -1) {
        throw new ActivityDurationSyntaxException("Missing equal sign", lineNum, 0);
      }
      String durationString = line.substring(equalIndex + 1);
      // Only non-negative whole numbers pass, with optional whitespace around them. Signs,
      // decimals and units are rejected.
      if (!durationString.matches("^\\s*\\d+\\s*$")) {
        throw new ActivityDurationSyntaxException("Invalid or missing duration string",
            lineNum, equalIndex);
      }
      String activityString = line.substring(0, equalIndex).trim();
      if (activityString.length() == 0) {
        throw new ActivityDurationSyntaxException("Missing activity regex", lineNum, 0);
      }
      try {
        // Make sure this is a valid regex
        Pattern.compile(activityString);
      } catch (PatternSyntaxException pse) {
        throw new ActivityDurationSyntaxException("Invalid activity regex: " + pse.toString(),
            lineNum, 0);
      }

      // A digit string too large for an int throws NumberFormatException, which the constructor
      // does not catch.
      int maxDurationInMinutes =
          Integer.parseInt(durationString.trim());
      Duration maxDuration = new Duration(
          TimeUnit.MINUTES.toMillis(maxDurationInMinutes));

      response.add(new DurationRule(activityString, maxDuration));
    }

    return response;
  }

  /**
   * Use the duration rules to find the duration corresponding to a particular
   * activity string, if any. If the engine could not be configured successfully,
   * this will always return null.
   *
   * @param activityString Activity string to check
   * @return Duration for this activity, or null if no rule has been configured for it.
   */
  public Duration getMaxDuration(String activityString) {
    // Rules are tried in input order and the first match wins, so more specific rules must come
    // before broader ones.
    for (DurationRule setting : durationRules) {
      if (setting.matches(activityString)) {
        return setting.getDuration();
      }
    }
    return null;
  }

  /**
   *
   * @return If all duration rules in this configuration have
   * a valid syntax, then true is returned. Else
   * false. Using this rules engine to return durations when
   * hasValidConfiguration() returns false will always result in
   * "no matching rule".
   */
  public boolean hasValidConfiguration() {
    return validConfiguration;
  }

  public String getRulesString() {
    return rulesString;
  }

  public int getBadColumnNum() {
    return badColumnNum;
  }

  public int getBadLineNum() {
    return badLineNum;
  }

  /**
   * Returns a read-only view of the rules.
   */
  List<DurationRule> getDurationRules() {
    return Collections.unmodifiableList(durationRules);
  }
}
