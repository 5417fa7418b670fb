/*
 * Checks that every event attribute's English display name, as produced by the humanizer, starts
 * each word with a capital letter. It collects every failing attribute, so a single run reports
 * all bad names at once.
 */
package com.wellerix.cmf.event;

import static org.junit.Assert.assertEquals;

import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class EventAttributeTest {

  /**
   * Validates that every event attribute is properly capitalized
   * when translated.
   */
  @Test
  public void testEventAttributeCapitalizationInEnglish() {
    // The English message bundle must be loaded before humanizing, because the display names come
    // from it.
    Translator.initializeMessages(SupportedLocale.ENGLISH);
    List<EventAttribute> failingAttrs = Lists.newArrayList();
    for (EventAttribute attr : EventAttribute.values()) {

      String displayStr = MgmtHumanize.humanizeEventAttributeName(attr.name());

      // Splitting is on whitespace, so each part is one displayed word.
      for (String part : StringUtils.split(displayStr)) {
        String leadingChar = Character.toString(part.charAt(0));
        // Words that start with a digit or a symbol are exempt; only letters must be upper case.
        if (StringUtils.isAlpha(leadingChar)) {
          if (!StringUtils.isAllUpperCase(leadingChar)) {
            // We found a bad attribute. Just record it and move on.
            failingAttrs.add(attr);
            // Stops after the first bad word so that each attribute is listed at most once.
            break;
          }
        }
      }
    }

    assertEquals("Failing attributes: " + failingAttrs, 0, failingAttrs.size());
  }
}
