/*
 * Tests for GenericBooleanFilterHandler over ImpalaQuery, reading attributes through
 * ImpalaQueryAttributeGetter. One test checks that each BOOLEAN entry in the factory's predefined
 * filter list yields a non-null value for a sample query. The other checks a built-in attribute
 * and a synthetic key, both before and after the key is set.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class TestGenericBooleanFilterHandler {
  
  @Test
  public void testWeSupportAllFilterPredicatesWeClaimTo() {
    // Only BOOLEAN filters are checked here; NUMBER and STRING filters are covered by the matching
    // number and string handler tests.
    for (AttributeMetadata metadata : ImpalaQueryFilterHandlerFactory.PREDEFINED_FILTER_DETAILS) {
      if (metadata.getFilterType().equals(AvroFilterType.BOOLEAN)) {
        FilterEntityAttribute pred = new FilterEntityAttribute(metadata.getName(),
            "true", Comparator.EQUAL);
        GenericBooleanFilterHandler<ImpalaQuery> handler =
            new GenericBooleanFilterHandler<ImpalaQuery>(pred, new ImpalaQueryAttributeGetter());
          ImpalaQuery query = TestImpalaQueryManager.createQuery();
          Assert.assertNotNull(handler.getValue(query, metadata.getName()));
      }
    }
  }

  @Test
  public void testBasicFunctionality() throws IOException {
    // Check basic boolean functionality
    FilterEntityAttribute pred = new FilterEntityAttribute("customKey",
                                                           "true", Comparator.EQUAL);
    GenericBooleanFilterHandler<ImpalaQuery> handler =
        new GenericBooleanFilterHandler<ImpalaQuery>(pred, new ImpalaQueryAttributeGetter());
    // This query is not executing.
    var query = TestImpalaQueryManager.createQuery();
    // The default sample query is not executing, while createQuery(1L, 500, null) is, so the
    // built-in executing attribute reads false and then true.
    Assert.assertFalse(handler.getValue(query, "executing"));
    // This one is executing.
    var executingQuery = TestImpalaQueryManager.createQuery(1L, 500, null);
    Assert.assertTrue(handler.getValue(executingQuery, "executing"));
    // Check a random key
    Assert.assertFalse(handler.getValue(query, "customKey"));
    // Once the key is set, only a non-null result is checked, not whether the text "false" becomes
    // false.
    query.setSyntheticAttributes(ImmutableMap.of("customKey", "false"));
    Assert.assertNotNull((handler.getValue(query, "customKey")));    
  }
  
}
