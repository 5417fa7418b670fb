/*
 * Checks the rule text that ActivityDurationRuleEngine accepts and the durations it returns for
 * activity names. Rules are newline-separated regex=minutes pairs. The tests cover which shapes
 * parseRules must accept or reject, and which rule wins a getMaxDuration lookup. Minute counts in
 * the text become joda Durations, so 5 means 300000 ms.
 */
package com.wellerix.cmon.snitch;

import com.wellerix.cmon.snitch.ActivityDurationRuleEngine.DurationRule;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for {@link com.wellerix.cmon.snitch.ActivityDurationRuleEngine}
 */
public class TestActivityDurationRuleEngine {

  static final Logger LOG = LoggerFactory.getLogger(TestActivityDurationRuleEngine.class);

  /**
   * The AssertionError thrown by Assert.fail is an Error, not an Exception, so a failure on an
   * unexpected success escapes the catch below. A parse failure leaves the empty list as the
   * result.
   */
  private List<DurationRule> testHelper(String durationRules, boolean shouldSucceed) {
    List<DurationRule> answer = Lists.newArrayList();
    try {
      answer = ActivityDurationRuleEngine.parseRules(durationRules);
      if (! shouldSucceed) Assert.fail("Expected to fail but didn't: " + durationRules);
    } catch (Exception e) {
      if (shouldSucceed) Assert.fail("Expected to succeed but didn't: " + durationRules);
      LOG.error("Test failed as expected", e);
    }
    return answer;
  }

  private Duration newDuration(int numMinutes) {
    return new Duration(TimeUnit.MINUTES.toMillis(numMinutes));
  }

  /**
   * Compares the regex and duration of each rule by position, so the order must match as well as
   * the count; DurationRule's own equality is not used.
   */
  private void checkResponse(List<DurationRule> expected,
                             List<DurationRule> found) {
    Assert.assertEquals("Correct number responses", expected.size(), found.size());
    int i = 0;
    for (DurationRule expectedSetting : expected) {
      DurationRule foundSetting = found.get(i);
      Assert.assertEquals("Correct regex", expectedSetting.getRegex(), foundSetting.getRegex());
      Assert.assertEquals("Correct duration", expectedSetting.getDuration(), foundSetting.getDuration());
      i++;
    }
  }

  private void checkSingleResponse(List<DurationRule> response) {
    // Every whitespace variant below must yield this one rule, so spaces around both the regex and
    // the number are trimmed.
    checkResponse(Arrays.asList(new DurationRule[] {new DurationRule("myjob", newDuration(5))}), response);
  }

  @Test
  public void testEmptyConfig() {
    // Empty or whitespace-only text parses to no rules rather than failing.
    checkResponse(Lists.<DurationRule>newArrayList(), testHelper("", true));
  }

  @Test
  public void testWhitespaceOnly() {
    checkResponse(Lists.<DurationRule>newArrayList(), testHelper(" ", true));
  }

  @Test
  public void testWhitespaceOnlyWithNewlines() {
    checkResponse(Lists.<DurationRule>newArrayList(), testHelper(" \n \n", true));
  }

  @Test
  public void testOneEntry() {
    List<DurationRule> response = testHelper("myjob=5", true);
    checkSingleResponse(response);
  }

  @Test
  public void testWhitespaceRegexStart() {
    List<DurationRule> response = testHelper("   myjob=5", true);
    checkSingleResponse(response);
  }

  @Test
  public void testWhitespaceRegexEnd() {
    List<DurationRule> response = testHelper("myjob   =5", true);
    checkSingleResponse(response);
  }

  @Test
  public void testWhitespaceDurationStart() {
    List<DurationRule> response = testHelper("myjob=   5", true);
    checkSingleResponse(response);
  }

  @Test
  public void testWhitespaceDurationEnd() {
    List<DurationRule> response = testHelper("myjob=5  ", true);
    checkSingleResponse(response);
  }

  @Test
  public void testMultiEntries() {
    List<DurationRule> response = testHelper("myjob1=44\nmyjob2=999\nmyjob3=123", true);
    checkResponse(Arrays.asList(new DurationRule[] {
        new DurationRule("myjob1", newDuration(44)),
        new DurationRule("myjob2", newDuration(999)),
        new DurationRule("myjob3", newDuration(123))}),
        response);
  }

  @Test
  public void testInvalidTextAtStart() {
    testHelper("foo", false);
  }

  @Test
  public void testMissingDuration() {
    testHelper("foo=", false);
  }

  @Test
  public void testMissingRegex() {
    testHelper("=5", false);
  }

  @Test
  public void testInvalidTextAtEnd() {
    // Text after the number fails the parse instead of being ignored.
    testHelper("myjob=5bad", false);
  }

  @Test
  public void testInvalidRegex() {
    // The regex side contains an unmatched closing parenthesis, so compiling it must fail the
    // parse.
    testHelper("\")\"=5", false);
  }

  private void testDurationBase(String durationString, String activityString, Integer expectedAnswer) {
    ActivityDurationRuleEngine service = new ActivityDurationRuleEngine(durationString);
    Duration expectedDuration;
    // A null expectation means no rule matches, and getMaxDuration must then return null.
    if (expectedAnswer == null) {
      expectedDuration = null;
    } else {
      expectedDuration = newDuration(expectedAnswer);
    }
    Assert.assertEquals("Correct duration returned", expectedDuration, service.getMaxDuration(activityString));
  }

  @Test
  public void testSingleRuleHit() {
    testDurationBase("foo=5", "foo", 5);
  }

  @Test
  public void testSingleRuleMiss() {
    testDurationBase("foo=5", "bar", null);
  }

  @Test
  public void testMultiRuleHit() {
    testDurationBase("foo=10\nbar=100", "bar", 100);
  }

  @Test
  public void testMultiRuleMiss() {
    testDurationBase("foo=33\nbar=66", "baz", null);
  }

  @Test
  public void testSimpleRegex() {
    testDurationBase("foo.=10", "food", 10);
  }

  @Test
  public void testOrderOfRegex() {
    // Rules are tried in the order written and the first match wins: food and fool hit their own
    // rules before foo.*, while foo and foot fall through to 20.
    String durationString = "food=10\nfool=100\nfoo.*=20";
    testDurationBase(durationString, "foo", 20);
    testDurationBase(durationString, "food", 10);
    testDurationBase(durationString, "fool", 100);
    testDurationBase(durationString, "foot", 20);
  }

  @Test
  public void testRegexCatchall() {
    // The trailing .* rule only applies when neither earlier rule matched.
    String durationString = "^foo.*=10\n^bar.*=20\n.*=50";
    // Catch foo first
    testDurationBase(durationString, "fool", 10);
    // Catch bar second
    testDurationBase(durationString, "barb", 20);
    // Catchall
    testDurationBase(durationString, "catchall", 50);
  }

  @Test
  public void testActivityNameWithEqual() {
    // The text is split at the last equals sign, so the regex is foo=45 and the duration is 5
    // minutes.
    testDurationBase("foo=45=5", "foo=45", 5);
  }

}
