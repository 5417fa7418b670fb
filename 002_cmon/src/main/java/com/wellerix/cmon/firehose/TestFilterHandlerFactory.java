/*
 * Checks that FilterHandlerFactory can produce a leaf handler for each filter it advertises. The
 * query manager is built with all analysis rules.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertNotNull;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.Filter;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;

import org.junit.Test;

public class TestFilterHandlerFactory extends WorkStoreTestBase {
  @Test
  public void testLeafFilterHandler() {
    // Test to make sure all our filters return a LeafFilterHandler
    ImpalaQueryManager queryManager = TestImpalaQueryManager.createTestQueryManagerWithAllAnalysisRules();
    for (AvroFilterMetadata metadata : queryManager.filterHandlerFactory
        .generateFilterDetails().getFilters()) {
      // Builds an EQUAL filter on value 1 for each advertised name. Only the handler lookup by
      // name is under test.
      Filter filter = new FilterEntityAttribute(metadata.getName(), "1", Comparator.EQUAL);
      assertNotNull(queryManager.filterHandlerFactory.getLeafFilterHandler(filter));
    }
  }
}
