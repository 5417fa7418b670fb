package com.wellerix.cmon.firehose;

import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.enterprise.Translator;
import com.wellerix.ipe.rules.AnalysisRule;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.CharUtils;
import org.junit.Assert;
import org.junit.Test;

public class TestAnalysisRules extends WorkStoreTestBase {

  /**
   * Tests to make sure we don't have analysis rules in Impala with casing issues in
   * the names of the attributes used in the filters, or translations that aren't defined.
   * 
   * @throws Exception
   */
  @Test
  public void testImpalaAnalysisRules() throws Exception {
    checkClasses(WorkItemUtils.generateAnalysisRulesForIMPALA());
  }

  /**
   * Tests to make sure we don't have analysis rules in YARN with casing issues in
   * the names of the attributes used in the filters, or translations that aren't defined.
   * 
   * @throws Exception
   */
  @Test
  public void testYarnAnalysisRules() throws Exception {
    checkClasses(WorkItemUtils.generateAnalysisRulesForYARN());
  }

  /**
   * Fails on the first rule whose filters add a bad name or missing translation, because the
   * asserts run inside the rule loop; an empty rule list passes.
   */
  private <T> void checkClasses(ImmutableList<AnalysisRule<T>> rules) throws Exception {
    Preconditions.checkNotNull(rules);
    Set<String> badlyFormattedNames = Sets.newHashSet();
    Set<String> missingTranslation = Sets.newHashSet();

    Iterator<AnalysisRule<T>> iterator = rules.iterator();
    while (iterator.hasNext()) {
      AnalysisRule<T> obj = iterator.next();

      for (Object filterObj : obj.getFilterMetadata()) {
        AttributeMetadata filter = (AttributeMetadata) filterObj;

        checkNameFormat(filter.getName(), badlyFormattedNames);
        checkTranslations(filter, missingTranslation);
      }
      Assert.assertTrue(Joiner.on(",").join(badlyFormattedNames),
          badlyFormattedNames.isEmpty());
      Assert.assertTrue(Joiner.on(",").join(missingTranslation),
          missingTranslation.isEmpty());
    }
  }

  /**
   * A name with any ASCII upper-case letter is recorded once and the scan stops; non-ASCII
   * capitals are not flagged.
   */
  private void checkNameFormat(String name, Set<String> badlyFormattedNames) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(badlyFormattedNames);

    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (CharUtils.isAsciiAlphaUpper(ch)) {
        badlyFormattedNames.add(name);
        return;
      }
    }
  }

  private void checkTranslations(AttributeMetadata filter, Set<String> missingTranslations) {
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(missingTranslations);

    // Translator.t returning its key unchanged is taken to mean no translation exists, so the key
    // itself is recorded.
    String displayNameTranslation = Translator.t(filter.getDisplayNameKey());
    if (displayNameTranslation.equals(filter.getDisplayNameKey())) { // no translation found
      missingTranslations.add(displayNameTranslation);
    }

    String descriptionTranslation = Translator.t(filter.getDescriptionKey());
    if (descriptionTranslation.equals(filter.getDescriptionKey())) { // no translation found
      missingTranslations.add(descriptionTranslation);
    }
  }
}
