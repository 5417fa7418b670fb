/*
 * Tests for GenericStringFilterHandler over ImpalaQuery. Each STRING filter in the factory's
 * predefined list must give a non-null value from the sample query, and a synthetic key must read
 * as null until it is set.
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

public class TestGenericStringFilterHandler {
  
  private static final ImpalaQueryAttributeGetter GETTER = new ImpalaQueryAttributeGetter();
  
  
  @Test
  public void testWeSupportAllFilterPredicatesWeClaimTo() throws IOException {
    for (AttributeMetadata metadata : ImpalaQueryFilterHandlerFactory.PREDEFINED_FILTER_DETAILS) {
      if (metadata.getFilterType().equals(AvroFilterType.STRING)) {
        FilterEntityAttribute pred = new FilterEntityAttribute(metadata.getName(),
            "5", Comparator.EQUAL);
        GenericStringFilterHandler<ImpalaQuery> handler =
            new GenericStringFilterHandler<ImpalaQuery>(pred, GETTER);
        ImpalaQuery query = TestImpalaQueryManager.createQuery();
        // Only the presence of a value is checked, not its content.
        Assert.assertNotNull(handler.getValue(query, metadata.getName()));
      }
    }
  }

  @Test
  public void testSyntheticAttribute() throws IOException {
    FilterEntityAttribute pred = new FilterEntityAttribute("customKey", "customValue", Comparator.EQUAL);
    GenericStringFilterHandler<ImpalaQuery> handler =
        new GenericStringFilterHandler<ImpalaQuery>(pred, GETTER);
    ImpalaQuery query = TestImpalaQueryManager.createQuery();
    // No synthetic attributes exist yet, so the lookup gives null.
    Assert.assertNull(handler.getValue(query, "customKey"));
    // The attribute is stored and read back with the same lower-case key, customkey.
    query.setSyntheticAttributes(ImmutableMap.of("customkey", "customValue"));
    Assert.assertNotNull(handler.getValue(query, "customkey"));
  }

}
