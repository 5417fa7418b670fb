/*
 * Tests for GenericNumberFilterHandler, reading ImpalaQuery attributes through one shared
 * ImpalaQueryAttributeGetter. They check that each NUMBER filter in the factory's predefined list
 * gives a value for a sample query. They also check that a null field, an unset synthetic key or a
 * non-numeric synthetic value each give null, not a number or an exception.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmf.tsquery.handler.QueryNumberFilterHandler;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestGenericNumberFilterHandler {
  
  private static final ImpalaQueryAttributeGetter GETTER = new ImpalaQueryAttributeGetter();
  
  @Test
  public void testWeSupportAllFilterPredicatesWeClaimTo() throws IOException {
    // Each predefined NUMBER filter must produce a non-null value from the default sample query in
    // RAW format.
    for (AttributeMetadata metadata : ImpalaQueryFilterHandlerFactory.PREDEFINED_FILTER_DETAILS) {
      if (metadata.getFilterType().equals(AvroFilterType.NUMBER)) {
        FilterEntityAttribute pred = new FilterEntityAttribute(metadata.getName(),
            "5", Comparator.EQUAL);
        GenericNumberFilterHandler<ImpalaQuery> handler =
            new GenericNumberFilterHandler<ImpalaQuery>(pred, GETTER, QueryNumberFilterHandler.Format.RAW);
          ImpalaQuery query = TestImpalaQueryManager.createQuery();
          Assert.assertNotNull(handler.getValue(query, metadata.getName()));
      }
    }
  }
  
  @Test
  public void testRowsFetchedNull() {
    FilterEntityAttribute pred = new FilterEntityAttribute("rowsFetched", 
        "5", Comparator.EQUAL);
    GenericNumberFilterHandler<ImpalaQuery> handler =
      new GenericNumberFilterHandler<ImpalaQuery>(pred, GETTER, QueryNumberFilterHandler.Format.RAW);
    // The cast selects the Long overload of createQuery; with that value null, rowsFetched is
    // expected to read as null.
    var query = TestImpalaQueryManager.createQuery((Long)null);
    Assert.assertNull(handler.getValue(query, "rowsFetched"));
  }
  
  @Test
  public void testNullDuration() {
    FilterEntityAttribute pred = new FilterEntityAttribute("queryDuration", 
      "5", Comparator.EQUAL);
    GenericNumberFilterHandler<ImpalaQuery> handler =
      new GenericNumberFilterHandler<ImpalaQuery>(pred, GETTER, QueryNumberFilterHandler.Format.MILLISECONDS);
    // The query is built by hand so that durationMillis can be null while start and end times are
    // set, and it is paired with MILLISECONDS format for the duration filter.
    var query = new ImpalaQuery(AvroImpalaQuery.newBuilder()
      .setQueryId("queryId")
      .setStatement("select")
      .setQueryType("QUERY")
      .setStartTimeMillis(new Instant().getMillis())
      .setEndTimeMillis(new Instant().getMillis())
      .setQueryState("FINISHED")
      .setRowsProduced(1L)
      .setUser("user")
      .setDefaultDatabase("db")
      .setServiceName("impala-service")
      .setFrontEndHostId("myHost")
      .setDurationMillis(null)
      .setEstimatedTimes(false)
      .setRuntimeProfileAvailable(true)
      .setSyntheticAttributes(Maps.newHashMap())
      .build());
    // duration is null, so this should be null
    Assert.assertNull(handler.getValue(query, "query_duration"));
  }

  @Test
  public void testSyntheticAttribute() throws IOException {
    FilterEntityAttribute pred = new FilterEntityAttribute("customKey", "5", Comparator.EQUAL);
    GenericNumberFilterHandler<ImpalaQuery> handler =
        new GenericNumberFilterHandler<ImpalaQuery>(pred, GETTER, QueryNumberFilterHandler.Format.RAW);
    // No synthetic attributes are set yet, so this should be null
    var query = TestImpalaQueryManager.createQuery();
    // With no synthetic attributes set, this handler returns null, whereas the boolean handler
    // returns false for a missing key.
    Assert.assertNull(handler.getValue(query, "customKey"));
    // The key is stored and read back as the lower-case customkey.
    query.setSyntheticAttributes(ImmutableMap.of("customkey", "5"));
    Assert.assertNotNull(handler.getValue(query, "customkey"));
    // Check what happens when syntheticAttributes has a non-numeric value
    query = TestImpalaQueryManager.createQuery();
    query.setSyntheticAttributes(ImmutableMap.of("customkey", "notANumber"));
    // A value that does not parse as a number reads as null rather than throwing.
    Assert.assertNull(handler.getValue(query, "customkey"));
    
  }

}
